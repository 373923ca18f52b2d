/*
 * Runs the password-based SDK as an app would, under Robolectric. Before each test it initializes
 * the SDK against the test service with the org and app ids below, then keeps the singleton in
 * api. Each SDK call is given an Await callback. Its get or error method idles the main looper
 * until onResult or onError fires, so the helpers read like blocking calls. random asks for a
 * server random, and authenticate passes that random back to be signed. download then fetches the
 * certificate, and verifies checks an SHA256withRSA signature against that certificate's public
 * key.
 */
package cn.com.lorvatix.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEServiceType;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as a caller does and waits for its callbacks on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class HkeTestBase {
    /**
     * Passed both to initialize and as the organisation argument of requestHKEServerRandom.
     */
    static final String ORG = "org-1";
    static final String APP = "app-1";

    HKEWithPasswordApi api;

    /**
     * getInstance is read only after initialize, so api is the instance set up for this test with
     * these ids and the TEST service.
     */
    @Before
    public void initialize() {
        HKEWithPasswordApi.initialize(RuntimeEnvironment.getApplication(), ORG, APP, HKEServiceType.TEST);
        api = HKEWithPasswordApi.getInstance();
    }

    /** A callback that the test waits on; the SDK answers on the main looper. */
    static final class Await<T> implements Callback<T> {
        /**
         * Set by either callback and polled by waitDone. The callbacks run when the test thread
         * idles the main looper.
         */
        boolean done;
        T value;
        HKEException error;

        @Override
        public void onResult(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(HKEException e) {
            error = e;
            done = true;
        }

        /**
         * Turns an onError into an AssertionError that carries the SDK error code, so a test
         * expecting success fails with that code.
         */
        T get() {
            waitDone();
            if (error != null) {
                throw new AssertionError("error " + error.getErrorCode(), error);
            }
            return value;
        }

        /**
         * The reverse of get: the test fails if the call succeeded, and the message names the
         * value it got instead.
         */
        HKEException error() {
            waitDone();
            assertNotNull("expected an error, got " + value, error);
            return error;
        }

        int code() {
            return error().getErrorCode();
        }

        /**
         * Idles the main looper until a callback lands. It sleeps 2 ms between passes so work
         * posted from other threads can arrive. After 30 s with no callback the test fails.
         */
        private void waitDone() {
            long end = System.currentTimeMillis() + 30_000;
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("no callback");
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    String random(String user) {
        Await<String> random = new Await<>();
        // Only the user varies; the other arguments are fixed values passed as they stand.
        api.requestHKEServerRandom(ORG, "0", user, "", "login", APP, random);
        return random.get();
    }

    AuthenticateInfo authenticate(String user) {
        Await<AuthenticateInfo> info = new Await<>();
        // A fresh server random is requested on every call, so each authenticate signs a new one.
        api.authenticateWithServerSignature(random(user), info);
        return info.get();
    }

    CFCACertificate download() {
        Await<CFCACertificate> certificate = new Await<>();
        api.downloadCertificate(certificate);
        return certificate.get();
    }

    static boolean verifies(CFCACertificate certificate, String text, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The certificate bytes are parsed as X.509 and its public key verifies the signature. The
        // text is fed as UTF-8, so the signature only matches if the signer used the same bytes.
        verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getContent())));
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    void setPassword(String password) {
        Await<Void> set = new Await<>();
        // The callback carries no value; get is called only to wait and to fail on an error.
        api.setPassword(password, "client-random", set);
        set.get();
    }
}
