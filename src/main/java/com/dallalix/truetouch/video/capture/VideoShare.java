/*
 * Passes a shared video frame to native code only when size equals the array length; otherwise it
 * logs an error and drops the frame.
 */
package com.dallalix.truetouch.video.capture;

import android.util.Log;

public final class VideoShare {
    private static final String TAG = "VideoShare.java";
    private static final native void _updateVidShareBuffer(byte[] data, int size);
	
    public static final void CopyframeBuffer(byte[] data, int size)
	{
		if(data.length == size)
		{
			Log.d(TAG, "_updateVidShareBuffer(data = " + data + ";nsize = " + size + ")!\n");
			_updateVidShareBuffer(data, size);
		}
		else
			Log.e(TAG, "video share buffer size error!\n");
	}
}
