/*
 * Supplies GLSurfaceView with OpenGL ES 2.0 contexts through the EGL10 API, logging any EGL errors
 * raised around creation, and destroys them on request.
 */
package com.dallalix.truetouch.video.player;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLContextFactory implements GLSurfaceView.EGLContextFactory {
	  private static final String TAG = "EGLContextFactory";
	  /**
	   * EGL10 has no constant for this context attribute, so its value is given here.
	   */
	  private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	    // Key and value pairs ended by EGL_NONE; the value 2 requests an ES 2.0 context.
	    int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	    // Drains stale errors first, so the check after creation reports only errors from
	    // eglCreateContext.
	    checkEglError("Before eglCreateContext", egl);
	    EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	    checkEglError("After eglCreateContext", egl);
	    return context;
	  }

	  public void destroyContext(EGL10 egl, EGLDisplay display,
	                             EGLContext context) {
	    egl.eglDestroyContext(display, context);
	  }
	
	  private static void checkEglError(String prompt, EGL10 egl) {
	    int error;
	    // eglGetError returns and clears one error per call, so the loop logs each pending error
	    // until EGL_SUCCESS; errors are only logged and the context is returned either way.
	    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
	      Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
	    }
	  }
	}
