package com.mividex.ui.splash;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MOEndOfAppActivity;
import com.mividex.app.MOTokenExportActivity;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.VersionStatus;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.splash.CoreSplashActivity;
import com.mividex.core.ui.dialog.VersionCheckDialogFragment;
import com.mividex.core.ui.dialog.helper.VersionCheckCache;
import com.mividex.horica.utils.HoricaConstant;
import com.mividex.ui.MyOrderActivity;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOConfigurationResponse;

/**
 * The launcher. It marks the app as migrated, which lets every other screen open, asks the server
 * whether this version may still be used and then opens the main screen, unless the app has ended.
 */
public class SplashActivity extends CoreSplashActivity {

    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        MOSettingManager.getInstance(this).getUserSharedPreference().edit()
                .putBoolean(HoricaConstant.IS_MIGRATED, true).commit();

        // The version dialog ends with an option: "close" finishes this screen, any other action
        // turns the dialog off and the main screen opens, and an update link leaves the dialog
        // on, so the check runs again and the dialog waits for the user's return.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (f instanceof VersionCheckDialogFragment && !isFinishing() && !isChangingConfigurations()) {
                    checkVersion();
                }
            }
        }, false);

        if (getSupportFragmentManager().findFragmentByTag("VersionStatus") == null) {
            checkVersion();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * A status with options shows the version dialog; no options, an error, or a dialog already
     * answered this run opens the main screen.
     */
    private void checkVersion() {
        if (!VersionCheckCache.isShowVersionDialog()) {
            openMain();
            return;
        }
        ApiManager.getInstance().getAppVersionDAO().versionCheckAPI(this, MyOrder.getInstance().getAppName(), Build.MODEL,
                new Response.Listener<VersionStatus>() {
                    @Override
                    public void onResponse(VersionStatus status) {
                        if (isFinishing() || destroyed) {
                            return;
                        }
                        if (status != null && status.getOptions() != null && !status.getOptions().isEmpty()) {
                            VersionCheckDialogFragment dialog = new VersionCheckDialogFragment();
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("VersionStatus", status);
                            dialog.setArguments(arguments);
                            getSupportFragmentManager().beginTransaction().add(dialog, "VersionStatus").commitAllowingStateLoss();
                        } else {
                            openMain();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing() && !destroyed) {
                            openMain();
                        }
                    }
                });
    }

    /**
     * The server's configuration can end this app: the start then shows the token export (the
     * other app takes over a logged-in user) or the end-of-app screen instead of the main screen.
     * Without an answer the configuration kept from an earlier start decides.
     */
    private void openMain() {
        MyOrder.getInstance().updateConfiguration(new Response.Listener<MOConfigurationResponse>() {
            @Override
            public void onResponse(MOConfigurationResponse response) {
                open();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                open();
            }
        }, this);
    }

    private void open() {
        if (destroyed) {
            return;
        }
        Class<?> next = MyOrderActivity.class;
        if (MyOrder.getInstance().isEndOfMyOrderApp()) {
            next = MyOrder.getInstance().isValidLogin() ? MOTokenExportActivity.class : MOEndOfAppActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
