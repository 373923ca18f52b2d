package com.eldero.android.complat.http;

import android.os.Handler;
import android.os.Looper;

import com.eldero.android.complat.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A JSON POST to one JIS interface, sent off the main thread; the answer comes back on the main
 * thread.
 */
public class JisRequest {

    /**
     * A cached pool reuses idle threads and adds one per waiting request, with no bound on how
     * many run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String mUrl;
    private final String mBody;
    private final String mToken;

    /**
     * @param token sent in the "token" header when not null
     */
    public JisRequest(String url, String body, String token) {
        mUrl = url;
        mBody = body;
        mToken = token;
    }

    public void execute(final RequestCallBack<String> callback) {
        EXECUTOR.execute(() -> {
            // Stays -1 when no status was read, and onFail then reports -1.
            int code = -1;
            String answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // 15 s to connect, then 15 s for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                if (mToken != null) {
                    connection.setRequestProperty("token", mToken);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    // A null body sends an empty body.
                    out.write(mBody == null ? new byte[0] : mBody.getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                // Codes of 400 and up carry their body on the error stream; getInputStream throws
                // there.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                answer = read(in);
                connection.disconnect();
            } catch (IOException | RuntimeException e) {
                // The answer becomes the exception's message, or "null" when it has none. If the
                // failure came while reading the body, the status code already read is kept.
                answer = String.valueOf(e.getMessage());
            }
            final int respCode = code;
            final String result = answer;
            // The callback always runs on the main thread, whatever happened; a null callback
            // drops the answer.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback == null) {
                    return;
                }
                // Only exactly 200 is success; other 2xx and all 3xx codes go to onFail.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess(result);
                } else {
                    callback.onFail(respCode, result);
                }
            });
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at end of stream; 0 would also end the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
