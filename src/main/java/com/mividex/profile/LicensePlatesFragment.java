/*
 * Shows the current user's license plates as a vertical list of editable rows and lets the user
 * add, edit and delete them through the auth API. The user is read from the shared state manager,
 * or fetched from the server when it has no plates. Each successful server call returns a User
 * that replaces mUser and is pushed back into shared state. That triggers a full rebuild of the
 * rows and a widget broadcast. Each row's EditText and delete icon carry the LicensePlate they
 * were built from as a tag, and hasEmpty asks the next rebuild to append one blank row.
 */
package com.mividex.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.User;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;

import java.util.Set;

import nl.mividex.lib.model.MONotification;

/**
 * This Fragment used to add new license plate and it can show list of license plates
 */

public class LicensePlatesFragment extends CoreFragment implements View.OnClickListener {

    private User mUser;
    /**
     * Set by the add button and read by refreshLicencePlateView, which appends one blank row and
     * resets it to false, so the blank row survives exactly one rebuild.
     */
    private boolean hasEmpty = false;
    private LinearLayout mLicensePlateLayout;
    private InputMethodManager inputMethodManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.license_plate_fragment, container, false);
        GAHelper.logScreen(AnalyticsScreenName.LICENSE_PLATE.getName(), getActivity());
        mLicensePlateLayout = (LinearLayout) view.findViewById(R.id.plates);
        view.findViewById(R.id.imgAddBadges).setOnClickListener(this);
        mUser = MyOrderStateChangeManager.getInstance().getState().getUser();
        // A user with zero plates always triggers a network fetch; until it answers, the list
        // stays empty.
        if (mUser == null || mUser.getLicensePlates() == null || mUser.getLicensePlates().size() == 0) {
            getUserDetails();
        } else {
            refreshLicencePlateView();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.mybadges);
    }

    /**
     * This method will fetch the user details and show the user's license plates.
     */
    private void getUserDetails() {
        ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {

            @Override
            public void onResponse(User response) {
                // The response can arrive after the fragment has been detached, when its views and
                // resources may no longer be usable.
                if (isAdded()) {
                    mUser = response;
                    if (mUser != null) {
                        MyOrderStateChangeManager.getInstance().updateUser(mUser, true);
                        refreshLicencePlateView();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, getActivity());
    }

    /**
     * This method will referesh the license plate view
     */
    private void refreshLicencePlateView() {
        // Rows are rebuilt from scratch out of mUser, so any unsaved text typed into a blank row
        // is lost on every rebuild.
        mLicensePlateLayout.removeAllViews();
        if (mUser != null && mUser.getLicensePlates() != null) {
            for (LicensePlate licencePlate : mUser.getLicensePlates()) {
                addLicensePlateView(licencePlate);
            }
            // The blank row is only appended when the user has a non-null plate list, so with no
            // list the add button shows nothing.
            if (hasEmpty) {
                LicensePlate newLicensePlate = new LicensePlate();
                addLicensePlateView(newLicensePlate);
                hasEmpty = false;
            }
        }
    }

    /**
     * This method will add new license plate as list
     */
    private void addLicensePlateView(LicensePlate licensePlate) {
        View view = View.inflate(getActivity(), R.layout.licence_list, null);
        EditText etLicense = (EditText) view.findViewById(R.id.etLicenceText);
        ImageView deleteLicencPlate = (ImageView) view.findViewById(R.id.deleteLicence);
        // Blank plates get only a hint, so their EditText text stays empty, which onClick relies
        // on to detect an unfilled last row.
        if (TextUtils.isEmpty(licensePlate.getLicensePlate())) {
            etLicense.setHint(getString(R.string.licenseplate));
        } else {
            etLicense.setText(licensePlate.getLicensePlate());
        }

        etLicense.setOnEditorActionListener(licenceDone);
        // The model object itself is the tag; licenceDone and the delete handler read it back to
        // choose between update (id > 0) and add.
        etLicense.setTag(R.string.view_key, licensePlate);
        deleteLicencPlate.setTag(R.string.view_key, licensePlate);
        deleteLicencPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag(R.string.view_key) != null) {
                    ViewGroup viewGroup = (ViewGroup) v.getParent();
                    LicensePlate dltLicensePlate = (LicensePlate) v.getTag(R.string.view_key);
                    // The row disappears immediately; for a saved plate the list is rebuilt only
                    // when the server answers, and on an error the row stays hidden until the next
                    // rebuild.
                    mLicensePlateLayout.removeView(viewGroup);
                    if (dltLicensePlate != null && dltLicensePlate.getId() != null && dltLicensePlate.getId() > 0) {
                        deleteLicensePlate(dltLicensePlate);
                    } else {
                        // A plate with no id, or an id of 0 or less, exists only on screen, so
                        // rebuilding from mUser drops it without any server call.
                        refreshLicencePlateView();
                    }
                }
            }
        });
        // setMargins takes pixels, so the 20 below each row is in pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 20);

        mLicensePlateLayout.addView(view, params);

    }

    /**
     * this method will delete particular licence plates from the list
     */

    private void deleteLicensePlate(LicensePlate licensePlate) {
        ApiManager.getInstance().getAuthDAO().deleteLicensePlates(licensePlate.getId().toString(), new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                refreshListLicensePlates(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * Handles a click on the add button
     */
    @Override
    public void onClick(View v) {
        // Set first so that whichever rebuild follows, immediately or after a server response,
        // appends a blank row.
        hasEmpty = true;
        int count = mLicensePlateLayout.getChildCount();
        if (count > 0) {
            LicensePlate newLicensePlate = new LicensePlate();
            View view = mLicensePlateLayout.getChildAt(count - 1);
            EditText etLicensePlate = (EditText) view.findViewById(R.id.etLicenceText);
            // The last row is still blank, so hasEmpty is cleared and no second blank row is
            // added.
            if (TextUtils.isEmpty(etLicensePlate.getText().toString())) {
            /*
             * The last license plate field is still empty, so no further empty field is added.
             */
                hasEmpty = false;
            } else {
                // More rows than saved plates means the last row is unsaved text, e.g. 3 rows for
                // 2 plates; that text is posted as a new plate and the blank row appears when the
                // response rebuilds the list. With equal counts the rebuild happens right away.
                if (!TextUtils.isEmpty(etLicensePlate.getText().toString()) &&
                        mUser != null && mUser.getLicensePlates() != null && count > mUser.getLicensePlates().size()) {
                    newLicensePlate.setLicensePlate(etLicensePlate.getText().toString());
                    addUpdateLicensePlate(newLicensePlate);
                } else {
                    refreshLicencePlateView();
                }
            }

        } else {
            // With no rows the new plate has empty text, so addUpdateLicensePlate ignores it; only
            // the rebuild acts, adding the blank row.
            LicensePlate newLicensePlate = new LicensePlate();
            addUpdateLicensePlate(newLicensePlate);
            refreshLicencePlateView();
        }
    }

    /**
     * License Plate Edit text listening to the click events to done action.
     */
    private TextView.OnEditorActionListener licenceDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            LicensePlate updatePlat;
            LicensePlate newLicensePlate = (LicensePlate) v.getTag(R.string.view_key);
            boolean handled = false;
            // Only the Done action is consumed; other actions return false so default editor
            // handling continues.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                // A fresh object is sent instead of editing the tagged one, so the tagged model
                // keeps its old text until the server response rebuilds the rows.
                updatePlat = new LicensePlate();
                String licencePlate = v.getText().toString();
                // Cleared text is dropped later by addUpdateLicensePlate, so emptying a saved
                // plate and pressing Done sends nothing.
                if (newLicensePlate != null && newLicensePlate.getId() != null && newLicensePlate.getId() > 0) {
                    updatePlat.setId(newLicensePlate.getId());
                    updatePlat.setLicensePlate(licencePlate);
                } else {
                    updatePlat.setLicensePlate(licencePlate);
                }
                addUpdateLicensePlate(updatePlat);
                handled = true;

            }
            return handled;
        }

    };

    /**
     * This method will close the keyboard when editing a license plate is done
     */
    private void hideKeyboard() {
        View hideView = getActivity().getCurrentFocus();
        // Looked up lazily on first use and reused afterwards.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // With no focused view there is no window token, so nothing is hidden.
        if (hideView != null) {
            inputMethodManager.hideSoftInputFromWindow(hideView.getWindowToken(), 0);
        }
    }

    /**
     * This will update the existing license plates of the users
     */
    private void updateLicensePlate(LicensePlate licensePlate) {
        ApiManager.getInstance().getAuthDAO().updateLicensePlates(licensePlate, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                refreshListLicensePlates(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * This method will add a new license plate for the user
     */
    private void addNewLicensePlate(LicensePlate licensePlate) {
        ApiManager.getInstance().getAuthDAO().addLicensePlates(licensePlate, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                refreshListLicensePlates(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * This method will refresh the list
     */

    private void refreshListLicensePlates(User user) {
        // Shared success path for add, update and delete; the isAdded check guards against
        // responses arriving after detach.
        if (isAdded()) {
            mUser = user;
            if (mUser != null) {
                MyOrderStateChangeManager.getInstance().updateUser(mUser, true);
                refreshLicencePlateView();
                updateParkingWidget();
            }
        }
    }

    /**
     * This method will pass the Action to the widget to refresh the view.
     */
    private void updateParkingWidget() {
        // Sent through the application context so the broadcast does not depend on this activity
        // staying alive.
        Intent updateWidget = new Intent(IntentEnum.ACTION_WIDGET_UPDATE_lICENCE_LIST.getActionString());
        getActivity().getApplicationContext().sendBroadcast(updateWidget);
    }

    /**
     * This method will return the position of the value in the set, or -1 if it is not present
     */
    public static int getIndex(Set<? extends Object> set, Object val) {
        // Counts elements in the set's iteration order, e.g. a set iterating "A", "B", "C" gives 1
        // for "B" and -1 for "Z". equals is called on the set element, so a null element throws
        // NullPointerException.
        int i = 0;
        for (Object n : set) {
            if (n.equals(val)) return i;
            i++;
        }
        return -1;
    }

    /*
    * This method perform add or update acticity on Licence plates.
     */
    private void addUpdateLicensePlate(LicensePlate licensePlate) {
        // Null plates and empty text are ignored; an id above 0 means update, anything else means
        // add.
        if (licensePlate != null && !TextUtils.isEmpty(licensePlate.getLicensePlate())) {
            if (licensePlate.getId() != null && licensePlate.getId() > 0) {
                updateLicensePlate(licensePlate);
            } else {
                addNewLicensePlate(licensePlate);
            }
        }
    }

}
