package stubs.mediasdk;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of {@code AutoRotationCorrector} in {@code mediasdk}: the screen
 * direction is computed from the accelerometer vector, and the correction applied is kept.
 */
@Implements(className = "com.dallalix.truetouch.video.capture.AutoRotationCorrector", isInAndroidSdk = false)
public class ShadowAutoRotationCorrector {

    /**
     * The rotation (Surface.ROTATION_*) whose "down" is nearest the gravity seen in the screen
     * plane, or -1 when the device lies too flat for that plane to tell.
     */
    @Implementation
    protected static int _updateState(float x, float y, float z) {
        double inPlane = Math.hypot(x, y);
        if (inPlane < 0.5 * Math.sqrt(x * x + y * y + z * z) || inPlane == 0)
            return -1;
        double deg = Math.toDegrees(Math.atan2(x, y));
        int quarter = (int) Math.round((deg + 360) / 90) % 4;
        return new int[] {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270}[quarter];
    }

    @Implementation
    protected static void _applyCorrect(int cameraId, int flag, int sysScreenDir, int accScreenDir) {
        MediaSdk.correction = new int[] {cameraId, flag, sysScreenDir, accScreenDir};
        MediaSdk.corrections++;
    }
}
