/*
 * Listens to the accelerometer, or to the gravity sensor when there is no accelerometer, and
 * passes each reading to native _updateState to get a screen orientation. On each usable reading
 * it gathers the camera id, the system auto-rotate setting and the display rotation. It calls
 * native _applyCorrect only when any of these four values differs from the set it last applied.
 * VideoCapture creates, initializes and destroys it around camera start, stop and switch.
 */
package com.dallalix.truetouch.video.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import org.webrtc.Log;

@SuppressWarnings("deprecation")
final class AutoRotationCorrector implements SensorEventListener {
	
	private static final String TAG = "AutoRotationCorrector.java";
	private boolean mInited = false;
	/**
	 * Set once _updateState has returned a non-negative orientation; cleared by initialize and
	 * invalidate.
	 */
	private boolean mValid = false;
	
	private Context mCtx;
	private WindowManager mWinMan;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private int mAccOrientation;
	
	private int mCameraId;
	/**
	 * The four fields below hold the inputs last passed to _applyCorrect. They start at 0 and
	 * survive destroy and initialize, so re-initializing alone does not re-apply an unchanged set.
	 */
	private int mFlag;
	private int mSysScreenDir;
	private int mAccScreenDir;
	
	private static final native void _applyCorrect(int cameraId, int flag, int sysScreenDir, int accScreenDir);
	private static final native int _updateState(float x, float y, float z);
	private static final native boolean _needsRefresh();
	
	final void destroy() {
		if (!mInited)
			return;
		
		Log.v(TAG, "AutoRotationCorrector.destroy");
		
		try {
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			Log.e(TAG, "destroying AutoRotationCorrector error: "+e.getMessage());
		}
		
		mInited = false;
	}
	
	final int getAccScreenDir() {
		return mAccOrientation;
	}
	
	final int getRotationSwitch() {
		return Settings.System.getInt(mCtx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}
	
	final int getSysScreenDir() {
		return mWinMan.getDefaultDisplay().getRotation();
	}
	
	final void initialize(Context context) {
		if (mInited)
			return;
		
		try {
			mCtx = context;
			
			mWinMan = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);
			mSensorManager = (SensorManager)mCtx.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (null == mAccelerometer) {
				try {
					mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY); // 9
				} catch (Exception e) {
					Log.e(TAG, "initialize mAccelerometer failed: "+e.getMessage());
					mInited = false;
					return;
				}
			}
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			
			mInited = true;
			mValid = false;
		} catch (Exception e) {
			Log.e(TAG, "initialize AutoRotationCorrector failed: "+e.getMessage());
		}
	}
	
	final void invalidate() {
		mValid = false;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!mInited)
			return;
		
		int orientation = _updateState(event.values[0], event.values[1], event.values[2]);
		// A negative result means no orientation. Before any valid reading, ROTATION_90 is assumed
		// and applied; after one, the event is ignored so the last valid orientation stays.
		if (orientation >= 0) {
			mAccOrientation = orientation;
			mValid = true;
		}
		else if (!mValid) {
			mAccOrientation = Surface.ROTATION_90;
		}
		else {
			return;
		}
		
		refresh();
	}
	
	final void refresh() {
		int cameraId = VideoCapture.getCameraId();
		int flag = Settings.System.getInt(mCtx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		int sysScreenDir = mWinMan.getDefaultDisplay().getRotation();
		int accScreenDir = mAccOrientation;
		// Example: if the first refresh sees camera 0, setting 0, rotation 0 and orientation 0, it
		// matches the initial cached zeros and _applyCorrect is not called.
		if (mCameraId != cameraId || mFlag != flag
			|| mSysScreenDir != sysScreenDir
			|| mAccScreenDir != accScreenDir)
		{
			_applyCorrect(cameraId, flag, sysScreenDir, accScreenDir);
			
			mCameraId = cameraId;
			mFlag = flag;
			mSysScreenDir = sysScreenDir;
			mAccScreenDir = accScreenDir;
		}
	}
}
