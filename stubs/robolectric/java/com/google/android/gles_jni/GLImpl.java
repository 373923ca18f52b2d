package com.google.android.gles_jni;

/**
 * Stand-in for Android's native GL binding that each EGL context holds, for the same reason as
 * {@link EGLImpl}: the EGL10 constants create contexts. It serves no GL call.
 */
public class GLImpl implements javax.microedition.khronos.opengles.GL {
}
