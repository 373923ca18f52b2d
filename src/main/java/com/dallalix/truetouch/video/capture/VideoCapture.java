/*
 * Static Java face of native camera capture: it sets the native screen size on initialize, starts,
 * stops and switches the camera through natives, and keeps one optional AutoRotationCorrector in
 * sArc. The corrector's sensor listener is unregistered before each stop, switch or re-initialize,
 * and registered again after a successful start or switch using the context saved by initialize.
 * setAutoRotationCorrect creates or drops the corrector, and the getters return 0 when it is
 * absent.
 */
package com.dallalix.truetouch.video.capture;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.webrtc.Log;

public final class VideoCapture {
	
	private static final String TAG = "VideoCapture.java";
	
	private static final native boolean _initialize(Context context);
	private static final native void _destroy();
	private static final native boolean _start(SurfaceHolder holder, int angle, int rate, int width, int height, boolean backCamera);
	private static final native void _stop();
	private static final native boolean _switchCamera();
	private static final native void _setScreenSize(int width, int height);
	
	private static AutoRotationCorrector sArc;
	private static Context sCtx;
	
	/**
	 * Ring of the last four start times, all 0 at first; cameraStartTimeMsIndex is the slot
	 * written most recently.
	 */
	private static long[] cameraStartTimeMs = new long[4];
	private static int cameraStartTimeMsIndex = 0;
	private static final void checkCameraStartBehaviour() {
		int index0 = (cameraStartTimeMsIndex + 1) % 4;
		int index1 = (index0 + 1) % 4;
		long nowTime = System.currentTimeMillis();
		// index1 holds the third most recent start, so a fourth start within 5000 ms of it throws.
		// Example: starts at t, t+1000 and t+2000, then t+3000; index1 reaches the slot holding t,
		// 3000 < 5000, and the exception is thrown before this start is recorded or the camera is
		// touched.
		if (nowTime - cameraStartTimeMs[index1] < 5000) {
			throw new RuntimeException(
					"detected a constantly camera start-stop loop");
		}
		cameraStartTimeMs[index0] = nowTime;
		cameraStartTimeMsIndex = index0;
	}
	
	public final static int getAccelerometerScreenDirection() {
		return sArc != null ? sArc.getAccScreenDir() : 0;
	}
	
	public static final native int getCameraCount();
	public static final native int getCameraId();
	
	public static final native Camera.Parameters getParameters();
	
	public static final void destroy() {
		if (null != sArc)
			sArc.destroy();
		
		_destroy();
	}
	
	public final static int getRotationSwitch() {
		return sArc != null ? sArc.getRotationSwitch() : 0;
	}
	
	public final static int getSystemScreenDirection() {
		return sArc != null ? sArc.getSysScreenDir() : 0;
	}
	
	public static final boolean initialize(Context context) {
		sCtx = context;  // the context should be active during the whole application life cycle !
		
		// The old corrector is unregistered but kept; only a later successful start or
		// switchCamera registers it again.
		if (null != sArc) {
			sArc.destroy();
		}
		if (!_initialize(context))
			return false;
		
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getMetrics(dm);
		int x = dm.widthPixels, y = dm.heightPixels;
		// Width and height are swapped so the shorter side goes first: a 1920x1080 display is
		// passed as 1080, 1920.
		if (x > y) {
			int t = x;
			x = y;
			y = t;
		}
		_setScreenSize(x, y);
		
		return true;
	}
	
	public final static void invalidateAutoRotationCorrect() {
		if (null != sArc)
			sArc.invalidate();
	}
	
	public final static boolean isAutoRotationCorrect() {
		return sArc != null;
	}
	
	public final static void setAutoRotationCorrect(boolean correct) {
		if (correct) {
			// A new corrector replaces any existing one, which is destroyed first so that its
			// listener does not stay registered.
			if (null != sArc)
				sArc.destroy();
			sArc = new AutoRotationCorrector();
			if (null != sCtx)
				sArc.initialize(sCtx);
		} else if (sArc != null) {
			sArc.destroy();
			sArc = null;
		}
	}
	
	public static final native void setConfIsP2PMeeting(boolean isp2p);
	public static final native void setConfRemoteTerminal(String terminal);
	
	public static final native void setOrientation(int screenDir);
	
	public static final native void setParameters(Camera.Parameters parameters);
	
	public static final native void setPreviewRotation(int degree);
	
	public static final boolean start(SurfaceHolder holder, int angle, int rate, int width, int height) {
		Log.v(TAG, "start enter");
		checkCameraStartBehaviour();
		
		boolean backCamera = false; // video's default camera
		// The corrector is registered only after the camera has started; if the start fails, it
		// stays unregistered.
		boolean res = _start(holder, angle, rate, width, height, backCamera);
		if (res && sArc != null) {
			sArc.initialize(sCtx);
		}
		
		Log.v(TAG, "start leave");
		
		return res;
	}
	public static final boolean start(SurfaceHolder holder, int angle, int rate, int width, int height, boolean backCamera) {
		Log.v(TAG, "start enter");
		checkCameraStartBehaviour();
		
		boolean res = _start(holder, angle, rate, width, height, backCamera);
		if (res && sArc != null) {
			sArc.initialize(sCtx);
		}
		
		Log.v(TAG, "start leave");
		
		return res;
	}
	
	public static final void stop() {
		Log.v(TAG, "stop enter");
		
		if (null != sArc)
			sArc.destroy();
		
		_stop();
		
		Log.v(TAG, "stop leave");
	}
	
	public static final boolean switchCamera() {
		try {
			if (null != sArc)
				sArc.destroy();
			
			// No start-loop check applies here; on failure or exception the corrector stays
			// unregistered and false is returned.
			boolean res = _switchCamera();
			
			if (res && sArc != null)
				sArc.initialize(sCtx);
			
			return res;
		} catch (Exception e) {
			Log.e(TAG, "switch camera failed.", e);
		}
		return false;
	}
	
	/**
	 * These four are instance natives, unlike the static rest, so they need a VideoCapture object.
	 */
	public final native void setautoFocus();
	public final native void setZoomChangeListener(Camera.OnZoomChangeListener listener);
	public final native void startSmoothZoom(int value);
	public final native void stopSmoothZoom();
}
