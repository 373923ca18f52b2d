// Stand-in for the Weex SDK's default storage, which no registry serves.
package com.taobao.weex.appfram.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the pages' items in the application's "weex_storage" preferences. A missing item answers
 * "failed" with empty data. As in Weex, each call runs and answers on the storage's own thread, in
 * the order of the calls.
 */
public class PreferencesStorageAdapter implements IWXStorageAdapter {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final SharedPreferences mPreferences;

    public PreferencesStorageAdapter(Context context) {
        // Items go to SharedPreferences; Weex's default storage keeps them in an SQLite database.
        mPreferences = context.getSharedPreferences("weex_storage", Context.MODE_PRIVATE);
    }

    @Override
    public void setItem(String key, String value, OnResultReceivedListener listener) {
        EXECUTOR.execute(() -> {
            boolean stored = key != null && value != null && mPreferences.edit().putString(key, value).commit();
            answer(listener, stored, stored ? value : "undefined");
        });
    }

    @Override
    public void getItem(String key, OnResultReceivedListener listener) {
        EXECUTOR.execute(() -> {
            String value = key == null ? null : mPreferences.getString(key, null);
            answer(listener, value != null, value != null ? value : "");
        });
    }

    private static void answer(OnResultReceivedListener listener, boolean success, Object data) {
        if (listener != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("result", success ? "success" : "failed");
            result.put("data", data);
            listener.onReceived(result);
        }
    }
}
