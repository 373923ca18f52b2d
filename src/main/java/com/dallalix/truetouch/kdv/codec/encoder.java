/*
 * Declares the native capture, encode and send interface and loads the mediasdk library when the
 * class is initialized. Every method is an instance native that takes an int handle first and
 * returns an int from native code; the Java side adds nothing beyond the library load. Capture,
 * encoding and sending each have audio and video Start and Stop pairs, plus StartCap and StopCap
 * with no media kind.
 */
package com.dallalix.truetouch.kdv.codec;

//视频编码
public final class encoder {
    /**
     * Create takes one int type beside the handle, unlike the decoder's seven-argument
     * CreateDecoder.
     */
    public final native int Create(int handle, int type);

    public final native int Destroy(int handle);

    public final native int StartVideoCap(int handle);

    public final native int StartAudioCap(int handle);

    public final native int StartCap(int handle);

    public final native int StartAudioEnc(int handle);

    public final native int StartVideoEnc(int handle);

    public final native int StartSendVideo(int handle);

    public final native int StartSendAudio(int handle);

    public final native int StopAudioCap(int handle);

    public final native int StopVideoCap(int handle);

    public final native int StopCap(int handle);

    public final native int StopAudioEnc(int handle);

    public final native int StopVideoEnc(int handle);

    public final native int StopSendVideo(int handle);

    public final native int StopSendAudio(int handle);

    public final native int SetNetFeedbackVideoParam(int handle);

    public final native int SetNetFeedbackAudioParam(int handle);

    public final native int SetVideoActivePT(int handle, byte payloadType);

    public final native int SetAudioActivePT(int handle, byte payloadType);

    public final native int SetVideoSendId(int handle, String sendId, int value1, int value2);

    public final native int SetAudioSendId(int handle, String sendId, int value1, int value2);

    /**
     * The StringBuffer parameter is mutable, so native code can return text through it, as with
     * GetEncoderStatus and GetEncoderStatis.
     */
    public final native int GetVideoEncParam(int handle, StringBuffer param);

    public final native int GetAudioSendId(int handle, String first, String second, String third);

    /**
     * Thirteen settings are passed by position in byte, short and int widths; callers must match
     * each position exactly, because Java checks only the types.
     */
    public final native int SetVideoEncParam(int handle, byte param1, byte param2, short param3, byte param4, byte param5, short param6, int param7, short param8, short param9, byte param10, byte param11, byte param12, int param13);

    public final native int SetVideoEncAddBlackBorder(int handle, int addBlackBorder);

    public final native int SetAudioEncParam(int handle, byte mode, byte value);

    public final native int ResetBwe(int handle, int param1, int param2, int param3, int param4);

    public final native int SetNetSndVideoParam(int handle, String address1, String address2, int port1, int port2);

    public final native int SetAudioCapParam(int handle, byte param);

    public final native int SetAudioMute(int handle, int mute);

    public final native int SetFastUpata(int handle);

    public final native int SetVidFecEnable(int handle, boolean enable);

    public final native int SetNetAudioResend(int handle, int resend);

    public final native int GetEncoderStatus(int handle, StringBuffer status);

    public final native int GetEncoderStatis(int handle, StringBuffer statis);

    public final native int SetAudioSndBand(int handle, int value1, int value2);

    public final native int SetBackStage(int handle, int backStage);

    public final native int SendStaticPicture(int handle, int type, String path);

    public final native int SetVidEncryptKey(int handle, String key, short keyLength, byte mode);

    public final native int SetAudEncryptKey(int handle, String key, short keyLength, byte mode);

    /**
     * The payload is a String with a separate length, and this declaration does not derive that
     * length from data.
     */
    public final native int SendAudioPack(int handle, String data, int length);

    public final native int SetReverseG7221c(int handle, int reverse);

    static {
        // Each failure is caught and printed, so class initialization still completes; if the
        // library did not load, a later native call on this class then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("mediasdk");
            // Printed only after loadLibrary returns without throwing.
            System.out.println("=====loadlibrary videncoder begin");
        } catch (SecurityException e) {
            System.out.println(e.toString());
            System.out.println("=====loadlibrary videncoder err1");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("=====loadlibrary videncoder err2");
            System.out.println(e.toString());
        } catch (NullPointerException e) {
            System.out.println("=====loadlibrary videncoder err3");
            System.out.println(e.toString());
        }
    }
}
