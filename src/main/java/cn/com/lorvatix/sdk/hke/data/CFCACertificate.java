/*
 * Describes one certificate as an immutable value built through the nested Builder. The Builder
 * takes raw native values: it turns integer codes into CERT and KEY_USAGE constants through the
 * parse methods and scales validity times from seconds to milliseconds. Only Builder.build can
 * create an instance, through the private constructor. The getters return Dates and byte copies
 * made fresh on each call, apart from getContentBase64, which encodes the stored bytes.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.Constants.CERT;
import cn.com.lorvatix.sdk.hke.util.Constants.KEY_USAGE;
import cn.com.lorvatix.sdk.hke.util.Keep;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

@Keep
public final class CFCACertificate implements Serializable {

    private static final String TAG = "CFCACertificate";
    private final String serialNumber;
    private final String issuerDN;
    private final long notBefore;
    private final long notAfter;
    private final String subjectDN;
    private final String subjectCN;
    private final CERT cert;
    private final KEY_USAGE keyUsage;
    /**
     * This is the array reference handed to Builder.content, kept without a copy.
     */
    private final byte[] content;

    /**
     * Any builder field that was never set stays null, or 0 for the times.
     */
    @Keep
    private CFCACertificate(Builder builder) {
        serialNumber = builder.serialNumber;
        issuerDN = builder.issuerDN;
        notBefore = builder.notBefore;
        notAfter = builder.notAfter;
        subjectDN = builder.subjectDN;
        subjectCN = builder.subjectCN;
        cert = builder.cert;
        keyUsage = builder.keyUsage;
        content = builder.content;
    }

    /**
     * Any code other than those of RSA1024 and RSA2048, including an unknown one, maps to SM2.
     */
    private static CERT parseCert(int code) {
        if (code == CERT.RSA1024.code()) {
            return CERT.RSA1024;
        } else if (code == CERT.RSA2048.code()) {
            return CERT.RSA2048;
        } else {
            return CERT.SM2;
        }
    }

    /**
     * An unrecognised code falls through to USAGE_SIGN_AND_ENCRYPT.
     */
    private static KEY_USAGE parseKeyUsage(int code) {
        if (code == KEY_USAGE.USAGE_NONE.code()) {
            return KEY_USAGE.USAGE_NONE;
        } else if (code == KEY_USAGE.USAGE_SIGN.code()) {
            return KEY_USAGE.USAGE_SIGN;
        } else if (code == KEY_USAGE.USAGE_ENCRYPT.code()) {
            return KEY_USAGE.USAGE_ENCRYPT;
        } else {
            return KEY_USAGE.USAGE_SIGN_AND_ENCRYPT;
        }
    }

    @Keep
    public CERT getCert() {
        return cert;
    }

    @Keep
    public byte[] getContent() {
        // Callers get a copy, so they cannot change the stored bytes. This throws
        // NullPointerException if content was never set.
        return Arrays.copyOf(content, content.length);
    }

    @Keep
    public String getContentBase64() {
        // NO_WRAP produces one line of Base64 without line breaks.
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    @Keep
    public String getIssuerDN() {
        return issuerDN;
    }

    @Keep
    public KEY_USAGE getKeyUsage() {
        return keyUsage;
    }

    @Keep
    public Date getNotAfter() {
        // A new Date is made on each call from the stored milliseconds, so callers cannot change
        // the stored time.
        return new Date(notAfter);
    }

    @Keep
    public Date getNotBefore() {
        return new Date(notBefore);
    }

    @Keep
    public String getSerialNumber() {
        return serialNumber;
    }

    @Keep
    public String getSubjectCN() {
        return subjectCN;
    }

    @Keep
    public String getSubjectDN() {
        return subjectDN;
    }

    /**
     * Each setter returns this for chaining, and build() may be called more than once, with each
     * call creating a new instance from the current values.
     */
    @Keep
    static class Builder {

        private String serialNumber;
        private String issuerDN;
        private long notBefore;
        private long notAfter;
        private String subjectDN;
        private String subjectCN;
        private CERT cert;
        private KEY_USAGE keyUsage;
        private byte[] content;

        @Keep
        CFCACertificate build() {
            return new CFCACertificate(this);
        }

        @Keep
        Builder certType(int certVal) {
            // The integer is converted at once, so the Builder never holds the raw code.
            this.cert = parseCert(certVal);
            return this;
        }

        @Keep
        Builder content(byte[] content) {
            // The array is stored without a copy, so changing it before build() changes the
            // certificate content.
            this.content = content;
            return this;
        }

        @Keep
        Builder issuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        // Seconds to milliseconds
        @Keep
        Builder notAfter(long notAfter) {
            // The multiplication is in long, so for example 86400 seconds becomes 86400000
            // milliseconds with no int overflow.
            this.notAfter = notAfter * 1000;
            return this;
        }

        @Keep
        Builder notBefore(long notBefore) {
            // This uses the same seconds-to-milliseconds scaling as notAfter.
            this.notBefore = notBefore * 1000;
            return this;
        }

        @Keep
        Builder SN(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        @Keep
        Builder subjectCN(String subjectCN) {
            this.subjectCN = subjectCN;
            return this;
        }

        @Keep
        Builder subjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
            return this;
        }

        @Keep
        Builder usage(int keyUsageVal) {
            // The usage code is converted at once through parseKeyUsage.
            this.keyUsage = parseKeyUsage(keyUsageVal);
            return this;
        }
    }
}
