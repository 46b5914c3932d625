/*
 * Converts between Date and ISO 8601 UTC text. Formatting builds its own SimpleDateFormat on each
 * call, while parsing delegates to TitaniumUtil and turns a ParseException into a logged null.
 */
package com.norvevik.mobileaccesscore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 UTC dates as the terms-of-use records store them, e.g. "2024-05-01T10:00:00.000Z".
 */
class OpenpathDateUtil {

    static String parseDateToISOString(Date date) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // 'Z' is a literal in the pattern, so without UTC here a local time would be printed with
        // a Z suffix.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Unparsable text gives null.
     */
    static Date parseStringToUTCDate(String text) {
        try {
            return TitaniumUtil.parseStringToUTCDate(text);
        } catch (ParseException e) {
            OpenpathLogging.e("error parsing date " + text, e);
            // Callers must check for null.
            return null;
        }
    }
}
