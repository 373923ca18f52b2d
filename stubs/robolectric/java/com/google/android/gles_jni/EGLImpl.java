package com.google.android.gles_jni;

/**
 * Stand-in for Android's native EGL binding on the host JVM. The {@code javax.microedition.khronos}
 * classes load outside Robolectric's sandbox, where the framework's binding cannot set itself up
 * (its class set-up is native), so the EGL10 constants could not load. It serves no EGL call: the
 * renderer's EGL factories are handed an {@code EGL10} by their caller.
 */
public class EGLImpl implements javax.microedition.khronos.egl.EGL {
}
