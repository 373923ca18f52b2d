/*
 * Creates GLSurfaceView window surfaces that render to the back buffer, retrying failed attempts
 * instead of giving up on the first, and destroys them on request.
 */
package com.dallalix.truetouch.video.player;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
	/**
	 * EGL10 has no constant for this render buffer value, so it is given here.
	 */
	private static int EGL_BACK_BUFFER = 0x3084;
	  public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
	                                        EGLConfig config, Object nativeWindow) {
	    // Key and value pairs ended by EGL_NONE, asking for rendering into the back buffer.
	    int[] attrib_list = {EGL10.EGL_RENDER_BUFFER, EGL_BACK_BUFFER, EGL10.EGL_NONE };
	    EGLSurface result = null;
	    // Retry until the surface can be created, pausing between attempts, for about a second; null
	    // then tells GLSurfaceView that the window is bad.
	    for (int tries = 0; result == null && tries < 100; tries++) {
	      try {
	        // A thrown exception counts as a failed attempt, just like a null result.
	        result = egl.eglCreateWindowSurface(display, config, nativeWindow, attrib_list);
	      } catch (Throwable e) {
	      }
	      if (result == null) {
	    	  try {
	            // 100 tries with 10 ms pauses make up the retry window.
	            Thread.sleep(10);
	          } catch (InterruptedException err) {
	          }
	      }
	    }
	    return result;
	  }

	  public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
	    egl.eglDestroySurface(display, surface);
	  }
	}
