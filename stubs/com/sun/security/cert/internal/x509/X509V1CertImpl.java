// Stand-in for the platform's legacy javax.security.cert certificate (Android ships this class,
// JDK 17 removed it): SSLSession.getPeerCertificateChain(), which the core's reader TLS and wifi
// host checks read, builds the chain through javax.security.cert.X509Certificate.getInstance, which
// loads this class by name from the boot class path. The build copies it alone to
// ${build.dir}/boot, and the test JVM appends that folder with -Xbootclasspath/a. Each one wraps the
// java.security.cert certificate of the same bytes.
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class X509V1CertImpl extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    @Override
    public void verify(PublicKey key) throws CertificateException {
        verify(key, null);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            if (sigProvider == null) {
                cert.verify(key);
            } else {
                cert.verify(key, sigProvider);
            }
        } catch (Exception e) {
            // Any failure to verify, a bad signature, an unusable key or an unknown algorithm or
            // provider included, comes out here as a CertificateException that carries only the
            // cause's message; the JDK's own class of this name rethrows only
            // java.security.cert.CertificateException this way and lets NoSuchAlgorithmException,
            // InvalidKeyException, NoSuchProviderException and SignatureException through
            // unchanged.
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public void checkValidity() throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
        checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
        try {
            cert.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new javax.security.cert.CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
        }
    }

    @Override
    public int getVersion() {
        return cert.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }
}
