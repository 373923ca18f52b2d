package stubs.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.data.NativeCertificates;
import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the native "hke" library and the HKE server behind it: the shadows in this package
 * hand the SDK's native methods to one HkeServer, which keeps the device's and the server's state.
 * {@code stubs.StandInLifecycle} starts a clean one before each test.
 * <p>
 * Rules:
 * <ul>
 * <li>requestServerRandom issues a fresh random (32 hex digits) to the user it names (orgID, userID:
 * its 1st and 3rd argument) on this device; it replaces any random issued before.</li>
 * <li>authenticate(signedInfo) succeeds when signedInfo carries (contains) the random last issued;
 * the random is then spent and the session of its user opens. No random outstanding: 268500995;
 * signedInfo without it: 268500999. The calls below need that session (268500995).</li>
 * <li>downloadCertificate issues the session user, once (then 268500998), an X.509 certificate made
 * with BouncyCastle: RSA 2048, CN=userID, O=orgID, signed SHA256withRSA by the server's CA key. The
 * key stays on the device.</li>
 * <li>signMessage answers the Base64 SHA256withRSA signature of businessText (UTF-8) made with that
 * key; no certificate: 268566534; a certSN given that is not its serial: 268566535. When the user
 * has set a password, it must come along (268501006) and is checked as below.</li>
 * <li>A password is kept as the SHA-256 of the encrypted form given. Each wrong one counts the
 * retries down from 6 and answers 8000 + left; the one that leaves none, and every password call
 * after it, answers 268501005. A right one restores the count. Checking a password before one was
 * set answers 268501006. The client randoms are not checked.</li>
 * <li>The business text's signature is taken as given (the stand-in has no business keys).</li>
 * <li>Fingerprint: the alias is "hke_fp_" + orgID + "_" + userID of the session user (else "");
 * the auth info is a fresh challenge (32 hex digits) for a session user holding a certificate (else
 * ""). activateFingerprint(publicKey, signature) keeps the EC public key (X.509, Base64) when the
 * signature (SHA256withECDSA, Base64) of the last challenge verifies with it; signMessageByFingerprint
 * checks the signature of the last challenge with the kept key, then signs as signMessage does with
 * no password. Each check spends the challenge; a failed one answers 268500999, an unreadable key
 * 268500993, no key kept 268501006. deactivateFingerprint forgets the key.</li>
 * <li>authenticate answers pinState 0 (no password), 1 (set) or 2 (locked), and fingerprint state
 * 0 (no certificate), 1 (certificate, no fingerprint key) or 2 (key kept, with its Base64).</li>
 * <li>Each call appends a line (call and result code) to files/hke_mlog.dat: initialize's Context
 * names the application; later calls use the running one (Robolectric starts one in each test).</li>
 * </ul>
 */
public final class HkeServer {

    static final int PARAMETER = 268500993;
    static final int NOT_AUTHORIZED = 268500995;
    static final int ALREADY_DOWNLOADED = 268500998;
    static final int RANDOM_NOT_MATCHED = 268500999;
    static final int PASSWORD_LOCKED = 268501005;
    static final int PASSWORD_NEEDED = 268501006;
    static final int SIGN_FAILED = 268566533;
    static final int NO_CERTIFICATE = 268566534;
    static final int CERTIFICATE_NOT_FOUND = 268566535;
    static final int PASSWORD_RETRIES = 6;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X500Name CA_NAME = new X500Name("CN=HKE Stand-in CA");
    private static KeyPair caKeys;
    private static volatile HkeServer current = new HkeServer();

    /** What the server knows of one user and what the device holds for them. */
    private static final class User {
        final String orgId;
        final String userId;
        X509Certificate certificate;
        PrivateKey key;
        String passwordHash;
        int retriesLeft = PASSWORD_RETRIES;
        PublicKey fingerprintKey;
        String challenge;

