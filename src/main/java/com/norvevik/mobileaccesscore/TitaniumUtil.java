package com.norvevik.mobileaccesscore;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the core and the Telmetia service.
 */
public class TitaniumUtil {

    /**
     * Parses an ISO 8601 UTC date such as "2024-05-01T10:00:00.000Z" (milliseconds optional).
     * Returns null for an empty or unparsable text.
     */
    public static Date parseDate(String text) {
        try {
            return parseStringToUTCDate(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static Date parseStringToUTCDate(String text) throws ParseException {
        String pattern = text.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ssX";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    /**
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"; a text
     * that already has dashes is returned as it is.
     */
    public static String stringToCanonicalUUIDFormat(String text) {
        if (text == null || text.contains("-") || text.length() != 32) {
            return text;
        }
        return text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-"
                + text.substring(16, 20) + "-" + text.substring(20);
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    static String join(Collection<?> values, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }
        return builder.toString();
    }

    /**
     * True when every element equals the first (also for an empty collection).
     */
    static boolean allEqual(Collection<?> values) {
        Object first = null;
        boolean seen = false;
        for (Object value : values) {
            if (!seen) {
                first = value;
                seen = true;
            } else if (first == null ? value != null : !first.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null array gives an empty list.
     */
    static ArrayList<Integer> toIntegerList(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optInt(i));
            }
        }
        return list;
    }

    /**
     * The URL with its scheme and host replaced by the Java system property norvevik.cloud.url
     * (a server on this machine) when that is set; else the URL as it is.
     */
    static String cloudUrl(String url) {
        String base = System.getProperty("norvevik.cloud.url");
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base == null ? url : base + (path < 0 ? "" : url.substring(path));
    }
}
