/*
 * Assembles an ES384 JWT whose signature is produced elsewhere. The calls must run in order.
 * putHeaderFields and putClaimFields fill the maps. buildSigningInput then encodes header and
 * claims, stores both parts and returns the bytes to sign. Finally buildToken takes the DER
 * signature of those bytes and appends it in raw form. Calling buildToken before buildSigningInput
 * builds the token from null parts.
 */
package com.norvevik.mobileaccesscore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class JwtBuilder {

  private String keyId;

  private String kidKey = "kid";
  private String typKey = "typ";
  private String jwtType = "JWT";
  private String algKey = "alg";
  private String algorithm = "ES384";

  private String issuerKey = "iss";
  private String issuer = "titanium";
  private String identityIdKey = "identityId";

  private String issuedAtKey = "iat";
  private String expiryKey = "exp";

  // cryptography
  private int signatureLength = 48;

  // token structure
  private String headerEncoded;
  private String payloadEncoded;

  // jwt map data
  private Map headerFields = new HashMap();
  private Map claimFields = new HashMap();

  JwtBuilder(String keyId) {
    this.keyId = keyId;
  }

  JwtBuilder putHeaderFields() {
    headerFields.put(kidKey, keyId);
    headerFields.put(typKey, jwtType);
    headerFields.put(algKey, algorithm);
    return this;
  }

  JwtBuilder putClaimFields(int identityId) {
    claimFields.put(issuerKey, issuer);
    claimFields.put(identityIdKey, identityId);
    claimFields.put(issuedAtKey, System.currentTimeMillis() / 1000);
    // Times are seconds since the epoch, and the token expires 600 seconds (10 minutes) after
    // issue.
    claimFields.put(expiryKey, System.currentTimeMillis() / 1000 + 600);
    return this;
  }

  byte[] buildSigningInput() {
    String jsonHeader = new JSONObject(headerFields).toString();
    // Uses URL-safe, unpadded, single-line Base64, the encoding JWT parts require.
    headerEncoded =
      new String(Base64.encode(jsonHeader.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

    String jsonClaims = new JSONObject(claimFields).toString();
    payloadEncoded =
      new String(Base64.encode(jsonClaims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

    String signingInputString = headerEncoded + "." + payloadEncoded;
    return signingInputString.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Any conversion error is logged and an empty string is returned instead of a token.
   */
  String buildToken(byte[] derSignature) {
    try {
      // convert the DER signature to the raw r and s concatenation
      byte[] rawSignature = convertDerToRaw(derSignature, signatureLength);
      String signatureEncoded =
        new String(Base64.encode(rawSignature, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
      return headerEncoded + "." + payloadEncoded + "." + signatureEncoded;
    } catch (Exception e) {
      OpenpathLogging.e("got error getting signed jwt token", e);
      return "";
    }
  }

  /**
   * Accepts only input that starts with 0x30 and is not exactly 96 bytes long; anything else
   * throws SignatureException.
   */
  private byte[] convertDerToRaw(byte[] derSig, int componentSize) throws SignatureException {

    // DER layout: 0x30 [len] 0x02 [r_len] [r] 0x02 [s_len] [s]
    if (derSig[0] == 0x30 && derSig.length != 2 * componentSize) {
      byte[] rawSig = new byte[2 * componentSize];

      // a 0x81 marker moves the sequence length one byte further
      int lengthIndex = derSig[1] == (byte) 0x81 ? 2 : 1;

      // check signature integrity:
      if ((derSig[lengthIndex] & 0xFF) != derSig.length - (lengthIndex + 1))
        throw new SignatureException("Invalid DER signature format.");

      // length of r, after the "0x02" type part of r
      int rLen = derSig[lengthIndex + 2];

      // offset at r
      int offset = lengthIndex + 3;

      if (rLen > (componentSize + 1)) throw new SignatureException("Invalid DER signature format.");

      // If rLen is 49 (a leading 0x00 sign byte), rPadding is -1 and 48 bytes are copied from
      // offset+1 to index 0. If rLen is 47, rPadding is 1 and 47 bytes go to index 1, leaving
      // index 0 zero.
      int rPadding = componentSize - rLen;
      System.arraycopy(derSig, offset + (Math.max(-rPadding, 0)), rawSig, Math.max(rPadding, 0), rLen + (Math.min(rPadding, 0)));

      // skip r and the "0x02" type part of s to reach the length of s
      offset += rLen + 1;

      int sLen = derSig[offset];

      // Same bound as for r: at most 49 bytes, which is one sign byte over the component size.
      if (sLen > (componentSize + 1)) throw new SignatureException("Invalid DER signature format.");

      // offset at s
      offset++;

      int sPadding = componentSize - sLen;
      // s fills the second half, starting at index 48, with the same padding and trimming as r.
      System.arraycopy(
        derSig,
        offset + (Math.max(-sPadding, 0)),
        rawSig,
        componentSize + (Math.max(sPadding, 0)),
        sLen + (Math.min(sPadding, 0))
      );

      return rawSig;
    }
    throw new SignatureException("Invalid DER signature format.");
  }
}
