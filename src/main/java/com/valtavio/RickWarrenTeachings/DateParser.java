/*
 * Tries each pattern in order and returns the first that parses strictly; otherwise it falls back
 * to the epoch.
 */
package com.valtavio.RickWarrenTeachings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed and tag dates: RFC 822, ISO 8601, "yyyy-MM-dd" or "yyyy". Never returns null.
 */
public final class DateParser {

    /**
     * The order matters because parse accepts a matching prefix: "yyyy" alone would take "2020"
     * from "2020-05-01", so the longer patterns must be tried first.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    static Date parse(String s) {
        if (s != null) {
            String text = s.trim();
            for (String format : FORMATS) {
                // A new SimpleDateFormat is made per attempt because the class is not thread-safe,
                // and Locale.US keeps English day and month names parsing on any device.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                try {
                    return parser.parse(text);
                } catch (ParseException e) {
                }
            }
        }
        // Null or unparseable text gives new Date(0), the epoch.
        return new Date(0);
    }
}
