package com.norvevik.mobileaccesscore;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the presigned (AWS Signature Version 4) WebSocket URL of an AWS IoT MQTT endpoint such as
 * "abc.iot.us-east-1.amazonaws.com", signed for the time given. The session token, if any, is
 * added after the signature, as AWS IoT expects.
 */
class WebSocketUrlSigner {
    private final String service;

    WebSocketUrlSigner(String service) {
        this.service = service;
    }

    String getSignedUrl(String endpoint, AWSCredentials credentials, long time) {
        try {
            // Drops any port, so "abc.iot.us-east-1.amazonaws.com:443" signs as host
            // "abc.iot.us-east-1.amazonaws.com"; the URL at the end still uses the full endpoint.
            String host = endpoint.split(":")[0];
            // The host must contain ".iot.": skipping past it leaves "us-east-1.amazonaws.com",
            // whose first dot-separated part "us-east-1" is the region.
            String region = host.substring(host.indexOf(".iot.") + 5).split("\\.")[0];
            String amzDate = format("yyyyMMdd'T'HHmmss'Z'", time);
            // The first eight characters of "20240501T100000Z" give the date stamp "20240501".
            String dateStamp = amzDate.substring(0, 8);
            String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
            // The parameters must stay in ascending order, because this text is also the canonical
            // query; encode turns the slashes of the credential into "%2F".
            String query = "X-Amz-Algorithm=AWS4-HMAC-SHA256"
                    + "&X-Amz-Credential=" + encode(credentials.getAWSAccessKeyId() + "/" + scope)
                    + "&X-Amz-Date=" + amzDate
                    + "&X-Amz-SignedHeaders=host";
            // The parts are method, path, query, the host header line followed by a blank line,
            // the signed header list, and the hex SHA-256 of the empty payload.
            String canonicalRequest = "GET\n/mqtt\n" + query + "\nhost:" + host + "\n\nhost\n" + hex(sha256(""));
            String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));
            byte[] key = hmac(("AWS4" + credentials.getAWSSecretKey()).getBytes(StandardCharsets.UTF_8), dateStamp);
            // Each HMAC takes the previous result as its key, in the order date, region, service,
            // "aws4_request".
            key = hmac(hmac(hmac(key, region), service), "aws4_request");
            String url = "wss://" + endpoint + "/mqtt?" + query + "&X-Amz-Signature=" + hex(hmac(key, stringToSign));
            if (credentials instanceof AWSSessionCredentials) {
                // The token goes after the signature, so it is left out of the signed canonical
                // query.
                url += "&X-Amz-Security-Token=" + encode(((AWSSessionCredentials) credentials).getSessionToken());
            }
            return url;
        } catch (Exception e) {
            // Every checked failure from encoding, digest or MAC lookup reaches callers as this
            // unchecked exception.
            throw new IllegalStateException("cannot sign the MQTT url", e);
        }
    }

    /**
     * Makes a new SimpleDateFormat on each call, because instances are not thread-safe.
     */
    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Changes form encoding into the RFC 3986 style that signing needs, so "a b*~" becomes
        // "a%20b%2A~".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] sha256(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] key, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Lowercase hex, which the signature and payload hash need, unlike the uppercase
            // TitaniumUtil.bytesToHexString.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
