/*
 * Lets the user pay an order or top up a wallet through iDEAL. It shows the amount and currency,
 * loads the bank list into a spinner and remembers the chosen bank in the shared credential
 * storage. It then starts the transaction and passes the bank's page URL to an ACTION_VIEW intent.
 * onCreate reads the arguments, onActivityCreated builds the MOIdealTransaction and onCreateView
 * builds the form. Each onResume runs checkStatus, which either loads the banks or polls the
 * transaction status and reports the result to mCallback. startTransactionProgrammatically is a
 * second entry that reaches startPayment without the form.
 */
package nl.mividex.lib.ui.v2.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOIdealIssuer;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOTransactionStatus;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.PaymentStatus;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

/**
 * Listens to its own spinner for bank choice and to the fill_wallet button for the pay action.
 */
public class MOIdealTransactionFragment extends MOTransactionFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private TextView currency;
    private TextView amount;
    private Spinner spinner;

    /**
     * Once loaded, index 0 always holds the placeholder issuer with id "-1", followed by the banks
     * from the server.
     */
    private List<MOIdealIssuer> issuers;
    /**
     * Created lazily in onActivityCreated or startTransactionProgrammatically; checkStatus,
     * onClick and startPayment use it without a null check, so it must exist before they run.
     */
    private MOIdealTransaction transaction;
    private Activity activity;
    private String customPart;


    /**
     * Counts delayed re-polls in checkTransactionStatus; it is reset to 0 before each polling
     * round and polling stops once it reaches 10.
     */
    private int retryCount;
    private String providerType;
    /**
     * Null or empty means no bank is chosen; onClick then refuses to pay, and the placeholder
     * entry resets it to null.
     */
    private String issuerId;

    /**
     * When set through setCallbackFromIdeal, checkStatus reports success at once instead of
     * polling, then clears it so the next resume polls again.
     */
    private boolean callbackFromIdeal;
    /**
     * Argument key; when true and there is no order, the amount is locked to the "amount"
     * argument, which defaults to 0.01.
     */
    public static final String ONE_CENT_PAYMENT_FOR_AUTHORIZATION =  "ONE_CENT_PAYMENT_FOR_AUTHORIZATION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ideal_fragment, container, false);

        currency = (TextView) v.findViewById(R.id.currency);
        // The amount field stays editable only in top-up mode without the one-cent flag; otherwise
        // its value is fixed.
        amount = (EditText) v.findViewById(R.id.amount);

        spinner = (Spinner) v.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        setTitle(R.string.ideal);

        Button button = (Button) v.findViewById(R.id.fill_wallet);
        button.setOnClickListener(this);
        currency.setText(PriceUtils.getCurrencySymbol(getCurrencyCode()));

        if (getOrder() != null) {
            // The order's display price is parsed to a double and rounded for display, and the
            // field is locked so the order total cannot be changed.
            amount.setText(MyOrderUtils.roundNumber(getActivityContext(), Double.valueOf(getOrder().getDisplayPrice())));
            amount.setEnabled(false);
            button.setText(R.string.pay);
        }else{
            // Without an order this is a wallet top-up; the one-cent authorization flag fixes the
            // amount instead of letting the user enter it.
            if(getArguments() !=null && getArguments().getBoolean(ONE_CENT_PAYMENT_FOR_AUTHORIZATION))
            {
                amount.setEnabled(false);
                amount.setText(MyOrderUtils.roundNumber(getActivityContext(),getArguments().getDouble("amount",0.01)));
            }
        }
        // Restores the last chosen bank id so getIssuers can preselect it; storage exceptions are
        // ignored and issuerId then stays null.
        try
        {
            if(MyOrder.getInstance().getCredentialStorage() != null &&
                    !android.text.TextUtils.isEmpty(MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank"))){
                issuerId = MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank");
            }}catch (Exception e)
        {

        }
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        logScreenName(MOAnalyticsScreenName.IDEAL.getName());
        // Runs on every resume, which also covers returning from the bank's page opened by
        // startPayment.
        checkStatus();
    }

    public void checkStatus(){
        // A Confirmed or Finished transaction is checked against the server rather than trusted
        // directly, unless the host flagged a callback from iDEAL.
        if (transaction.getStatus() == MOTransaction.MOTransactionStatusEnum.Confirmed || transaction.getStatus() == MOTransaction.MOTransactionStatusEnum.Finished) {
            if(isCallbackFromIdeal()){
                callbackFromIdeal = false;
                mCallback.onPaymentSuccess(transaction.getInfo(), null, getOrder() == null ? getActivityContext().getString(R.string.chargecompleted) : getActivityContext().getString(R.string.paymentcompleted));
            }else {
                // Resetting here gives each new polling round the full 10 retries.
                retryCount = 0;
                checkTransactionStatus();
            }
        } else{

            // The warning appears only while the transaction is in progress and the KYC upgrade
            // list holds exactly one entry.
            if(transaction.getStatus() == MOTransaction.MOTransactionStatusEnum.InProgress
                    && mKycUpgradeLevel != null
                    && mKycUpgradeLevel.size() == 1)
            {
                showWarning(getActivityContext().getString(R.string.smartwalletlimitincreasesubmitted));
            }

            // Banks are fetched only while the list is empty, so later resumes keep the loaded
            // list and the current spinner selection.
            if(issuers == null || issuers.size() <= 0){
                getIssuers();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // transaction is null here unless startTransactionProgrammatically already created it, so
        // the return URL settings below apply only in that case.
        if(getArguments() != null){
            providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
            customPart = getArguments().getString("customPart", null);
            boolean addAuto = getArguments().getBoolean("fromPayment");
            if(transaction != null) {
                transaction.populatePlaceOrderParams(getOrder());
                if (addAuto)
                    transaction.setAddAutoInReturnUrl(true);
                if (customPart != null)
                    transaction.setCustomReturnUrlPart(customPart);
            }
        }
    }

    /**
     * Expects the arguments to be set when onCreate has not yet filled providerType. isAuto and
     * customUrlPart take effect only if the transaction is created here. Unlike onClick, it does
     * not check the bank, amount or return URL before paying.
     */
    public void startTransactionProgrammatically(Activity activity, MOPaymentStateListener callback, String customUrlPart, boolean isAuto){
        setCallback(callback);
        setActivity(activity);

        if(providerType == null){
            providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
        }
        if(transaction == null) {
            transaction = (MOIdealTransaction) MyOrder.getInstance().newTransactionForProvider(providerType);
            if(getOrder() !=  null){
                transaction.populatePlaceOrderParams(getOrder());
            }
            transaction.setAddAutoInReturnUrl(isAuto);
            transaction.setCustomReturnUrlPart(customUrlPart);

        }
        // A non-empty returnURL argument overrides whatever return URL the transaction had.
        if(getArguments() !=null && !android.text.TextUtils.isEmpty(getArguments().getString("returnURL")))
            transaction.setReturnUrl(getArguments().getString("returnURL"));

        try
        {
            if(MyOrder.getInstance().getCredentialStorage() != null &&
                    !android.text.TextUtils.isEmpty(MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank"))){
                issuerId = MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank");
            }}catch (Exception e)
        {

        }

        // With a verify listener registered and an order present, the listener gets the order
        // check first through the inherited listener; otherwise payment starts at once.
        if(MyOrder.getInstance().getVerifyPaymentOrderListener()!=null
                && getOrder()!=null) {
            MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
        }else {
            startPayment();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on providerType read in onCreate, which Android runs before onActivityCreated.
        if (transaction == null) {
            transaction = (MOIdealTransaction) MyOrder.getInstance().newTransactionForProvider(providerType);
            if (customPart != null)
                transaction.setCustomReturnUrlPart(customPart);
            if(getOrder() != null)
                transaction.populatePlaceOrderParams(getOrder());
            if(getArguments() !=null && getArguments().getBoolean("fromPayment"))
                transaction.setAddAutoInReturnUrl(true);
        }
        if(getArguments() !=null && !android.text.TextUtils.isEmpty(getArguments().getString("returnURL")))
            transaction.setReturnUrl(getArguments().getString("returnURL"));
    }

    /**
     * Shows a progress dialog, fetches the bank list, puts the placeholder first, binds the
     * adapter and preselects the saved bank; on error it shows the Volley message.
     */
    public void getIssuers(){
        showProgressDialog();
        transaction.getIssuers(new Response.Listener<List>() {
            @Override
            public void onResponse(List response) {
                dismissProgressDialog();
                issuers = (List<MOIdealIssuer>) response;
                // With the placeholder at index 0 the spinner first shows "select bank", and
                // onItemSelected sets issuerId to null for it.
                issuers.add(0, createTempIssuer());
                IssuerListAdapter adapter = new IssuerListAdapter(getActivityContext(),
                        R.layout.issuer_list_item, android.R.id.text1, issuers);
                adapter.setDropDownViewResource(R.layout.issuer_list_item);
                spinner.setAdapter(adapter);
                // preselect the bank chosen last time
                if(!TextUtils.isEmpty(issuerId)) {
                    // The loop does not break, so with duplicate ids the last match wins. Setting
                    // the selection fires onItemSelected, which stores the bank's id, name and
                    // image URL again.
                    for (int i=0;i<issuers.size();i++) {
                        if (issuerId.equalsIgnoreCase(issuers.get(i).getId())) {
                            spinner.setSelection(i);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
            }
        }, getActivityContext());
    }

    /**
     * Polls the server status. A pending status schedules another poll while the progress dialog
     * stays up; any other answer, or running out of retries, dismisses the dialog and ends in
     * onPaymentSuccess or onPaymentFailed.
     */
    private void checkTransactionStatus(){
        showProgressDialog();
        transaction.getPaymentTransactionStatus(new Response.Listener<MOTransactionStatus>() {
            @Override
            public void onResponse(MOTransactionStatus response) {
                // poll again while the payment is still pending, up to 10 times
                if(response != null && !TextUtils.isEmpty(response.getStatus()) &&
                        PaymentStatus.PENDING.name().equalsIgnoreCase(response.getStatus()) && retryCount < 10){
                    // The delay runs on the UI thread through a view. Example: eleven pending
                    // replies in a row mean one first call plus 10 retries; at retryCount 10 the
                    // last pending reply falls to the failure branch with the generic "data not
                    // accepted" message.
                    currency.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryCount ++;
                            checkTransactionStatus();
                        }
                    }, 1000);
                }else{
                    dismissProgressDialog();
                    // A null response is reported as a failure with the generic message and
                    // closeScreen set.
                    if(response == null){
                        Bundle failArgs = new Bundle();
                        failArgs.putBoolean("closeScreen",true);
                        mCallback.onPaymentFailed(transaction.getInfo(), getActivityContext().getResources().getString(R.string.datanotaccepted), failArgs);
                        return;
                    }
                    // Only a non-empty status other than SUCCESS or AUTHORIZED fails; an empty
                    // status takes the success branch.
                    if(!TextUtils.isEmpty(response.getStatus()) && !(PaymentStatus.SUCCESS.name().equalsIgnoreCase(response.getStatus())
                            || PaymentStatus.AUTHORIZED.name().equalsIgnoreCase(response.getStatus()))){
                        String message =getActivityContext().getResources().getString(R.string.datanotaccepted);
                        // The three cancel spellings share one message; unknown failure states
                        // keep the generic message.
                        if(PaymentStatus.CANCELLED.name().equalsIgnoreCase(response.getStatus())
                                ||PaymentStatus.CANCELATION.name().equalsIgnoreCase(response.getStatus()) ||
                                PaymentStatus.CANCELLATION.name().equalsIgnoreCase(response.getStatus()) ){
                            message =  getActivityContext().getResources().getString(R.string.transactioncancelled);
                        }else if(PaymentStatus.FAILURE.name().equalsIgnoreCase(response.getStatus())){
                            message =   getActivityContext().getResources().getString(R.string.transactionfailed);
                        }else if(PaymentStatus.EXPIRATION.name().equalsIgnoreCase(response.getStatus())
                                || PaymentStatus.EXPIRED.name().equalsIgnoreCase(response.getStatus())){
                            message = getActivityContext().getResources().getString(R.string.transactionexpired) ;
                        }
                        // closeScreen tells the callback to close the payment screen after the
                        // failure.
                        Bundle args = new Bundle();
                        args.putBoolean("closeScreen",true);
                        mCallback.onPaymentFailed(transaction.getInfo(), message, args);
                    }else{
                        mCallback.onPaymentSuccess(transaction.getInfo(), null,
                                getOrder() == null ? getActivityContext().getString(R.string.chargecompleted) : getActivityContext().getString(R.string.paymentcompleted));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
            }
        }, getActivityContext());
    }

    @Override
    public void onClick(View v) {
        // Checks run in order (amount, then bank, then return URL), so only the first problem is
        // shown.
        if(TextUtils.isEmpty(amount.getText().toString())){
            showError(getString(R.string.amountrequired));
        }else if(TextUtils.isEmpty(issuerId)){
            showError(getString(R.string.selectbank));
        }else if(TextUtils.isEmpty(transaction.getReturnUrl())){
            // Unlike the other checks, this message is a fixed English string, not a string
            // resource.
            showError("Please configure Ideal return URL in MyOrder Class");
        }else if(MyOrder.getInstance().getVerifyPaymentOrderListener()!=null
                && getOrder()!=null) {
            MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
        }else {
            startPayment();
        }
    }

    /**
     * Sets the bank and price on the transaction, logs the analytics event and runs the inherited
     * performTransaction; on success it opens the bank page.
     */
    @Override
    protected void startPayment() {
        transaction.setIssuerId(issuerId);

        // An order pays its own price. A top-up converts the typed amount to a locale-independent
        // number and pairs it with the fragment's currency code.
        if(order != null){
            transaction.setPrice(getOrder().getPrice());
        }else{
            double price =  Double.valueOf(MyOrderUtils.getLocaleAmount(amount.getText().toString()));

            transaction.setPrice(new MOPrice(price, getCurrencyCode()));
        }
        // The analytics label is the bank name stored by onItemSelected, so nothing is logged
        // until a bank has been chosen once.
        if (MyOrder.getInstance().getCredentialStorage() != null && MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName") != null){
            logEvent(MOAnalyticsCategoryName.CHARGE.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName"));
        }
        performTransaction(transaction,new Response.Listener<MOPaymentResponse>() {
            @Override
            public void onResponse(MOPaymentResponse response) {
                dismissProgressDialog();
                // continue the payment on the issuer's page
                getActivityContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getIssuerUrl())));
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so position 0 is always the placeholder after
        // getIssuers.
        MOIdealIssuer issuer = (MOIdealIssuer) spinner.getAdapter().getItem(position);
        // "-1" is the "select bank" placeholder entry
        if(!issuer.getId().equals("-1")){
            issuerId = issuer.getId();
            try {
                // Persists the choice for later sessions; storage failures are ignored, while
                // issuerId is still set for this payment.
                if(MyOrder.getInstance().getCredentialStorage() != null) {
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBank", issuer.getId());
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBankName", issuer.getName());
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBankURL", issuer.getImageURL());
                }
            }catch (Exception e)
            {

            }
        }else{
            issuerId = null;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        issuerId = null;
    }

    /**
     * Spinner adapter that shows each bank's name and logo, with the same row layout for the
     * closed spinner and its dropdown.
     */
    public static class IssuerListAdapter extends ArrayAdapter<MOIdealIssuer>{
        private LayoutInflater mInflator;
        private int resource;
        private Context mContext;

        public IssuerListAdapter(Context context, int resource, int textViewResourceId, List<MOIdealIssuer> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resource = resource;
            mContext = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reusing getView makes dropdown rows look the same as the selected row.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows cache their child views in a ViewHolder tag; recycled rows reuse the cache
            // and skip findViewById.
            if(convertView == null){
                convertView = mInflator.inflate(resource, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.issuer_image);
                convertView.setTag(viewHolder);
            }
            else
               viewHolder = (ViewHolder) convertView.getTag();

            MOIdealIssuer issuer = getItem(position);
            viewHolder.name.setText(issuer.getName());

            // The app icon is the loader's fallback image. INVISIBLE, rather than GONE, keeps the
            // image's space so names line up with and without a logo.
            if(!TextUtils.isEmpty(issuer.getImageURL())){
                ImageLoader.getInstance(mContext).displayImage(issuer.getImageURL(), viewHolder.image, R.drawable.myorder_app_icon);
                viewHolder.image.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.image.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private static final class ViewHolder{
            private TextView name;
            private ImageView image;
        }
    }

    /**
     * The id "-1" is what onItemSelected checks to recognise this entry.
     */
    private MOIdealIssuer createTempIssuer(){
        return new MOIdealIssuer("-1", getActivityContext().getResources().getString(R.string.selectbank));
    }

    /**
     * The host sets this through setCallbackFromIdeal and checkStatus reads it on resume.
     */
    public boolean isCallbackFromIdeal() {
        return callbackFromIdeal;
    }

    public void setCallbackFromIdeal(boolean callbackFromIdeal) {
        this.callbackFromIdeal = callbackFromIdeal;
    }
}
