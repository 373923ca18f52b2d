/*
 * Drives the HKE API through its callback form and waits on each result with Await. As these tests
 * use it, get gives the value, code the error code, error the exception, and done whether any
 * callback came. The base class helpers authenticate, download, random and setPassword bring a
 * user into each state. The tests cover singletons and version, server randoms, authentication and
 * certificate download, and signing with and without a password. They also cover password retries
 * and lock, and cancellation.
 */
package cn.com.lorvatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.lorvatix.sdk.hke.HKEApi;
import cn.com.lorvatix.sdk.hke.HKEPasswordInvalidException;
import cn.com.lorvatix.sdk.hke.HKEServiceType;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Constants;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The HKE SDK through its public API, and the error paths it rests on. */
public class HKEApiTest extends HkeTestBase {

    @Test
    public void initializeKeepsOneInstanceAndGivesTheVersion() {
        // The HKEApi instance is taken before re-initializing with other names. assertSame then
        // shows that re-initializing made no new instance of either singleton.
        HKEApi hkeApi = HKEApi.getInstance();
        HKEWithPasswordApi.initialize(RuntimeEnvironment.getApplication(), "other", "other", HKEServiceType.PRODUCT);
        assertSame(hkeApi, HKEApi.getInstance());
        assertSame(api, HKEWithPasswordApi.getInstance());
        assertEquals("5.5.0.2", HKEWithPasswordApi.getVersion());
        // An empty org or app name is rejected at once by an IllegalArgumentException, not through
        // a callback.
        assertThrows(IllegalArgumentException.class,
                () -> HKEApi.initialize(RuntimeEnvironment.getApplication(), "", APP, HKEServiceType.DEBUG));
        assertThrows(IllegalArgumentException.class,
                () -> HKEApi.initialize(RuntimeEnvironment.getApplication(), ORG, "", HKEServiceType.DEBUG));
    }

    @Test
    public void logHoldsTheCallsMade() throws Exception {
        // After one random request, the log text read through the static accessor must hold the
        // entry that request leaves.
        random("user-1");
        assertTrue(HKEWithPasswordApi.getHKELog(RuntimeEnvironment.getApplication()).contains("requestServerRandom 0"));
    }

    @Test
    public void everyRandomFormIssuesAFreshRandomAndOnlyTheLastAuthenticates() {
        // Issues four randoms in a row through every form. The first passes a null second
        // argument, and the others pass "0". The plain and encrypted-data forms are checked only
        // for a non-null random.
        Await<String> signed = new Await<>();
        Await<String> plain = new Await<>();
        Await<String> encryptedData = new Await<>();
        Await<String> encrypted = new Await<>();
        api.requestHKEServerRandom(ORG, null, "user-1", "", "login", signed);
        api.requestHKEServerRandom(ORG, "0", "user-1", "", "login", APP, plain);
        api.requestHKEServerRandomWithEncryptedData(ORG, "0", "user-1", "", "login", "sign", "ca", encryptedData);
        api.requestHKEServerRandomWithEncryptedData(ORG, "0", "user-1", "", "login", "sign", "ca",
                "{\"EnterpriseInfo\":{\"operator\":\"op\"}}", encrypted);
        for (Await<String> random : Arrays.asList(plain, encryptedData)) {
            assertNotNull(random.get());
        }
        // The first random is signed after later ones were issued, and it is refused. Signing the
        // last one authenticates, so each new random replaces the one outstanding.
        Await<AuthenticateInfo> stale = new Await<>();
        api.authenticateWithServerSignature("signed:" + signed.get(), stale);
        assertEquals(268500999, stale.code());
        Await<AuthenticateInfo> last = new Await<>();
        api.authenticateWithServerSignature("signed:" + encrypted.get(), last);
        // user-1 has downloaded nothing yet, so an empty certificate list is returned.
        assertEquals(0, last.get().getCertificates().size());
    }

    @Test
    public void emptyParameterIsRefused() {
        Await<String> noUser = new Await<>();
        // An empty user name, empty sign data and empty signature all fail with the same code.
        api.requestHKEServerRandom(ORG, "0", "", "", "login", APP, noUser);
        assertEquals(268500993, noUser.code());
        Await<String> noSignData = new Await<>();
        api.requestHKEServerRandomWithEncryptedData(ORG, "0", "user-1", "", "login", "", "ca", noSignData);
        assertEquals(268500993, noSignData.code());
        Await<AuthenticateInfo> noSignature = new Await<>();
        api.authenticateWithServerSignature("", noSignature);
        assertEquals(268500993, noSignature.code());
    }

    @Test
    public void authenticateReportsTheUsersCertificates() {
        // Before download, the info gives the not-downloaded reason and the server biometry state
        // disabled. After download, the certificate appears and the state becomes not-set. user-2
        // still has none, so certificates are kept per user.
        AuthenticateInfo before = authenticate("user-1");
        assertEquals(0, before.getCertificates().size());
        assertEquals(AuthenticateInfo.HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD, before.getNoCertificateReasonCode());
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_DISABLE, before.getServerFingerprintState());
        CFCACertificate certificate = download();

