package com.dalrodex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the servers and the console's database write them, e.g. 2014-05-20 13:45:00 (UTC).
 */
public class DateUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new formatter on each call, as SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat format() {
        // Locale.US keeps the digits and separators fixed whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return the date, or null when the text is null or not in the format
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Parsing starts at the beginning of the text and may ignore text after a valid date.
            return format().parse(text);
        } catch (ParseException e) {
            if (L.isEnabled()) {
                L.e(e, "Unparsable date: %s", text);
            }
            return null;
        }
    }

    public static String formatDate(Date date) {
        return date == null ? null : format().format(date);
    }
}
