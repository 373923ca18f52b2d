/*
 * Server-side biometric status failure; unlike the fixed-code exceptions, the caller supplies its
 * error code.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * 服务器端生物识别状态异常
 */
@Keep
public class FingerprintServerException extends HKEException {
    @Keep
    public FingerprintServerException(int errorCode, String message) {
        super(errorCode, message);
    }
}