        User(String orgId, String userId) {
            this.orgId = orgId;
            this.userId = userId;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private String issuedRandom;
    private User randomUser;
    private User session;

    /** A clean device and server. */
    public static void reset() {
        current = new HkeServer();
    }

    static HkeServer get() {
        return current;
    }

    private User user(String orgId, String userId) {
        String key = orgId + "/" + userId;
        User user = users.get(key);
        if (user == null) {
            user = new User(orgId, userId);
            users.put(key, user);
        }
        return user;
    }

    // --- library calls ---

    static String installationId(Context context) {
        File file = new File(context.getFilesDir(), "hke_installation");
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void initialize(Context context, String orgId, String appId, int type) {
        log(context, "initialize orgId=" + orgId + " appId=" + appId + " type=" + type);
    }

    synchronized String getLocalCertSN(String orgId, String userId) {
        User user = users.get(orgId + "/" + userId);
        return user == null || user.certificate == null ? "" : serial(user.certificate);
    }

    synchronized JniResult<String> requestServerRandom(String orgId, String userId) {
        issuedRandom = newRandom();
        randomUser = user(orgId, userId);
        return ok("requestServerRandom", issuedRandom);
    }

    synchronized JniResult<AuthenticateInfo> authenticate(String signedInfo) {
        if (issuedRandom == null) {
            return fail(NOT_AUTHORIZED, "authenticate", "no server random issued");
        }
        if (signedInfo == null || !signedInfo.contains(issuedRandom)) {
            return fail(RANDOM_NOT_MATCHED, "authenticate", "signed info does not carry the server random");
        }
        issuedRandom = null;
        session = randomUser;
        AuthenticateInfo info = new AuthenticateInfo();
        info.setPinState(session.passwordHash == null ? 0 : session.retriesLeft == 0 ? 2 : 1);
        info.setNoCertificateReasonCode(session.certificate == null
                ? AuthenticateInfo.HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD
                : AuthenticateInfo.HKE_NO_CERTITICATE_REASON_NONE);
        info.setServerFingerprintState(session.certificate == null ? 0 : session.fingerprintKey == null ? 1 : 2);
        if (session.fingerprintKey != null) {
            info.setFingerprintPublicKey(Base64.getEncoder().encodeToString(session.fingerprintKey.getEncoded()));
        }
        return ok("authenticate", info);
    }

    synchronized JniResult<List<CFCACertificate>> getCertificates() {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "getCertificates", "not authenticated");
        }
        List<CFCACertificate> list = new ArrayList<>();
        if (session.certificate != null) {
            try {
                list.add(NativeCertificates.of(session.certificate, session.userId,
                        Constants.CERT.RSA2048.code(), Constants.KEY_USAGE.USAGE_SIGN.code()));
            } catch (GeneralSecurityException e) {
                return fail(-1, "getCertificates", e.toString());
            }
        }
        return ok("getCertificates", list);
    }

