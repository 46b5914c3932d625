/*
 * Keeps a device's per-user secrets and certificates in app storage. A random keystore password is
 * made once, RSA-encrypted with a key held in the Android keystore and saved to a file; its first
 * 16 bytes then act as the AES key for several line-based data files (key, comma, value per line),
 * and the password itself protects one BKS keystore file holding user private keys, client
 * certificates and CA chains. Writers read a whole file, change the parsed map and rewrite it,
 * while readers decrypt and parse. The BKS keystore is cached in a field and feeds the key stores
 * and SSL socket factory built near the end; async loads run on an executor that start() must
 * create first.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.amazonaws.util.StringInputStream;
import com.norvevik.mobileaccesscore.helium.MobileNfcCredential;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v1CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemObjectGenerator;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * Instances hold the cached keystore and the async executor; two instances would each cache the
 * same keystore file separately, and a save through one would not reach the other's cache.
 */
class TitaniumSecurity {
    /**
     * Cached BKS keystore; null until loadBksKeyStore reads it and again after deleteAllData, and
     * it stays null when the constructor's load fails, so the next call retries the load.
     */
    private KeyStore keyStore;
    /**
     * Name given to every thread made by NamedThreadFactory, both for the start() executor and for
     * the per-call batch executors.
     */
    private final String threadName = "titanium_security";
    /**
     * Used for the CSR in generateCsr and for JWT signatures in createSignedJwt; the self-signed
     * certificate and signWithUserKey use SHA256withECDSA instead.
     */
    private final String signatureAlgorithm = "SHA384withECDSA";
    /**
     * Record delimiters for the encrypted data files: a record is one line and its key ends at the
     * first comma, so keys must hold no comma and no value may hold a newline, or the record
     * splits differently when read back.
     */
    private final String newline = "\n";
    private final String separator = ",";

    /**
     * Chooses, in saveCaChain, both the alias prefix and whether entries are keyed by array index
     * or by each entry's caOpal.
     */
    enum ChainTarget{USER, AWS}
    private Context context;
    /**
     * Monitor for the read-modify-write of the keystore, for batch-appended files and for
     * start/shutdown; two updates that both hold it cannot interleave and lose each other's
     * changes.
     */
    private final Object lock = new Object();
    /**
     * Executor for the async loads; null until start() sets it. CompletableFuture.supplyAsync
     * rejects a null executor with NullPointerException, so an async load before start() fails at
     * once.
     */
    private ExecutorService executor;

