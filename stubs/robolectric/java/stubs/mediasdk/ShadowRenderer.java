package stubs.mediasdk;

import com.dallalix.truetouch.video.player.Renderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native renderer of {@code mediasdk} bound to one {@link Renderer}: whether it
 * was created and initialised, the viewport, the channel, frames drawn, and the view's pan and zoom
 * as the motion calls leave them. A double-tap zoom is animated over four refreshes; each change of
 * the picture is announced through the renderer's frame listener.
 */
@Implements(value = Renderer.class, isInAndroidSdk = false)
public class ShadowRenderer {

    private static final int ANIMATION_STEPS = 4;

    @RealObject
    private Renderer real;

    public boolean created, inited;
    public int viewportWidth, viewportHeight, channel = -1, frames;
    public float zoom = 1, panX, panY, centreX, centreY;
    private float baseZoom = 1, basePanX, basePanY, targetZoom;
    private int steps;

    private void newFrame() {
        ReflectionHelpers.callInstanceMethod(real, "fireOnNewFrame");
    }

    @Implementation
    protected synchronized void _create() {
        created = true;
    }

    @Implementation
    protected synchronized void _init() {
        inited = created;
    }

    @Implementation
    protected synchronized void _destroy() {
        created = inited = false;
    }

    @Implementation
    protected synchronized boolean _isInited() {
        return inited;
    }

    @Implementation
    protected synchronized void _draw() {
        if (inited)
            frames++;
    }

    @Implementation
    protected synchronized void _setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    @Implementation
    protected synchronized void _setChannel(int channel) {
        this.channel = channel;
    }

    @Implementation
    protected synchronized boolean _has_animation() {
        return steps > 0;
    }

    /** One step of a running zoom animation, then the new picture is announced. */
    @Implementation
    protected void refresh() {
        synchronized (this) {
            if (steps > 0) {
                zoom += (targetZoom - zoom) / steps;
                steps--;
            }
        }
        newFrame();
    }

    @Implementation
    protected synchronized void startMotionEdit(long time) {
        baseZoom = zoom;
        basePanX = panX;
        basePanY = panY;
    }

    @Implementation
    protected void motionPan(long time, float x0, float y0, float x1, float y1) {
        synchronized (this) {
            panX = basePanX + x1 - x0;
            panY = basePanY + y1 - y0;
        }
        newFrame();
    }

    @Implementation
    protected void motionZoom(long time, float x, float y, float d0, float d1) {
        synchronized (this) {
            zoom = Math.max(1, baseZoom * d1 / d0);
            centreX = x;
            centreY = y;
        }
        newFrame();
    }

    /** Double-tap zoom at (x, y): in to 2x, or back out to 1x when zoomed. */
    @Implementation
    protected void shiftZooming(long time, float x, float y) {
        synchronized (this) {
            targetZoom = zoom > 1 ? 1 : 2;
            centreX = x;
            centreY = y;
            steps = ANIMATION_STEPS;
        }
        newFrame();
    }
}
