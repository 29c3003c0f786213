package com.valdetec.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Only null and the exact empty string count; whitespace does not.
     */
    public static boolean isNullOrEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean exists(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * Null equals null.
     */
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * False when either is null.
     */
    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /**
     * False when either is null.
     */
    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /**
     * Literal replace of every occurrence; null stays null.
     */
    public static String replace(String s, String target, String replacement) {
        return StringUtils.replace(s, target, replacement);
    }

    // String.valueOf(null) yields "null", so a missing value must stay null to be detected
    public static String toStringOrNull(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The default when the value is null or empty.
     */
    public static String defaultValue(String value, String defaultValue) {
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    /**
     * Concatenates the parts with no separator; a null part reads "null".
     */
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Strips whitespace and the formatting characters ( ) - . from a number, keeping '+'.
     * Null stays null.
     */
    public static String safeCleanMobileNumber(String mobileNumber) {
        return mobileNumber == null ? null : mobileNumber.replaceAll("[\\s().-]", "");
    }

}
