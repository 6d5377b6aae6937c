/*
 * Keeps credential strings by key in one private SharedPreferences file. The file is opened from
 * the application context, so no activity context is held.
 */
package nl.mividex.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;

import nl.mividex.lib.MOCredentialStorage;

/**
 * MOCredentialStorage kept in the app's private SharedPreferences; every instance shares the same
 * store.
 */
public class MOStorage implements MOCredentialStorage {

	private static final String PREFERENCES = "myorder_credential_storage";

	private final SharedPreferences preferences;

	public MOStorage(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public void put(String key, String data) {
		// commit writes synchronously, so the value is on disk when put returns. The success flag
		// it returns is not passed on.
		preferences.edit().putString(key, data).commit();
	}

	@Override
	public String get(String key) {
		// Returns null when the key is absent.
		return preferences.getString(key, null);
	}

	@Override
	public boolean remove(String key) {
		return preferences.edit().remove(key).commit();
	}

	@Override
	public boolean removeAll() {
		// Clears every key in this preferences file.
		return preferences.edit().clear().commit();
	}

	@Override
	public boolean exists(String key) {
		return preferences.contains(key);
	}
}
