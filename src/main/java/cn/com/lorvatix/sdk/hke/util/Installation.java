/*
 * Exposes the native method id, implemented in the hke library.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;

@Keep
public class Installation {
  @Keep
  public static native String id(Context context);

  static {
    System.loadLibrary("hke");
  }
}
