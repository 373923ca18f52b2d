/*
 * Drives the gesture detector with synthetic MotionEvents and checks the callbacks it sends. A
 * Renderer is then attached to the same detector to see drags and pinches become pan and zoom on a
 * shadow that records GL state. touch places each event 50 ms after the previous one, so the
 * logged times are multiples of 50. The EGL part uses EGL10 dynamic proxies that record calls and
 * attribute lists, inject one error, and make window surface creation fail a set number of times.
 */
package com.dallalix.media;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.opengl.EGL14;
import android.view.MotionEvent;
import android.view.View;

import com.dallalix.truetouch.video.player.EGLContextFactory;
import com.dallalix.truetouch.video.player.EGLWindowSurfaceFactory;
import com.dallalix.truetouch.video.player.Renderer;
import com.dallalix.truetouch.video.player.VidGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

import stubs.mediasdk.ShadowRenderer;

/** The renderer, the gesture detector and the EGL factories. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The 0x100 puts pointer index 1 in the action's index bits, so DOWN2 and UP2 are the second
     * finger going down and up.
     */
    private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP,
            MOVE = MotionEvent.ACTION_MOVE, DOWN2 = MotionEvent.ACTION_POINTER_DOWN | 0x100,
            UP2 = MotionEvent.ACTION_POINTER_UP | 0x100;

    private final View view = new View(RuntimeEnvironment.getApplication());
    private final VidGestureDetector detector = new VidGestureDetector();
    /**
     * Event time in ms, shared across a test so later events keep counting up.
     */
    private long time;

    /** Feeds the detector one event with pointers at the (x, y) pairs, 50 ms after the last. */
    private void touch(int action, float... xy) {
        // Each x, y pair becomes one pointer with ids 0 to n-1. downTime stays 0 and only
        // eventTime advances.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 50;
        // Every event must be consumed by the detector, or the test fails.
        assertTrue(detector.onTouch(view, MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
    }

    private void doubleTap(float x, float y) {
        touch(DOWN, x, y);
        touch(UP, x, y);
        touch(DOWN, x, y);
        touch(UP, x, y);
    }

    static class Recorder implements VidGestureDetector.OnTapListener, VidGestureDetector.OnDragListener,
            VidGestureDetector.OnScaleListener {
        /**
         * The tap callback arrives after a delay rather than during touch. The log is therefore
         * synchronized, and tapped lets the test wait for that callback.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch tapped = new CountDownLatch(1);
        long tappedAt;

        /**
         * Entries read as name@time followed by each point as int x,y, e.g. drag@200 20,20.
         */
        private void add(String what, long time, PointF... points) {
            StringBuilder s = new StringBuilder(what + "@" + time);
            for (PointF p : points)
                s.append(' ').append((int) p.x).append(',').append((int) p.y);
            log.add(s.toString());
        }

        public void onTap(int count, PointF p, long time) {
            add("tap" + count, time, p);
            tappedAt = System.nanoTime();
            tapped.countDown();
        }

        public void onDragBegin(PointF p, long time) { add("dragBegin", time, p); }
        public void onDrag(PointF p, long time) { add("drag", time, p); }
        public void onDragEnd(PointF p, long time) { add("dragEnd", time, p); }
        public void onScaleBegin(PointF p0, PointF p1, long time) { add("scaleBegin", time, p0, p1); }
        public void onScale(PointF p0, PointF p1, long time) { add("scale", time, p0, p1); }
        public void onScaleEnd(PointF p0, PointF p1, long time) { add("scaleEnd", time, p0, p1); }
    }

    @Test
    public void detectorReportsDragScaleAndDoubleTap() throws Exception {
        Recorder r = new Recorder();
        detector.setOnTapListener(view, r);
        detector.setOnDragListener(view, r);
        detector.setOnScaleListener(view, r);

        touch(DOWN, 0, 0);
        touch(MOVE, 6, 8); // 10 px: still a press
        // About 12.7 px from the down point, so the drag begins here at 150 with this point.
        touch(MOVE, 9, 9);
        touch(MOVE, 20, 20);
        // The drag ends with the last move's time and point, 200 and 20,20, not the up's 250.
        touch(UP, 20, 20);
        touch(DOWN, 0, 0);
        // The second finger at 350 starts the scale with both points. Its release at 450 ends the
        // scale with the last move's time, 400.
        touch(DOWN2, 0, 0, 30, 40);
        touch(MOVE, 0, 0, 60, 80);
        touch(UP2, 0, 0, 60, 80);
        touch(UP, 0, 0);
        assertEquals(Arrays.asList("dragBegin@150 9,9", "drag@200 20,20", "dragEnd@200 20,20",
                "scaleBegin@350 0,0 30,40", "scale@400 0,0 60,80", "scaleEnd@400 0,0 60,80"), r.log);

        // Four events at 550 to 700; the tap is reported with the second up's time and point.
        doubleTap(12, 34);
        long upAt = System.nanoTime();
        assertTrue(r.tapped.await(5, TimeUnit.SECONDS));
        // The double tap is delivered no sooner than 290 ms after the last up, so the detector
        // waits before reporting it.
        assertTrue(r.tappedAt - upAt >= TimeUnit.MILLISECONDS.toNanos(290));
        // The seventh entry, after the six drag and scale entries.
        assertEquals("tap2@700 12,34", r.log.get(6));
        detector.destroy();
    }

    @Test
    public void rendererDrawsAndTurnsGesturesIntoPanAndZoom() throws Exception {
        Renderer renderer = new Renderer();
        ShadowRenderer gl = Shadow.extract(renderer);
        // The size reaches the shadow's viewport, and the first drawn frame sets up GL.
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertTrue(gl.inited);
        assertEquals(640, gl.viewportWidth);
        assertEquals(1, gl.frames);
        renderer.setChannel(Renderer.Channel.preview);
        renderer.setChannel(Renderer.Channel.invalid);
        assertEquals(2, gl.channel);

        // Seven frame callbacks are awaited for the animated zoom back.
        CountDownLatch frames = new CountDownLatch(7);
        renderer.setListener(frames::countDown);
        detector.setOnTapListener(view, renderer);
        detector.setOnDragListener(view, renderer);
        detector.setOnScaleListener(view, renderer);
        // The drag begins at 130,140, past the slop, and pan is measured from there. Moving to
        // 150,150 gives 20 and 10, not 50 and 50 from the down point.
        touch(DOWN, 100, 100);
        touch(MOVE, 130, 140);
        touch(MOVE, 150, 150);
        touch(UP, 150, 150);
        assertEquals(20, gl.panX, 0);
        assertEquals(10, gl.panY, 0);

        // The fingers start 100 apart and end 200 apart, so zoom is 200 / 100 = 2. The centre is
        // their midpoint, (50 + 250) / 2 = 150.
        touch(DOWN, 100, 100);
        touch(DOWN2, 100, 100, 200, 100);
        touch(MOVE, 50, 100, 250, 100);
        touch(UP2, 50, 100, 250, 100);
        assertEquals(2, gl.zoom, 0);
        assertEquals(150, gl.centreX, 0);

        doubleTap(40, 60); // zooms back out to 1x, animated on the renderer's refresh timer
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        assertEquals(1, gl.zoom, 0);
        // The zoom-out centres on the tapped x, 40.
        assertEquals(40, gl.centreX, 0);
        renderer.destroy();
        // destroy clears the shadow's inited flag.
        assertFalse(gl.inited);
    }

    @Test
    public void eglFactoriesAskForEs2AndRetryTheWindowSurface() throws Exception {
        List<String> calls = new ArrayList<>();
        // A single injected EGL_BAD_ALLOC, returned by the first eglGetError; after that every
        // check sees success.
        ArrayDeque<Integer> errors = new ArrayDeque<>(List.of(EGL10.EGL_BAD_ALLOC));
        EGLContext context = new EGLContext() {
            public javax.microedition.khronos.opengles.GL getGL() {
                return null;
            }
        };
        EGLSurface surface = new EGLSurface() {};
        // Each call is logged with its attribute list when it has a fourth argument. The context
        // comes back for eglCreateContext and true for destroys. The second logged call throws and
        // the third returns null; from the fourth on the surface is returned.
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, m, a) -> {
                    String name = m.getName();
                    if (name.equals("eglGetError"))
                        return errors.isEmpty() ? EGL10.EGL_SUCCESS : errors.poll();
                    calls.add(name + (a.length > 3 ? Arrays.toString((int[]) a[3]) : ""));
                    if (name.equals("eglCreateContext"))
                        return context;
                    if (name.startsWith("eglDestroy"))
                        return true;
                    if (calls.size() == 2) // the window surface: fails twice, then is made
                        throw new IllegalArgumentException("window not ready");
                    return calls.size() > 3 ? surface : null;
                });

        assertSame(context, new EGLContextFactory().createContext(egl, null, null));
        // createContext read eglGetError and used up the injected error, yet still returned the
        // context.
        assertTrue(errors.isEmpty());
        // The factory retried after the throw and after the null, succeeding on the third
        // window-surface call.
        assertSame(surface, new EGLWindowSurfaceFactory().createWindowSurface(egl, null, null, view));
        new EGLContextFactory().destroyContext(egl, null, context);
        new EGLWindowSurfaceFactory().destroySurface(egl, null, surface);
        // Expected attribute lists: client version 2 for the context and back-buffer rendering on
        // every window-surface attempt.
        String es2 = "[" + EGL14.EGL_CONTEXT_CLIENT_VERSION + ", 2, " + EGL10.EGL_NONE + "]",
                back = "[" + EGL10.EGL_RENDER_BUFFER + ", " + EGL14.EGL_BACK_BUFFER + ", " + EGL10.EGL_NONE + "]";
        assertEquals(Arrays.asList("eglCreateContext" + es2, "eglCreateWindowSurface" + back,
                "eglCreateWindowSurface" + back, "eglCreateWindowSurface" + back, "eglDestroyContext",
                "eglDestroySurface"), calls);

        // A window that never takes a surface: the factory gives up with null.
        EGL10 bad = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, m, a) -> {
                    throw new IllegalArgumentException("bad window");
                });
        // Run on another thread with a 10 s limit, so retries that never stop would fail the test
        // instead of hanging it.
        assertNull(Executors.newSingleThreadExecutor().submit(
                () -> new EGLWindowSurfaceFactory().createWindowSurface(bad, null, null, view)).get(10, TimeUnit.SECONDS));
    }
}
