// Stand-in for the certificate authorities behind the cloud (the HTTPS endpoints' and the AWS IoT
// broker's server certificates, and the CAs that sign the device's user and IoT certificates).
// One CA per process, kept in memory: it issues the certificate that the stand-in servers on
// 127.0.0.1 present and signs the CSRs that the device sends when it is provisioned.
// trustOnThisMachine() makes this JVM trust the CA, as a test device trusts an installed CA.
package com.norvevik.standin;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInCa {
    private static StandInCa instance;
    private static final char[] PASSWORD = "standin".toCharArray();

    private final KeyPair caKey;
    private final X509Certificate caCert;
    private final KeyPair serverKey;
    private final X509Certificate serverCert;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public static synchronized StandInCa get() {
        if (instance == null) {
            instance = new StandInCa();
        }
        return instance;
    }

    private StandInCa() {
        try {
            caKey = newKey();
            X500Name ca = new X500Name("CN=Stand-in Cloud CA");
            X509v3CertificateBuilder builder = builder(ca, ca, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            caCert = sign(builder);
            serverKey = newKey();
            builder = builder(ca, new X500Name("CN=127.0.0.1"), SubjectPublicKeyInfo.getInstance(serverKey.getPublic().getEncoded()));
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
            serverCert = sign(builder);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the stand-in CA", e);
        }
    }

    public java.security.PublicKey caPublicKey() {
        return caCert.getPublicKey();
    }

    /** The CA certificate as PEM, as the cloud hands out its CA chains. */
    public String caPem() {
        return pem(caCert);
    }

    /** Signs a PKCS#10 request (PEM) as the cloud's CA does; the subject is the request's own. */
    public String signCsr(String csrPem) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(new PemReader(new StringReader(csrPem)).readPemObject().getContent());
        return pem(sign(builder(new X500Name("CN=Stand-in Cloud CA"), csr.getSubject(), csr.getSubjectPublicKeyInfo())));
    }

    /** The TLS context of the stand-in servers (HTTPS and MQTT broker). */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), trustManagers().getTrustManagers(), null);
        return context;
    }

    public KeyManagerFactory serverKeyManagers() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeyStore(), PASSWORD);
        return kmf;
    }

    public TrustManagerFactory trustManagers() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin-ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        return tmf;
    }

    /** This JVM's TLS clients (HttpsURLConnection, OkHttp, the AWS SDK, Paho) trust the CA. */
    public synchronized void trustOnThisMachine() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore", "").endsWith("standin-ca.p12")) {
            return;
        }
        File file = File.createTempFile("trust", "standin-ca.p12");
        file.deleteOnExit();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin-ca", caCert);
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers().getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private KeyStore serverKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKey.getPrivate(), PASSWORD, new Certificate[] {serverCert, caCert});
        return keyStore;
    }

    private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, SubjectPublicKeyInfo key) {
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), subject, key);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate())));
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static String pem(Certificate certificate) {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
