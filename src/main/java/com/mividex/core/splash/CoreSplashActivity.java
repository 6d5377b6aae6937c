/*
 * Splash screen that makes sure the user preferences from ApiManager hold an environmentName
 * before anything else reads it.
 */
package com.mividex.core.splash;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.mividex.core.BaseActivity;
import com.mividex.core.api.dao.ApiManager;

public class CoreSplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences userPref = ApiManager.getInstance().getUserPrefSharedPreference();
        // Store the default API root when no environment has been chosen yet
        if (TextUtils.isEmpty(userPref.getString("environmentName", ""))) {
            SharedPreferences.Editor edit = userPref.edit();
            edit.putString("environmentName", "https://api.shop.example/api/v1/");
            // commit writes synchronously, so code running right after onCreate already sees the
            // stored value.
            edit.commit();
        }

    }


}
