package com.valdetec.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date-times as the server sends them, e.g. 2011-01-29T02:19:35.000Z: seconds, optional
 * fraction, then Z or an offset such as +01:00. Formats in UTC with milliseconds and Z. Not
 * thread-safe.
 */
public class ISO8601DateTimeFormat extends Format {

    private final SimpleDateFormat dateTimeFormat = createUtcFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final SimpleDateFormat outputFormat = createUtcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return outputFormat.format(obj, toAppendTo, pos);
    }

    /**
     * On failure pos keeps its index and gets an error index, so parseObject(String) throws.
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        int start = pos.getIndex();
        Date date = dateTimeFormat.parse(source, pos);
        int index = pos.getIndex();

        if (date != null) {
            long time = date.getTime();

            if (index < source.length() && source.charAt(index) == '.') {
                int digitsStart = ++index;
                while (index < source.length() && Character.isDigit(source.charAt(index))) {
                    index++;
                }
                // Only the first three digits count: ".5" is 500 ms, ".123456" is 123 ms.
                String fraction = (source.substring(digitsStart, index) + "000").substring(0, 3);
                time += Integer.parseInt(fraction);
            }

            if (index < source.length() && source.charAt(index) == 'Z') {
                pos.setIndex(index + 1);
                return new Date(time);
            }

            if (source.startsWith("+", index) || source.startsWith("-", index)) {
                String offset = source.substring(index + 1).replace(":", "");
                if (offset.length() >= 4 && offset.substring(0, 4).matches("\\d{4}")) {
                    int minutes = Integer.parseInt(offset.substring(0, 2)) * 60 + Integer.parseInt(offset.substring(2, 4));
                    int sign = source.charAt(index) == '+' ? 1 : -1;
                    pos.setIndex(source.length());
                    return new Date(time - sign * minutes * 60000L);
                }
            }
        }

        pos.setIndex(start);
        pos.setErrorIndex(index);
        return null;
    }

    private static SimpleDateFormat createUtcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
