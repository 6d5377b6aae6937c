/*
 * Edits the user's primary address. It loads the user's details to fill the fields and keeps
 * street and city hidden until they are known. Street and city are filled by a remote search on
 * postal code and house number. Typing in either of those two fields marks a lookup as pending,
 * and the lookup runs when the soft keyboard closes or when save is pressed. Saving sends the
 * address to the server and, on success, tells the host activity that the page is finished.
 */
package nl.mividex.lib.ui.v2.profile;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOProfileAddress;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.model.MOUserAddress;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class ProfileAddressFragment extends MyOrderFragment implements View.OnClickListener, TextWatcher {


    private EditText etStreet;
    private EditText etHouseNum;
    private EditText etPostalCode;
    private EditText etCity;
    private EditText etAddition;

    /**
     * Set only when the host activity implements the listener; otherwise a successful save
     * notifies nobody.
     */
    private OnFragmentStateChangeListener stateChangeListener;

    /**
     * Turns true when the house number or postal code text changes. It turns false once a lookup,
     * or a loaded address, has filled the fields.
     */
    private boolean lookupAddress;
    /**
     * Set when a save press had to start a lookup first. When that lookup succeeds, the save
     * button is clicked again, now with the fields filled.
     */
    private boolean autoSave;
    private AtomicBoolean keyboardShowing;

    private View btnSave;

    /**
     * The loaded primary address. Its id is copied into the address built on save.
     */
    private MOProfileAddress currentAddress;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_address, container, false);
        // Created here, before onViewCreated registers the layout listener that reads it.
        keyboardShowing = new AtomicBoolean(false);
        return v;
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
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(R.string.profilemyaddress);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the global layout listener so it stops firing for a view hierarchy that is being
        // torn down.
        if (layoutListener != null && getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        etStreet = view.findViewById(R.id.txtStreet);
        etHouseNum = view.findViewById(R.id.txtHouseNumber);
        etPostalCode = view.findViewById(R.id.txtPostalCode);
        etCity = view.findViewById(R.id.txtCity);
        etAddition = view.findViewById(R.id.txtAddition);

        // Street and city appear only once a loaded address or a lookup supplies them, or once a
        // lookup fails, so the user can type them in.
        etStreet.setVisibility(View.GONE);
        etCity.setVisibility(View.GONE);

        etHouseNum.addTextChangedListener(this);
        etPostalCode.addTextChangedListener(this);

        btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        // The loaded texts are set by code, which fires the text watcher. When an address is
        // found, fillUserAddress(MOUser) then resets lookupAddress to false.
        populateUserData();

        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                // heightDiff is the part of the root view outside the visible frame. With a 2000
                // px root and a visible frame 1100 px tall, heightDiff is 900. That is above 2000
                // / 4 = 500, so the keyboard counts as showing.
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > view.getRootView().getHeight() / 4) {
                    if(!keyboardShowing.get()) {
                        keyboardShowing.set(true);
                    }
                } else {
                    if(keyboardShowing.get()) {
                        keyboardShowing.set(false);
                        // keyboard closed while a lookup is still pending, so look up the address now
                        if(lookupAddress) {
                            fillUserAddress();
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs both postal code and house number. If either is empty it does nothing, and
     * lookupAddress and autoSave keep their values.
     */
    private void fillUserAddress() {
        if (etHouseNum.getText().length() > 0 && etPostalCode.getText().length() > 0) {
            showProgressDialog();
            MyOrder.getInstance().searchUserAddress(etPostalCode.getText().toString(), etHouseNum.getText().toString(), new Response.Listener<MOUserAddress>() {
                @Override
                public void onResponse(MOUserAddress response) {
                    // Setting house number and postal code fires the text watcher, which sets
                    // lookupAddress back to true; the line further down clears it again.
                    etHouseNum.setText(response.getNumber());
                    etPostalCode.setText(response.getPostCode());
                    etCity.setText(response.getPlace());
                    etStreet.setText(response.getStreet());

                    etStreet.setVisibility(View.VISIBLE);
                    etCity.setVisibility(View.VISIBLE);

                    lookupAddress = false;
                    dismissProgressDialog();

                    // When this lookup was started by a save press, save is retried now that
                    // street and city are filled.
                    if (autoSave) {
                        btnSave.performClick();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    showError(error.getMessage());
                    // On failure the hidden fields are shown so the user can enter street and city
                    // by hand.
                    etStreet.setVisibility(View.VISIBLE);
                    etCity.setVisibility(View.VISIBLE);
                    lookupAddress = false;
                }
            }, getContext());

        }
    }

    private boolean isComplete() {
        return true;
    }

    private void populateLocationBaseAddress() {
    }

    private void populateUserData() {
        showProgressDialog();
        MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser response) {
                dismissProgressDialog();
                fillUserAddress(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                if (error != null) {
                    showError(error.getMessage());
                }
            }
        }, getActivity());
    }

    /**
     * Fills every field from the user's primary address. A null user, or a user with no primary
     * address, leaves the fields untouched.
     */
    private void fillUserAddress(MOUser currentUser) {
        if (currentUser != null) {
            MOProfileAddress address = MOUser.getPrimaryAddress(currentUser);
            if (address != null) {
                currentAddress = address;
                etStreet.setText(currentAddress.getStreet());
                etHouseNum.setText(currentAddress.getNumber());
                etPostalCode.setText(currentAddress.getPostCode());
                etCity.setText(currentAddress.getCity());
                etAddition.setText(currentAddress.getAddition());
                // Both fields are shown together when either one has text. For example, a stored
                // city with no street still reveals the street field for editing.
                if ((currentAddress.getStreet() != null && currentAddress.getStreet().length() > 0) || (currentAddress.getCity() != null && currentAddress.getCity().length() > 0)) {
                    etStreet.setVisibility(View.VISIBLE);
                    etCity.setVisibility(View.VISIBLE);
                }
                lookupAddress = false;
            }
        }
    }

    /**
     * Builds the address to save from the trimmed field texts. Addition is set only when it isn't
     * empty, and the id comes from the loaded address when there is one.
     */
    private MOProfileAddress getNewAddress() {
        MOProfileAddress profileAddress = new MOProfileAddress();
        profileAddress.setCity(etCity.getText().toString().trim());
        profileAddress.setNumber(etHouseNum.getText().toString().trim());
        profileAddress.setPostCode(etPostalCode.getText().toString().trim());
        profileAddress.setStreet(etStreet.getText().toString().trim());
        if(!TextUtils.isEmpty(etAddition.getText())) {
            profileAddress.setAddition(etAddition.getText().toString().trim());
        }
        if(currentAddress != null) {
            profileAddress.setId(currentAddress.getId());
        }
        return profileAddress;
    }

    @Override
    public void onClick(View v) {
        // Checks run in order. First, house number and postal code must be filled. Then a lookup
        // starts if the street is empty on a first press, or if the city is empty. Only after that
        // are street and city required before the address is sent.
        if (v.getId() == R.id.btnSave) {
            if (TextUtils.isEmpty(etHouseNum.getText())) { //if empty show error
                showError(getString(R.string.notfilledin, etHouseNum.getHint()));
            } else if (TextUtils.isEmpty(etPostalCode.getText())) { //if empty show error
                showError(getString(R.string.notfilledin, etPostalCode.getHint()));
            } else if (
                    // check if streetname is filled in
                    (!autoSave && TextUtils.isEmpty(etStreet.getText()))
                            // if city is not filled in then perform auto fill
                            || (TextUtils.isEmpty(etCity.getText()) && !TextUtils.isEmpty(etHouseNum.getText()) && !TextUtils.isEmpty(etPostalCode.getText()))) {
                fillUserAddress();
                // The search answers through a later callback, so setting autoSave after the call
                // still happens before the response reads it.
                autoSave = true;
            } else {
                // Cleared before sending, so a later lookup's success doesn't press save again by
                // itself.
                autoSave = false;
                if (TextUtils.isEmpty(etStreet.getText())) { //if empty show error
                    showError(getString(R.string.notfilledin, etStreet.getHint()));
                } else if (TextUtils.isEmpty(etCity.getText())) { //if empty show error
                    showError(getString(R.string.notfilledin, etCity.getHint()));
                } else {
                    showProgressDialog();
                    MyOrder.getInstance().updateUserAddress(getNewAddress(), new Response.Listener<MOUser>() {
                        @Override
                        public void onResponse(MOUser response) {
                            dismissProgressDialog();
                            // The returned user refreshes the fields and currentAddress before the
                            // host is told that the page is finished.
                            fillUserAddress(response);
                            showSuccess(getString(R.string.mofuseraddressupdatesuccess));
                            if(isComplete() && stateChangeListener != null) {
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to house number or postal code marks a lookup as pending, including text set by
        // code.
        lookupAddress = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
