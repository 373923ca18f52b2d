/*
 * Exercises the fingerprint paths on Robolectric's shadows. One test checks secure-hardware
 * support and the key it leaves in AndroidKeyStore. Another checks the device biometry state as
 * the shadowed fingerprint and keyguard managers change. The rest cover activation, signing and
 * deactivation with the Signature objects the API generates, and refusal of foreign or missing
 * ones.
 */
package cn.com.lorvatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The HKE SDK's fingerprint side on the device stand-in, and the error paths it rests on. */
public class HKEFingerprintTest extends HkeTestBase {

    @Test
    public void secureHardwareIsAskedOfTheKeyStoreKey() throws Exception {
        // isSupportSE reports false here, yet the call leaves a key under the checked alias in
        // AndroidKeyStore.
        assertFalse(api.isSupportSE());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("CFCA_HKE_SE_KEY_STORE"));
    }

    @Test
    public void biometryStateFollowsTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        // Without hardware the state is not-available. With hardware but no enrolled fingerprint
        // it is not-enrolled, even once the keyguard is secure. One enrolled fingerprint makes it
        // ready.
        fingerprints.setIsHardwareDetected(false);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE, HKEWithPasswordApi.getBiometryState(context));
        fingerprints.setIsHardwareDetected(true);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED, HKEWithPasswordApi.getBiometryState(context));
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED, HKEWithPasswordApi.getBiometryState(context));
        fingerprints.setDefaultFingerprints(1);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY, HKEWithPasswordApi.getBiometryState(context));
    }

    @Test
    public void fingerprintIsActivatedUsedForSigningAndDeactivated() throws Exception {
        authenticate("user-1");
        CFCACertificate certificate = download();
        Await<Void> activated = new Await<>();
        // The object made with true goes to activation. After activation, the next authenticate
        // reports the server biometry state as ready. Signing then uses the object made with
        // false.
        api.activateFingerprint(api.generateFingerprintSignatureObject(true), activated);
        activated.get();
        AuthenticateInfo info = authenticate("user-1");
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_READY, info.getServerFingerprintState());

        Await<String> signed = new Await<>();
        api.signBusinessMessageByFingerprint("pay 30", "biz-signature", api.generateFingerprintSignatureObject(false), signed);
        assertTrue(verifies(certificate, "pay 30", signed.get()));

        // Deactivation returns the server state to not-set. A later fingerprint sign is refused
        // with the same code as a password-less sign after a password was set.
        Await<Void> deactivated = new Await<>();
        api.deactivateFingerprint(deactivated);
        deactivated.get();
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET, authenticate("user-1").getServerFingerprintState());
        Await<String> refused = new Await<>();
        api.signBusinessMessageByFingerprint("pay 30", "biz-signature", api.generateFingerprintSignatureObject(false), refused);
        assertEquals(268501006, refused.code());
    }

    @Test
    public void fingerprintNeedsAnAliasAndAuthInfo() throws Exception {
        // Asking for a signature object before any authenticate throws at once, since no key alias
        // exists yet.
        try {
            api.generateFingerprintSignatureObject(true);
            fail("no alias before authenticate");
        } catch (HKEException e) {
            assertEquals(269090819, e.getErrorCode());
        }
        authenticate("user-1");
        // After authenticate but with no download, activation fails with its own code.
        Await<Void> noAuthInfo = new Await<>();
        api.activateFingerprint(api.generateFingerprintSignatureObject(true), noAuthInfo);
        assertEquals(269090817, noAuthInfo.code());
    }

    @Test
    public void signatureOfAnotherKeyOrNoneIsRefused() throws Exception {
        authenticate("user-1");
        download();
        // Called with true before the foreign-key attempts. The real activation later passes the
        // object made with false.
        api.generateFingerprintSignatureObject(true);
        // A Signature initialised with a fresh EC key the SDK does not hold is refused, and so is
        // null. Both are refused at activation and again at signing after a real activation. The
        // codes match those for a stale signature and an empty parameter in HKEApiTest.
        Signature other = Signature.getInstance("SHA256withECDSA");
        other.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        Await<Void> otherKey = new Await<>();
        api.activateFingerprint(other, otherKey);
        assertEquals(268500999, otherKey.code());
        Await<Void> none = new Await<>();
        api.activateFingerprint(null, none);
        assertEquals(268500993, none.code());

        Await<Void> activated = new Await<>();
        api.activateFingerprint(api.generateFingerprintSignatureObject(false), activated);
        activated.get();
        Await<String> signedByOther = new Await<>();
        api.signBusinessMessageByFingerprint("pay 40", "biz-signature", other, signedByOther);
        assertEquals(268500999, signedByOther.code());
        Await<String> signedByNone = new Await<>();
        api.signBusinessMessageByFingerprint("pay 40", "biz-signature", null, signedByNone);
        assertEquals(268500993, signedByNone.code());
    }
}
