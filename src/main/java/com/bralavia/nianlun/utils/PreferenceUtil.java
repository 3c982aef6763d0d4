package com.bralavia.nianlun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A small wrapper over SharedPreferences. Missing values read as null, 0 or false.
 */
public class PreferenceUtil {

    private final SharedPreferences sp;

    private PreferenceUtil(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * The app's default preferences.
     */
    public static PreferenceUtil getPreference(Context context) {
        return new PreferenceUtil(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * The preferences stored in the named file.
     */
    public static PreferenceUtil getPreference(Context context, String file) {
        return new PreferenceUtil(context.getSharedPreferences(file, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        return sp.getString(key, null);
    }

    public int getInteger(String key) {
        return sp.getInt(key, 0);
    }

    public long getLong(String key) {
        return sp.getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
