/*
 * Wraps the outcome of a native call: a status code, optional data, and an HKEException built
 * eagerly in the constructor from the code and message. Code 0 means success with no exception,
 * while specific codes and the password range map to dedicated exception subclasses. Callers
 * either call getOrThrow, which logs and returns the data or throws, or branch on isSuccess and
 * rethrow getException themselves. The password base is a mutable static, so changing it alters
 * the mapping for results created afterwards.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.FingerprintServerException;
import cn.com.lorvatix.sdk.hke.HKECertificateExpiredException;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEPasswordInvalidException;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;
import cn.com.lorvatix.sdk.hke.util.Keep;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

@Keep
public class JniResult<T> {

    // Codes from this base up to twice it carry the remaining password retries as remainder
    public static int PASSWORD_ERROR_BASE = 8000;
    public static final Class<?> TAG = JniResult.class;
    private final int code;
    private final T data;
    /**
     * This is null exactly when code is 0.
     */
    private final HKEException exception;

    @Keep
    public JniResult(int errorCode, T result, String errorMessage) {
        this.code = errorCode;
        this.data = result;
        this.exception = createException(errorCode, errorMessage);
    }

    private static HKEException createException(int errorCode, String errorMessage) {
        if (errorCode == 0) {
            return null;
        }
        HKEException exception;
        // Failures on this fixed code become HKECertificateExpiredException, with the message
        // formatted under "InitCertificate".
        if (errorCode == 268501003) {
            exception = new HKECertificateExpiredException(
                    HkeErrors.formatMessage(errorCode, "InitCertificate", errorMessage));
        } else if (errorCode / PASSWORD_ERROR_BASE == 1) {
            exception = new HKEPasswordInvalidException(errorMessage);
            ((HKEPasswordInvalidException) exception)
                    .setLeftPasswordRetryTime(errorCode % PASSWORD_ERROR_BASE);
        } else if (errorCode == 823192) {
            // The fingerprint server error keeps its code in FingerprintServerException.
            exception = new FingerprintServerException(errorCode, errorMessage);
        } else {
            // Every other nonzero code becomes a plain HKEException carrying the native code and
            // message.
            exception = new HKEException(errorCode, errorMessage);
        }
        return exception;
    }

    public T getOrThrow() throws HKEException {
        // On failure the exception is non-null because code is nonzero, so logging its message
        // cannot fail here.
        if (!isSuccess()) {
            Logger.warn(TAG, "Operation failed: " + exception.getLocalizedMessage());
            throw exception;
        } else {
            Logger.info(TAG, "Operation OK");
            // This may return null even on success, as PasswordVerifyTask's Void result does.
            return this.data;
        }
    }

    public boolean isSuccess() {
        return this.code == 0;
    }

    public HKEException getException() {
        return this.exception;
    }
}
