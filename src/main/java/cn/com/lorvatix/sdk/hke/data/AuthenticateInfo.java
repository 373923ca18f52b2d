/*
 * A mutable holder for the authentication state the native layer reports: the certificate list,
 * PIN state and PIN server random, the fingerprint public key and server fingerprint state, and a
 * code for why no certificate is present. The data is only stored and returned, and no getter or
 * setter checks or converts its value.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.util.Keep;

import java.util.List;

@Keep
public class AuthenticateInfo {

    /**
     * This may be null, and the getter and setter pass the list reference through without copying
     * it.
     */
    private List<CFCACertificate> certificates;
    private int pinState;
    private String pinServerRandom;
    private String fingerprintPublicKey;
    private int serverFingerprintState;
    /**
     * This holds one of the HKE_NO_CERTITICATE_REASON_* codes below. It stays 0, which is
     * HKE_NO_CERTITICATE_REASON_NONE, unless it is set.
     */
    private int noCertificateReasonCode;

    @Keep
    public static final int HKE_NO_CERTITICATE_REASON_NONE = 0;
    @Keep
    public static final int HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD = 1;
    @Keep
    public static final int HKE_NO_CERTITICATE_REASON_EXPIRED = 2;
    @Keep
    public static final int HKE_NO_CERTITICATE_REASON_DECRYPT_FAILED = 3;

    /**
     * This leaves fingerprintPublicKey null and serverFingerprintState and noCertificateReasonCode
     * at 0.
     */
    @Keep
    public AuthenticateInfo(List<CFCACertificate> certificates, int pinState, String pinServerRandom) {
        this.certificates = certificates;
        this.pinState = pinState;
        this.pinServerRandom = pinServerRandom;
    }

    /**
     * This leaves every field at its Java default: null references and 0 ints.
     */
    @Keep
    public AuthenticateInfo() {
    }

    @Keep
    public List<CFCACertificate> getCertificates() {
        // This returns the stored list itself, so changes made by the caller show up in this
        // object.
        return certificates;
    }

    @Keep
    public String getFingerprintPublicKey() {
        return fingerprintPublicKey;
    }

    @Keep
    public int getNoCertificateReasonCode() {
        return noCertificateReasonCode;
    }

    @Keep
    public String getPinServerRandom() {
        return pinServerRandom;
    }

    @Keep
    public int getPinState() {
        return pinState;
    }

    @Keep
    public int getServerFingerprintState() {
        return serverFingerprintState;
    }

    @Keep
    public void setCertificates(List<CFCACertificate> certificates) {
        // Only the reference is stored, so later changes to the caller's list are visible here.
        this.certificates = certificates;
    }

    @Keep
    public void setFingerprintPublicKey(String fingerprintPublicKey) {
        this.fingerprintPublicKey = fingerprintPublicKey;
    }

    @Keep
    public void setNoCertificateReasonCode(int noCertificateReasonCode) {
        this.noCertificateReasonCode = noCertificateReasonCode;
    }

    @Keep
    public void setPinServerRandom(String pinServerRandom) {
        this.pinServerRandom = pinServerRandom;
    }

    @Keep
    public void setPinState(int pinState) {
        this.pinState = pinState;
    }

    @Keep
    public void setServerFingerprintState(int serverFingerprintState) {
        this.serverFingerprintState = serverFingerprintState;
    }
}
