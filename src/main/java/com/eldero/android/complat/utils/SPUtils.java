package com.eldero.android.complat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldero.android.util.AppConfig;

/**
 * One named SharedPreferences file of the application.
 */
public class SPUtils {

    private final SharedPreferences mPreferences;

    private SPUtils(String name) {
        // The platform caches SharedPreferences per name, so instances opened with one name share
        // their data.
        mPreferences = AppConfig.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils init(String name) {
        return new SPUtils(name);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public SPUtils put(String key, String value) {
        // apply updates memory at once and writes to disk in the background; a read right after
        // already sees the value.
        mPreferences.edit().putString(key, value).apply();
        return this;
    }

    public SPUtils put(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
        return this;
    }

    public void clear() {
        mPreferences.edit().clear().apply();
    }
}
