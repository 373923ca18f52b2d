// Stand-in for the JPush client's WakedResultReceiver, which no registry serves.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result of the push channel being woken; the app declares a subclass. Nothing sends
 * that broadcast here, so it does nothing.
 */
public class WakedResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
