package stubs.mediasdk;

import android.content.Context;
import android.hardware.Camera;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the state of the native media library {@code mediasdk} on one device: the camera it
 * opened, the screen size it was told, the last rotation correction applied, the shared video frame,
 * the audio context and the codec handles. The shadows in this package act on it; a test may read it.
 */
public final class MediaSdk {

    public static Context context;
    public static int screenWidth, screenHeight;

    public static Camera camera;
    static android.view.SurfaceHolder holder;
    public static int cameraId = -1;
    public static int angle, rate, width, height;

    /** Last values handed to the rotation correction, and how many times it was applied. */
    public static int[] correction;
    public static int corrections;

    public static byte[] sharedFrame;

    public static Context audioContext;

    /** Parts running per encoder ("enc" + handle) or decoder ("dec" + handle), e.g. "videoEnc;". */
    public static final Map<String, StringBuilder> handles = new HashMap<>();

    private MediaSdk() {
    }

    static boolean started() {
        return camera != null;
    }

    /** Opens camera {@code id} and starts its preview with the settings of the last start. */
    static boolean open(int id) {
        try {
            Camera c = Camera.open(id);
            Camera.Parameters p = c.getParameters();
            p.setPreviewSize(width, height);
            p.setPreviewFrameRate(rate);
            c.setParameters(p);
            c.setDisplayOrientation(angle);
            c.setPreviewDisplay(holder);
            c.startPreview();
            camera = c;
            cameraId = id;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    static int create(String handle) {
        return handles.putIfAbsent(handle, new StringBuilder()) == null ? 0 : -1;
    }

    static int destroy(String handle) {
        return handles.remove(handle) != null ? 0 : -1;
    }

    /** Starts or stops {@code part} on a created handle: 0 when the handle exists, -1 otherwise. */
    static int run(String handle, String part, boolean on) {
        StringBuilder parts = handles.get(handle);
        if (parts == null)
            return -1;
        int i = parts.indexOf(part + ";");
        if (on && i < 0)
            parts.append(part).append(';');
        else if (!on && i >= 0)
            parts.delete(i, i + part.length() + 1);
        return 0;
    }

    static int status(String handle, StringBuffer out) {
        StringBuilder parts = handles.get(handle);
        if (parts == null)
            return -1;
        out.setLength(0);
        out.append(parts);
        return 0;
    }
}
