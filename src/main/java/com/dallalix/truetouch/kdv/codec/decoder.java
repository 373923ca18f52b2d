/*
 * Declares the native receive-and-decode interface, with no Java logic: every method is an
 * instance native that takes an int handle first and returns an int computed by native code. Start
 * and Stop calls come in matching audio and video pairs, for decoding and for receiving. The class
 * loads no library itself, so any call made before a library exporting these symbols is loaded
 * throws UnsatisfiedLinkError.
 */
package com.dallalix.truetouch.kdv.codec;

//视频解码
public final class decoder {
    public final native int CreateDecoder(int handle, byte type, int param1, int param2, int param3, int param4, byte flag);

    public final native int DestroyDecoder(int handle);

    public final native int StartAudioDec(int handle);

    public final native int StartVideoDec(int handle);

    public final native int StartRcvVideo(int handle);

    public final native int StartRcvAudio(int handle);

    public final native int StopAudioDec(int handle);

    public final native int StopVideoDec(int handle);

    public final native int StopRcvVideo(int handle);

    public final native int StopRcvAudio(int handle);

    public final native int SetNetFeedbackVideoParam(int handle);

    public final native int SetNetFeedbackAudioParam(int handle);

    /**
     * Both payload-type values are single Java bytes, so each ranges from -128 to 127.
     */
    public final native int SetVideoActivePT(int handle, byte activePT, byte realPT);

    public final native int SetAudioActivePT(int handle, byte activePT, byte realPT);

    public final native int SetVideoRcvId(int handle, String rcvId, int value1, int value2);

    public final native int SetAudioRcvId(int handle, String rcvId, int value1, int value2);

    public final native int GetVideoRcvId(int handle, String first, String second, String third);

    public final native int SetMaxDelay(int handle, byte type, int value1, int value2);

    public final native int SetAudioNetRcvParam(int handle, String address1, String address2, int port1, int port2);

    public final native int SetVideoNetRcvParam(int handle, String address1, String address2, int port1, int port2);

    public final native int SetAudioDecParam(int handle, int param1, int param2, int param3);

    public final native int CleanScreen(int handle);

    public final native int SetVidDropPolicy(int handle, int policy);

    /**
     * StringBuffer is mutable, which lets native code hand text back through status;
     * GetDecoderStatis takes the same form.
     */
    public final native int GetDecoderStatus(int handle, StringBuffer status);

    public final native int GetDecoderStatis(int handle, StringBuffer statis);

    public final native int SetVidDecDblSend(int handle, short value, String address);

    public final native int SetAudDecDblSend(int handle, short value, String address);

    public final native int SetBackStage(int handle, int backStage);

    public final native int SetOnlyKeyFrame(int handle, int onlyKeyFrame);

    public final native int SetAudioMute(int handle, int mute);

    /**
     * keyLength is a short, so lengths above 32767 cannot be passed; the mode byte goes through
     * unchanged, as in SetAudDecryptKey.
     */
    public final native int SetVidDecryptKey(int handle, String key, short keyLength, byte mode);

    public final native int SetAudDecryptKey(int handle, String key, short keyLength, byte mode);

    public final native int SetReverseG7221c(int handle, int reverse);
}
