package stubs.mediasdk;

import com.dallalix.truetouch.kdv.codec.decoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native decoder of {@code mediasdk}: handles are created and destroyed, video
 * decoding started and stopped on them, and their status read; 0 is success, -1 an unknown handle.
 */
@Implements(value = decoder.class, isInAndroidSdk = false)
public class ShadowDecoder {

    @Implementation
    protected int CreateDecoder(int handle, byte type, int param1, int param2, int param3, int param4, byte flag) {
        return MediaSdk.create("dec" + handle);
    }

    @Implementation
    protected int DestroyDecoder(int handle) {
        return MediaSdk.destroy("dec" + handle);
    }

    @Implementation
    protected int StartVideoDec(int handle) {
        return MediaSdk.run("dec" + handle, "videoDec", true);
    }

    @Implementation
    protected int StopVideoDec(int handle) {
        return MediaSdk.run("dec" + handle, "videoDec", false);
    }

    @Implementation
    protected int GetDecoderStatus(int handle, StringBuffer status) {
        return MediaSdk.status("dec" + handle, status);
    }
}
