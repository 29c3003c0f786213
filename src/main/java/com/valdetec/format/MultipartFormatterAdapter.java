package com.valdetec.format;

import com.valdetec.util.DataConversionException;

/**
 * Formats each part of a comma-separated list (such as MMS To/Cc addresses) with the delegate.
 * Empty parts stay empty; null or empty input is returned as it is.
 */
public class MultipartFormatterAdapter extends FormatterAdapterBase<String> {

    public MultipartFormatterAdapter(Formatter<String> delegate) {
        super(delegate);
    }

    @Override
    public String format(String input) throws DataConversionException {
        if (input == null || input.length() == 0) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        String[] parts = input.split(",", -1);

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(',');
            }

            if (parts[i].length() > 0) {
                builder.append(super.format(parts[i]));
            }
        }

        return builder.toString();
    }
}
