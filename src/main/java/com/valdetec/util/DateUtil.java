package com.valdetec.util;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Whole minutes since the given epoch time.
     */
    public static long getAgeInMinutes(long time) {
        return (System.currentTimeMillis() - time) / 60000L;
    }

    /**
     * Parses an epoch-millis string; the default for null, empty or a bad number.
     */
    public static long parseTimestamp(String timestamp, long defaultValue) {
        try {
            return StringUtil.isNullOrEmpty(timestamp) ? defaultValue : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
