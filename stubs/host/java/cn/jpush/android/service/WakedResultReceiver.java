// Stand-in for the JPush client's WakedResultReceiver, which no registry serves.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the result of the push channel being woken; the app declares a subclass. It logs the
 * wake type the broadcast carries.
 */
public class WakedResultReceiver extends BroadcastReceiver {

    public static final String EXTRA_WAKE_TYPE = "wake_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("JPush", "push channel woken, type " + intent.getIntExtra(EXTRA_WAKE_TYPE, 0));
    }
}
