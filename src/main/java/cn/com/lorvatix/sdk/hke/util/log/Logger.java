package cn.com.lorvatix.sdk.hke.util.log;

import android.util.Log;

/**
 * SDK logger. The tag is a Class (its simple name is used) or a String; messages below the level
 * set with setLevel, an android.util.Log priority, are dropped.
 */
public final class Logger {

  /**
   * VERBOSE is the lowest Log priority, so everything is logged until setLevel raises it; volatile
   * makes a change seen from every thread.
   */
  private static volatile int level = Log.VERBOSE;

  public static void setLevel(int newLevel) {
    level = newLevel;
  }

  public static void error(Object tag, String msg) {
    log(Log.ERROR, tag, msg, null);
  }

  public static void error(Object tag, String msg, Object extra) {
    log(Log.ERROR, tag, msg, extra);
  }

  public static void warn(Object tag, String msg) {
    log(Log.WARN, tag, msg, null);
  }

  public static void info(Object tag, String msg) {
    log(Log.INFO, tag, msg, null);
  }

  private static void log(int priority, Object tag, String msg, Object extra) {
    // Log priorities rise with severity: with level WARN, INFO is dropped and ERROR kept.
    if (priority < level) {
      return;
    }
    // A null tag logs under "null".
    String name = tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag);
    // A Throwable adds its stack trace on a new line; any other extra goes after a space.
    if (extra instanceof Throwable) {
      msg = msg + '\n' + Log.getStackTraceString((Throwable) extra);
    } else if (extra != null) {
      msg = msg + " " + extra;
    }
    Log.println(priority, name, msg);
  }
}
