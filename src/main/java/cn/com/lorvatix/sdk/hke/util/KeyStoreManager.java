/*
 * Manages two key pairs bound to the device in the Android keystore: an RSA pair for API 18 and
 * up, and an EC P-256 pair for API 23 and up, each under its own fixed alias. The constructor
 * opens the keystore and creates the generators once. Later methods read the keystore and generate
 * the matching pair the first time its certificate is missing. Public keys come back as
 * single-line Base64, and failures are logged and turned into an empty string, null or false
 * rather than thrown.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {
  private static final String TAG = "f";
  private Context context;
  private KeyStore keyStore;
  private KeyPairGenerator ecKeyPairGenerator;
  private KeyPairGenerator rsaKeyPairGenerator;

  public KeyStoreManager(Context context) {
    this.context = context;
    // Below API 18, or when setup throws, keyStore and the generators stay null. Later methods
    // check the API level first or catch the resulting exception.
    if (supportsKeyStore()) {
      try {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried. It has no backing
        // file or password, hence null.
        keyStore.load(null);
        rsaKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore");
        if (supportsEcKeyStore()) {
          ecKeyPairGenerator = KeyPairGenerator.getInstance(
              KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        }
      } catch (Exception e) {
        Logger.error(TAG, "KeyStoreException failed:",
            e.getLocalizedMessage());
      }
    }
  }

  private static boolean supportsKeyStore() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  private static boolean supportsEcKeyStore() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  private PrivateKey getSePrivateKey() {
    // Returns the existing EC private key, or generates the pair when the EC alias has no
    // certificate. It returns null below API 23 or on any failure.
    if (supportsEcKeyStore()) {
      try {
        if (keyStore.getCertificate("CFCA_HKE_SE_KEY_STORE") != null) {
          return (PrivateKey) keyStore.getKey("CFCA_HKE_SE_KEY_STORE",
              null);
        } else {
          KeyPair keyPair = createEcKeyPair();
          return keyPair != null ? keyPair.getPrivate() : null;
        }
      } catch (Exception e) {
        Logger.error(TAG, "SEPubKey failed: " + e.getLocalizedMessage(), e);
      }
    }
    return null;
  }

  private KeyPair createRsaKeyPair() {
    if (supportsKeyStore()) {
      // The self-signed certificate made by the generator is valid from now until the same moment
      // 20 calendar years later. KeyPairGeneratorSpec is how keys are described before API 23.
      Date startDate = new Date();
      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.setTime(startDate);
      calendar.add(Calendar.YEAR, 20);
      Date endDate = calendar.getTime();

      try {
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
            context).setAlias("CFCA_HKE_KEY_STORE")
            .setSubject(new X500Principal("CN=Sample Acquisition, O=Sample, C"
                + "=CN")).setSerialNumber(BigInteger.ONE)
            .setStartDate(startDate).setEndDate(endDate).build();
        rsaKeyPairGenerator.initialize(spec);
      } catch (InvalidAlgorithmParameterException e) {
        Logger.warn(TAG, "CreateRSAKeyPairs failed: "
            + e.getLocalizedMessage());
        return null;
      }

      // Only InvalidAlgorithmParameterException is handled here. A failure in generateKeyPair
      // propagates to the caller's catch.
      return rsaKeyPairGenerator.generateKeyPair();
    } else {
      return null;
    }
  }

  private KeyPair createEcKeyPair() {
    if (supportsEcKeyStore()) {
      try {
        // Unlike the fingerprint key, this EC key needs no user authentication. It allows SHA-1,
        // SHA-256 or no digest for signing and verifying.
        ecKeyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
            "CFCA_HKE_SE_KEY_STORE",
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA1,
                KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
            .setAlgorithmParameterSpec(new ECGenParameterSpec(
                "secp256r1")).build());
        return ecKeyPairGenerator.generateKeyPair();
      } catch (InvalidAlgorithmParameterException e) {
        Logger.warn(TAG, "CreateECCKeyPairs failed: "
            + e.getLocalizedMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  public String getKeyStorePublicKey() {
    String keyStorePubKey = "";
    if (supportsKeyStore()) {
      try {
        byte[] encodePubKey;
        Certificate certificate = keyStore.getCertificate(
            "CFCA_HKE_KEY_STORE");
        // A stored certificate means the pair already exists, so repeated calls return the same
        // key instead of generating a new one.
        if (certificate != null) {
          encodePubKey = certificate.getPublicKey().getEncoded();
        } else {
          KeyPair keyPair = createRsaKeyPair();
          if (keyPair != null) {
            encodePubKey = keyPair.getPublic().getEncoded();
          } else {
            return keyStorePubKey;
          }
        }
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes. NO_WRAP keeps the Base64 text on
        // one line.
        keyStorePubKey = Base64.encodeToString(encodePubKey,
            Base64.NO_WRAP);
      } catch (Exception e) {
        Logger.warn(TAG, "KeySotrePubKey failed: "
            + e.getLocalizedMessage());
      }
    }
    return keyStorePubKey;
  }

  public String getSePublicKey() {
    String sePublicKey = "";
    if (supportsEcKeyStore()) {
      try {
        byte[] encodePubKey;
        Certificate certificate = keyStore.getCertificate(
            "CFCA_HKE_SE_KEY_STORE");
        if (certificate != null) {
          encodePubKey = certificate.getPublicKey().getEncoded();
        } else {
          KeyPair keyPair = createEcKeyPair();
          if (keyPair != null) {
            encodePubKey = keyPair.getPublic().getEncoded();
          } else {
            return sePublicKey;
          }
        }
        sePublicKey = Base64.encodeToString(encodePubKey,
            Base64.NO_WRAP);
      } catch (Exception e) {
        Logger.error(TAG, "SEPubKey failed: "
            + e.getLocalizedMessage(), e);
      }
    }
    return sePublicKey;
  }

  /**
   * Reports whether the EC private key lives in secure hardware, generating the pair first if
   * needed. Below API 23, with a missing key or on any lookup failure, it returns false.
   */
  public boolean isInsideSecureHardware2() {
    if (supportsEcKeyStore()) {
      PrivateKey ecPrivateKey = getSePrivateKey();
      if (ecPrivateKey == null) {
        return false;
      }
      try {
        // KeyInfo is available only through a KeyFactory from the AndroidKeyStore provider for
        // that key's algorithm.
        KeyFactory factory = KeyFactory.getInstance(
            ecPrivateKey.getAlgorithm(), "AndroidKeyStore");
        KeyInfo keyInfo = factory.getKeySpec(ecPrivateKey, KeyInfo.class);
        return keyInfo.isInsideSecureHardware();
      } catch (Exception ignored) {
      }
    }
    return false;
  }

  /**
   * Null below API 18 or when the constructor failed.
   */
  public KeyStore getKeyStore() {
    return keyStore;
  }

  /**
   * Null below API 23 or when setup failed.
   */
  public KeyPairGenerator getEcKeyPairGenerator() {
    return ecKeyPairGenerator;
  }
}
