/*
 * Wraps an Android MediaCodec H.264 encoder held in static fields, shared by all callers.
 * initVideoEncoder picks a planar or semi-planar YUV420 input format from the first H.264
 * encoder's capabilities, stores the full MediaFormat in format, then creates, configures and
 * starts the codec. encode queues one raw frame and copies at most one encoded output into outData
 * and flags without waiting. Key frame requests are first made with an input flag; after five
 * requests in a row the codec is restarted from the stored format, and from then on every fifth
 * request restarts it. close stops and releases the codec.
 */
package com.dallalix.truetouch.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Hardware encoder wrapper exposing MediaCodec API with as few assumptions
 * as possible. This class is not thread-safe.
 */
public class MediaCodecVideoEncoder {
	  /**
	   * Evaluates to 0, so dequeueInputBuffer returns at once instead of blocking.
	   */
	  private static final int DEQUEUE_TIMEOUT = 0 * 1000;
	  /**
	   * Key frame mode: true asks through an input flag, false restarts the encoder; the first
	   * restart switches it to false for good.
	   */
	  private static boolean bUseFlagSetKeyFrm = true;
	  /**
	   * Counts key frame requests in a row; any non key frame resets it to 0.
	   */
	  private static int nReqKeyFrmNum = 0;
	  /**
	   * Key frame requests left before a restart in restart mode; non key frames do not reset it.
	   */
	  private static int nReStartEncoderIntervel = 5;
	  private static final String TAG = "MediaCodecVideoEncoder";

	  private static MediaCodec mediaCodec;
	  private static MediaFormat format;

	  private static final String MIME_TYPE = "video/avc";
	  private static byte[] outData;
	  private static int outDatalength;
	  /**
	   * BufferInfo flags of the last output copied by encode.
	   */
	  private static int flags;

	  /**
	   * After close, initVideoEncoder must run again before encode is called.
	   */
	  public static void close() {
	    Log.i(TAG, "encoder close success");
	    mediaCodec.stop();
	    mediaCodec.release();
	    mediaCodec = null;
	  }

