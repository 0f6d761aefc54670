package ru.pribeto.meshok;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default preferences. App calls init before any screen starts.
 */
public class PrefUtils {
    private static SharedPreferences mPrefs;

    public static void init(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public static void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
