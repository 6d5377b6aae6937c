/*
 * On view creation the fragment binds its views and loads the user's details, filling the name
 * fields and date button and enabling save only after a non-null user arrives. The date button
 * opens a picker capped at today, whose callback writes the chosen date into the button's text.
 * Save checks the trimmed names, copies the fields onto the loaded MOUser, sends the update, and
 * tells the host when it succeeds.
 */
package nl.mividex.lib.ui.v2.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Edits the basic profile: first name, last name and date of birth. The save button reads the
 * text passed under "EXTRA_SAVE_TITLE ". A successful save reports PROFILE_PAGE_FINISHED to the
 * host activity.
 */
public class ProfileFragment extends MyOrderFragment implements View.OnClickListener {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private Button dateOfBirthButton;
    private Button saveButton;

    /**
     * Null when the host activity does not implement the interface; a successful save then reports
     * nothing.
     */
    private OnFragmentStateChangeListener stateChangeListener;
    /**
     * Null until getUserDetails returns a user; save does nothing while it is null.
     */
    private MOUser user;

    private DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, so 5 March 1990 (monthOfYear 2) becomes
            // "5-3-1990", without zero padding.
            dateOfBirthButton.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentStateChangeListener) {
            stateChangeListener = (OnFragmentStateChangeListener) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hosts without an action bar are skipped.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(R.string.profilemydata);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) view.findViewById(R.id.lastNameEditText);
        dateOfBirthButton = (Button) view.findViewById(R.id.dateOfBirthButton);
        saveButton = (Button) view.findViewById(R.id.saveButton);

        if (getArguments() != null && getArguments().getString("EXTRA_SAVE_TITLE ") != null) {
            saveButton.setText(getArguments().getString("EXTRA_SAVE_TITLE "));
        }
        dateOfBirthButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Save is enabled once the profile has loaded, so the loaded user is there to update.
        saveButton.setEnabled(false);

        // Runs after the views are bound, because the response callback writes into them.
        populateUserData();
    }

    private void populateUserData() {
        showProgressDialog();
        MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser response) {
                dismissProgressDialog();
                if (response != null) {
                    user = response;
                    firstNameEditText.setText(user.getFirstName());
                    lastNameEditText.setText(user.getLastName());
                    dateOfBirthButton.setText(user.getDateOfBirth());
                    saveButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // A null error only closes the progress dialog, with no message.
                if (error != null) {
                    showError(error.getMessage());
                }
            }
        }, getActivity());
    }

    private void showDatePicker() {
        DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment();
        Calendar cal = Calendar.getInstance();
        Bundle args = new Bundle();
        // Calendar months are zero-based too, matching what the picker reports back in onDate.
        args.putInt(DatePickerDialogFragment.EXTRA_YEAR, cal.get(Calendar.YEAR));
        args.putInt(DatePickerDialogFragment.EXTRA_MONTH, cal.get(Calendar.MONTH));
        args.putInt(DatePickerDialogFragment.EXTRA_DAY, cal.get(Calendar.DAY_OF_MONTH));
        // The current time in milliseconds is passed as the latest date.
        args.putLong(DatePickerDialogFragment.EXTRA_MAX_DATE, cal.getTimeInMillis());
        datePickerDialog.setArguments(args);
        datePickerDialog.setCallBack(onDate);
        datePickerDialog.show(getFragmentManager(), "DATE_PICKER");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dateOfBirthButton) {
            showDatePicker();
        } else if (v.getId() == R.id.saveButton) {
            // Text that is only whitespace counts as empty; the message names the field by its
            // hint.
            if (TextUtils.isEmpty(firstNameEditText.getText().toString().trim())) {
                showError(getString(R.string.notfilledin, firstNameEditText.getHint()));
            } else if (TextUtils.isEmpty(lastNameEditText.getText().toString().trim())) {
                showError(getString(R.string.notfilledin, lastNameEditText.getHint()));
            } else if (user != null) {
                hideSoftInput();
                user.setFirstName(firstNameEditText.getText().toString().trim());
                user.setLastName(lastNameEditText.getText().toString().trim());
                // An empty button leaves the loaded date of birth unchanged.
                if (!TextUtils.isEmpty(dateOfBirthButton.getText())) {
                    user.setDateOfBirth(dateOfBirthButton.getText().toString());
                }
                showProgressDialog();
                // The loaded user object is changed in place before the call, so its fields hold
                // the new values whatever the server answers.
                MyOrder.getInstance().updateUserDetails(user, new Response.Listener<MOUser>() {
                    @Override
                    public void onResponse(MOUser response) {
                        dismissProgressDialog();
                        if (stateChangeListener != null) {
                            stateChangeListener.onStateChange(MyOrderStateEnum.PROFILE_PAGE_FINISHED, false, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());
            }
        }
    }
}
