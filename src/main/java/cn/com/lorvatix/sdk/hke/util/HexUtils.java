/*
 * Converts bytes to uppercase hexadecimal text using lookup tables built once when the class
 * loads.
 */
package cn.com.lorvatix.sdk.hke.util;

public class HexUtils {
  private static final char[] HEX_CHARS = new char[]{
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
      'E', 'F'};
  private static final char[] HIGH_NIBBLE_HEX = new char[256];

  private static final char[] LOW_NIBBLE_HEX = new char[256];
  private static final byte[] HEX_DECODE_TABLE;

  static {
    for (int i = 0; i < 256; i++) {
      // Precomputes both hex digits for all 256 byte values, so encoding needs only two table
      // reads per byte. For 0xAB, the high table gives 'A' and the low table gives 'B'.
      HIGH_NIBBLE_HEX[i] = HEX_CHARS[i >> 4 & 0x0f];
      LOW_NIBBLE_HEX[i] = HEX_CHARS[i & 0xf];
    }

    HEX_DECODE_TABLE = new byte[103];
    for (int b = 0; b <= 'F'; b++) {
      HEX_DECODE_TABLE[b] = -1;
    }
    for (byte b = '0'; b <= '9'; b++) {
      HEX_DECODE_TABLE[b] = (byte) (b - '0');
    }
    for (byte b = 'A'; b <= 'F'; b++) {
      HEX_DECODE_TABLE[b] = (byte) (b + 10 - 'A');
    }
    for (byte b = 'a'; b <= 'f'; b++) {
      HEX_DECODE_TABLE[b] = (byte) (b + 10 - 'a');
    }
  }

  public static String toHex(byte[] bytes, boolean toZero) {
    char[] hex = new char[bytes.length * 2];
    int k = 0;
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      // With toZero set, output stops at the first zero byte: {0x1F, 0x00, 0xAB} gives "1F", and
      // without toZero it gives "1F00AB".
      if (b == 0 && toZero) {
        break;
      }
      hex[k++] = HIGH_NIBBLE_HEX[b];
      hex[k++] = LOW_NIBBLE_HEX[b];
    }
    return new String(hex, 0, k);
  }
}
