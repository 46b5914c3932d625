/*
 * Builds a JWT labelled ES384 in two phases around an outside signer. buildHeader and buildPayload
 * fill the header and claim maps. tokenToSign encodes both maps as base64url, returns the
 * "header.payload" bytes that are to be signed, and caches the two encoded halves. getSignedToken
 * then converts the caller's DER-encoded ECDSA signature to the fixed-width JOSE form and appends
 * it. The calls must run in that order, because getSignedToken reuses the halves cached by
 * tokenToSign; if the conversion fails it logs the error and returns an empty string.
 */
package com.norvevik.mobileaccesscore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class TitaniumJwt {
    private String KID_HEADER_KEY = "kid";
    private String TYPE_HEADER_KEY = "typ";
    private String TYPE_HEADER_VALUE = "JWT";
    private String ALGORITHM_HEADER_KEY = "alg";
    private String ALGORITHM_HEADER_VALUE = "ES384";
    private String ISSUER_PAYLOAD_KEY = "iss";
    private String ISSUER_PAYLOAD_VALUE = "titanium";
    private String IDENTITY_ID_PAYLOAD_KEY = "identityId";
    private String ISSUED_AT_PAYLOAD_KEY = "iat";
    private String EXPIRATION_TIME_PAYLOAD_KEY = "exp";

    /**
     * Byte width of each of R and S for a P-384 signature, so the JOSE signature produced below is
     * always 2 * 48 = 96 bytes.
     */
    private int EC_NUMBER_SIZE = 48;

    /**
     * Set only by tokenToSign and reused by getSignedToken, so the signed bytes and the sent bytes
     * are the same. This holds even though HashMap gives no fixed JSON key order.
     */
    private String headerStr;
    private String payloadStr;
    private Map<String, Object> headers = new HashMap<>();
    private Map<String, Object> payload = new HashMap<>();
    private String keyId;

    TitaniumJwt(String keyId) {
        this.keyId = keyId;
    }

    TitaniumJwt buildHeader() {
        headers.put(KID_HEADER_KEY, keyId);
        headers.put(TYPE_HEADER_KEY, TYPE_HEADER_VALUE);
        headers.put(ALGORITHM_HEADER_KEY, ALGORITHM_HEADER_VALUE);

        return this;
    }

    /**
     * Both times are whole seconds since the epoch, and each claim reads the clock separately. If
     * the clock reads 1000000 s, iat is 1000000 and exp is 1000600, ten minutes later.
     */
    TitaniumJwt buildPayload(int identityId) {
        payload.put(ISSUER_PAYLOAD_KEY, ISSUER_PAYLOAD_VALUE);
        payload.put(IDENTITY_ID_PAYLOAD_KEY, identityId);
        payload.put(ISSUED_AT_PAYLOAD_KEY, System.currentTimeMillis() / 1000L);
        payload.put(EXPIRATION_TIME_PAYLOAD_KEY, (System.currentTimeMillis() / 1000L) + 10 * 60);

        return this;
    }

    byte[] tokenToSign() {
        // URL_SAFE, NO_PADDING and NO_WRAP together give base64url with no '=' padding and no line
        // breaks, which is the form the compact JWT segments use.
        byte[] header = Base64.encode(new JSONObject(headers).toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        headerStr = new String(header);

        byte[] payload = Base64.encode(new JSONObject(this.payload).toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        payloadStr = new String(payload);

        return (headerStr + "." + payloadStr).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * derSignature is expected to be the signature over the bytes last returned by tokenToSign.
     */
    String getSignedToken(byte[] derSignature) {
        try {
            byte[] jose = DERToJOSE(derSignature, EC_NUMBER_SIZE);
            byte[] encoded = Base64.encode(jose, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String signature = new String(encoded);
            return headerStr + "." + payloadStr + "." + signature;
        } catch (Exception e) {
            OpenpathLogging.e("got error getting signed jwt token", e);
        }

        return "";
    }

    /**
     * Reads a DER sequence (0x30, a length, then 0x02/len/R and 0x02/len/S) and right-aligns each
     * integer into an octetLength slot. If R is 47 bytes, rPadding is 1 and its bytes land at
     * joseSignature[1..47] after a zero byte. If R is 49 bytes with a leading sign byte, rPadding
     * is -1, so one source byte is skipped and 48 bytes fill [0..47].
     */
    private byte[] DERToJOSE(byte[] derSignature, int octetLength) throws SignatureException {
        if (derSignature[0] != 0x30 || derSignature.length == octetLength * 2) {
            throw new SignatureException("Invalid DER signature format.");
        }

        byte[] joseSignature = new byte[2 * octetLength];

        // A 0x81 byte means the sequence length sits in the following byte. Either way offset now
        // points at the length byte, and after the increment below it points at R's 0x02 tag.
        int offset = derSignature[1] == (byte) 0x81 ? 2 : 1; // Essentially if length > 128
        int len = derSignature[offset++] & 0xff;

        // The declared sequence length must cover exactly the rest of the array.
        if (len != derSignature.length - offset) {
            throw new SignatureException("Invalid DER signature format.");
        }
        // Read R value
        len = derSignature[offset + 1];

        // A value may be at most one byte longer than the slot, which allows only the leading zero
        // that DER adds to keep it positive.
        if (len > octetLength + 1) {
            throw new SignatureException("Invalid DER signature format.");
        }

        int rPadding = octetLength - len;
        System.arraycopy(derSignature, offset + 2 + Math.max(-rPadding, 0), joseSignature, Math.max(rPadding, 0), len + Math.min(rPadding, 0));
        // Moves past R's tag byte, length byte and value so that offset points at S's tag.
        offset += len + 2;

        // Read S value
        len = derSignature[offset + 1];

        if (len > octetLength + 1) {
            throw new SignatureException("Invalid DER signature format.");
        }

        int sPadding = octetLength - len;
        // S goes into the second half, starting at octetLength, with the same padding or trimming
        // rule as R.
        System.arraycopy(derSignature, offset + 2 + Math.max(-sPadding, 0), joseSignature, octetLength + Math.max(sPadding, 0), len + Math.min(sPadding, 0));

        return joseSignature;
    }
}
