/*
 * Expired-certificate failure with a fixed error code and a caller-supplied message.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * 证书已过有效期
 */
@Keep
public class HKECertificateExpiredException extends HKEException {
    @Keep
    public HKECertificateExpiredException(String message) {
        super(268501003, message);
    }
}
