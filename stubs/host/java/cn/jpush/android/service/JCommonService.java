// Stand-in for the JPush client's JCommonService, which no registry serves.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push client runs its connection in; the app declares a subclass. The stand-in's
 * push server answers without a connection, so the service offers no binding.
 */
public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
