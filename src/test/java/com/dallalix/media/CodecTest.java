/*
 * Drives the MediaCodec-based encoder and decoder over a fake codec registered with Robolectric's
 * codec list. Each configure is logged into seen as the name, width and color format. Each
 * processed chunk is logged as the name plus its byte count, so the asserts read the order of
 * codec calls. The encoder part shows the fifth key-frame request reconfiguring the codec and
 * returning -1 before frames encode again. The decoder part checks decode before init, after init,
 * after close, and while the decode thread runs with no codec.
 */
package com.dallalix.media;

import static org.junit.Assert.*;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.dallalix.truetouch.video.codec.MediaCodecVideoDecoder;
import com.dallalix.truetouch.video.codec.MediaCodecVideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The MediaCodec encoder and decoder on a codec added to Robolectric's codec list. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /**
     * One ordered log for both the encoder and decoder parts; it is cleared between them.
     */
    private final List<String> seen = new ArrayList<>();

    /** A codec that reverses each chunk and notes what it saw. */
    private ShadowMediaCodec.CodecConfig codec(String name) {
        // 64 and 64 are the input and output buffer sizes given to ShadowMediaCodec.
        return new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Reads all remaining input, logs its length and writes the bytes reversed, so the
                // output is as long as the input.
                byte[] b = new byte[in.remaining()];
                in.get(b);
                seen.add(name + b.length);
                for (int i = b.length - 1; i >= 0; i--)
                    out.put(b[i]);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                // Records the width and color format the wrapper configured, which shows what it
                // chose from the codec list.
                seen.add(name + " " + format.getInteger(MediaFormat.KEY_WIDTH) + " "
                        + format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
            }
        });
    }

    @Test
    public void encoderRestartsAfterFiveKeyFrameRequestsAndDecoderDecodesWhileRunning() throws Exception {
        // The only encoder listed offers AVC with semi-planar YUV420, and the configure log shows
        // that this format was picked.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowMediaCodec.addEncoder("video/avc", codec("enc"));
        // Initialization succeeds and configures the codec once.
        assertEquals(0, MediaCodecVideoEncoder.initVideoEncoder(0, 320, 240, 512000, 15, 2));
        assertEquals(List.of("enc 320 " + CodecCapabilities.COLOR_FormatYUV420SemiPlanar), seen);

        byte[] frame = new byte[48];
        // Calls with 1 as the second argument are key-frame requests. The first four encode (log
        // entries two to five), and the fifth returns -1 after a reconfigure, which is the sixth
        // entry.
        for (int i = 0; i < 4; i++)
            assertEquals(0, MediaCodecVideoEncoder.encode(frame, 1));
        assertEquals(-1, MediaCodecVideoEncoder.encode(frame, 1));
        assertEquals(6, seen.size());
        assertEquals("enc 320 " + CodecCapabilities.COLOR_FormatYUV420SemiPlanar, seen.get(5));
        // A plain frame after the restart is processed whole: 48 bytes in, logged as enc48.
        assertEquals(0, MediaCodecVideoEncoder.encode(frame, 0));
        assertEquals("enc48", seen.get(6));
        MediaCodecVideoEncoder.close();

        seen.clear();
        ShadowMediaCodec.addDecoder("video/avc", codec("dec"));
        // Before initVideoDecoder there is no codec, so decode gives -1.
        assertEquals(-1, MediaCodecVideoDecoder.decode(new byte[] {1}));
        assertEquals(0, MediaCodecVideoDecoder.initVideoDecoder(176, 144));
        // The first output is the format change notice, which decode() counts as no frame.
        assertEquals(-1, MediaCodecVideoDecoder.decode(new byte[] {1, 2, 3}));
        assertEquals(0, MediaCodecVideoDecoder.decode(new byte[] {4}));
        // The frame out now is smaller than the last one: it is read all the same.
        assertEquals(0, MediaCodecVideoDecoder.decode(new byte[] {5, 6}));
        // After the configure at 176 with planar YUV420, the inputs are logged in the order they
        // were given: 3, 1 and 2 bytes.
        assertEquals(List.of("dec 176 " + CodecCapabilities.COLOR_FormatYUV420Planar, "dec3", "dec1", "dec2"), seen);
        MediaCodecVideoDecoder.close();
        // After close, decode fails again, and a second close goes through without error.
        assertEquals(-1, MediaCodecVideoDecoder.decode(new byte[] {1}));
        MediaCodecVideoDecoder.close();
        // Running with no codec: decode fails.
        MediaCodecVideoDecoder.StartDecodeThread();
        // Waits up to about 5 s for isRuning before decoding.
        for (int i = 0; i < 500 && !MediaCodecVideoDecoder.isRuning; i++)
            Thread.sleep(10);
        assertEquals(-1, MediaCodecVideoDecoder.decode(new byte[] {1}));
        MediaCodecVideoDecoder.close();
    }
}
