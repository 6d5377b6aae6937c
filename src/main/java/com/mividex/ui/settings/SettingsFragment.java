/*
 * Settings screen with checkboxes for push notifications, beacon monitoring and the newsletter.
 * onCreateView sets each box from stored preferences, the beacon helper or the current user, and
 * onClick sends each click to the handler for that box. Push settings are coupled to Plot:
 * enabling starts Plot and push registration, while disabling stops Plot and clears the stored
 * flags. The beacon row appears only when beacons are supported.
 */
package com.mividex.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.User;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.ga.lib.GCMRegistrationListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.PlotConfiguration;

import nl.mividex.lib.model.MONotification;

public class SettingsFragment extends CoreFragment implements View.OnClickListener {

    /**
     * beaconBox is assigned only when beacons are supported; otherwise it stays null and its row
     * is hidden.
     */
    private CheckBox settingsBox, newsLetter, beaconBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        GAHelper.logScreen(AnalyticsScreenName.SETTING.getName(), getActivity());
        View root = inflater.inflate(R.layout.settings_fragment, container, false);
        settingsBox = (CheckBox) root.findViewById(R.id.push_setting);
        settingsBox.setOnClickListener(this);
        newsLetter = (CheckBox) root.findViewById(R.id.news_letter);
        newsLetter.setOnClickListener(this);
        // Falls back to unchecked when the push preference has never been stored.
        settingsBox.setChecked(MOSettingManager.getInstance(getActivity()).getUserSharedPreference().getBoolean(getString(R.string.key_pushnotification), false));
        if (MyOrderApplication.getBeaconHelper().beaconSupported()) {
            beaconBox = (CheckBox) root.findViewById(R.id.beaconSetting);
            beaconBox.setOnClickListener(this);
            beaconBox.setChecked(MyOrderApplication.getBeaconHelper().isBeaconSettingsEnabled());
        } else {
            root.findViewById(R.id.beaconSettingLayout).setVisibility(View.GONE);
            root.findViewById(R.id.beaconSettingSeprator).setVisibility(View.GONE);
        }
        // The newsletter box stays unchecked when no user is in the current state.
        User user = MyOrderStateChangeManager.getInstance().getState().getUser();
        if (user != null) {
            newsLetter.setChecked(user.isNewsletter());
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.sidemenusettings));
    }

    @Override
    public void onClick(View view) {
        // CheckBox toggles before its click listener runs, so the handlers read the new state
        // through isChecked().
        switch (view.getId()) {
            case R.id.push_setting:
                updatePushSetting();
                break;
            case R.id.beaconSetting:
                updateBeaconSetting();
                break;
            case R.id.news_letter:
                // Passes the new state with null callbacks, so no response is handled here.
                ApiManager.getInstance().getAuthDAO().updateNewNewsletterStatus(newsLetter.isChecked(), null, null, getActivity());
                break;

        }
    }

    /**
     * Turning on registers for push if needed, stores plotEnabledByUser=true and starts Plot if it
     * is off. Turning off disables Plot and clears pushNotificationRegistrationDone and
     * plotEnabledByUser.
     */
    public void updatePushSetting() {
        if (settingsBox.isChecked() && getActivity() != null) {
            if (!MyOrderApplication.isPushNotificationConfigured()) {
                // The host activity must implement GCMRegistrationListener, or this cast fails.
                MyOrderApplication.registerDeviceWithServer((GCMRegistrationListener) getActivity(), new GCMNotificationHelper());
            }
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(getActivity()).getUserSharedPreference().edit();
            sharedPreference.putBoolean("plotEnabledByUser", true);
            sharedPreference.commit();
            if (!Plot.isEnabled()) {
                PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_TOKEN")
                        .setCooldownPeriod(1800);
                Plot.init(MyOrderApplication.getAppContext(), configuration);
                Plot.enable();
                MyOrderApplication.updateActiveTickets();
            }
        } else {
            if (Plot.isEnabled()) {
                Plot.disable();
            }
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(getActivity()).getUserSharedPreference().edit();
            sharedPreference.putBoolean("pushNotificationRegistrationDone", false);
            sharedPreference.putBoolean("plotEnabledByUser", false);
            sharedPreference.commit();
        }
        // Written after either branch so the stored push preference always matches the box.
        MOSettingManager.getInstance(getActivity()).getUserSharedPreference().edit().putBoolean(getString(R.string.key_pushnotification), settingsBox.isChecked()).commit();
    }

    /**
     * Enabling requires Bluetooth. If Bluetooth is off, an error is shown, the box is unchecked
     * and nothing is stored. Otherwise the choice is saved and monitoring starts.
     */
    public void updateBeaconSetting() {
        if (beaconBox.isChecked() && getActivity() != null) {
            if (!MyOrderApplication.getBeaconHelper().isBluetoothOn()) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(getResources().getString(R.string.turnonbluetoothBeacon), MONotification.NotificationType.ERROR);
                beaconBox.setChecked(false);
            } else {
                MOSettingManager.getInstance(getActivity()).getUserSharedPreference().edit().putBoolean("beaconConfiguration", beaconBox.isChecked()).commit();
                MyOrderApplication.getBeaconHelper().startIBeaconMonitoring();
            }
        } else {
            // Unchecking saves false and stops monitoring.
            MOSettingManager.getInstance(getActivity()).getUserSharedPreference().edit().putBoolean("beaconConfiguration", beaconBox.isChecked()).commit();
            MyOrderApplication.getBeaconHelper().stopIBeaconMonitoring();
        }
    }

}
