package org.webrtc;

/**
 * Stand-in for the WebRTC log class {@code org.webrtc.Log} (no registry serves it): the calls the
 * media library makes, written to {@link android.util.Log} with the same tag.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        android.util.Log.e(tag, message, e);
    }
}
