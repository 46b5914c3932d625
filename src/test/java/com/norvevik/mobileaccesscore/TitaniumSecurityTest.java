/*
 * Tests TitaniumSecurity under Robolectric with the platform key store and the Spongy Castle
 * provider installed. It covers the EC user key and its CSR, storing the certificate issued for it
 * and checking a signed JWT against that key. It also covers the encrypted per-user storage of API
 * tokens and NFC credentials, which a second instance reads back and clearUserData removes for one
 * user. Last, it checks that ACU configs of a user whose id is a prefix of another's stay apart.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;
import com.norvevik.mobileaccesscore.helium.MobileNfcCredential;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.util.io.pem.PemWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TitaniumSecurityTest {
    /**
     * The application context, set again before each test.
     */
    private Context context;

    @Before
    public void installProviders() {
        // As at start: the platform's key store, and the provider the service registers.
        AndroidKeyStoreProvider.install();
        // addProvider does nothing when a provider of the same name is already installed, so
        // running this before each test does not stack copies.
        Security.addProvider(new BouncyCastleProvider());
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userKeysCsrAndSignedJwt() throws Exception {
        TitaniumSecurity security = new TitaniumSecurity(context);
        // The two arguments become the CSR subject's CN and OU.
        String csrPem = security.generateCsr("opal:u1", "mob+1");

        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                new PemReader(new StringReader(csrPem)).readPemObject().getContent());
        String subject = csr.getSubject().toString();
        // The subject string escapes '+' as "\+", because in X.500 string form a bare '+' joins
        // the attributes of a multi-valued name.
        assertTrue(subject, subject.contains("CN=opal:u1") && subject.contains("OU=mob\\+1"));
        // The public key is rebuilt from the CSR, so the JWT signature can be checked against the
        // key the CSR was made for.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
        // Provisioning stores the certificate the cloud issued for the CSR.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A P-384 CA key, to match the SHA384withECDSA signing.
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair ca = generator.generateKeyPair();
        // The certificate has serial 10 and is valid for 86400000 ms (24 hours). It copies the
        // CSR's subject and public key, as a cloud issuer would.
        X509CertificateHolder issued = new X509v3CertificateBuilder(new X500Name("CN=test ca"), BigInteger.TEN,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA384withECDSA").build(ca.getPrivate()));
        StringWriter pem = new StringWriter();
        try (PemWriter writer = new PemWriter(pem)) {
            writer.writeObject(new PemObject("CERTIFICATE", issued.getEncoded()));
        }
        // The certificate is stored as a JSON object with the PEM text and an empty certChain.
        security.saveUserCerts("opal:u1", new JSONObject().put("certificate", pem.toString())
                .put("certChain", new JSONArray()).toString());

        // The arguments are the user, a key id and identity 42. A compact JWT is
        // header.claims.signature, hence three parts.
        String[] jwt = security.createSignedJwt("opal:u1", "key-1", 42).split("\\.");
        assertEquals(3, jwt.length);
        // JWT parts are base64url, so URL_SAFE decoding is needed.
        String claims = new String(Base64.decode(jwt[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(claims, claims.contains("\"iss\":\"titanium\"") && claims.contains("\"identityId\":42"));
        // The signature is raw r || s (48 bytes each); the JCA verifier takes DER.
        byte[] raw = Base64.decode(jwt[2], Base64.URL_SAFE);
        // BigInteger(1, bytes) reads each half as unsigned, so an r or s with its top bit set does
        // not become negative.
        byte[] der = new DERSequence(new ASN1Integer[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, 48))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 48, 96)))}).getEncoded();
        Signature verifier = Signature.getInstance("SHA384withECDSA");
        verifier.initVerify(publicKey);
        // The signed input is the header and claims as they appear in the token, joined by a dot.
        verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(der));
    }

    @Test
    public void tokensAndCredentialsStoredEncryptedPerUserAndCleared() throws Exception {
        TitaniumSecurity security = new TitaniumSecurity(context);
        security.saveApiToken("u1", "token-one");
        security.saveApiToken("u2", "token-two");
        security.saveNfcCredential("u1", new MobileNfcCredential("app1", 2, "key", 3, 4, "data"));

        byte[] file = Files.readAllBytes(new java.io.File(context.getFilesDir() + "op-api-tokens").toPath());
        // Decoding as ISO-8859-1 maps each byte to one char, so any plaintext copy of the token in
        // the file would be found.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("token-one"));

        // A new instance reads the files back through the stored, key-wrapped password.
        TitaniumSecurity reloaded = new TitaniumSecurity(context);
        assertEquals("token-one", reloaded.loadApiTokens().get("u1"));
        assertEquals("token-two", reloaded.loadApiTokens().get("u2"));
        MobileNfcCredential nfc = reloaded.getNfcCredential("u1");
        assertEquals("app1", nfc.appId);
        assertEquals(4, nfc.fileOffset);

        // Only u1's token and NFC credential are removed; u2's token is still read back.
        reloaded.clearUserData("u1");
        assertNull(reloaded.loadApiTokens().get("u1"));
        assertEquals("token-two", reloaded.loadApiTokens().get("u2"));
        assertNull(reloaded.getNfcCredential("u1"));
    }

    @Test
    public void acuConfigsOfAUserWhoseIdBeginsAnothersStayApart() throws Exception {
        TitaniumSecurity security = new TitaniumSecurity(context);
        // The later saves are checked by polling, up to 100 times at 20 ms (about two seconds), so
        // the test waits until each one can be loaded.
        security.start();
        security.saveBatchUserAcuConfigs("opal:user:10", new HashMap<>(Collections.singletonMap("acu-1", "config of user 10")));
        for (int i = 0; i < 100 && security.loadAcuConfigsAsync("opal:user:10").get().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // "opal:user:100" begins with "opal:user:10", so matching stored keys by prefix would put
        // user 100's config into user 10's result.
        security.saveBatchUserAcuConfigs("opal:user:100", new HashMap<>(Collections.singletonMap("acu-1", "config of user 100")));
        for (int i = 0; i < 100 && security.loadAcuConfigsAsync("opal:user:100").get().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Loaded keys carry the user id and a hyphen before the ACU id, and only user 10's entry
        // may appear.
        assertEquals(Collections.singletonMap("opal:user:10-acu-1", "config of user 10"),
                security.loadAcuConfigsAsync("opal:user:10").get());
    }
}
