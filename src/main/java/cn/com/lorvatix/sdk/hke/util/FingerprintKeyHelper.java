/*
 * Static helpers for fingerprint-protected signing. They report whether the device can use
 * fingerprints, create an EC P-256 signing key that needs user authentication, read its public key
 * and sign with it. The caller supplies the loaded KeyStore, the KeyPairGenerator and the
 * Signature. Calls go in this order: initKeyPair, then initSignature, then calculateSignature once
 * the user has authenticated. A GeneralSecurityException while initializing or using the Signature
 * deletes the key entry. Failures are logged and rethrown as FingerprintSecurityException.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.FingerprintSecurityException;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

public class FingerprintKeyHelper {
  /**
   * Get Android fingerprint status.
   *
   * @param context The context.
   * @return status: 0 ready, 1 Android version below M, 2 no fingerprint
   *     hardware, 3 no secure lock screen or no enrolled fingerprint
   */
  @SuppressLint("MissingPermission")
  public static int getFingerprintStatus(Context context) {
    // Checks run in a fixed order, and the first one that fails decides the result: OS version,
    // fingerprint service, hardware, secure lock screen, then enrolled fingerprints.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return HKEWithPasswordApi.HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW;
    }

    FingerprintManager fingerprintManager =
        (FingerprintManager) context.getSystemService(
            Context.FINGERPRINT_SERVICE);
    if (fingerprintManager == null) {
      return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE;
    }

    boolean hasFingerprintModule = fingerprintManager.isHardwareDetected();
    if (!hasFingerprintModule) {
      return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE;
    }
    boolean hasLockScreen;

    KeyguardManager keyguardManager =
        (KeyguardManager) context.getSystemService(
            Context.KEYGUARD_SERVICE);
    // A missing KeyguardManager counts the same as an unsecured device. The Android keystore
    // refuses to create keys that require user authentication without a secure lock screen. Having
    // no lock screen reports the same state as having no enrolled fingerprints.
    if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
      hasLockScreen = false;
    } else {
      hasLockScreen = true;
    }
    if (!hasLockScreen) {
      return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED;
    }

    if (!fingerprintManager.hasEnrolledFingerprints()) {
      return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED;
    }
    return HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY;
  }

  public static String getPublicKey(KeyStore keyStore,
                                 String keyAlias) throws FingerprintSecurityException {
    try {
      Certificate certificate = keyStore.getCertificate(
          keyAlias);
      // An alias with no entry yields an empty string rather than an exception, so callers can
      // detect a missing key by checking for empty.
      if (certificate == null) {
        return "";
      }
      return Base64.encodeToString(
          certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      Logger.error(
          FingerprintKeyHelper.class, "publicKey failed", e);
      throw new FingerprintSecurityException(e);
    } catch (Exception e) {
      Logger.error(
          FingerprintKeyHelper.class, "publicKey failed", e);
      throw new FingerprintSecurityException(e);
    }
  }

  public static String calculateSignature(KeyStore keyStore,
                                          Signature s, byte[] data, String keyAlias) throws FingerprintSecurityException {
    try {
      // The Signature must already be initialized by initSignature. Because the key requires user
      // authentication, signing succeeds only after the user has authenticated.
      s.update(data);
      return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      Logger.error(FingerprintKeyHelper.class, "calculateSignature failed",
          e);
      // After a signing failure the key entry is gone, so initKeyPair must run again before the
      // next signature, and the new public key will differ from the old one.
      deleteKeyPair(keyStore, keyAlias);
      throw new FingerprintSecurityException(e);
    } catch (Exception e) {
      Logger.error(FingerprintKeyHelper.class, "initSignature failed",
          e);
      throw new FingerprintSecurityException(e);
    }
  }

  /**
   * Initialize fingerprint key pair.
   *
   * @param gen      The key pair generator.
   * @param keyAlias The key alias.
   * @throws FingerprintSecurityException
   */
  public static void initKeyPair(KeyPairGenerator gen,
                                 String keyAlias) throws FingerprintSecurityException {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        Logger.warn(FingerprintKeyHelper.class, "Fingerprint not support");
        throw new FingerprintSecurityException("Fingerprint not support");
      }

      // A P-256 key for signing with SHA-256 only. With no validity duration set,
      // setUserAuthenticationRequired makes each use of the private key need its own
      // authentication.
      KeyGenParameterSpec algorithmParameterSpec =
          new KeyGenParameterSpec.Builder(keyAlias,
              KeyProperties.PURPOSE_SIGN).setDigests(
              KeyProperties.DIGEST_SHA256).setAlgorithmParameterSpec(
              new ECGenParameterSpec("secp256r1"))
              .setUserAuthenticationRequired(true).build();

      // This spec is accepted only by a generator from the AndroidKeyStore provider. The returned
      // pair is discarded because the keys are read back through the KeyStore by alias.
      gen.initialize(algorithmParameterSpec);
      gen.generateKeyPair();
    } catch (GeneralSecurityException e) {
      Logger.error(FingerprintKeyHelper.class, "initKeyPair failed", e);
      throw new FingerprintSecurityException(e);
    } catch (Exception e) {
      Logger.error(FingerprintKeyHelper.class, "initKeyPair failed", e);
      throw new FingerprintSecurityException(e);
    }
  }

  /**
   * Initialize fingerprint signature object using fingerprint key.
   *
   * @param s        The signature object.
   * @param keyAlias The key alias.
   * @throws FingerprintSecurityException
   */
  public static void initSignature(KeyStore keyStore,
                                   Signature s, String keyAlias) throws FingerprintSecurityException {
    try {
      // Android keystore entries have no password, hence null. A missing alias gives null here.
      PrivateKey privateKey = (PrivateKey) keyStore.getKey(
          keyAlias, null);
      s.initSign(privateKey);
    } catch (GeneralSecurityException e) {
      Logger.error(FingerprintKeyHelper.class, "initSignature failed",
          e);
      // A GeneralSecurityException removes the entry, for instance when the key was invalidated
      // after the enrolled fingerprints changed. The caller can then generate a fresh pair. Other
      // exceptions keep the entry.
      deleteKeyPair(keyStore, keyAlias);
      throw new FingerprintSecurityException(e);
    } catch (Exception e) {
      Logger.error(FingerprintKeyHelper.class, "initSignature failed",
          e);
      throw new FingerprintSecurityException(e);
    }
  }

  /**
   * A failed delete is only logged, so the caller still throws the exception that triggered it.
   */
  private static void deleteKeyPair(KeyStore keyStore, String keyAlias) {
    try {
      keyStore.deleteEntry(keyAlias);
    } catch (KeyStoreException e) {
      Logger.error(FingerprintKeyHelper.class, "deleteKeyPair failed",
          e);
    }
  }
}
