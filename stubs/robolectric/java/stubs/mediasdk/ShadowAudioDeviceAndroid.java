package stubs.mediasdk;

import android.content.Context;

import com.dallalix.truetouch.audio.AudioDeviceAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of {@link AudioDeviceAndroid} in {@code mediasdk}: keeps the application context. */
@Implements(value = AudioDeviceAndroid.class, isInAndroidSdk = false)
public class ShadowAudioDeviceAndroid {

    @Implementation
    protected static boolean SetAndroidObjects(Context context) {
        MediaSdk.audioContext = context.getApplicationContext();
        return true;
    }
}
