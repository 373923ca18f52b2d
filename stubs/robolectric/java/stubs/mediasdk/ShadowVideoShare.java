package stubs.mediasdk;

import com.dallalix.truetouch.video.capture.VideoShare;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of {@link VideoShare} in {@code mediasdk}: keeps a copy of the shared frame. */
@Implements(value = VideoShare.class, isInAndroidSdk = false)
public class ShadowVideoShare {

    @Implementation
    protected static void _updateVidShareBuffer(byte[] data, int size) {
        MediaSdk.sharedFrame = java.util.Arrays.copyOf(data, size);
    }
}
