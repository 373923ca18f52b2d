package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore,
 * EC and RSA KeyPairGenerators taking KeyGenParameterSpec or KeyPairGeneratorSpec, and an EC KeyFactory
 * that gives a KeyInfo. Keys are made by the JVM's own providers and kept under their aliases with a
 * self-signed certificate (BouncyCastle) for the spec's subject, serial and dates; every KeyInfo says
 * the key is not inside secure hardware. User authentication is not enforced. The device's store is
 * emptied by {@link #install()}, which stubs.StandInLifecycle calls before each test.
 */
public final class AndroidKeyStoreProvider extends Provider {

    static final String NAME = "AndroidKeyStore";

    /** One key under its alias. */
    private static final class Entry {
        final PrivateKey privateKey;
        final X509Certificate certificate;
        final int keySize;
        final Date created = new Date();

        Entry(PrivateKey privateKey, X509Certificate certificate, int keySize) {
            this.privateKey = privateKey;
            this.certificate = certificate;
            this.keySize = keySize;
        }
    }

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Robolectric stand-in for Android's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.Ec.class.getName());
        put("KeyPairGenerator.RSA", Generator.Rsa.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Empties the store and puts this provider in place of any installed before. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The store: aliases of generated keys; entries are made only by the generators. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.privateKey;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[]{entry.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public java.util.Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().certificate.equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live on the device.
        }
    }

    /** Makes a key pair for the spec's alias and keeps it with a self-signed certificate. */
    public abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultKeySize;
        private String alias;
        private int keySize;
        private AlgorithmParameterSpec parameters;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        Generator(String algorithm, int defaultKeySize) {
            this.algorithm = algorithm;
            this.defaultKeySize = defaultKeySize;
        }

        public static final class Ec extends Generator {
            public Ec() {
                super(KeyProperties.KEY_ALGORITHM_EC, 256);
            }
        }

        public static final class Rsa extends Generator {
            public Rsa() {
                super(KeyProperties.KEY_ALGORITHM_RSA, 2048);
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec or KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                set(spec.getKeystoreAlias(), spec.getKeySize(), spec.getAlgorithmParameterSpec(),
                        spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter());
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                set(spec.getKeystoreAlias(), spec.getKeySize(), spec.getAlgorithmParameterSpec(),
                        spec.getSubjectDN(), spec.getSerialNumber(), spec.getStartDate(), spec.getEndDate());
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params);
            }
        }

        private void set(String alias, int keySize, AlgorithmParameterSpec parameters, X500Principal subject,
                         BigInteger serial, Date notBefore, Date notAfter) {
            this.alias = alias;
            this.keySize = keySize > 0 ? keySize : defaultKeySize;
            this.parameters = parameters;
            this.subject = subject;
            this.serial = serial;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, jvmProvider(algorithm));
                if (parameters != null) {
                    generator.initialize(parameters);
                } else {
                    generator.initialize(keySize);
                }
                KeyPair pair = generator.generateKeyPair();
                String signatureAlgorithm = algorithm.equals(KeyProperties.KEY_ALGORITHM_EC)
                        ? "SHA256withECDSA" : "SHA256withRSA";
                X500Name name = X500Name.getInstance(subject.getEncoded());
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, pair.getPublic())
                                .build(new JcaContentSignerBuilder(signatureAlgorithm).build(pair.getPrivate())));
                ENTRIES.put(alias, new Entry(pair.getPrivate(), certificate, keySize));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed for " + alias, e);
            }
        }

        /** The first installed provider other than this one that makes such keys. */
        private static Provider jvmProvider(String algorithm) throws GeneralSecurityException {
            for (Provider provider : Security.getProviders("KeyPairGenerator." + algorithm)) {
                if (!NAME.equals(provider.getName())) {
                    return provider;
                }
            }
            throw new GeneralSecurityException("No " + algorithm + " provider");
        }
    }

    /** Gives the KeyInfo of a key kept in the store. */
    public static final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Only KeyInfo: " + keySpec);
            }
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().privateKey.equals(key)) {
                        return keySpec.cast(keyInfo(e.getKey(), e.getValue()));
                    }
                }
            }
            throw new InvalidKeySpecException("Not an AndroidKeyStore key");
        }

        /**
         * KeyInfo's full constructor is hidden and its tail differs between SDKs; all start with
         * alias, inside secure hardware, origin and key size. The rest stay empty.
         */
        private static KeyInfo keyInfo(String alias, Entry entry) throws InvalidKeySpecException {
            Constructor<?> constructor = KeyInfo.class.getDeclaredConstructors()[0];
            for (Constructor<?> c : KeyInfo.class.getDeclaredConstructors()) {
                if (c.getParameterCount() > constructor.getParameterCount()) {
                    constructor = c;
                }
            }
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == int.class) {
                    args[i] = 0;
                } else if (types[i] == String[].class) {
                    args[i] = new String[0];
                }
            }
            args[0] = alias;
            args[1] = false;
            args[2] = KeyProperties.ORIGIN_GENERATED;
            args[3] = entry.keySize;
            try {
                return (KeyInfo) constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new InvalidKeySpecException(e);
            }
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("AndroidKeyStore makes no keys from specs");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("AndroidKeyStore makes no keys from specs");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("AndroidKeyStore translates no keys");
        }
    }
}