    /**
     * Loads the keystore eagerly so a broken store shows up in the log at construction; the
     * exception is swallowed, the field stays null, and later calls to loadBksKeyStore try again
     * and then throw.
     */
    TitaniumSecurity(Context context) {
        this.keyStore = null;
        this.context = context;
        try {
            loadBksKeyStore();
        } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException |
                 IOException | InvalidAlgorithmParameterException | KeyStoreException | NoSuchPaddingException |
                 UnrecoverableKeyException | InvalidKeyException e) {
            OpenpathLogging.e("failed to load key store", e);
        }
    }

    /**
     * AndroidKeyStore needs load(null) before use. The RSA key pair under opPassAlias is created
     * only when the alias is missing, and it is authorized only for PKCS1 encryption padding,
     * which is what the ciphers in getOrCreateKeystorePassword use.
     */
    private KeyStore getAndroidKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if(!keyStore.containsAlias("opPassAlias")) {
            OpenpathLogging.v("generating new password keypair");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("opPassAlias", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).build();
            generator.initialize(spec);
            generator.generateKeyPair();
        }
        OpenpathLogging.v("loaded password keypair");
        return keyStore;
    }

    /**
     * Returns the one password behind every encrypted data file and the BKS keystore. Each call
     * reads the password file and RSA-decrypts it again; nothing is cached.
     */
    private String getOrCreateKeystorePassword() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore existingKeyStore = KeyStore.getInstance("AndroidKeyStore");
        existingKeyStore.load(null);
        // Checked before getAndroidKeyStore, because that call creates the alias when missing;
        // without this snapshot a freshly generated key would be mistaken for the one that
        // encrypted an existing password file.
        boolean hadPassAlias = existingKeyStore.containsAlias("opPassAlias");
        KeyStore androidKeyStore = getAndroidKeyStore();
        File passwordFile = new File(context.getFilesDir() + "op-ks-pass");
        String password;
        // The file is decrypted only when both it and the key existed beforehand; otherwise a new
        // password is made and the file is overwritten, even if a file from an earlier key is
        // present.
        if(passwordFile.exists() && hadPassAlias) {
            OpenpathLogging.v("loading password from file and decrypting");
            byte[] encryptedPassword;
            // The whole file is read into a buffer sized from the file length; the ciphertext is
            // one RSA block.
            int length = (int) passwordFile.length();
            encryptedPassword = new byte[length];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(passwordFile));
            inputStream.read(encryptedPassword, 0, length);
            inputStream.close();
            PrivateKey privateKey = (PrivateKey) androidKeyStore.getKey("opPassAlias", null);
            Cipher outputCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedPassword), outputCipher);
            // CipherInputStream yields plaintext only as the stream is drained, so bytes are
            // collected one at a time until read returns -1 and are then copied into an array.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            password = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
            OpenpathLogging.v("loaded password from file");
        } else {
            // 130 random bits written in base 32 give at most 26 characters drawn from 0-9 and
            // a-v, since each base-32 digit carries 5 bits (130 / 5 = 26).
            password = new BigInteger(130, new SecureRandom()).toString(32);
            OpenpathLogging.v("generated new password");
            OpenpathLogging.v("encrypting new password and saving to file");
            Certificate certificate = androidKeyStore.getCertificate("opPassAlias");
            PublicKey publicKey = certificate.getPublicKey();
            Cipher inputCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The password is encrypted with the public key from the alias's certificate, so
            // writing needs no use of the private key.
            byte[] bytes = password.getBytes();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(bytes);
            // Closing the CipherOutputStream runs the final cipher step; the encrypted bytes are
            // complete in outputStream only after this close.
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(passwordFile));
            fileOutputStream.write(vals);
            fileOutputStream.close();
        }
        return password;
    }

    /**
     * Encrypts data as a whole and replaces fileName with the result. The AES-128 key is the first
     * 16 bytes of the password: a 26-character password contributes characters 1 to 16, and a
     * 14-character one fills the last two bytes with zeros. readAndDecrypt derives the key the
     * same way, so both must change together.
     */
    private void encryptAndWrite(String data, String fileName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String password = getOrCreateKeystorePassword();
        byte[] passwordBytes = password.getBytes();
        byte[] passwordTrun = new byte[16];          // AES-128
        // Copies min(length, 16) bytes; a new byte array starts zeroed, which fills any remainder.
        System.arraycopy(passwordBytes, 0, passwordTrun, 0, passwordBytes.length < 16 ? passwordBytes.length : 16);

        SecretKey key = new SecretKeySpec(passwordTrun, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Uses the platform default charset; readAndDecrypt builds its String with the same
        // default, so text round-trips on one device.
        byte[] dataBytes = cipher.doFinal( data.getBytes() );

        File file = new File(fileName);
        OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        fileOutputStream.write(dataBytes);
        fileOutputStream.close();
    }

    /**
     * Returns the decrypted text of fileName, or an empty string when the file does not exist,
     * which every parser here turns into an empty map. Key derivation and cipher settings must
     * match encryptAndWrite.
     */
    private String readAndDecrypt(String fileName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File file = new File(fileName);
        if(file.exists()) {
            byte[] encKsData;
            int length = (int) file.length();
            encKsData = new byte[length];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.read(encKsData, 0, length);
            inputStream.close();

            String password = getOrCreateKeystorePassword();
            byte[] passwordBytes = password.getBytes();
            byte[] passwordTrun = new byte[16];          // AES-128
            System.arraycopy(passwordBytes, 0, passwordTrun, 0, passwordBytes.length < 16 ? passwordBytes.length : 16);

            SecretKey key = new SecretKeySpec(passwordTrun, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = cipher.doFinal(encKsData);
            return new String(data, 0, data.length);
        } else {
            return "";
        }
    }

    ///////////////////////////////////////
    // encrypted AWS connection data files
    //////////////////////////////////////

    void saveAwsIotCert(String userOpal, String pemAwsCert) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, JSONException {
        // Parses the certificate PEM from the JSON "certificate" field before touching the
        // keystore, so a malformed certificate throws with the stored entry unchanged. The user's
        // IoT certificate lives at index 0, which getIotCertificates and buildAwsKeyStore find
        // through the prefix "opAwsCertAlias-<user>-".
        synchronized (lock) {
            OpenpathLogging.v("adding user AWS IoT certs to user keypair");
            JSONObject json = new JSONObject(pemAwsCert);
            CertificateFactory factory = new CertificateFactory();
            Certificate awsThingCert = factory.engineGenerateCertificate(new StringInputStream(json.getString("certificate")));

            KeyStore keyStore = loadBksKeyStore();
            // the existing cert chain (single) is replaced with the new one.
            String alias = "opAwsCertAlias-" + userOpal + "-" + "0";
            // Removes the old entry before the new one is set; because the whole alias serves as
            // prefix, any alias that merely extends it, such as one ending in "-01", is removed
            // too.
            deleteEntriesWithPrefix(keyStore, alias);
            keyStore.setCertificateEntry(alias, awsThingCert);
            // Changes to the cached keystore reach the file only when it is saved here.
            saveKeyStore(keyStore);
        }
    }

    /**
     * Writes the whole keystore to the keystore file under the current password, which
     * getOrCreateKeystorePassword decrypts again for this call.
     */
    private void saveKeyStore(KeyStore ks) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        if (ks == null) {
            throw new KeyStoreException("keystore is not available");
        }

        FileOutputStream fileOutputStream = new FileOutputStream(context.getFilesDir() + "op-bks-ks");
        ks.store(fileOutputStream, getOrCreateKeystorePassword().toCharArray());
        fileOutputStream.close();
    }

    /**
     * Removes every alias beginning with prefix. Callers add a trailing "-" where it matters:
     * prefix "opCertAlias-u1-" keeps "opCertAlias-u10-0", while "opCertAlias-u1" would remove it
     * as well.
     */
    private void deleteEntriesWithPrefix(KeyStore ks, String prefix) throws KeyStoreException {
        if (ks == null) {
            throw new KeyStoreException("keystore is not available");
        }

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.startsWith(prefix)) {
                OpenpathLogging.v("deleting " + alias + " from keystore");
                ks.deleteEntry(alias);
            }
        }
    }

    /**
     * Collects the certificates whose aliases start with prefix, sorted by aliasComparator, and
     * wraps a missing keystore or a KeyStoreException into TitaniumSecurityException. Aliases
     * whose getCertificate returns null are left out.
     */
    private SortedMap<String, Certificate> getSortedCertificates(String prefix, KeyStore ks) throws TitaniumSecurityException {
        try {
            if (ks == null) {
                throw new KeyStoreException("keystore is not available");
            }

            SortedMap<String, Certificate> certificates = new TreeMap<>(aliasComparator);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(prefix)) {
                    Certificate certificate = ks.getCertificate(alias);
                    if (certificate != null) {
                        certificates.put(alias, certificate);
                    }
                }
            }
            return certificates;
        } catch (KeyStoreException e) {
            throw new TitaniumSecurityException("failed to get certificates for " + prefix);
        }
    }

    // orders aliases by their numeric suffix after the last '-', falling back to plain string order
    private static final Comparator<String> aliasComparator = new Comparator<String>() {
        // Example: "opCertAlias-u-2" against "opCertAlias-u-10" compares 2 with 10 and puts index
        // 2 first, where plain string order would put "10" first. A non-numeric suffix makes
        // parseInt throw and the full aliases then compare as strings; an alias without '-' has
        // lastIndexOf -1, so its whole text is tried as the number.
        private int compareAliases(String lhs, String rhs) {
            try {
                String lhsIndexStr = lhs.substring(lhs.lastIndexOf("-") + 1);
                String rhsIndexStr = rhs.substring(rhs.lastIndexOf("-") + 1);
                return Integer.compare(Integer.parseInt(lhsIndexStr), Integer.parseInt(rhsIndexStr));
            } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                return lhs.compareTo(rhs);
            }
        }

        @Override
        public int compare(String lhs, String rhs) {
            return compareAliases(lhs, rhs);
        }
    };

    /**
     * Builds an X.509 v1 certificate whose issuer equals its subject, with serial 1 and validity
     * from now to 20 years later, signed by the pair's own private key. generateCsr needs it
     * because KeyStore.setKeyEntry requires a certificate chain for a private key.
     */
    private Certificate createSelfSignedCertificate(KeyPair keyPair, String dn) throws CertificateException, OperatorCreationException {
        Date startDate;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        startDate = calendar.getTime();
        calendar.add(Calendar.YEAR, 20);
        Date expiryDate = calendar.getTime();
        Locale locale = Locale.US;
        BigInteger serialNumber = BigInteger.ONE;
        X500Name principal = new X500Name(dn);
        X500Name issuer = principal;
        // The public key is re-read from its DER encoding into the SubjectPublicKeyInfo form the
        // builder takes.
        SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        X509v1CertificateBuilder holderBuilder = new X509v1CertificateBuilder(
                issuer, serialNumber, startDate, expiryDate, locale, principal, publicKey);

        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
        X509CertificateHolder holder = holderBuilder.build(contentSigner);
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Every thread gets the same fixed name and the highest priority; each executor using it has a
     * single thread.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final String name;

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, name);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    }

    /**
     * Feeds one certificate's DER encoding to PemWriter under the "CERTIFICATE" label; on an
     * encoding error it logs and returns null instead of throwing.
     */
    private class CertificatePemGenerator implements PemObjectGenerator {
        Certificate certificate;

        CertificatePemGenerator(Certificate certificate){
            this.certificate = certificate;
        }

        @Override
        public PemObject generate() {
            try {
                return new PemObject("CERTIFICATE", certificate.getEncoded());
            } catch (CertificateEncodingException e) {
                OpenpathLogging.e("failed to generate pem", e);
                return null;
            }
        }
    }

    /**
     * Merges one user's three values into the whole credentials file and rewrites it.
     * loadAwsCredentials keeps only lines with exactly three commas, so a value holding a comma
     * makes that user's line vanish on the next load and then on the next save.
     */
    void saveAwsCredentials(String userOpal, String subscriptionKey, String clientId,
                            String secretKey) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("adding aws credentials for " + userOpal + " to aws credentials file");
        HashMap<String, ArrayList<String>> data = loadAwsCredentials();
        ArrayList<String> details = new ArrayList<>();
        details.add(subscriptionKey);
        details.add(clientId);
        details.add(secretKey);
        data.put(userOpal, details);
        StringBuilder stringBuilder = new StringBuilder();
        // HashMap key order is unspecified, so the line order in the file can change between
        // saves; the loaders read by key, not by position.
        for(String u : data.keySet()) {
            stringBuilder.append(u).append(separator)
                    .append(data.get(u).get(0)).append(separator)
                    .append(data.get(u).get(1)).append(separator)
                    .append(data.get(u).get(2)).append(newline);
        }
        OpenpathLogging.v("encrypting aws credentials and writing to file");
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + "op-aws-credentials");
    }

    /**
     * The endpoint text is stored raw; loadAwsConnectionData keeps everything after the first
     * comma, so the value may be JSON containing commas, which getAwsEndpoint relies on when it
     * reads the "endpoint" field.
     */
    void saveAwsConnectionData(String userOpal, String endpoint) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("adding aws connection data for " + userOpal + " to aws connection data file");
        HashMap<String, String> data = loadAwsConnectionData();
        data.put(userOpal, endpoint);
        StringBuilder stringBuilder = new StringBuilder();
        for(String u : data.keySet()) {
            stringBuilder.append(u).append(separator).append(data.get(u)).append(newline);
    }
        OpenpathLogging.v("encrypting aws connection data and writing to file");
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + "op-aws-connection-data");
    }


    /**
     * Thing names come back through line.split(separator)[1], so a name containing a comma is cut
     * at that comma when loaded.
     */
    void saveThingName(String userOpal, String thingName) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("adding thing name for " + userOpal + " to thing name file");
        HashMap<String, String> data = loadThingNames();
        data.put(userOpal, thingName);
        StringBuilder stringBuilder = new StringBuilder();
        for(String u : data.keySet()) {
            stringBuilder.append(u).append(separator).append(data.get(u)).append(newline);
        }
        OpenpathLogging.v("encrypting things names and writing to file");
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + "op-aws-thing-name");
    }

    /**
     * Routed through saveEntry, so the token may contain commas but not a newline.
     */
    void saveApiToken(String userOpal, String apiToken) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("adding api token for " + userOpal + " to api tokens file");
        saveEntry(userOpal, apiToken, "op-api-tokens");
    }

    /**
     * Returns at once; the merge runs on a new one-thread executor made for this call, and
     * shutdown() here only stops new submissions, letting the queued task finish before the thread
     * ends. Holding lock makes concurrent batches append in turn instead of both reading the old
     * file and the later write dropping the earlier one's entries. Failures are only logged, and
     * unlike the async loads this does not need start().
     */
    void saveBatchUserAcuConfigs(String userOpal, HashMap<String, String> configs) {
        ExecutorService appendExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(threadName));
        appendExecutor.submit(() -> {
            try {
                OpenpathLogging.v("adding " + configs.size() + " acuConfigs/phoneConfigs for " + userOpal + " to file");
                synchronized (lock) {
                    appendEntries(userOpal, configs, "op-acu-configs");
                }
            } catch (Exception e) {
                OpenpathLogging.e("saveBatchUserAcuConfigs error ", e);
            }
        });
        appendExecutor.shutdown();
    }

    /**
     * Same pattern as saveBatchUserAcuConfigs for the access-tokens file; stored keys become
     * "<userOpal>-<token name>", the prefix form loadAccessTokensAsync filters on.
     */
    void saveBatchUserAccessTokens(String userOpal, HashMap<String, String> accessTokens) {
        ExecutorService appendExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(threadName));
        appendExecutor.submit(() -> {
            try {
                OpenpathLogging.v("adding " + accessTokens.size() + " + accessTokens for " + userOpal + " to file");
                synchronized (lock) {
                    appendEntries(userOpal, accessTokens, "op-access-tokens");
                }
            } catch (Exception e) {
                OpenpathLogging.e("saveBatchUserAccessTokens error ", e);
            }
        });
        appendExecutor.shutdown();
    }

    /**
     * Parses lines of the form user,value1,value2,value3 into a three-element list in that order,
     * keyed by user; a missing file gives an empty map.
     */
    HashMap<String, ArrayList<String>> loadAwsCredentials() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("loading aws credentials from file and decrypting");
        String ks = readAndDecrypt(context.getFilesDir() + "op-aws-credentials");
        HashMap<String, ArrayList<String>> opalToAwsCredentials = new HashMap<>();
        String[] lines = ks.split(newline);
        for(String line : lines) {
            // The comma count is the length lost by deleting commas: "u,a,b,c" has length 7 and
            // "uabc" length 4, giving 3, so the line is kept; "u,a,b,c,d" gives 4 and is skipped.
            int commaCount = line.length() - line.replace(separator, "").length();
            if(!line.isEmpty() && commaCount == 3) {
                String userOpal = line.split(separator)[0];
                ArrayList<String> data = new ArrayList<>();
                data.add(line.split(separator)[1]);
                data.add(line.split(separator)[2]);
                data.add(line.split(separator)[3]);
                opalToAwsCredentials.put(userOpal, data);
                OpenpathLogging.v("loaded aws credential from file for user " + userOpal);
            }
        }
        return opalToAwsCredentials;
    }


    /**
     * Key is the text before the first comma and the value everything after it, so for "u1,{...}"
     * the value is the full JSON text. A line with no comma has indexOf -1, so key and value both
     * become the whole line.
     */
    HashMap<String, String> loadAwsConnectionData() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("loading aws connection data from file and decrypting");
        String ks = readAndDecrypt(context.getFilesDir() + "op-aws-connection-data");
        HashMap<String, String> opalToAwsConnectionEndpoint = new HashMap<>();
        String[] lines = ks.split(newline);
        for(String line : lines) {
            if(!line.isEmpty()) {
                String userOpal = line.split(separator)[0];
                String awsConnectionEndpoint = line.substring(line.indexOf(separator) + 1);
                opalToAwsConnectionEndpoint.put(userOpal, awsConnectionEndpoint);
            }
        }
        return opalToAwsConnectionEndpoint;
    }


    /**
     * Key is the first field and the value only the second; a non-empty line with no comma has no
     * index 1 and throws ArrayIndexOutOfBoundsException, so every stored line needs a comma.
     */
    HashMap<String, String> loadThingNames() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("loading thingNames from file and decrypting");
        String ks = readAndDecrypt(context.getFilesDir() + "op-aws-thing-name");
        HashMap<String, String> opalToThingName = new HashMap<>();
        String[] lines = ks.split(newline);
        for(String line : lines) {
            if(!line.isEmpty()) {
                String userOpal = line.split(separator)[0];
                String thingName = line.split(separator)[1];
                opalToThingName.put(userOpal, thingName);
            }
        }
        return opalToThingName;
    }

    HashMap<String, String> loadApiTokens() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        OpenpathLogging.v("loading api tokens from file and decrypting");
        return loadEncryptedMap("op-api-tokens");
    }

    /**
     * Reader for the files written by saveEntry, appendEntries and removeEntry. Each line splits
     * at its first comma, so values may contain commas while keys may not; lines without a comma
     * are skipped, and when a key appears twice the later line wins. A missing file yields an
     * empty map.
     */
    private HashMap<String, String> loadEncryptedMap(String filename) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String encryptedData = readAndDecrypt(context.getFilesDir() + filename);
        HashMap<String, String> values = new HashMap<>();
        // BufferedReader.readLine ends records at the "\n" the savers write, and a final newline
        // produces no extra record.
        BufferedReader bufferedReader = new BufferedReader(new StringReader(encryptedData));

        String line;
        while((line = bufferedReader.readLine()) != null) {
            if(!line.isEmpty()) {
                int separatorIndex = line.indexOf(separator);
                if(separatorIndex != -1) {
                    String userOpal = line.substring(0, separatorIndex);
                    String value = line.substring(separatorIndex + 1);
                    values.put(userOpal, value);
                }
            }
        }
        return values;
    }

    /**
     * Async load methods, run on the background executor
     */

    CompletableFuture<HashMap<String, String>> loadAccessTokensAsync(String acuOpal) {
        // Loads the whole access-tokens file on the executor and keeps entries whose key starts
        // with "<acuOpal>-", the form appendEntries writes; acuOpal "a1" keeps "a1-t1" but not
        // "a10-t1". A failed load arrives as null from loadMapAsync and becomes an empty map.
        return loadMapAsync("op-access-tokens")
                .thenApplyAsync(vals -> {
                    if (vals == null) {
                        OpenpathLogging.e("accessTokens are null");
                        return new HashMap<>();
                    }
                    HashMap<String, String> filteredMap = new HashMap<>();
                    for (Map.Entry<String, String> e : vals.entrySet()) {
                        String keyField = e.getKey();
                        if (keyField.startsWith(acuOpal + "-")) {
                            filteredMap.put(keyField, e.getValue());
                        }
                    }
                    OpenpathLogging.d("loaded access tokens async");
                    return filteredMap;
                }, executor);
    }

    CompletableFuture<HashMap<String, String>> loadAcuConfigsAsync(String acuOpal) {
        // Same filtering as loadAccessTokensAsync, applied to the file written by
        // saveBatchUserAcuConfigs.
        return loadMapAsync("op-acu-configs")
                .thenApplyAsync(vals -> {
                    if (vals == null) {
                        OpenpathLogging.e("acuConfigs are null");
                        return new HashMap<>();
                    }
                    HashMap<String, String> filteredMap = new HashMap<>();
                    for (Map.Entry<String, String> e : vals.entrySet()) {
                        String keyField = e.getKey();
                        if (keyField.startsWith(acuOpal + "-")) {
                            filteredMap.put(keyField, e.getValue());
                        }
                    }
                    OpenpathLogging.d("loaded acu configs async");
                    return filteredMap;
                }, executor);
    }

    // maps acuOpal to revision; stops at the first entry without a revision
    CompletableFuture<HashMap<String, String>> loadTokenRevisionsAsync(String acuOpal) {
        return loadAccessTokensAsync(acuOpal)
                .thenApplyAsync(tokens -> {
                    // Map keys come from each token's own "acuOpal" field, so two tokens naming
                    // the same acuOpal keep only the later value. Which tokens precede the break
                    // follows HashMap iteration order, which is unspecified; an unparsable token
                    // is logged and the loop goes on.
                    HashMap<String, String> revisions = new HashMap<>();
                    for (String token : tokens.values()) {
                        try {
                            JSONObject json = new JSONObject(token);
                            if (!json.has("revision")) {
                                break;
                            }
                            revisions.put(json.getString("acuOpal"), json.getString("revision"));
                        } catch (JSONException e) {
                            OpenpathLogging.e("got error parsing phoneConfig", e);
                        }
                    }
                    OpenpathLogging.d("loaded token revisions async");
                    return revisions;
                }, executor);
    }

    // maps acuOpal to phone config hash; stops at the first entry without a phoneConfig
    CompletableFuture<HashMap<String, String>> loadPhoneConfigHashesAsync(String acuOpal) {
        return loadAcuConfigsAsync(acuOpal)
                .thenApplyAsync(configs -> {
                    // A config with "phoneConfig" but no "hash" or "acuOpal" makes getString throw
                    // JSONException, which is logged and that config skipped.
                    HashMap<String, String> hashes = new HashMap<>();
                    for (String config : configs.values()) {
                        try {
                            JSONObject json = new JSONObject(config);
                            if (!json.has("phoneConfig")) {
                                break;
                            }
                            hashes.put(json.getString("acuOpal"), json.getString("hash"));
                        } catch (JSONException e) {
                            OpenpathLogging.e("got error parsing phoneConfig", e);
                        }
                    }
                    OpenpathLogging.d("loaded phone config hashes async");
                    return hashes;
                }, executor);
    }

    /**
     * Shared first stage of the async loads. Checked exceptions from loadEncryptedMap are wrapped
     * in CompletionException so they can leave the supplier; exceptionally then logs any failure
     * and turns it into a null map, which the callers replace with an empty one.
     */
    private CompletableFuture<HashMap<String, String>> loadMapAsync(String fileName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadEncryptedMap(fileName);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor).thenApplyAsync(vals -> {
            OpenpathLogging.d("loaded user data");
            return vals;
        }, executor).exceptionally(e -> {
            OpenpathLogging.e("got error loading user data", e);
            return null;
        });
    }

    /**
     * Stops accepting tasks, waits up to 5 seconds for queued async loads, then interrupts what is
     * left with shutdownNow. The interrupt flag is set again after an interrupted wait so callers
     * further up still see it. The field keeps the stopped executor, so async loads need another
     * start() before they can run.
     */
    public void shutdown() {
        synchronized (lock) {
            if(executor != null && !executor.isShutdown()) {
                OpenpathLogging.d("closing TitaniumSecurity");
                executor.shutdown();
                try {
                    if (executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        OpenpathLogging.d("Tasks completed successfully, backgroundExecutor terminated.");
                    } else {
                        OpenpathLogging.d("backgroundExecutor did not terminate in the specified time.");
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    OpenpathLogging.e("backgroundExecutor thread is interrupted, force shutdown");
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Creates a fresh one-thread executor and replaces the field on each call; a previous executor
     * is not stopped here.
     */
    public void start() {
        synchronized (lock) {
            OpenpathLogging.d("starting TitaniumSecurity");
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(threadName));
        }
    }

    /**
     * Prefixes each entry name with acuToAppend and a dash and merges into the existing map:
     * acuToAppend "a1" with {"cfg": v} stores the line "a1-cfg,v", replacing any earlier "a1-cfg"
     * while other keys stay. The whole file is then rewritten; callers hold lock around this
     * read-modify-write.
     */
    private void appendEntries(String acuToAppend, HashMap<String, String> entries, String fileName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> existingData = loadEncryptedMap(fileName);
        for(String configName : entries.keySet()) {
            String updatedName = acuToAppend + "-" + configName;
            String currentConfig = entries.get(configName);
            existingData.put(updatedName, currentConfig);
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(String entry : existingData.keySet()) {
            stringBuilder.append(entry).append(separator)
                    .append(existingData.get(entry)).append(newline);
        }
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + fileName);
    }

    /**
     * Reads the whole file, sets or replaces one key and rewrites every line; the file is created
     * if it was missing.
     */
    private void saveEntry(String userOpal, String entry, String fileName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> data = loadEncryptedMap(fileName);
        data.put(userOpal, entry);
        StringBuilder stringBuilder = new StringBuilder();
        for(String u : data.keySet()) {
            stringBuilder.append(u).append(separator).append(data.get(u)).append(newline);
        }
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + fileName);
    }

    /**
     * Rewrites the file with every line except the one keyed exactly userOpal. It writes even when
     * nothing matched, so a missing file comes back as an encrypted empty file.
     */
    private void removeEntry(String userOpal, String fileName) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> data = loadEncryptedMap(fileName);
        StringBuilder stringBuilder = new StringBuilder();
        for(String u : data.keySet()) {
            if(!u.equals(userOpal)) {
                stringBuilder.append(u).append(separator).append(data.get(u)).append(newline);
            }
        }
        encryptAndWrite(stringBuilder.toString(), context.getFilesDir() + fileName);
    }

    /**
     * Client Certificate file methods
     */

    void saveUserCerts(String userOpal, String pemCerts) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, NoSuchPaddingException, JSONException {
        // Array index 0 holds the client certificate and the chain follows in JSON order; every
        // PEM is parsed before the keystore is loaded, so a bad one throws without changing stored
        // entries.
        synchronized (lock) {
            OpenpathLogging.v("adding user certs to user keypair");
            JSONObject json = new JSONObject(pemCerts);
            JSONArray certChain = json.getJSONArray("certChain");
            CertificateFactory factory = new CertificateFactory();

            Certificate[] certificates = new Certificate[certChain.length() + 1];
            Certificate clientCert = factory.engineGenerateCertificate(
                    new StringInputStream(json.getString("certificate")));
            certificates[0] = clientCert;
            for(int i=0; i<certChain.length(); i++) {
                String pem = certChain.getJSONObject(i).getString("pem");
                Certificate clientCa = factory.engineGenerateCertificate(new StringInputStream(pem));
                certificates[i+1] = clientCa;
            }

            KeyStore keyStore = loadBksKeyStore();
            String alias = "opCertAlias-" + userOpal;
            // Old chain entries go first, so a shorter new chain leaves no stale higher indexes.
            // Entries are stored as "-0", "-1" and so on, and aliasComparator returns them in that
            // numeric order, which getCertificatePem (index 0) and getCertificateChainPems (index
            // 1 on) depend on.
            deleteEntriesWithPrefix(keyStore, alias + "-");
            for (int i = 0; i < certificates.length; i++) {
                keyStore.setCertificateEntry(alias + "-" + i, certificates[i]);
            }
            saveKeyStore(keyStore);
        }
    }

    /**
     * Returns the shared cached instance, so changes callers make to it are seen by every later
     * call but reach disk only through saveKeyStore. On first use it reads the keystore file with
     * the stored password, or starts an empty keystore when there is no file; the field is set
     * only after a successful load.
     */
    private KeyStore loadBksKeyStore() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        OpenpathLogging.v("loadBKSKeyStore " + keyStore);
        if(keyStore == null) {
            KeyStore loadedKeyStore = KeyStore.getInstance("BKS");
            File ksFile = new File(context.getFilesDir() + "op-bks-ks");
            if(ksFile.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(context.getFilesDir() + "op-bks-ks")) {
                    loadedKeyStore.load(fileInputStream, getOrCreateKeystorePassword().toCharArray());
                }
            } else {
                // load(null) initializes an empty keystore; a KeyStore must be loaded before any
                // other call on it.
                loadedKeyStore.load(null);
            }
            keyStore = loadedKeyStore;
        }
        return keyStore;
    }

    /**
     * Example: aliases "x-0", "x-2" and "x-10" come back in that order, not in the string order
     * "x-0", "x-10", "x-2". Returns an empty array when nothing matches.
     */
    private Certificate[] getCertificatesByPrefix(String prefix) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = loadBksKeyStore();
        SortedMap<String,Certificate> certificates = new TreeMap<>(aliasComparator);
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (alias.startsWith(prefix)) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate != null) {
                    certificates.put(alias, certificate);
                }
            }
        }
        return certificates.values().toArray(new Certificate[0]);
    }

    // AWS chain entries are identified by numerical index, user chain entries by caOpal
    void saveCaChain(String userOpal, String pemCaChain, ChainTarget target)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, NoSuchPaddingException, JSONException {
        // All PEMs are parsed before the keystore is loaded, and the previous chain under the
        // chosen prefix is deleted before the new one is added, so the stored chain matches this
        // JSON. With ChainTarget.USER two entries sharing a caOpal collapse into one, the later
        // winning. Example aliases: "opAwsCaCertAlias-u1-0" for AWS and
        // "opCaCertAlias-u1-<caOpal>" for USER.
        synchronized (lock) {
            OpenpathLogging.v("add ca chain to user keypair");
            JSONObject json = new JSONObject(pemCaChain);
            JSONArray certChain = json.getJSONArray("caChain");
            CertificateFactory factory = new CertificateFactory();
            HashMap<String, Certificate> certificates = new HashMap<>();
            for(int i=0; i<certChain.length(); i++) {
                String pem = certChain.getJSONObject(i).getString("pem");
                String key = target == ChainTarget.AWS ? String.valueOf(i) : certChain.getJSONObject(i).getString("caOpal");
                Certificate certificate = factory.engineGenerateCertificate(new StringInputStream(pem));
                certificates.put(key, certificate);
            }
            KeyStore keyStore = loadBksKeyStore();
            String alias = target == ChainTarget.AWS
                    ? "opAwsCaCertAlias-" + userOpal
                    : "opCaCertAlias-" + userOpal;
            deleteEntriesWithPrefix(keyStore, alias + "-");
            for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                String index = entry.getKey();
                Certificate certificate = entry.getValue();
                keyStore.setCertificateEntry(alias + "-" + index, certificate);
            }
            saveKeyStore(keyStore);
        }
    }

    // chain entries are keyed by their caOpal; only changed entries are written
    void updateUserCaChain(String userOpal, String caChainJson) throws TitaniumSecurityException {
        // Unlike saveCaChain it applies only the difference between stored and received aliases:
        // stored {c1, c2} and received {c2, c3} delete c1, add c3 and leave c2 as stored. Aliases
        // are compared, not certificate contents. An entry with invalid JSON is only logged and
        // skipped, so a stored alias for it counts as obsolete and is deleted; certificate errors
        // abort before the keystore changes.
        synchronized (lock) {
            OpenpathLogging.v("updating user cert ca chain to user keypair");
            JSONArray caChain;
            try {
                JSONObject json = new JSONObject(caChainJson);
                caChain = json.getJSONArray("caChain");
            } catch (JSONException e) {
                throw new TitaniumSecurityException("error getting caChain object", e);
            }
            String aliasStart = "opCaCertAlias-" + userOpal;
            CertificateFactory factory = new CertificateFactory();
            HashMap<String, Certificate> serverCaCertificates = new HashMap<>();

            for (int i = 0; i < caChain.length(); i++) {
                try {
                    String encodedPem = caChain.getJSONObject(i).getString("pem");
                    String caOpal = caChain.getJSONObject(i).getString("caOpal");
                    Certificate serverCaCert = factory.engineGenerateCertificate(new StringInputStream(encodedPem));
                    serverCaCertificates.put(aliasStart + "-" + caOpal, serverCaCert);
                } catch (JSONException e) {
                    OpenpathLogging.e("invalid JSON in caChain entry", e);
                } catch (UnsupportedEncodingException e) {
                    throw new TitaniumSecurityException("unsupported encoding for caChain pem", e);
                } catch (CertificateException e) {
                    throw new TitaniumSecurityException("ca chain certificate generation error", e);
                }
            }
            KeyStore userKeyStore;
            try {
                userKeyStore = loadBksKeyStore();
            } catch (Exception e) {
                throw new TitaniumSecurityException("error at loading keystore during ca chain update", e);
            }

            SortedMap<String, Certificate> userCaCertificates = getSortedCertificates(aliasStart + "-", userKeyStore);
            Set<String> obsoleteAliases = new HashSet<>(userCaCertificates.keySet());
            obsoleteAliases.removeAll(serverCaCertificates.keySet());
            for (String alias : obsoleteAliases) {
                OpenpathLogging.d("deleting obsolete certificate from keystore: " + alias);
                try {
                    userKeyStore.deleteEntry(alias);
                } catch (KeyStoreException e) {
                    throw new TitaniumSecurityException("error deleting obsolete keystore entry " + alias, e);
                }
            }

            Set<String> newAliases = new HashSet<>(serverCaCertificates.keySet());
            newAliases.removeAll(userCaCertificates.keySet());
            for (String alias : newAliases) {
                Certificate newCertificate = serverCaCertificates.get(alias);
                if(newCertificate != null) {
                    OpenpathLogging.d("adding new certificate to keystore " + alias);
                    try {
                        userKeyStore.setCertificateEntry(alias, newCertificate);
                    } catch (KeyStoreException e) {
                        throw new TitaniumSecurityException("error adding certificate to keystore " + alias, e);
                    }
                }
            }

            // Skips the file write when no alias was deleted or added.
            if(!obsoleteAliases.isEmpty() || !newAliases.isEmpty()) {
                try {
                    saveKeyStore(userKeyStore);
                } catch (Exception e) {
                    throw new TitaniumSecurityException("error saving keystore after ca chain update", e);
                }
            }
        }
    }

    /**
     * Copies the user's private key and client certificate chain into a new in-memory BKS keystore
     * under "opKeyAlias-<user>" with a null password, giving a store that holds only this user's
     * key. The chain comes back in the numeric order saveUserCerts wrote, so the client
     * certificate is first.
     */
    KeyStore buildUserKeyStore(String userOpal) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        OpenpathLogging.v("loading keypair and cert");
        KeyStore outputKeyStore = loadBksKeyStore();
        String keyAlias = "opKeyAlias-" + userOpal;
        PrivateKey privateKey = (PrivateKey) outputKeyStore.getKey(keyAlias, null);
        Certificate[] certs = getCertificatesByPrefix("opCertAlias-" + userOpal + "-");
        KeyStore androidKeyStore = KeyStore.getInstance("BKS");
        androidKeyStore.load(null);
        androidKeyStore.setKeyEntry(keyAlias, privateKey, null, certs);
        return androidKeyStore;
    }

    /**
     * Joins the six fields with commas and stores them as one value; getNfcCredential splits on
     * every comma, so no field may contain one, and the numeric fields must read back through
     * Integer.parseInt.
     */
    void saveNfcCredential(String userOpal, MobileNfcCredential credential)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.v("add nfc data to user keypair");
        final String sep = ",";
        String builder = ""+ credential.appId + sep +
                credential.appReadKeyNumber + sep +
                credential.appReadKey + sep +
                credential.fileNumber + sep +
                credential.fileOffset + sep +
                credential.fileData;
        saveEntry(userOpal, builder, "op-nfc-data");
    }

    /**
     * Returns null when the user has no entry. Fields are read by position in the order
     * saveNfcCredential writes them, and indexes 1, 3 and 4 are parsed as int.
     */
    MobileNfcCredential getNfcCredential(String userOpal) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        HashMap<String, String> data = loadEncryptedMap("op-nfc-data");
        if(data.containsKey(userOpal)) {
            String[] splitNfcString = data.get(userOpal).split(",");
            return new MobileNfcCredential(
                splitNfcString[0],
                Integer.parseInt(splitNfcString[1]),
                splitNfcString[2],
                Integer.parseInt(splitNfcString[3]),
                Integer.parseInt(splitNfcString[4]),
                splitNfcString[5]
            );
        } else {
            return null;
        }
    }

    /**
     * Deletes this user's line from each listed file and then from the access files through
     * clearAccessData. Each removeEntry rewrites its file, so files that did not exist are created
     * empty. Keystore entries, connection data and thing names are not touched here.
     */
    void clearUserData(String userOpal) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        removeEntry(userOpal, "op-api-tokens");
        removeEntry(userOpal, "op-nfc-data");
        removeEntry(userOpal, "op-aws-credentials");
        removeEntry(userOpal, "op-aws-client-ids");
        removeEntry(userOpal, "op-telmetia-credentials");
        removeEntry(userOpal, "op-telmetia-payloads");
        clearAccessData(userOpal);
    }

    /**
     * removeEntry removes only a key equal to userOpal in each of these two files.
     */
    void clearAccessData(String userOpal) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        removeEntry(userOpal, "op-access-tokens");
        removeEntry(userOpal, "op-acu-configs");
    }

    void saveTelmetiaCredentials(String mobileOpal, String subscriptionKey, String integrationId,
                                 String accessToken, String idToken)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        OpenpathLogging.d("saving UserTelmetiaCredentials integrationId = " + integrationId);
        // Four fields joined by ':'. getTelmetiaCredentials splits on every colon, so no field may
        // contain one.
        saveEntry(mobileOpal,
                subscriptionKey + ":" + integrationId + ":" + accessToken + ":" + idToken,
                "op-telmetia-credentials");
    }

    /**
     * Returns an empty map when the user has no entry. String.split drops trailing empty strings,
     * so an empty idToken leaves three parts and index 3 is out of range; idToken must be
     * non-empty for the read to succeed.
     */
    HashMap<String, String> getTelmetiaCredentials(String mobileOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> telmetiaCredentialMap = loadEncryptedMap("op-telmetia-credentials");
        HashMap<String, String> telmetiaCredentials = new HashMap<>();
        String credentials = telmetiaCredentialMap.get(mobileOpal);
        if(credentials != null) {
            String[] splitTelmetiaCredentialsString = credentials.split(":");
            telmetiaCredentials.put("subscriptionKey", splitTelmetiaCredentialsString[0]);
            telmetiaCredentials.put("integrationId", splitTelmetiaCredentialsString[1]);
            telmetiaCredentials.put("accessToken", splitTelmetiaCredentialsString[2]);
            telmetiaCredentials.put("idToken", splitTelmetiaCredentialsString[3]);
        }
        return telmetiaCredentials;
    }

    /**
     * Removes the user's line from both files, rewriting each even when the user had no line
     * there.
     */
    void clearTelmetiaData(String mobileOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        removeEntry(mobileOpal, "op-telmetia-credentials");
        removeEntry(mobileOpal, "op-telmetia-payloads");
    }

    HashMap<String, String> getTelmetiaPayload(String mobileOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> telmetiaPayloadMap = loadEncryptedMap("op-telmetia-payloads");
        HashMap<String, String> telmetiaPayload = new HashMap<>();
        String payload = telmetiaPayloadMap.get(mobileOpal);
        // Returns a fresh empty map when no payload is stored.
        if(payload == null) {
            return new HashMap<>();
        } else {
            // Splits at the first ':' only, so the payload may itself contain colons or be empty.
            String[] splitTelmetiaPayloadString = payload.split(":", 2);
            // A stored value with no colon yields a single part and index 1 is out of range;
            // saveTelmetiaPayload writes a colon after the right id, so its values split into two
            // parts.
            telmetiaPayload.put("rightId", splitTelmetiaPayloadString[0]);
            telmetiaPayload.put("payload", splitTelmetiaPayloadString[1]);
            return telmetiaPayload;
        }
    }

    /**
     * The right id must not contain ':' because getTelmetiaPayload treats the first colon as the
     * boundary; the payload may contain any character but a newline.
     */
    void saveTelmetiaPayload(String mobileOpal, String telmetiaRightId, String telmetiaPayload)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        saveEntry(mobileOpal,
                telmetiaRightId + ":" + telmetiaPayload,
                "op-telmetia-payloads");
    }

    /**
     * Example: arguments "s", "e", "u", "m" produce
     * "credentialIotCert:opal:s:helium:alpha:e:user:u:mobile:m". Arguments are inserted unescaped,
     * so a colon inside one shifts the apparent fields.
     */
    String formatIotCertIdentity(String stackKey, String environment, String userOpal, String mobileIdentifier) {
        return String.format("credentialIotCert:opal:%s:helium:alpha:%s:user:%s:mobile:%s",
                stackKey, environment, userOpal, mobileIdentifier);
    }
    /**
     * Returns the certificate saveAwsIotCert stores at index 0, or an empty array when there is
     * none.
     */
    Certificate[] getIotCertificates(String mobileOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        return getCertificatesByPrefix("opAwsCertAlias-" + mobileOpal + "-");
    }

    /**
     * Each certificate becomes its own PEM string; a user with only a client certificate, or none,
     * gets an empty list.
     */
    ArrayList<String> getCertificateChainPems(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        ArrayList<String> pemData = new ArrayList<>();
        Certificate[] allData = getCertificatesByPrefix("opCertAlias-" + userOpal + "-");
        // Skip index 0, the user's own certificate; the rest is its chain.
        for(int i=1; i<allData.length; i++) {
            Certificate pemCert = allData[i];
            String resultPem;
            // Closing the PemWriter flushes it into the StringWriter, so the text is read only
            // after the inner block ends.
            try (StringWriter stringWriter = new StringWriter()) {
                try (PemWriter pemWriter = new PemWriter(stringWriter)) {
                    pemWriter.writeObject(new CertificatePemGenerator(pemCert));
                }
                resultPem = stringWriter.toString();
            }
            pemData.add(resultPem);
        }
        return pemData;
    }

    Certificate[] getCaCertificates(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        return getCertificatesByPrefix("opCaCertAlias-" + userOpal + "-");
    }

    Certificate[] getAwsCaCertificates(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        return getCertificatesByPrefix("opAwsCaCertAlias-" + userOpal + "-");
    }

    /**
     * Index 0 is the client certificate written by saveUserCerts. With no certificates stored the
     * array is empty and index 0 throws ArrayIndexOutOfBoundsException, so saveUserCerts must have
     * run for this user.
     */
    String getCertificatePem(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        Certificate[] allData = getCertificatesByPrefix("opCertAlias-" + userOpal + "-");
        Certificate pemCert = allData[0];
        String resultPem = "";
        if(pemCert != null) {
            try (StringWriter stringWriter = new StringWriter()) {
                try (PemWriter pemWriter = new PemWriter(stringWriter)) {
                    pemWriter.writeObject(new CertificatePemGenerator(pemCert));
                }
                resultPem = stringWriter.toString();
            }
            return resultPem;
        }
        return resultPem;
    }

    /**
     * Puts the user's CA chain, in aliasComparator order, into a new in-memory keystore of the
     * platform default type under aliases "<user>-0", "<user>-1" and so on.
     */
    KeyStore buildCaKeyStore(String certData, String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        OpenpathLogging.v("loading ca");
        Certificate[] ca = getCaCertificates(userOpal);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for(int i = 0; i < ca.length; i++) {
            ks.setCertificateEntry(userOpal + "-" + i, ca[i]);
        }
        return ks;
    }

    /**
     * Pairs the private key from generateCsr with the IoT certificate from saveAwsIotCert under
     * "opAwsKeyAlias-<user>", with a null key password that createSslSocketFactory also passes to
     * KeyManagerFactory.init.
     */
    KeyStore buildAwsKeyStore(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        OpenpathLogging.v("loading aws keypair and cert");
        KeyStore ks = loadBksKeyStore();
        PrivateKey privateKey = (PrivateKey) ks.getKey("opKeyAlias-" + userOpal, null);
        Certificate[] certs = getCertificatesByPrefix("opAwsCertAlias-" + userOpal + "-");
        KeyStore androidKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        androidKeyStore.load(null);
        androidKeyStore.setKeyEntry("opAwsKeyAlias-" + userOpal,
                privateKey, null, certs);
        return androidKeyStore;
    }

    /**
     * Alias numbers come from the store's size before each insert, giving "ca-certificate-0",
     * "ca-certificate-1" and so on in sorted order.
     */
    KeyStore buildAwsRootKeyStore(String userOpal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        OpenpathLogging.v("loading AWS root cert");
        Certificate[] certs = getCertificatesByPrefix("opAwsCaCertAlias-" + userOpal + "-");
        KeyStore androidKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        androidKeyStore.load(null, null);
        for(Certificate cert : certs) {
            androidKeyStore.setCertificateEntry("ca-certificate-" + androidKeyStore.size(), cert);
        }
        return androidKeyStore;
    }

    /**
     * Builds a client-authenticated TLS socket factory: trust comes from the AWS CA chain and the
     * client key from buildAwsKeyStore. The user CA chain is only checked for presence; with none
     * stored it throws into the catch. Every failure is logged and yields null, so callers must
     * check the result. FeatureFlag.ALNP_AWS selects TitaniumConscrypt; otherwise a TLSv1.2
     * SSLContext is used.
     */
    SSLSocketFactory createSslSocketFactory(String userOpal) {
        try {
            Certificate[] caCerts = getCaCertificates(userOpal);
            if(caCerts.length < 1) throw new Exception("CA chain is not available");
            KeyStore rootCaKeyStore = buildAwsRootKeyStore(userOpal);
            KeyStore clientCertKeyStore = buildAwsKeyStore(userOpal);

            OpenpathLogging.d(TrustManagerFactory.getDefaultAlgorithm());
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(rootCaKeyStore);
            final KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientCertKeyStore, null);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if(FeatureFlag.ALNP_AWS.isEnabled()) {
                TitaniumConscrypt conscrypt = new TitaniumConscrypt();
                conscrypt.init(keyManagerFactory.getKeyManagers(), trustManagers);
                return conscrypt.getSslSocketFactory();
            } else{
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(
                        keyManagerFactory.getKeyManagers(),
                        trustManagers,
                        new SecureRandom());
                return sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            OpenpathLogging.e("cannot return SSLSocketFactory", e);
        }
        return null;
    }

    /**
     * Finds the user's entry, parses its stored value as JSON and returns the "endpoint" field;
     * returns "" when the user has no entry or anything fails, malformed JSON included.
     */
    String getAwsEndpoint(String userOpal) {
        OpenpathLogging.d("getting AWS endpoint");
        try {
            HashMap<String, String> awsConnectionData = loadAwsConnectionData();
            for(String opalKey : awsConnectionData.keySet()) {
                if(opalKey.equals(userOpal)) {
                    String connData = awsConnectionData.get(opalKey);
                    if(connData != null) {
                        JSONObject json = new JSONObject(connData);
                        return json.getString("endpoint");
                    }
                }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error getting AWS connection endpoint", e);
        }
        return "";
    }

    /**
     * Returns the stored thing name, or "" when the user has none or loading fails.
     */
    String getThingName(String userOpal) {
        OpenpathLogging.v("loading thingName for " + userOpal);
        try {
            HashMap<String, String> thingNames = loadThingNames();
            for(String opalKey : thingNames.keySet()) {
                if(opalKey.equals(userOpal)) { return thingNames.get(opalKey); }
            }
        } catch (Exception e) {
            OpenpathLogging.e("got error loading userOpal thingName", e);
        }
        return "";
    }

    /**
     * True when at least one IoT certificate alias exists for the user; any error counts as false.
     */
    boolean hasIotCertificates(String userOpal) {
        try {
            Certificate[] opalCert = getIotCertificates(userOpal);
            return opalCert.length > 0;
        } catch (Exception e) {
            OpenpathLogging.e("error checking userOpal's IoT cert present", e);
            return false;
        }
    }

    /**
     * Makes a new P-384 key pair on each call, returns a PEM CSR signed with signatureAlgorithm,
     * and stores the private key under "opKeyAlias-<user>", replacing any earlier key. The
     * keystore is saved before returning, so the key is on disk before the CSR leaves this method;
     * buildUserKeyStore, buildAwsKeyStore, signWithUserKey and createSignedJwt read this key.
     */
    String generateCsr(String userOpal, String mobileIdentifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException,
            OperatorCreationException {
        OpenpathLogging.v("generating new user keypair");
        final ECGenParameterSpec curves = new ECGenParameterSpec("secp384r1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(curves);
        KeyPair keyPair = generator.generateKeyPair();
        // In X.500 string form a '+' joins the attributes of a multi-valued RDN, so a '+' in the
        // identifier is escaped to stay inside OU.
        String dn = "C=US,ST=CA,L=Exampleville,O=Example Co.,OU=" + mobileIdentifier.replace("+", "\\+") + ",CN=" + userOpal;

        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                new X500Principal(dn), keyPair.getPublic()).build(
                new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate()));
        StringWriter csrStringWriter = new StringWriter();
        PemObject pemCSR = new PemObject("CERTIFICATE REQUEST",
                csr.getEncoded());
        // Closing the writer flushes the PEM text into csrStringWriter before toString reads it.
        JcaPEMWriter writer = new JcaPEMWriter(csrStringWriter);
        writer.writeObject(pemCSR);
        writer.close();
        csrStringWriter.close();
        // A private key entry needs a certificate chain, so a one-element self-signed chain is
        // stored with the key.
        Certificate[] outputCertChain = new Certificate[1];
        outputCertChain[0] = createSelfSignedCertificate(keyPair, dn);
        KeyStore keyStore = loadBksKeyStore();
        keyStore.setKeyEntry("opKeyAlias-" + userOpal,
                keyPair.getPrivate(), null, outputCertChain);
        saveKeyStore(keyStore);
        OpenpathLogging.v("returning csr");
        return csrStringWriter.toString();
    }

    /**
     * Signs the ASCII bytes of data with the user's key using SHA256withECDSA and returns the DER
     * signature in Base64 on one line. The encoder replaces characters outside ASCII with '?', so
     * "é" signs the same as "?".
     */
    String signWithUserKey(String userOpal, String data)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException {
        KeyStore keyStore = loadBksKeyStore();
        String keyAlias = "opKeyAlias-" + userOpal;
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(data.getBytes(StandardCharsets.US_ASCII));
        byte[] signatureBytes = signature.sign();
        return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
    }

    /**
     * Returns the compact token from JwtBuilder signed with signatureAlgorithm, or null when
     * loading the keystore, fetching the key or signing fails. The key comes through
     * buildUserKeyStore, whose entry has a null password, matching the null PasswordProtection
     * here.
     */
    String createSignedJwt(String userOpal, String keyId, int identityId) {
        KeyStore userKeyStore = null;
        try {
            userKeyStore = buildUserKeyStore(userOpal);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                 NoSuchProviderException | InvalidAlgorithmParameterException | UnrecoverableKeyException |
                 NoSuchPaddingException | InvalidKeyException | IOException e) {
            OpenpathLogging.e("could not load android keystore, [exception] = " + e.getMessage());
            return null;
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        PrivateKey privateKey;
        try {
            String keyAlias = "opKeyAlias-" + userOpal;
            // Casting to PrivateKeyEntry raises ClassCastException for other entry types, which is
            // caught together with the lookup errors.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) userKeyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(null));
            privateKey = privateKeyEntry.getPrivateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | ClassCastException e) {
            OpenpathLogging.e("could not get private key, [exception] = " + e.getMessage());
            return null;
        }
        JwtBuilder jwtBuilder = new JwtBuilder(keyId).putHeaderFields().putClaimFields(identityId);
        try {
            byte[] rawPayload = jwtBuilder.buildSigningInput();
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(privateKey);
            signature.update(rawPayload);
            byte[] signed = signature.sign();
            return jwtBuilder.buildToken(signed);
        } catch (Exception e) {
            OpenpathLogging.e("could not get signed JWT, [exception] = " + e.getMessage());
        }
        return null;
    }

    /**
     * Deletes every data file written here, the password file, the keystore file and the password
     * key in the Android keystore, then clears the cache; the next save or load starts over with a
     * fresh password and an empty keystore.
     */
    void deleteAllData() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        File apiTokenFile = new File(context.getFilesDir() + "op-api-tokens");
        if(apiTokenFile.exists()) {
            apiTokenFile.delete();
        }
        File nfcDataFile = new File(context.getFilesDir() + "op-nfc-data");
        if(nfcDataFile.exists()) {
            nfcDataFile.delete();
        }
        File awsCredentialsFile = new File(context.getFilesDir() + "op-aws-credentials");
        if(awsCredentialsFile.exists()) {
            awsCredentialsFile.delete();
        }
        File awsConnectionDataFile = new File(context.getFilesDir() + "op-aws-connection-data");
        if(awsConnectionDataFile.exists()) {
            awsConnectionDataFile.delete();
        }
        File awsThingNameFile = new File(context.getFilesDir() + "op-aws-thing-name");
        if(awsThingNameFile.exists()) {
            awsThingNameFile.delete();
        }
        File awsClientIdFile = new File(context.getFilesDir() + "op-aws-client-ids");
        if(awsClientIdFile.exists()) {
            awsClientIdFile.delete();
        }
        File telmetiaCredentialFile = new File(context.getFilesDir() + "op-telmetia-credentials");
        if(telmetiaCredentialFile.exists()) {
            telmetiaCredentialFile.delete();
        }
        File telmetiaPayloadFile = new File(context.getFilesDir() + "op-telmetia-payloads");
        if(telmetiaPayloadFile.exists()) {
            telmetiaPayloadFile.delete();
        }
        File accessTokensFile = new File(context.getFilesDir() + "op-access-tokens");
        if(accessTokensFile.exists()) {
            accessTokensFile.delete();
        }
        File accessDataFile = new File(context.getFilesDir() + "op-acu-configs");
        if(accessDataFile.exists()) {
            accessDataFile.delete();
        }
        File passwordFile = new File(context.getFilesDir() + "op-ks-pass");
        if(passwordFile.exists()) {
            passwordFile.delete();
        }
        File keyStoreFile = new File(context.getFilesDir() + "op-bks-ks");
        if(keyStoreFile.exists()) {
            keyStoreFile.delete();
        }
        KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        androidKeyStore.load(null);
        if(androidKeyStore.containsAlias("opPassAlias")) {
            androidKeyStore.deleteEntry("opPassAlias");
        }
        // Without clearing the cache, the in-memory keystore would keep the deleted keys and the
        // next saveKeyStore would write them back under the new password.
        keyStore = null;
    }
}
