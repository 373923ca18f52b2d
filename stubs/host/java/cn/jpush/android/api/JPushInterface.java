// Stand-in for the JPush client's JPushInterface and its push server, which no registry serves.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The push client. init registers the device with the push server, whose answer comes later on the
 * main thread: the registration id, computed from the device (its ANDROID_ID and build fingerprint)
 * and the app's package, is kept and broadcast to the app's JPushMessageReceiver. When the person
 * opens a notification, openNotification tells the receiver the same way.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_EXTRAS = "extras";

    private static final String STORE = "jpush";

    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            // Derived on the device with no network call, unlike JPush, whose server assigns the
            // id; the same device and package always give the same id.
            String id = registrationIdOf(app);
            store(app).edit().putString(EXTRA_REGISTRATION_ID, id).apply();
            app.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(app.getPackageName())
                    .putExtra(EXTRA_REGISTRATION_ID, id));
        });
    }

    /** The device's registration id; "" until the push server has answered init. */
    public static String getRegistrationID(Context context) {
        return store(context).getString(EXTRA_REGISTRATION_ID, "");
    }

    /** The person opened the notification with these extras (a JSON object's text). */
    public static void openNotification(Context context, String extras) {
        context.sendBroadcast(new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName())
                .putExtra(EXTRA_EXTRAS, extras));
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String registrationIdOf(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "/" + Build.FINGERPRINT + "/" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 9; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
