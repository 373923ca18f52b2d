package com.eldero.android.complat.widget.qrcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code: shows the back camera's preview and decodes each preview frame with zxing. The
 * first code read finishes the activity with RESULT_OK and its text in the extra SCAN_RESULT;
 * leaving it any other way answers RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * One reader serves every frame; each attempt ends with reset.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceView mPreview;
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreview = new SurfaceView(this);
        mPreview.getHolder().addCallback(this);
        setContentView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera and returns null when there is none; a camera
            // that is busy or refused throws.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // With no camera the activity ends with RESULT_CANCELED, the default result.
        if (mCamera == null) {
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        // When coming back from pause the surface may already exist, and surfaceCreated will not
        // fire again, so the preview starts here.
        if (mPreview.getHolder().getSurface() != null && mPreview.getHolder().getSurface().isValid()) {
            surfaceCreated(mPreview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before release, so no frame reaches a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null tells onResume and the surface callbacks that no camera is held.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear before onResume has opened the camera, or after opening failed.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Stops the preview but keeps the camera; onPause releases it.
            mCamera.stopPreview();
        }
    }

    /**
     * Decodes the luminance plane of an NV21 frame of the camera's preview size.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after a code was read and finish() was called.
        if (data == null || isFinishing()) {
            return;
        }
        // The frame is taken to be the preview size. NV21 puts width x height luminance bytes
        // first, and only those are read.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, result.getText()));
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame: wait for the next one.
        } finally {
            // In finally, so a failed frame leaves no state in the reader for the next one.
            mReader.reset();
        }
    }
}
