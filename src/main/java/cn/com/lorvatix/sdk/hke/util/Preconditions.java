/*
 * Null, argument and state checks that throw the matching standard unchecked exception when a
 * condition fails.
 */
package cn.com.lorvatix.sdk.hke.util;

public final class Preconditions {
  public static <T> T requireNonNull(T reference,
                                     Object errorMessage) {
    if (reference == null) {
      // The message goes through String.valueOf, so a null message becomes the text "null".
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  public static void checkArgument(boolean expression,
                                   Object errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(
          String.valueOf(errorMessage));
    }
  }

  public static void checkState(boolean expression, Object errorMessage) {
    if (!expression) {
      throw new IllegalStateException(String.valueOf(errorMessage));
    }
  }
}
