/*
 * Hands an Android Context to native code: initialize forwards it to the native SetAndroidObjects
 * and ignores the boolean it returns.
 */
package com.dallalix.truetouch.audio;

import android.content.Context;

final public class AudioDeviceAndroid {
    
    final private  static String			TAG = "AudioDeviceAndroid.java";  
    
    private static final native boolean	SetAndroidObjects(Context context);
     
    public static final void initialize(Context context) {
		SetAndroidObjects( context );  
    }
}
