/*
 * Holds app-wide UI state as a lazily created singleton: two private SharedPreferences objects,
 * three typefaces loaded from assets, the connected beacon, a cached blurred bitmap and the
 * suggestions-screen flag. The constructor obtains both preference objects and loads the fonts, so
 * the first getInstance call does that work. Everything except the preferences lives only in
 * memory for the life of the process.
 */
package com.mividex.core.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.mividex.core.api.model.MOBeacon;

/**
 * Manager-class to handle settings like the SharedPreferences for the current user
 */
public class MOSettingManager {

    /**
     * Created by the first getInstance call and kept afterwards; the Context passed to any later
     * call is ignored.
     */
    private static MOSettingManager self;
    private SharedPreferences appDataPreference;
    private SharedPreferences userPreferences;
    private MOBeacon connectedBeacon;
    private Context mContext;

    private Typeface regularFont;

    private Typeface mediumFont;

    private Typeface boldFont;

    /**
     * Held by the singleton until replaced or set to null, so the bitmap stays in memory as long
     * as the process runs.
     */
    private Bitmap blurredView;

    /**
     * Starts true and is never written to preferences, so it is true again after every process
     * restart.
     */
    private boolean showSuggestionsScreen = true;

    private MOSettingManager(Context context) {
        // Keeps the application context rather than the caller's, so the static instance does not
        // keep an Activity alive; it must be assigned before the calls below, which all read
        // mContext.
        this.mContext = context.getApplicationContext();
        getUserSharedPreference();
        getAppDataPreference();
        initFonts();
    }

    public static MOSettingManager getInstance(Context context) {
        if (self == null) {
            self = new MOSettingManager(context);
        }
        return self;
    }

    public synchronized SharedPreferences getUserSharedPreference() {
        if (userPreferences == null) {
            // Created on first request and reused afterwards; MODE_PRIVATE keeps the file readable
            // only by this app, and the synchronized method stops two threads from both seeing
            // null.
            userPreferences = mContext.getSharedPreferences(
                    "myorder_user_pref",//user preference
                    Context.MODE_PRIVATE //Android private file mode
            );
        }
        return userPreferences;
    }

    public synchronized SharedPreferences getAppDataPreference() {
        if (appDataPreference == null) {
            appDataPreference = mContext.getSharedPreferences(
                    "app_store_prefs",//appdata preference
                    Context.MODE_PRIVATE //Android private file mode
            );
        }
        return appDataPreference;
    }

    /**
     * Called once from the constructor, so every caller gets the same Typeface objects, read from
     * the app's assets through the application context.
     */
    protected void initFonts() {
        if (!TextUtils.isEmpty("fonts/Regular_font.ttf"))
            setRegularFont(Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Regular_font.ttf"));
        else
            setRegularFont(Typeface.DEFAULT);

        if (!TextUtils.isEmpty("fonts/Medium_font.ttf"))
            setMediumFont(Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Medium_font.ttf"));
        else
            setMediumFont(Typeface.DEFAULT);

        if (!TextUtils.isEmpty("fonts/Bold_font.otf"))
            setBoldFont(Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Bold_font.otf"));
        else
            setBoldFont(Typeface.DEFAULT);
    }

    public Typeface getRegularFont() {
        return regularFont;
    }

    public void setRegularFont(Typeface regularFont) {
        this.regularFont = regularFont;
    }

    public Typeface getMediumFont() {
        return mediumFont;
    }

    public Typeface getBoldFont() {
        return boldFont;
    }

    public void setBoldFont(Typeface boldFont) {
        this.boldFont = boldFont;
    }

    public void setMediumFont(Typeface mediumFont) {
        this.mediumFont = mediumFont;
    }

    /**
     * Store the connected iBeacon during the session.
     *
     * @param beacon the connected beacon
     */
    public void setConnectedBeacon(MOBeacon beacon) {
        connectedBeacon = beacon;
    }

    public MOBeacon getConnectedBeacon() {
        return connectedBeacon;
    }

    /**
     * Returns whether the suggestions screen should be shown or not.
     */
    public boolean showSuggestionsScreen() {
        return showSuggestionsScreen;
    }

    public void setShowSuggestionsScreen(boolean showSuggestionsScreen) {
        this.showSuggestionsScreen = showSuggestionsScreen;
    }

    public Bitmap getBlurredView() {
        return blurredView;
    }

    public void setBlurredView(Bitmap blurredView) {
        this.blurredView = blurredView;
    }
}
