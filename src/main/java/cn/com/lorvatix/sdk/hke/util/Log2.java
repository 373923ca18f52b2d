package cn.com.lorvatix.sdk.hke.util;

import android.util.Log;

import java.util.Locale;

/**
 * Debug logging of the request pipeline; isDebugEnabled() tells whether it is on for the "HKE-SDK"
 * tag.
 */
public final class Log2 {

  public static final class Logger {

    /**
     * The d methods log whatever they are given; callers check this first to skip building
     * messages.
     */
    public static boolean isDebugEnabled() {
      return Log.isLoggable("HKE-SDK", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
      Log.d(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
      // Locale.US keeps numbers formatted the same whatever the device language.
      Log.d(tag, String.format(Locale.US, format, args));
    }

    public static void d(String tag, Throwable tr, String format, Object... args) {
      Log.d(tag, String.format(Locale.US, format, args), tr);
    }

    public static void e(String tag, String msg) {
      Log.e(tag, msg);
    }
  }
}
