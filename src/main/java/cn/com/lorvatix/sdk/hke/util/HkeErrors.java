/*
 * Formats parameter errors and throws them as HKEException.
 */
package cn.com.lorvatix.sdk.hke.util;

import cn.com.lorvatix.sdk.hke.HKEException;

public class HkeErrors {
  public static String formatMessage(int errorCode, String objName,
                                     String msg) {
    // For example, formatMessage(268500993, "alias", "x") yields "268500993:[alias]x".
    return errorCode + ":[" + objName + "]" + msg;
  }

  /**
   * check param
   */
  public static void checkParam(boolean condition,
                                String objName, Object value) throws HKEException {
    if (!condition) {
      // Uses the code that Constants maps to its parameter-error message. String.valueOf shows a
      // null value as "null".
      throw new HKEException(268500993,
          formatMessage(268500993, objName,
              String.valueOf(value)));
    }
  }
}