        AuthenticateInfo after = authenticate("user-1");
        assertEquals(certificate.getSerialNumber(), after.getCertificates().get(0).getSerialNumber());
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET, after.getServerFingerprintState());
        assertEquals(0, authenticate("user-2").getCertificates().size());
    }

    @Test
    public void authenticateNeedsAnIssuedRandom() {
        // No random was issued first. Authenticating with an arbitrary hex string fails, and so
        // does download, with the same code.
        Await<AuthenticateInfo> info = new Await<>();
        api.authenticateWithServerSignature("0123456789ABCDEF0123456789ABCDEF", info);
        assertEquals(268500995, info.code());
        Await<CFCACertificate> certificate = new Await<>();
        api.downloadCertificate(certificate);
        assertEquals(268500995, certificate.code());
    }

    @Test
    public void downloadIssuesOneX509CertificatePerUser() throws Exception {
        authenticate("user-1");
        CFCACertificate certificate = download();
        // The downloaded bytes must parse as a currently valid X.509 certificate. Its serial as
        // upper-case hex, its subject DN and its CN must match what the SDK reports.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getContent()));
        x509.checkValidity();
        assertEquals(x509.getSerialNumber().toString(16).toUpperCase(), certificate.getSerialNumber());
        assertEquals(x509.getSubjectX500Principal().getName(), certificate.getSubjectDN());
        assertEquals("user-1", certificate.getSubjectCN());
        assertEquals(Constants.CERT.RSA2048, certificate.getCert());

        // A second download for the same authenticated user is refused.
        Await<CFCACertificate> again = new Await<>();
        api.downloadCertificate(again);
        assertEquals(268500998, again.code());
    }

    @Test
    public void signMessageSignsWithTheCertificateKey() throws Exception {
        authenticate("user-1");
        CFCACertificate certificate = download();
        Await<String> signed = new Await<>();
        // Before any password is set, signing needs no serial or password. The signature verifies
        // against the downloaded certificate.
        HKEApi.getInstance().signMessageWithBusinessMessage("pay 10", "biz-signature", signed);
        assertTrue(verifies(certificate, "pay 10", signed.get()));

        // Once a password is set, the password-less form is refused. The form taking a serial and
        // password fails for a serial other than the downloaded one and succeeds for the right
        // one.
        setPassword("pw-1");
        Await<String> withoutPassword = new Await<>();
        HKEApi.getInstance().signMessageWithBusinessMessage("pay 10", "biz-signature", withoutPassword);
        assertEquals(268501006, withoutPassword.code());
        Await<String> otherCertificate = new Await<>();
        api.signMessageWithBusinessMessage("pay 20", "biz-signature", "1234", "pw-1", otherCertificate);
        assertEquals(268566535, otherCertificate.code());
        Await<String> withPassword = new Await<>();
        api.signMessageWithBusinessMessage("pay 20", "biz-signature", certificate.getSerialNumber(), "pw-1", withPassword);
        assertTrue(verifies(certificate, "pay 20", withPassword.get()));
    }

    @Test
    public void passwordIsSetVerifiedAndChanged() {
        authenticate("user-1");
        setPassword("pw-1");
        Await<Void> verified = new Await<>();
        api.verifyPassword("pw-1", "r1", verified);
        verified.get();
        Await<Void> changed = new Await<>();
        api.changePassword("pw-1", "pw-2", "pw-2-ca", "r2", changed);
        changed.get();

        // After the change, the old password fails with 5 retries left, the same count the first
        // wrong try gives in the lock test. The new password then verifies.
        Await<Void> old = new Await<>();
        api.verifyPassword("pw-1", "r3", old);
        assertEquals(5, ((HKEPasswordInvalidException) old.error()).getLeftPasswordRetryIime());
        Await<Void> current = new Await<>();
        api.verifyPassword("pw-2", "r4", current);
        current.get();
    }

    @Test
    public void wrongPasswordsCountDownThenLock() {
        authenticate("user-1");
        setPassword("pw-1");
        // Each of the first five wrong tries reports one retry fewer, from 5 down to 1.
        for (int left = 5; left > 0; left--) {
            Await<Void> wrong = new Await<>();
            api.verifyPassword("bad", "r", wrong);
            assertEquals(268501004, wrong.code());
            assertEquals(left, ((HKEPasswordInvalidException) wrong.error()).getLeftPasswordRetryIime());
        }
        // The sixth wrong try locks the password. After that even changePassword with the correct
        // old password fails with the lock code.
        Await<Void> last = new Await<>();
        api.verifyPassword("bad", "r", last);
        assertEquals(268501005, last.code());
        Await<Void> right = new Await<>();
        api.changePassword("pw-1", "pw-2", "pw-2-ca", "r", right);
        assertEquals(268501005, right.code());
    }

    @Test
    public void cancelledTaskNeverCallsBack() {
        Await<String> sign = new Await<>();
        Await<String> random = new Await<>();
        api.signMessageWithBusinessMessage("pay", "biz-signature", null, null, sign);
        api.requestHKEServerRandom(ORG, "0", "user-1", "", "login", APP, random);
        // cancelSign drops only the pending sign. The random requested after it still completes,
        // while the sign callback never fires.
        HKEApi.getInstance().cancelSign();
        random.get();
        assertFalse(sign.done);

        Await<String> all = new Await<>();
        api.requestHKEServerRandom(ORG, "0", "user-1", "", "login", APP, all);
        // cancelAll drops the pending random. This is checked only after a fresh random request
        // has completed, so a late callback would already have shown up.
        api.cancelAll();
        random("user-1");
        assertFalse(all.done);
    }
}
