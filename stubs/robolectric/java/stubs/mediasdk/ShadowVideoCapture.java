package stubs.mediasdk;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dallalix.truetouch.video.capture.VideoCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of {@link VideoCapture} in {@code mediasdk}: opens the device's
 * camera through {@link Camera}, starts its preview on the holder, switches to the next camera and
 * stops it again; the camera count and parameters come from the camera device.
 */
@Implements(value = VideoCapture.class, isInAndroidSdk = false)
public class ShadowVideoCapture {

    @Implementation
    protected static boolean _initialize(Context context) {
        MediaSdk.context = context;
        return true;
    }

    @Implementation
    protected static void _destroy() {
        MediaSdk.close();
        MediaSdk.context = null;
        MediaSdk.cameraId = -1;
    }

    /** The caller hands the values over as (angle, rate, width, height). */
    @Implementation
    protected static boolean _start(SurfaceHolder holder, int angle, int rate, int width, int height,
            boolean backCamera) {
        if (MediaSdk.context == null || Camera.getNumberOfCameras() == 0)
            return false;
        MediaSdk.close();
        MediaSdk.holder = holder;
        MediaSdk.angle = angle;
        MediaSdk.rate = rate;
        MediaSdk.width = width;
        MediaSdk.height = height;
        int facing = backCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
                return MediaSdk.open(id);
        }
        return MediaSdk.open(0);
    }

    @Implementation
    protected static void _stop() {
        MediaSdk.close();
    }

    @Implementation
    protected static boolean _switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (!MediaSdk.started() || count < 2)
            return false;
        MediaSdk.close();
        return MediaSdk.open((MediaSdk.cameraId + 1) % count);
    }

    @Implementation
    protected static void _setScreenSize(int width, int height) {
        MediaSdk.screenWidth = width;
        MediaSdk.screenHeight = height;
    }

    @Implementation
    protected static int getCameraId() {
        return MediaSdk.cameraId;
    }

    @Implementation
    protected static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /** The parameters of the camera that is open, or null when none is. */
    @Implementation
    protected static Camera.Parameters getParameters() {
        return MediaSdk.camera == null ? null : MediaSdk.camera.getParameters();
    }

    @Implementation
    protected static void setParameters(Camera.Parameters parameters) {
        if (MediaSdk.camera != null)
            MediaSdk.camera.setParameters(parameters);
    }
}
