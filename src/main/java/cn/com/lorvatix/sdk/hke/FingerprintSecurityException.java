/*
 * Biometric security failure with a fixed error code, built from either a message or a cause.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * 生物识别安全异常
 */
@Keep
public class FingerprintSecurityException extends HKEException {
    @Keep
    public FingerprintSecurityException(String error) {
        super(269090818, error);
    }

    @Keep
    public FingerprintSecurityException(Throwable e) {
        super(269090818, e);
    }
}
