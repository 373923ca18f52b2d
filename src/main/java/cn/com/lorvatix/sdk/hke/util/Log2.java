package cn.com.lorvatix.sdk.hke.util;

import android.util.Log;

import java.util.Locale;

/**
 * Debug logging of the request pipeline; a() tells whether it is on for the "HKE-SDK" tag.
 */
public final class Log2 {

  public static final class Logger {

    public static boolean a() {
      return Log.isLoggable("HKE-SDK", Log.DEBUG);
    }

    public static void a(String tag, String msg) {
      Log.d(tag, msg);
    }

    public static void a(String tag, String format, Object... args) {
      Log.d(tag, String.format(Locale.US, format, args));
    }

    public static void a(String tag, Throwable tr, String format, Object... args) {
      Log.d(tag, String.format(Locale.US, format, args), tr);
    }

    public static void b(String tag, String msg) {
      Log.e(tag, msg);
    }
  }
}
