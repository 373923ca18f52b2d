/*
 * Base SDK exception carrying an error code and a network time in milliseconds. The code defaults
 * to -1, but every constructor sets it. The time stays 0 until package code records it.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * HKE SDK的异常基类，带有错误码
 */
@Keep
public class HKEException extends Exception {
    private int errorCode = -1;
    private long networkTimeMs;

    @Keep
    public HKEException(int errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
    }

    @Keep
    public int getErrorCode() {
        return errorCode;
    }

    @Keep
    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    @Keep
    public HKEException(int errorCode, Throwable e) {
        super(e);
        this.errorCode = errorCode;
    }

    /**
     * Package-private, so only SDK code can record the elapsed network time.
     */
    void setNetworkTimeMs(long time) {
        this.networkTimeMs = time;
    }
}
