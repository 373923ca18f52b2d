package cn.com.lorvatix.sdk.hke.data;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Stand-in part of the native "hke" library (see stubs.hke.HkeServer): turns an issued X.509
 * certificate into the SDK's certificate object, through its package-private Builder.
 */
public final class NativeCertificates {

    private NativeCertificates() {
    }

    public static CFCACertificate of(X509Certificate x509, String subjectCN, int certType, int usage)
            throws CertificateEncodingException {
        return new CFCACertificate.Builder()
                .SN(x509.getSerialNumber().toString(16).toUpperCase())
                .issuerDN(x509.getIssuerX500Principal().getName())
                .subjectDN(x509.getSubjectX500Principal().getName())
                .subjectCN(subjectCN)
                .notBefore(x509.getNotBefore().getTime() / 1000)
                .notAfter(x509.getNotAfter().getTime() / 1000)
                .certType(certType)
                .usage(usage)
                .content(x509.getEncoded())
                .build();
    }
}
