package nl.mividex.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Random id made on first use and kept for the life of the installation (sent as deviceId).
 */
public final class Installation {

    private static final String PREFERENCES = "installation";
    private static final String KEY_ID = "id";

    private Installation() {
    }

    public static synchronized String id(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
