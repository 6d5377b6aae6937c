/*
 * Shows a form with the user's name, date of birth and primary address, filled in from the server
 * profile, and saves it back. onCreate wires the views and starts loadUserProfile. The save button
 * stays disabled until that profile arrives. If loading fails, the screen closes with
 * RESULT_CANCELED. A save click first checks that every field is non-empty.
 * saveUserProfileAndFinish then builds a fresh user and address, checks them against the optional
 * KYC level, and chains updateUserDetails then updateUserAddress before finishing with RESULT_OK.
 * Touching anywhere outside a text field hides the soft keyboard.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOProfileAddress;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.profile.DatePickerDialogFragment;

public class MOWalletCombinedProfileActivity extends MOBaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate. The title and detail texts replace the label texts only
     * when the extra is present.
     */
    public static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";
    public static final String EXTRA_DETAIL_TEXT = "EXTRA_DETAIL_TEXT";
    public static final String EXTRA_KYC_LEVEL = "EXTRA_KYC_LEVEL";

    /**
     * Null when the extra is absent, in which case saving skips the requirement check.
     */
    private MOKYCLevel kycLevel;
    /**
     * Profile as loaded from the server; null until loadUserProfile succeeds, and
     * saveUserProfileAndFinish does nothing while it is null. Email and gender are copied from it
     * on save.
     */
    private MOUser user;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    /**
     * The date of birth lives only as this button's text, which is both displayed and sent on
     * save.
     */
    private Button dateOfBirthButton;

    private EditText streetEditText;
    private EditText houseNumberEditText;
    private EditText postcodeEditText;
    private EditText cityEditText;

    private Button saveButton;

    /**
     * Receives the date chosen in showDatePicker. monthOfYear is 0-based, hence the +1, and
     * nothing is zero-padded, so monthOfYear 0 and dayOfMonth 5 give text starting "5-1-".
     */
    private DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateOfBirthButton.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_combined_profile);

        // Back finishes without setting a result, so the caller sees the default RESULT_CANCELED.
        findViewById(R.id.back).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null)
        {
            kycLevel = (MOKYCLevel) intent.getSerializableExtra(EXTRA_KYC_LEVEL);

            if (intent.hasExtra(EXTRA_TITLE_TEXT))
                ((TextView)findViewById(R.id.titleLabel)).setText(intent.getStringExtra(EXTRA_TITLE_TEXT));

            if (intent.hasExtra(EXTRA_DETAIL_TEXT))
                ((TextView)findViewById(R.id.detailLabel)).setText(intent.getStringExtra(EXTRA_DETAIL_TEXT));
        }

        firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        dateOfBirthButton = (Button) findViewById(R.id.dateOfBirthButton);

        streetEditText = (EditText) findViewById(R.id.streetEditText);
        houseNumberEditText = (EditText) findViewById(R.id.houseNumberEditText);
        postcodeEditText = (EditText) findViewById(R.id.postcodeEditText);
        cityEditText = (EditText) findViewById(R.id.cityEditText);

        loadUserProfile();

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        // Disabled so nothing can be saved before the user is loaded; the load success callback
        // enables it.
        saveButton.setEnabled(false);

        dateOfBirthButton.setOnClickListener(this);

        // Applied from the root so that every non-text view in the layout dismisses the keyboard
        // on touch.
        applyHideSoftInputOnTouchListenerToView(findViewById(R.id.combinedProfileRootView));
    }

    /*
     View Helper
     */
    private View.OnTouchListener hideSoftInputOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard for whichever view currently has focus, if that view is still
            // attached to a window.
            View focusView = getCurrentFocus();
            if (focusView != null) {
                IBinder windowToken = focusView.getWindowToken();
                if (windowToken != null) {
                    InputMethodManager mgr = (InputMethodManager) MOWalletCombinedProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mgr != null) {
                        mgr.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so clicks and scrolling on the view
            // still work.
            return false;
        }
    };

    /**
     * Walks the tree depth-first. Every view except an EditText gets the listener, ViewGroups
     * included, so touching a text field keeps the keyboard open while touching anything else
     * closes it.
     */
    public void applyHideSoftInputOnTouchListenerToView(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(hideSoftInputOnTouchListener);
        }

        //Recursively set onTouchListeners on ViewGroups
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                applyHideSoftInputOnTouchListenerToView(innerView);
            }
        }
    }

    /*
    API Calls
     */
    private void loadUserProfile()
    {
        // Stays visible until one of the two callbacks dismisses it.
        showProgressDialog();
        MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser user) {
                MOWalletCombinedProfileActivity.this.user = user;
                dismissProgressDialog();

                // Populate existing MyOrder profile fields
                firstNameEditText.setText(user.getFirstName());
                lastNameEditText.setText(user.getLastName());
                // The server's date string is shown as-is and is sent back unchanged unless the
                // user picks a new date.
                dateOfBirthButton.setText(user.getDateOfBirth());

                // Only the primary address is prefilled; if there is none, the address fields stay
                // empty.
                MOProfileAddress address = MOUser.getPrimaryAddress(user);
                if (address != null)
                {
                    streetEditText.setText(address.getStreet());
                    houseNumberEditText.setText(address.getNumber());
                    postcodeEditText.setText(address.getPostCode());
                    cityEditText.setText(address.getCity());
                }

                saveButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A load failure closes the screen with RESULT_CANCELED instead of leaving an
                // empty form open.
                user = null;
                dismissProgressDialog();
                setResult(RESULT_CANCELED);
                finish();
            }
        }, this);
    }

    private void saveUserProfileAndFinish()
    {
        if (user != null)
        {
            // A new object is built rather than editing the loaded one, so only email, names, date
            // of birth, gender and one address are sent.
            final MOUser updatedUser = new MOUser();
            updatedUser.setEmail(user.getEmail());
            updatedUser.setFirstName(firstNameEditText.getText().toString());
            updatedUser.setLastName(lastNameEditText.getText().toString());
            updatedUser.setDateOfBirth(dateOfBirthButton.getText().toString());
            updatedUser.setGender(user.getGender());

            MOProfileAddress currentAddress = MOUser.getPrimaryAddress(user);
            final MOProfileAddress updatedAddress = new MOProfileAddress();
            // Reusing the id ties the edit to the existing primary address; with no current
            // address the new one is sent without an id.
            if (currentAddress != null)
                updatedAddress.setId(currentAddress.getId());
            updatedAddress.setNumber(houseNumberEditText.getText().toString());
            updatedAddress.setStreet(streetEditText.getText().toString());
            updatedAddress.setCity(cityEditText.getText().toString());
            updatedAddress.setPostCode(postcodeEditText.getText().toString());
            List<MOProfileAddress> updatedAddresses = new ArrayList<>();
            // The list holds only the edited address.
            updatedAddresses.add(updatedAddress);
            updatedUser.setAddresses(updatedAddresses);

            // The check runs on the assembled user before any network call. On failure an error is
            // shown, nothing is sent and the screen stays open.
            if (kycLevel != null && !kycLevel.userSatisfiesRequirement(updatedUser))
            {
                // Set error and do not save/update user details
                onError(getString(R.string.profileincompletedetails));
            }
            else
            {
                showProgressDialog();
                // The address update starts only after the details update succeeds. If the address
                // call fails after that, the saved details remain, the error is shown and the form
                // stays open for another try.
                MyOrder.getInstance().updateUserDetails(updatedUser, new Response.Listener<MOUser>() {
                    @Override
                    public void onResponse(MOUser moUser) {
                        MyOrder.getInstance().updateUserAddress(updatedAddress, new Response.Listener<MOUser>() {
                            @Override
                            public void onResponse(MOUser moUser) {
                                onSuccess(getString(R.string.smartwalletupdatelimitraised));
                                // The progress dialog stays up for 1000 ms so the success message
                                // is seen before the screen finishes with RESULT_OK.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }, 1000);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                dismissProgressDialog();
                                onError(volleyError.getMessage());
                            }
                        }, MOWalletCombinedProfileActivity.this);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgressDialog();
                        onError(volleyError.getMessage());
                    }
                }, this);
            }
        }
    }

    private void showDatePicker () {
        DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment();
        Calendar cal = Calendar.getInstance();
        Bundle args = new Bundle();

        // Maximum 18 years ago
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 18);

        // Month comes from Calendar and so is 0-based, matching the monthOfYear value later
        // delivered to onDate.
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putInt("month", cal.get(Calendar.MONTH));
        args.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
        args.putLong("maxDate", cal.getTimeInMillis());
        datePickerDialog.setArguments(args);
        datePickerDialog.setCallBack(onDate);
        datePickerDialog.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    @Override
    public void onClick(View v) {
        // After finish() the method carries on, but the back view is neither button, so nothing
        // more runs.
        if (v.getId() == R.id.back)
            finish();

        if (v == saveButton) {
            // Fields are checked in a fixed order: street, house number, postcode, city, date of
            // birth, first name, last name. Only the first empty one is reported, named by its
            // hint in the notfilledin string.
            if (TextUtils.isEmpty(streetEditText.getText())) {
                onError(getString(R.string.notfilledin, streetEditText.getHint()));
            } else if (TextUtils.isEmpty(houseNumberEditText.getText())) {
                onError(getString(R.string.notfilledin, houseNumberEditText.getHint()));
            } else if (TextUtils.isEmpty(postcodeEditText.getText())) {
                onError(getString(R.string.notfilledin, postcodeEditText.getHint()));
            } else if (TextUtils.isEmpty(cityEditText.getText())) {
                onError(getString(R.string.notfilledin, cityEditText.getHint()));
            } else if (TextUtils.isEmpty(dateOfBirthButton.getText())) {
                onError(getString(R.string.notfilledin, dateOfBirthButton.getHint()));
            } else if (TextUtils.isEmpty(firstNameEditText.getText())) {
                onError(getString(R.string.notfilledin, firstNameEditText.getHint()));
            } else if (TextUtils.isEmpty(lastNameEditText.getText())) {
                onError(getString(R.string.notfilledin, lastNameEditText.getHint()));
            } else {
                saveUserProfileAndFinish();
            }
        } else if (v == dateOfBirthButton) {
            showDatePicker();
        }
    }
}
