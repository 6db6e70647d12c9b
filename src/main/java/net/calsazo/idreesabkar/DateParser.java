/*
 * Tries each known date format in turn and returns the first full, strict match: RFC-822 forms on
 * the trimmed text, then ISO-8601 forms on a normalised copy, then a four-digit year.
 */
package net.calsazo.idreesabkar;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date texts of feeds and track arrays: RFC-822 (RSS pubDate), then ISO-8601, then a
 * bare year.
 */
public final class DateParser {
    private static final String[] RFC_822 = {
            "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z"};
    // Zones are first brought to "+hhmm" (see parse), as the 'X' letter is missing on older Androids.
    private static final String[] ISO_8601 = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateParser() {
    }

    /** Returns null when the text is null or in none of the forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        Date date = parse(s, RFC_822);
        if (date == null) {
            // Example: "2020-01-02T03:04:05.678+01:00" loses its fraction, then its zone colon,
            // and becomes "2020-01-02T03:04:05+0100"; a trailing Z becomes +0000.
            date = parse(s.replaceFirst("(T[\\d:]+)\\.\\d+", "$1").replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"), ISO_8601);
        }
        if (date == null && s.matches("\\d{4}")) {
            date = parse(s, "yyyy");
        }
        return date;
    }

    private static Date parse(String s, String... patterns) {
        for (String pattern : patterns) {
            // A new format per try, as SimpleDateFormat is not thread-safe; Locale.US keeps
            // English day and month names.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be consumed: with yyyy-MM-dd, "2020-01-02x" stops at index 10
            // and is rejected.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
