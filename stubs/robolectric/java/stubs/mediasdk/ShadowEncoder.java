package stubs.mediasdk;

import com.dallalix.truetouch.kdv.codec.encoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native encoder of {@code mediasdk}: handles are created and destroyed, video
 * encoding started and stopped on them, and their status read; 0 is success, -1 an unknown handle.
 */
@Implements(value = encoder.class, isInAndroidSdk = false)
public class ShadowEncoder {

    @Implementation
    protected int Create(int handle, int type) {
        return MediaSdk.create("enc" + handle);
    }

    @Implementation
    protected int Destroy(int handle) {
        return MediaSdk.destroy("enc" + handle);
    }

    @Implementation
    protected int StartVideoEnc(int handle) {
        return MediaSdk.run("enc" + handle, "videoEnc", true);
    }

    @Implementation
    protected int StopVideoEnc(int handle) {
        return MediaSdk.run("enc" + handle, "videoEnc", false);
    }

    @Implementation
    protected int GetEncoderStatus(int handle, StringBuffer status) {
        return MediaSdk.status("enc" + handle, status);
    }
}
