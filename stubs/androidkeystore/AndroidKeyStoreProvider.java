// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore and
// RSA and EC KeyPairGenerators under that name. Keys are software keys kept in memory for the process (a key
// generated from a KeyGenParameterSpec is stored under the spec's alias with a self-signed
// certificate, as on a device). install() adds the provider after the others, as the platform does
// at process start (so a plain getInstance("EC") still gets a software generator); the start and the
// tests call it.
package androidkeystore;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "software stand-in for the device key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            // Returns the software private key itself, whose encoded form can be read; keys from
            // the device key store give null from getEncoded.
            return e == null ? null : e.getPrivateKey();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificateChain();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificate();
        }
        /**
         * Always null here; the device key store gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing keys is refused here, unlike the device key store, which accepts private and
         * secret key entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * Trusted certificate entries, which the device key store can hold, cannot exist here.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override public void initialize(int keysize, SecureRandom random) { keySize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // A KeyGenParameterSpec; read by name, as the provider may outlive one sandbox's classes.
            try {
                // Only the alias and key size are taken from the spec; purposes, digests and
                // user-authentication settings, which the device enforces, are ignored.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    // Subject CN=alias, serial 1 and ten-year validity are fixed here, where the
                    // device takes subject, serial and validity from the spec.
                    X500Name name = new X500Name("CN=" + alias);
                    long now = System.currentTimeMillis();
                    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                            BigInteger.ONE, new Date(now), new Date(now + 3650L * 86400000L), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** EC keys on the curve that the KeyGenParameterSpec names (P-256 unless it names another). */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keysize, SecureRandom random) { }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                Object spec = params.getClass().getMethod("getAlgorithmParameterSpec").invoke(params);
                if (spec != null) curve = (AlgorithmParameterSpec) spec;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // Spongy Castle's EC, as the JDK's SunEC finds no curves inside the Robolectric sandbox.
                Provider sc = new org.spongycastle.jce.provider.BouncyCastleProvider();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", sc);
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    X500Name name = new X500Name("CN=" + alias);
                    long now = System.currentTimeMillis();
                    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                            BigInteger.ONE, new Date(now), new Date(now + 3650L * 86400000L), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(sc).build(pair.getPrivate())));
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
