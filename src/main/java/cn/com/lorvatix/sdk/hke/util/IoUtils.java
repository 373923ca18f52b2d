/*
 * Stream helpers that read a whole file or stream into a byte array through a 4 KB buffer, and
 * close resources without propagating IOException.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
  public static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  public static void copyStream(InputStream in, OutputStream out)
      throws IOException {
    byte[] buffer = new byte[4096];
    int count;
    // Copies until read returns -1 at end of stream. Neither stream is closed or flushed here.
    while ((count = in.read(buffer)) > 0) {
      out.write(buffer, 0, count);
    }
  }

  public static byte[] readFile(File file) throws IOException {
    InputStream in = new BufferedInputStream(
        new FileInputStream(file));
    try {
      return readStream(in);
    } finally {
      in.close();
    }
  }

  public static byte[] readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      copyStream(in, out);
      return out.toByteArray();
    } finally {
      // Only the in-memory buffer is closed here. The input stays open; readFile closes its own
      // file stream in finally.
      closeQuietly(out);
    }
  }
}
