/*
 * Collects a phone number, amount and description to send money to a friend, then passes the
 * filled transaction to the inherited performTransaction and opens a confirmation screen. onCreate
 * reads the provider type and order from the arguments, and onActivityCreated creates the
 * transaction once. onResume, which runs after that, loads account settings through the
 * transaction and opens phone verification when the server reports a phone error. The contact icon
 * asks for the contacts permission and fills the phone field from the picked contact, preferring
 * an email entry. Results from the picker, verification and confirmation screens all return
 * through onActivityResult, which reports success or cancellation to the host activity's listener.
 */
package nl.mividex.lib.ui.v2.options;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.permission.PermissionUtil;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.options.confirm.PayYourFriendConfirmationActivity;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

public class MOPayYourFriendTransactionFragment extends MOTransactionFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Provider key read from the arguments; it selects which transaction MyOrder creates in
     * onActivityCreated, and it stays null when no arguments were given.
     */
    private String providerType;
    private Button btnNext;
    private TextView currencyView;
    private MOWalletSetting walletSetting;
    /**
     * Created once and then reused; onResume, the click handlers and onActivityResult all
     * dereference it, so they rely on onActivityCreated having run first.
     */
    private MOPayYourFriendTransaction transaction;
    private EditText phoneNumberView, amountView, descriptionView;
    /**
     * Host activity that receives success and cancellation; it is set in onAttach, which rejects
     * any host that does not implement the interface.
     */
    private MOPaymentStateListener mCallback;
    private ImageView selectContactButton;
    /**
     * Request code for the contact picker; onActivityResult uses it to tell the picker apart from
     * the inherited confirmation and verification codes.
     */
    private static final int REQUESTCODE_CONTACT = 1007;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check keeps an existing transaction when onActivityCreated runs again for the
        // same fragment instance.
        if (transaction == null)
            transaction = (MOPayYourFriendTransaction) MyOrder.getInstance().newTransactionForOption(providerType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MOPaymentStateListener)
            mCallback = (MOPaymentStateListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement MOPaymentStateListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pay_your_friends_fragment, container, false);
        setTitle(getString(R.string.payfriends));
        selectContactButton = (ImageView) v.findViewById(R.id.selectContactButton);
        phoneNumberView = (EditText) v.findViewById(R.id.phoneNumberView);
        currencyView = (TextView) v.findViewById(R.id.euro);
        amountView = (EditText) v.findViewById(R.id.amountView);
        descriptionView = (EditText) v.findViewById(R.id.detailsView);

        btnNext = (Button) v.findViewById(R.id.btnNextPayFriend);

        currencyView.setText(PriceUtils.getCurrencySymbol(getCurrencyCode()));

        selectContactButton.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        return v;
    }

    private void startContactIntent() {
        // Without the permission nothing opens here; onRequestPermissionsResult calls this method
        // again once the request is granted.
        if (PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUESTCODE_CONTACT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUESTCODE_CONTACT) {
                try {
                    // Any failure while reading, including a null result intent or a failed query,
                    // is shown as a contact-access error instead of propagating.
                    readContact(data.getData());
                } catch (Exception e) {
                    showError(getString(R.string.msgcontactaccessdenied));
                }
            } else if (requestCode == CONFIRM_MINITIX_REQUEST_CODE) {
                // The confirmation screen returned OK, so the payment is reported as completed
                // with the transaction's info.
                mCallback.onPaymentSuccess(transaction.getInfo(), null, getString(R.string.payfriendscompleted));
            }
        }
        // This runs for every request code except the contact picker. Backing out of the
        // verification screen (VERIFICATION_REQUEST_CODE) also reports the whole payment as
        // cancelled.
        if (resultCode == Activity.RESULT_CANCELED && requestCode != REQUESTCODE_CONTACT) {
            mCallback.onPaymentCancelled(transaction.getInfo(), null);
        }
    }

    /**
     * Looks up the picked contact's id, then takes the first non-empty email of that contact and
     * falls back to its phone numbers; the phone field changes only when something was found, and
     * focus moves to the amount field either way.
     */
    private void readContact(Uri contactUri) {
        String contactData = null;
        Cursor c = getActivity().getContentResolver().query(contactUri, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emailCur = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                try {
                    while (emailCur.moveToNext()) {

                        // Phone.NUMBER and the email address name the same generic data column in
                        // ContactsContract, so on this email cursor it yields the address.
                        contactData = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // Stops at the first non-empty address; empty rows are skipped.
                        if (!TextUtils.isEmpty(contactData)) {
                            break;
                        }
                    }
                } finally {
                    emailCur.close();
                }
                if (TextUtils.isEmpty(contactData)) {
                    Cursor pCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    try {
                        // There is no break here, so when a contact has several numbers the last
                        // row's number is kept.
                        while (pCur.moveToNext()) {
                            contactData = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    } finally {
                        pCur.close();
                    }
                }
            }
        } finally {
            // Each cursor is closed in its own finally block, so an exception while reading still
            // releases it.
            c.close();
        }
        if (!TextUtils.isEmpty(contactData))
            phoneNumberView.setText(contactData);

        amountView.requestFocus();
    }

    /**
     * The checks run in order and only the first failing one shows an error: phone present, amount
     * present, amount at least 1 as parsed by MyOrderUtils.getAmount, then description present.
     * For example, an amount that parses to 0 passes the second check and fails the third.
     */
    private boolean validatePayDetail() {
        boolean isvaild = false;
        if (phoneNumberView.getText().toString().trim().length() == 0)
            showError(getString(R.string.lblrequiredfield));
        else if (amountView.getText().toString().trim().length() == 0)
            showError(getString(R.string.notfilledin, getString(R.string.amount)));
        else if (MyOrderUtils.getAmount(amountView.getText().toString()) < 1)
            showError(getString(R.string.nothighenough, getString(R.string.amount), PriceUtils.getString(getCurrencyCode(), 1L)));
        else if (descriptionView.getText().toString().trim().length() == 0)
            showError(getString(R.string.detailsrequired));
        else
            isvaild = true;
        return isvaild;
    }

    @Override
    protected void startPayment() {
        startPaymentForFriend();
    }

    private void startPaymentForFriend() {
        // Whitespace is stripped from the number, so "06 12 34 56" is sent as "06123456".
        transaction.setToAddress(phoneNumberView.getText().toString().replaceAll("\\s", ""));
        transaction.setAmount(MyOrderUtils.getAmount(amountView.getText().toString()));
        try {
            // The description is form-URL-encoded in UTF-8 before it is stored, so "lunch &
            // drinks" becomes "lunch+%26+drinks".
            transaction.setDescription(URLEncoder.encode(descriptionView.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only logs.
            Log.e(MOPayYourFriendTransactionFragment.class.getName(), e.getMessage());
        }
        performTransaction(transaction, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissProgressDialog();
                // The provider's reply opens the confirmation screen; its OK result is what
                // onActivityResult turns into the success callback.
                startActivityForResult(new Intent(getActivity(), PayYourFriendConfirmationActivity.class), CONFIRM_MINITIX_REQUEST_CODE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectContactButton) {
            // The request and the picker call run back to back. If the permission is already held
            // the picker opens at once; otherwise startContactIntent does nothing, and the picker
            // waits for the permission result.
            PermissionUtil.requestReadContactPermission(getActivity());
            startContactIntent();
        } else if (v.getId() == R.id.btnNextPayFriend) {
            if (validatePayDetail()) {
                startPayment();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the picker or the verification screen,
        // so the settings fetch and the progress dialog repeat each time.
        logScreenName(MOAnalyticsScreenName.PAY_YOUR_FRIEND.getName());
        showProgressDialog();
        transaction.getAccountSettings(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissProgressDialog();
                // Replies of other types are ignored, as are replies that arrive after the
                // fragment has left its activity.
                if (response instanceof MOWalletSetting && getActivity() != null) {
                    walletSetting = (MOWalletSetting) response;
                    if (!TextUtils.isEmpty(walletSetting.getErrorCode())) {
                        Bundle errorArgs = new Bundle();
                        if (!TextUtils.isEmpty(walletSetting.getErrorMessage())) {
                            errorArgs.putString("ERROR", walletSetting.getErrorMessage());
                        }
                        // Only this error code leads anywhere: the phone verification screen opens
                        // in phone mode, and its result comes back under
                        // VERIFICATION_REQUEST_CODE.
                        if ("PHONE_ERROR".equalsIgnoreCase(walletSetting.getErrorCode())) {
                            showError(walletSetting.getErrorMessage());
                            Intent intent = new Intent(getActivity(), OTAEmailOrPhoneVerificationActivity.class);
                            intent.putExtra(OTAEmailOrPhoneVerificationActivity.EXTRA_FUNCTION_NAME, getString(R.string.payfriends));
                            intent.putExtra(OTAEmailOrPhoneVerificationActivity.EXTRA_IS_EMAIL, false);
                            startActivityForResult(intent, VERIFICATION_REQUEST_CODE);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // A failed settings request shows the error and leaves the screen through the
                // activity's back handling.
                if (getActivity() != null) {
                    showError(error.getMessage());
                    getActivity().onBackPressed();
                }
            }
        }, getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The picker reopens only on a single granted result for the contacts permission
        // request. A denial does nothing.
        if (requestCode == PermissionUtil.READ_CONTACT_REQUEST_CODE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startContactIntent();
            }
        }
    }

}
