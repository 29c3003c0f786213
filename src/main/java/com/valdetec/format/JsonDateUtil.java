/*
 * Turns loosely typed JSON values into Date objects: strings are parsed by one shared ISO 8601
 * formatter, Long values are taken as epoch milliseconds, Date instances pass through unchanged,
 * and null or any other type yields null.
 */
package com.valdetec.format;

import java.text.Format;
import java.text.ParseException;
import java.util.Date;

/**
 * Parses JSON strings into Date objects.
 *
 */
public class JsonDateUtil {

    /**
     * One instance serves all callers, so getDate(String) locks on it around each parse.
     */
    private static final Format GRAILS_DATE_FORMATTER = new ISO8601DateTimeFormat();

    private JsonDateUtil() {
        // Do not instantiate
    }

    public static Date getDate(Object date) {
        Date result;

        if (date == null) {
            result = null;
        } else if (date instanceof String) {
            result = getDate(date.toString());
        } else if (date instanceof Long) {
            long longDate = (Long) date;
            result = getDate(longDate);
        } else {
            result = (date instanceof Date ? (Date) date : null);
        }

        return result;
    }

    public static Date getDate(String stringDate) {
        Date date;

        if (stringDate != null && stringDate.length() > 0) {
            try {
                // The input is upper-cased before parsing
                stringDate = stringDate.toUpperCase();
                //2011-01-29T02:19:35.000Z
                synchronized (GRAILS_DATE_FORMATTER) {
                    date = (Date) GRAILS_DATE_FORMATTER.parseObject(stringDate);
                }
            } catch (ParseException pex) {
                // A string the formatter rejects gives null after its stack trace is printed.
                pex.printStackTrace();
                date = null;
            }
        } else {
            date = null;
        }
        return date;
    }

    public static Date getDate(long milliDate) {
        return new Date(milliDate);
    }
}
