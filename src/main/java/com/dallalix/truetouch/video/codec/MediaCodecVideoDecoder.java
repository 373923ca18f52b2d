/*
 * Wraps an Android MediaCodec H.264 decoder held in static fields, so one decoder is shared by
 * every caller. initVideoDecoder must run first: it creates the codec by type, asks for planar
 * YUV420 output with no surface, starts it, sets isRuning and caches the input and output buffer
 * arrays. Each decode call then pushes one compressed chunk and copies at most one ready frame
 * into outData, never waiting on the codec. close clears isRuning, so later decode calls return
 * -1, and releases the codec.
 */
package com.dallalix.truetouch.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Hardware decoder wrapper exposing MediaCodec API with as few assumptions
 * as possible. This class is not thread-safe.
 */
public class MediaCodecVideoDecoder {
    private static final String TAG = "MediaCodecVideoDecoder";
    
    // List of supported HW decoders.
    private static final String[] supportedHwCodecPrefixes =
        {"OMX.amlogic.", "OMX.Nvidia." };
    
    //***************mediacodec, mediaformat***************//
    private static MediaCodec mediaCodec;
    private static MediaFormat format;
    
    private static final String MIME_TYPE = "video/avc";
    
    /**
     * Bytes and size of the last frame copied out by decode; each new frame overwrites both.
     */
    private static byte[] outData;
    private static int outDatalength;
    
    private static int yuvqueuesize = 10;

    public static ArrayBlockingQueue<byte[]> YUVQueue = new ArrayBlockingQueue<byte[]>(yuvqueuesize);
    
    /**
     * Gate checked at the top of decode: set by initVideoDecoder and by the thread below, cleared
     * by close.
     */
    public static boolean isRuning = false;
    
    
    /**
     * The started thread sets isRuning, then loops, logging and sleeping 500 ms per pass, until
     * close clears the flag; it does not touch the codec.
     */
    public static void StartDecodeThread(){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				isRuning = true;
				while(isRuning){
					
					Log.i(TAG, "decoding...........");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
    	
    }
    
    /**
     * isRuning is cleared before the null check, so decode stops even when no codec exists; the
     * null check and the reset to null make a second close do nothing.
     */
    public static void close() {
    	Log.i(TAG, "decoder close success");
    	isRuning = false;
    	if(mediaCodec == null)	return;
    	mediaCodec.stop();
    	mediaCodec.release();
    	mediaCodec = null;    
    }
    
    /**
     * Cached after start; the indexes returned by dequeueInputBuffer and dequeueOutputBuffer index
     * into these arrays.
     */
    public static ByteBuffer[] inputBuffers;
    public static ByteBuffer[] outputBuffers;
    /**
     * Feeds one H.264 chunk and polls for one output frame without waiting. Returns -1 when not
     * running, when no output frame was ready or on a codec error, otherwise 0.
     */
    public static int decode(byte[] h264){ 
    	
    	if(!isRuning)	return -1;
    	
    	long lStartTime = 0;
    	lStartTime = System.currentTimeMillis();
    	
    	try {
			// Timeout 0 returns at once; with no free input buffer the chunk is dropped, yet
			// output is still polled below.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
	        if (inputBufferIndex >= 0) {
	            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
	            // clear resets position to 0 and limit to capacity so the chunk is written from
	            // the start; a chunk larger than the buffer throws BufferOverflowException, which
	            // the catch turns into -1.
	            inputBuffer.clear();
	            inputBuffer.put(h264);
	            // Every chunk is queued with presentation time 0 and no flags.
	            mediaCodec.queueInputBuffer(inputBufferIndex, 0, h264.length, 0, 0);
	        }
    	
	        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	        // A negative index also covers format or buffer change notices, which count as no frame;
	        // a buffer change refreshes outputBuffers.
	        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
	        if (outputBufferIndex >= 0) {
	            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
	            // outData is sized again whenever a frame's size differs from the last one.
	            if(outData == null || outData.length != bufferInfo.size)
	            	outData = new byte[bufferInfo.size];
	            // Copies exactly outData.length bytes, which equals bufferInfo.size, from the
	            // buffer's current position.
	            outputBuffer.get(outData);	           
	            outDatalength = bufferInfo.size;
	            
	            Log.i(TAG, "decode length: " + h264.length
            		    + " output length: " + bufferInfo.size + " outputBufferIndex: " + outputBufferIndex);
	            // false hands the buffer back to the codec without rendering, since no surface was
	            // configured.
	            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
	            
	        }
	        else{
	        	if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
	        		outputBuffers = mediaCodec.getOutputBuffers();
	        	Log.e(TAG, "dequeueOutputBuffer failed outputBufferIndex: " + outputBufferIndex);
	        	return -1;
	        }
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    		return -1;
    	}
    	// Reached only when a frame was copied, so the cost is logged only for calls that return
    	// 0.
    	Log.i(TAG, "decode cost time:" + (System.currentTimeMillis() - lStartTime));
        return 0;
    }    
    
    /**
     * Walks the codec list in order, skipping encoders and codecs without video/avc, and returns
     * the first name starting with OMX.amlogic, or null if none does.
     */
    public static String findH264Decoder() {        
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
          MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
          if (info.isEncoder()) {
            continue;
          }
          String name = null;
          String mime = null;
          for (String mimeType : info.getSupportedTypes()) {
        	if (mimeType.equals(MIME_TYPE)) {
              mime = mimeType;
              break;
            }
          }
          if (mime == null) {
            continue;
          }
          
          if(info.getName().startsWith("OMX.amlogic")){
        	  name = info.getName();
              Log.d(TAG, "Found candidate " + "h264" + " decoder " + name);
        	  return name;
          }
        }
        return null;
    }
    

    /**
     * Returns -1 when no codec is held after creation, otherwise configures and starts it and
     * returns 0; a creation exception is only printed.
     */
    public static int initVideoDecoder(int nCodecWidth, int nCodecHeight){
    	Log.i(TAG, "initVideoDecoder nCodecWidth:" + nCodecWidth + " nCodecHeight: " + nCodecHeight);
    	
    	try{
	    	mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}    	
    	
    	format = MediaFormat.createVideoFormat(MIME_TYPE, nCodecWidth, nCodecHeight);	
		
		if (mediaCodec == null) {
			Log.i(TAG, "create HW decoder failed");
			return -1;
		} 
		
		// The null surface passed to configure means decoded frames come back in byte buffers,
		// which decode copies out.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar); 
		mediaCodec.configure(format, null, null, 0);
		mediaCodec.start();
		
		isRuning = true;
		
		inputBuffers = mediaCodec.getInputBuffers();
    	outputBuffers = mediaCodec.getOutputBuffers();
		
		return 0;
    }
    
    
}