    synchronized JniResult<Void> downloadCertificate() {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "downloadCertificate", "not authenticated");
        }
        if (session.certificate != null) {
            return fail(ALREADY_DOWNLOADED, "downloadCertificate", "certificate already downloaded");
        }
        try {
            KeyPair keys = rsaKeys();
            Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
            Date notAfter = new Date(notBefore.getTime() + 2L * 365 * 24 * 3600 * 1000);
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, session.userId).addRDN(BCStyle.O, session.orgId).build();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME,
                    new BigInteger(63, RANDOM).add(BigInteger.ONE), notBefore, notAfter, subject,
                    keys.getPublic());
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            session.certificate = new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(caKeys().getPrivate())));
            session.key = keys.getPrivate();
        } catch (Exception e) {
            return fail(-1, "downloadCertificate", e.toString());
        }
        return ok("downloadCertificate", null);
    }

    synchronized JniResult<String> signMessage(String businessText, String certSN, String password) {
        final String op = "signMessage";
        if (session == null) {
            return fail(NOT_AUTHORIZED, op, "not authenticated");
        }
        if (session.certificate == null) {
            return fail(NO_CERTIFICATE, op, "no certificate");
        }
        if (certSN != null && !certSN.isEmpty() && !certSN.equalsIgnoreCase(serial(session.certificate))) {
            return fail(CERTIFICATE_NOT_FOUND, op, "no certificate " + certSN);
        }
        if (session.passwordHash != null) {
            if (password == null || password.isEmpty()) {
                return fail(PASSWORD_NEEDED, op, "password needed");
            }
            JniResult<String> refused = checkPassword(op, password);
            if (refused != null) {
                return refused;
            }
        }
        return signWithCertificateKey(op, businessText);
    }

    synchronized JniResult<Void> setPassword(String password) {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "setPassword", "not authenticated");
        }
        if (session.passwordHash != null && session.retriesLeft == 0) {
            return fail(PASSWORD_LOCKED, "setPassword", "password locked");
        }
        session.passwordHash = sha256(password);
        session.retriesLeft = PASSWORD_RETRIES;
        return ok("setPassword", null);
    }

    synchronized JniResult<Void> verifyPassword(String password) {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "verifyPassword", "not authenticated");
        }
        JniResult<Void> refused = checkPassword("verifyPassword", password);
        return refused != null ? refused : ok("verifyPassword", null);
    }

    synchronized JniResult<Void> changePassword(String oldPassword, String newPassword) {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "changePassword", "not authenticated");
        }
        JniResult<Void> refused = checkPassword("changePassword", oldPassword);
        if (refused != null) {
            return refused;
        }
        session.passwordHash = sha256(newPassword);
        return ok("changePassword", null);
    }

    synchronized String fingerprintAlias() {
        return session == null ? "" : "hke_fp_" + session.orgId + "_" + session.userId;
    }

    synchronized String fingerprintChallenge() {
        if (session == null || session.certificate == null) {
            log("getFingerprintAuthInfo none");
            return "";
        }
        session.challenge = newRandom();
        log("getFingerprintAuthInfo 0");
        return session.challenge;
    }

    synchronized JniResult<Void> activateFingerprint(String publicKey, String challengeSignature) {
        final String op = "activateFingerprint";
        if (session == null) {
            return fail(NOT_AUTHORIZED, op, "not authenticated");
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        } catch (Exception e) {
            return fail(PARAMETER, op, "no fingerprint public key: " + e);
        }
        if (!signsChallenge(key, challengeSignature)) {
            return fail(RANDOM_NOT_MATCHED, op, "challenge signature does not verify");
        }
        session.fingerprintKey = key;
        return ok(op, null);
    }

    synchronized JniResult<String> signMessageByFingerprint(String businessText, String challengeSignature) {
        final String op = "signMessageByFingerprint";
        if (session == null) {
            return fail(NOT_AUTHORIZED, op, "not authenticated");
        }
        if (session.certificate == null) {
            return fail(NO_CERTIFICATE, op, "no certificate");
        }
        if (session.fingerprintKey == null) {
            return fail(PASSWORD_NEEDED, op, "fingerprint not activated");
        }
        if (!signsChallenge(session.fingerprintKey, challengeSignature)) {
            return fail(RANDOM_NOT_MATCHED, op, "challenge signature does not verify");
        }
        return signWithCertificateKey(op, businessText);
    }

    synchronized JniResult<Void> deactivateFingerprint() {
        if (session == null) {
            return fail(NOT_AUTHORIZED, "deactivateFingerprint", "not authenticated");
        }
        session.fingerprintKey = null;
        return ok("deactivateFingerprint", null);
    }

    // --- helpers ---

    /** Whether the signature is key's SHA256withECDSA signature of the last challenge, which it spends. */
    private boolean signsChallenge(PublicKey key, String signature) {
        String challenge = session.challenge;
        session.challenge = null;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String newRandom() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return String.format("%032X", new BigInteger(1, bytes));
    }

    /** Null when the password is right (the count is restored), else the refusal. */
    private <T> JniResult<T> checkPassword(String op, String password) {
        if (session.passwordHash == null) {
            return fail(PASSWORD_NEEDED, op, "no password set");
        }
        if (session.retriesLeft == 0) {
            return fail(PASSWORD_LOCKED, op, "password locked");
        }
        if (session.passwordHash.equals(sha256(password))) {
            session.retriesLeft = PASSWORD_RETRIES;
            return null;
        }
        session.retriesLeft--;
        if (session.retriesLeft == 0) {
            return fail(PASSWORD_LOCKED, op, "password locked");
        }
        return fail(JniResult.PASSWORD_ERROR_BASE + session.retriesLeft, op, "wrong password");
    }

    private JniResult<String> signWithCertificateKey(String op, String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(session.key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return ok(op, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            return fail(SIGN_FAILED, op, e.toString());
        }
    }

    private static String serial(X509Certificate certificate) {
        return certificate.getSerialNumber().toString(16).toUpperCase();
    }

    private static KeyPair rsaKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static synchronized KeyPair caKeys() throws GeneralSecurityException {
        if (caKeys == null) {
            caKeys = rsaKeys();
        }
        return caKeys;
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> JniResult<T> ok(String op, T data) {
        log(op + " 0");
        return new JniResult<>(0, data, null);
    }

    private static <T> JniResult<T> fail(int code, String op, String message) {
        log(op + " " + code + " " + message);
        return new JniResult<>(code, null, HkeErrors.formatMessage(code, op, message));
    }

    /** Appends to files/hke_mlog.dat of the running application (a fresh one in each test). */
    static void log(String line) {
        log(RuntimeEnvironment.getApplication(), line);
    }

    private static void log(Context context, String line) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "hke_mlog.dat"), true)) {
            out.write((stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