	  /**
	   * Queues one raw frame and polls for one encoded output without waiting. nIsKeyFrm == 1 asks
	   * for a key frame. Returns -1 when the encoder was just restarted and the frame was dropped, or
	   * on a codec error, otherwise 0.
	   */
	  public static int encode(byte[] frmData, int nIsKeyFrm) {
	      int inputFlags;
	      if(nIsKeyFrm == 1)									//申请强制i帧
	      {
			  // In flag mode the request travels as input flag 2 on this frame; in restart mode
			  // the frame gets no flag and one request is counted down.
			  if(bUseFlagSetKeyFrm)
				  inputFlags = 2;		//使用flag强制申请关键帧
			  else
			  {
				  nReStartEncoderIntervel--;					//重启编码器强制申请关键帧
				  inputFlags = 0;
			  }
	      
			  nReqKeyFrmNum++;
	 	  }
    	  else														//当前非关健帧
		  {
				nReqKeyFrmNum = 0;
				inputFlags = 0;
	      }
	      
		  //requested key frame
		  if (nReqKeyFrmNum >= 5 || !bUseFlagSetKeyFrm && (nReStartEncoderIntervel == 0))		
		  {		  
			    // Restart branch, taken on the fifth request in a row or, in restart mode, when
			    // the countdown reaches 0. Example in restart mode: key, plain, key, plain, key,
			    // plain, key, plain, key moves the countdown 4, 3, 2, 1, 0 while the in-a-row
			    // count never passes 1, so the ninth frame triggers the restart. Reconfiguring
			    // from the stored format needs initVideoEncoder to have run.
			    mediaCodec.stop();										//关闭编码器
			    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			    mediaCodec.start();
			    // Counters and mode are reset, and the current frame is dropped with -1 instead of
			    // being queued.
			    nReqKeyFrmNum = 0;
			    
			    if(bUseFlagSetKeyFrm)
					bUseFlagSetKeyFrm = false;  
			    
				nReStartEncoderIntervel = 5;				
				return -1;
		  }
			
	

	    // Fetched on every call, so the arrays match the codec after a restart.
	    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
	    ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
	    try {
		    // With no free input buffer the frame is dropped but output is still polled; a frame
		    // larger than the buffer throws and the catch returns -1.
		    int inputBufferIndex = mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT);
		    if (inputBufferIndex >= 0) {
		      ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
		      inputBuffer.clear();
		      inputBuffer.put(frmData);
		      // inputFlags carries the key frame request; presentation time is always 0.
		      mediaCodec.queueInputBuffer(inputBufferIndex, 0, frmData.length, 0, inputFlags);
		    }
	    
		    
		    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		    int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
		    // A negative index, including format or buffer change notices, counts as no output and
		    // the call still returns 0.
		    if(outputBufferIndex >= 0){
		    	ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				// A new array per output, sized to bufferInfo.size.
				outData = new byte[bufferInfo.size];
				
				outputBuffer.get(outData);
				outDatalength = bufferInfo.size;
				flags = bufferInfo.flags;

				Log.i(TAG, "encode length: " + frmData.length
				    + " bufferInfo.flags: " + bufferInfo.flags
				    + " outputBufferIndex: " + outputBufferIndex
				    + " outDatalength:" + outDatalength);	
			
				// Hands the buffer back to the codec; false means no rendering.
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);	
		    }
		}
	    catch (Throwable t) {
	    	t.printStackTrace();
	    	return -1;
	    }
	    return 0;
	}

	  // Returns the name of the first OMX.amlogic encoder supporting H.264,
	  // or null if no match was found.

	  public static String findH264Encoder() {
	    for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
	      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
	      if (!info.isEncoder()) {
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
	          Log.d(TAG, "Found candidate " + "h264" + " encoder " + name);
	    	  return name;
	      }
	    }
	    return null;  // No HW H.264 encoder.
	  }
	  
	  /**
	   * nReserved is not used. Picks the first H.264 encoder in the codec list for color format
	   * discovery, although the codec is then created by type and may be a different one.
	   */
	  public static int initVideoEncoder(int nReserved, int nCodecWidth, int nCodecHeight, int nEncBitRate, int fps, int IFrameinterval){
		  MediaCodecInfo mediaCodecInfo = null; 
		  int numCodecs = MediaCodecList.getCodecCount(); 
		  // The loop ends on the first match. If none matches, the getName() call below throws
		  // NullPointerException.
		  for (int i = 0; i < numCodecs && mediaCodecInfo == null; i++) { 
			  MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i); 
			  if (!info.isEncoder()) { 
				  continue; 
			  } 
			  boolean isFound = false; 
			  String[] types = info.getSupportedTypes(); 
			  for (int j = 0; j < types.length && !isFound; j++) 
			  { 
				  if (types[j].equals(MIME_TYPE)) 
				  { 
		           System.out.println("found");
		           isFound = true; 
				  } 
				} 
				if (!isFound) 
				{ }
				else 
				{ 
				  mediaCodecInfo = info; 
				}  
			} 
			  
		  // mediaCodecInfo is the first encoder in the list that offers video/avc.
		  Log.i(TAG, "found" + mediaCodecInfo.getName() + "supporting " + MIME_TYPE);
		  
		  
         MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(MIME_TYPE);
         System.out.println("length-"+capabilities.colorFormats.length+"=="+ Arrays.toString(capabilities.colorFormats));  

		  // Stays 0 when neither YUV420 planar nor semi-planar is offered; otherwise the first of
		  // the two in the capability list wins.
		  int colorFormat = 0; 
	       for(int i = 0; i < capabilities.colorFormats.length; i++)
	       {	  
	           // This format is a local int that hides the static MediaFormat field only inside
	           // the loop.
	           int format = capabilities.colorFormats[i];
	           if(format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || 
	        		   format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
	           {
	        	   colorFormat = format;
	        	   break;
	           }
	       }		 
		   
	       Log.d(TAG, "color format " + colorFormat);		
		 
		   // Kept in the static field so encode can reconfigure the codec on a restart.
		   format = MediaFormat.createVideoFormat(MIME_TYPE, nCodecWidth, nCodecHeight); 
		   format.setInteger(MediaFormat.KEY_BIT_RATE, nEncBitRate); 
		   
		   format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		   format.setInteger(MediaFormat.KEY_FRAME_RATE, fps); 
		   format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFrameinterval); 

		   Log.i(TAG, "initVideoEncoder nCodecWidth:" + nCodecWidth + " nCodecHeight: " + nCodecHeight + "colorFormat: " + colorFormat 
						  + " nEncBitRate:" + nEncBitRate + " EncKeyFrameInterval:"  + IFrameinterval);
		   
		   findH264Encoder();
		   
		   // Creation exceptions are swallowed; the check below returns -1 when no codec is held.
		   try{
		   	  mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		   }
		   catch (Exception e) {
			}
		   
		   if (mediaCodec == null) { 
		    Log.i(TAG, "create HW encoder failed"); 
		    return -1; 
		   } 		   
		
	       // No surface is given, so raw frames are fed through the input byte buffers.
	       mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	       mediaCodec.start();  

		   return 0; 
	  }
}
