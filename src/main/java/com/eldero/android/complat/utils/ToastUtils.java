package com.eldero.android.complat.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.eldero.android.util.AppConfig;

/**
 * Short toasts from any thread.
 */
public class ToastUtils {

    public static void showShort(final CharSequence text) {
        Runnable show = () -> Toast.makeText(AppConfig.getApplication(), text, Toast.LENGTH_SHORT).show();
        // A toast needs a looper thread. Off the main thread it is posted there and shows later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
