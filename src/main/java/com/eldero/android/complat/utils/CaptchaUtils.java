package com.eldero.android.complat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Draws picture codes. The last code drawn and its picture are kept, for JmCaptchaDialog to show
 * and to check what the person types.
 */
public class CaptchaUtils {

    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int LENGTH = 4;
    private static CaptchaUtils sInstance;

    /**
     * SecureRandom keeps one code from predicting the next.
     */
    private final Random mRandom = new SecureRandom();
    private String mCode;
    private Bitmap mBitmap;

    /**
     * Synchronized, so threads racing on first use still get a single instance.
     */
    public static synchronized CaptchaUtils getInstance() {
        if (sInstance == null) {
            sInstance = new CaptchaUtils();
        }
        return sInstance;
    }

    /**
     * A new code drawn width x height, as a PNG in Base64.
     */
    public String bitmapToBase64(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This also replaces the kept code, so verify checks the code in this picture.
        createBitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Draws a new random code; a size that is not positive gets 200 x 80.
     */
    public synchronized Bitmap createBitmap(int width, int height) {
        // If either side is not positive, both are replaced.
        if (width <= 0 || height <= 0) {
            width = 200;
            height = 80;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            code.append(CHARS.charAt(mRandom.nextInt(CHARS.length())));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text is 60% of the height and its baseline falls between 60% and 80% of it: at 80 px, 48
        // px text with the baseline at 48 to 64 px.
        paint.setTextSize(height * 0.6f);
        paint.setFakeBoldText(true);
        // Each character gets a quarter of the width and starts 20% into its slot: at 200 px, x =
        // 10, 60, 110, 160.
        float step = width / (float) LENGTH;
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            canvas.drawText(String.valueOf(code.charAt(i)), step * i + step * 0.2f,
                    height * (0.6f + mRandom.nextFloat() * 0.2f), paint);
        }
        paint.setStrokeWidth(2);
        // Four random lines drawn over the text.
        for (int i = 0; i < 4; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(mRandom.nextInt(width), mRandom.nextInt(height), mRandom.nextInt(width),
                    mRandom.nextInt(height), paint);
        }
        // Code and picture change together under the lock, so getBitmap and verify never see a
        // picture and code from different draws.
        mCode = code.toString();
        mBitmap = bitmap;
        return bitmap;
    }

    private int randomColor() {
        // Each channel stays below 160, so every colour is dark against the white ground.
        return Color.rgb(mRandom.nextInt(160), mRandom.nextInt(160), mRandom.nextInt(160));
    }

    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Whether input is the last code drawn, ignoring case and surrounding spaces.
     */
    public synchronized boolean verify(String input) {
        // A match does not use the code up; only a new draw replaces it.
        return mCode != null && input != null && mCode.equalsIgnoreCase(input.trim());
    }
}
