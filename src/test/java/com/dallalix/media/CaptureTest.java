/*
 * Checks the video capture, video share, audio device and native codec entry points against
 * Robolectric shadows. What the code hands on is read back through static fields of MediaSdk.
 * Cameras are registered with ShadowCamera before initialize so that the camera count and ids come
 * from them. The boot clock is moved forward because start guards against too many starts within 5
 * s. The rotation test sends accelerometer samples and counts how many corrections are applied.
 */
package com.dallalix.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;

import java.time.Duration;

import com.dallalix.truetouch.audio.AudioDeviceAndroid;
import com.dallalix.truetouch.kdv.codec.decoder;
import com.dallalix.truetouch.kdv.codec.encoder;
import com.dallalix.truetouch.video.capture.VideoCapture;
import com.dallalix.truetouch.video.capture.VideoShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.mediasdk.MediaSdk;

/** Capture, rotation correction, video share, audio device, native codec calls. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each id registered here, with its facing, is what the capture code sees when it queries
     * cameras.
     */
    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void captureStartsSwitchesStopsAndRefusesAStartLoop() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6)); // the guard reads the clock since boot
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Under the landscape 640x360 dp mdpi qualifier, width is recorded as 360 and height as
        // 640: the short side is stored as the width.
        assertTrue(VideoCapture.initialize(app));
        assertEquals(360, MediaSdk.screenWidth);
        assertEquals(640, MediaSdk.screenHeight);

        SurfaceView view = new SurfaceView(app);
        // Orientation 90 opens camera id 1, the one added as front-facing, and passes 90 on as the
        // display orientation.
        assertTrue(VideoCapture.start(view.getHolder(), 90, 15, 640, 480));
        assertEquals(1, VideoCapture.getCameraId());
        assertTrue(shadowOf(MediaSdk.camera).isPreviewing());
        assertSame(view.getHolder(), shadowOf(MediaSdk.camera).getPreviewDisplay());
        assertEquals(90, shadowOf(MediaSdk.camera).getDisplayOrientation());
        assertEquals(2, VideoCapture.getCameraCount());
        // Parameters read, changed and written back show up in the next getParameters, so
        // setParameters reaches the open camera.
        Camera.Parameters parameters = VideoCapture.getParameters();
        parameters.setPreviewFrameRate(25);
        VideoCapture.setParameters(parameters);
        assertEquals(25, VideoCapture.getParameters().getPreviewFrameRate());
        assertTrue(VideoCapture.switchCamera());
        assertEquals(0, VideoCapture.getCameraId());
        // Kept before stop so the release of the back camera can still be checked once capture has
        // moved on.
        Camera back = MediaSdk.camera;
        VideoCapture.stop();
        assertTrue(shadowOf(back).isReleased());
        // With the camera stopped, switchCamera refuses and returns false.
        assertFalse(VideoCapture.switchCamera());

        // This start and the next are the second and third within five seconds; the fourth throws
        // from the guard.
        assertTrue(VideoCapture.start(view.getHolder(), 0, 15, 640, 480, true));
        assertEquals(0, VideoCapture.getCameraId());
        assertTrue(VideoCapture.start(view.getHolder(), 0, 15, 640, 480, false));
        // a fourth start inside 5 s
        assertThrows(RuntimeException.class, () -> VideoCapture.start(view.getHolder(), 0, 15, 640, 480));
        VideoCapture.destroy();
        assertNull(MediaSdk.camera);
        // Five more seconds put the starts outside the guard's window, so start no longer throws.
        // After destroy it returns false instead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertFalse(VideoCapture.start(view.getHolder(), 0, 15, 640, 480));
    }

    @Test
    public void accelerometerChangesReachTheCorrectionOnlyOnChange() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        VideoCapture.initialize(app);
        VideoCapture.setAutoRotationCorrect(true);
        // Baseline, so only corrections caused by the samples below are counted.
        int applied = MediaSdk.corrections;
        // Counts are cumulative. Gravity on x applies one correction. The near-identical second
        // sample and the flat third sample add none. Gravity moving to y in the fourth adds one,
        // so only a change of direction reaches the correction.
        float[][] samples = {{9.8f, 0, 0}, {9.7f, 0.5f, 0}, {0, 0, 9.8f}, {0, 9.8f, 0}};
        int[] counts = {1, 1, 1, 2};
        for (int i = 0; i < samples.length; i++) {
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(acc).setValues(samples[i]).setTimestamp(i).build());
            assertEquals(counts[i], MediaSdk.corrections - applied);
        }
        assertArrayEquals(new int[] {-1, 0, 0, 0}, MediaSdk.correction);
        assertEquals(0, VideoCapture.getAccelerometerScreenDirection());
        VideoCapture.setAutoRotationCorrect(false);
        // Turning correction off unregisters the accelerometer listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void sharedFrameIsCopiedOnlyWhenTheSizeMatches() {
        byte[] frame = {1, 2, 3, 4};
        // A copy happens only when the array length equals the size given. Four bytes with size 4
        // are copied; three bytes with size 4 leave the earlier frame in place.
        VideoShare.CopyframeBuffer(frame, 4);
        assertArrayEquals(frame, MediaSdk.sharedFrame);
        VideoShare.CopyframeBuffer(new byte[] {9, 9, 9}, 4);
        assertArrayEquals(frame, MediaSdk.sharedFrame);
    }

    @Test
    public void audioDeviceTakesTheApplication() {
        AudioDeviceAndroid.initialize(app);
        assertSame(app, MediaSdk.audioContext);
    }

    @Test
    public void codecHandlesAreCreated() {
        // Both native create calls report 0 here.
        assertEquals(0, new encoder().Create(7, 1));
        assertEquals(0, new decoder().CreateDecoder(7, (byte) 1, 0, 0, 0, 0, (byte) 0));
    }
}
