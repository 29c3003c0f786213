/*
 * Converts string values, either read from a KeyValueStore or passed in directly, into booleans,
 * ints and longs. Null or empty strings give false, 0 or the supplied default. toInteger and
 * toLong also return 0 for unparsable text, while getInt and getLong let NumberFormatException
 * propagate.
 */
package com.valdetec.util;

/**
 * Helper object for easier time working with shared preferences
 * 
 * 
 */
public class PreferencesUtil {
	
	public static <K> boolean getBoolean(KeyValueStore<K, String> settings, K key) {
		String value = settings.get(key);
		
		return StringUtil.isNullOrEmpty(value) ? false : Boolean.parseBoolean(value);
	}
	
	public static <K> boolean getBoolean(KeyValueStore<K, String> settings, K key, boolean defaultValue) {
		String value = settings.get(key);
		
		// The default applies only to null or empty values. Any other text parseBoolean does not
		// accept as true, such as "1" or "yes", gives false.
		return !StringUtil.isNullOrEmpty(value) ? Boolean.parseBoolean(value) : defaultValue;
	}

	public static int toInteger(String value) {
        int i = 0;

        if (!StringUtil.isNullOrEmpty(value)) {
            try {
                // Text such as "12a", or "3000000000" which is beyond int range, throws here and
                // leaves i at 0.
                i = Integer.valueOf(value);
            }
            catch (NumberFormatException ex) {
            }
        }

        return i;
    }

    public static long toLong(String string) {
        long l = 0L;

        if (!StringUtil.isNullOrEmpty(string)) {
            try {
                l = Long.valueOf(string);
            }
            catch (NumberFormatException ex) {
            }
        }

        return l;
    }

    public static <T> int getInt(KeyValueStore<T, String> store, T key) {
        String value = store.get(key);

        // Unlike toInteger, non-numeric text throws NumberFormatException instead of returning 0.
        return StringUtil.isNullOrEmpty(value) ? 0 : Integer.valueOf(value);
    }

	public static boolean getBoolean(String value) {
		return getBoolean(value, false);
	}

	public static boolean getBoolean(String value, boolean defaultValue) {
		return !StringUtil.isNullOrEmpty(value) ? Boolean.valueOf(value) : defaultValue;
	}

	public static int getInt(String value, int defaultValue) {
		return !StringUtil.isNullOrEmpty(value) ? Integer.valueOf(value) : defaultValue;
	}

	public static long getLong(String value, long defaultValue) {
		return !StringUtil.isNullOrEmpty(value) ? Long.valueOf(value) : defaultValue;
	}
}
