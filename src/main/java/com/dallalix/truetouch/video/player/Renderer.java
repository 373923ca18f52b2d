/*
 * Drives video drawing for a GLSurfaceView by forwarding the surface created, changed and draw
 * callbacks to native methods, which create the native window, set up GL, set the viewport and
 * draw. Gesture callbacks become native motion edits: a drag or pinch opens an edit with
 * startMotionEdit, feeds motionPan or motionZoom, and closes it with endMotionEdit, while a double
 * tap calls shiftZooming. fireOnNewFrame notifies the FrameListener and runs a timer that calls
 * refresh while the native side reports an animation. destroy stops the timer, drops the listener
 * and frees the native side.
 */
package com.dallalix.truetouch.video.player;

import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.util.Log;
import android.view.Surface;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Java-level Renderer class. 
 *
 */
public final class Renderer implements GLSurfaceView.Renderer ,
	VidGestureDetector.OnTapListener, 
	VidGestureDetector.OnDragListener,
	VidGestureDetector.OnScaleListener{
	
	private static final String TAG = "Renderer.java";
	/**
	 * setChannel maps these to native codes; invalid is ignored.
	 */
	public enum Channel {
		preview,
		first,
		second,
		invalid,
	};
	public interface FrameListener {
		void onNewFrame();
	};
	private int mNativeRenderer;
	private FrameListener mListener;
	/**
	 * null means no animation timer is running; the null checks keep at most one at a time.
	 */
	private Timer m_timer = null;
	private boolean is_animation_timer_stopped()
	{
		return (m_timer == null);
	}
	private void start_animation_timer()
	{
		if(m_timer == null)
		{
			Log.v(TAG, "start animation");
			m_timer = new Timer();
			TimerTask task = new TimerTask()
			{
				public void run()
				{
					refresh();
				}
				
			};
			// refresh runs on the Timer's own thread, first after 20 ms and then every 25 ms,
			// about 40 times a second.
			m_timer.schedule(task, 20, 25);
		}
	}
	private void stop_animation_timer()
	{
		if(m_timer != null)
		{
			Log.v(TAG, "stop animation");
			this.m_timer.cancel();
			// Cleared so start_animation_timer can build a new Timer, since a cancelled one cannot
			// schedule again.
			m_timer = null;
		}
	}

	// Overrides Renderer interface
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v(TAG, "onSurfaceCreated");
		// Native window first, then GL setup, both on the GL thread.
		_create();
		_init();
	}

	// Overrides Renderer interface
	@Override
	public void onDrawFrame(GL10 gl) {
		_draw();
	}

	// Overrides Renderer interface
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.v(TAG, "onSurfaceChanged: " + width + "x" + height);
		// Creates and initializes only when the native side is not yet ready, so the viewport is
		// always set on an initialized renderer.
		if (!_isInited())
		{
			_create();
			_init();
		}
		_setViewport(width, height);
	}
	// Edit functions
	private PointF touch_start = new PointF();
	private PointF touch_mid = new PointF();
	private float touch_old_dist;
	public void onDrag(PointF point, long time)
	{
		Log.v(TAG, "drag:" + "(" + (int) point.x + "," + (int) point.y
				+ "), time:" + time);
		// Each call passes the fixed start point and the current point, so the pan spans the whole
		// drag, not the step since the last event.
		motionPan(time, touch_start.x,touch_start.y,point.x,point.y);
		
	}
	public void onDragBegin(PointF point, long time)
	{
		Log.v(TAG, "drag begin:" + "(" + (int) point.x + "," + (int) point.y
				+ "), time:" + time);
		touch_start = point;
		startMotionEdit(time);
	}
	public void onDragEnd(PointF point, long time)
	{
		Log.v(TAG, "drag end:" + "(" + (int) point.x + "," + (int) point.y
				+ "), time:" + time);
		endMotionEdit(time);
	}
	public void onTap(int count, PointF point, long time)
	{
		// Only double taps act; other counts are ignored.
		if(count == 2)
		{
			Log.v(TAG, "on tap: " + count + "(" + (int) point.x + "," + (int) point.y
					+ "), time:" + time);
			shiftZooming(time, point.x, point.y);
		}
	}
	public void onScale(PointF point1, PointF point2, long time)
	{
		
		Log.v(TAG, "scale:" + "(" 
				+ (int) point1.x + "," 
				+ (int) point1.y 
				+ ")-("+
				+(int) point2.x 
				+ "," 
				+ (int) point2.y
				+ "), time:" + time);
		// Distance between the two fingers; for example (0,0) and (30,40) give 50.
		float d = point2.x - point1.x;
		d = d * d;
		d += (point2.y - point1.y) * (point2.y - point1.y);
		d = FloatMath.sqrt(d);
		// Zooms around the midpoint and from the distance saved at scale begin, and skips events
		// while either distance is 10 or less.
		if(d > 10 && touch_old_dist > 10)
			motionZoom(time, touch_mid.x, touch_mid.y, touch_old_dist, d);
	}
	public void onScaleBegin(PointF point1, PointF point2, long time)
	{
		// Midpoint and starting distance are fixed here and reused by every onScale until the
		// gesture ends.
		touch_mid.set(
				(point1.x + point2.x) / 2,
				(point1.y + point2.y) / 2);
		Log.v(TAG, "scale begin:" + "(" 
			+ (int) point1.x + "," 
			+ (int) point1.y 
			+ ")-("+
			+(int) point2.x 
			+ "," 
			+ (int) point2.y
			+ "), time:" + time);
		float d = point2.x - point1.x;
		d = d * d;
		d += (point2.y - point1.y) * (point2.y - point1.y);
		touch_old_dist = FloatMath.sqrt(d);
		startMotionEdit(time);
	}
	public void onScaleEnd(PointF point1, PointF point2, long time)
	{
		Log.v(TAG, "scale end:" + "(" 
				+ (int) point1.x + "," 
				+ (int) point1.y 
				+ ")-("+
				+(int) point2.x 
				+ "," 
				+ (int) point2.y
				+ "), time:" + time);
		endMotionEdit(time);
	}
	public void destroy()
	{
		Log.v(TAG, "destroy");
		// Stops the timer and drops the listener before the native side is freed.
		stop_animation_timer();
		mListener = null;
		_destroy();
	}
	protected void fireOnNewFrame()
	{
		try {
			// Without a listener the timer is neither started nor stopped, and any exception here
			// is swallowed.
			if (mListener != null)
			{
				// Keeps the timer running only while the native side reports an animation.
				if(_has_animation())
				{
					start_animation_timer();
				}
				else
				{
					stop_animation_timer();
				}
				mListener.onNewFrame();
			}
			else
				Log.e(TAG, "FrameListener is not set.");
		} catch (Exception e) {
		}
	}
	public void setChannel(Channel c)
	{
		// invalid falls to default and returns without calling _setChannel.
		int channel = -1;
		switch (c) {
		case preview:
			channel = 0x02;
			break;
		case first:
			channel = 0x00;
			break;
		case second:
			channel = 0x01;
			break;
		default:
			return;
		}
		_setChannel(channel);
	}
	public void resetListener()
	{
		mListener = null;
	}
	public FrameListener getListener() {
		return mListener;
	}
	
	public void setListener(FrameListener mListener) {
		this.mListener = mListener;
	}

	public final native void refresh(); // refresh the video, and draw to gl
	private final native void _create(); // create native window
	private final native void _init(); // initialize gl
	private final native void _destroy(); // destroy native window
	private final native void _draw(); // opengl drawing
	private final native boolean _isInited();
	private final native void _setViewport(int width,int height);
	private final native int _getChannel();
	private final native void _setChannel(int channel);
	private final native boolean _has_animation();
	public final native void setharddec(Surface surface);
	/**
	 * Opened by onDragBegin and onScaleBegin, fed by motionPan or motionZoom, and closed by
	 * endMotionEdit.
	 */
	public final native void startMotionEdit(long time);
	public final native void motionPan(
			long time,
			float x0,float y0,float x1,float y1);
	public final native void motionZoom(
			long time,
			float x,float y,
			float d0,float d1);
	public final native void endMotionEdit(long time);
	public final native void cancelMotionEdit();
	public final native void shiftZooming(long time,float x,float y);
	//扩展函数
	public final native boolean isEmptyFrame();//检查是不是空帧
	public final native void keepAspectRatio(int prescaleMode);


	public final native void setDirection(int direction);
	public final native int  getDirection();
	public final native void setFlip(int flip);
	public final native int  getFlip();
	public final native void _isVmpStyle1X2(boolean enabled);
	
}
