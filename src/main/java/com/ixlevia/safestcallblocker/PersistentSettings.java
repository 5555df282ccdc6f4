/*
 * Wraps the default SharedPreferences in a lazily created process-wide instance.
 * BlockNumberService stores its lists in the same file, so setting keys must not clash with the
 * list keys. Each put commits synchronously before it returns, and each get returns the caller's
 * default when the key is absent.
 */
package com.ixlevia.safestcallblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Persistent Storage for Settings
 */
public class PersistentSettings {
    private static SharedPreferences appSharedPrefs;
    /**
     * Created on the first getInstance call from that context's application context. Later calls
     * ignore their context argument.
     */
    private static PersistentSettings mInstance = null;
    private static SharedPreferences.Editor prefsEditor;

    private PersistentSettings(Context context) {
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefsEditor = appSharedPrefs.edit();
    }

    public static PersistentSettings getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PersistentSettings(context);
        }
        return mInstance;
    }

    public void putString(String KEY, String val) {
        prefsEditor.putString(KEY, val);
        prefsEditor.commit();
    }

    public String getString(String KEY, String def) {
        return appSharedPrefs.getString(KEY, def);
    }

    public boolean getBoolean(String KEY, boolean def) {
        return appSharedPrefs.getBoolean(KEY, def);
    }

    public void putBoolean(String KEY, boolean val) {
        prefsEditor.putBoolean(KEY, val);
        prefsEditor.commit();
    }

    public void putInt(String KEY, int val) {
        prefsEditor.putInt(KEY, val);
        prefsEditor.commit();
    }

    public int getInt(String KEY, int def) {
        return appSharedPrefs.getInt(KEY, def);
    }
}
