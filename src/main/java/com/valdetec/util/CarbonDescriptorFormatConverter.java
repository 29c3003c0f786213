/*
 * Rewrites the four handset fields of each CarbonDescriptor in a list through an injected string
 * Formatter. It changes the descriptors in place and returns the same list. A value that is null,
 * empty or rejected by the formatter is kept unchanged. Only the forward direction works, since
 * restore throws.
 */
package com.valdetec.util;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.format.Formatter;

import java.util.List;

public class CarbonDescriptorFormatConverter implements RestorableConverter<List<CarbonDescriptor>, List<CarbonDescriptor>> {
    private final Formatter<String> formatter;

    public CarbonDescriptorFormatConverter(final Formatter<String> formatter) {
        this.formatter = formatter;
    }

    @Override
    public List<CarbonDescriptor> convert(final List<CarbonDescriptor> carbonDescriptors) throws DataConversionException {
        // A null or empty list is returned as given, and null entries inside the list are skipped.
        if (!CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
                if (carbonDescriptor != null) {
                    // Each field is formatted on its own, so a value the formatter rejects in one
                    // field does not stop the other three from being formatted.
                    carbonDescriptor.setSourceHandset(format(carbonDescriptor.getSourceHandset()));
                    carbonDescriptor.setDestinationHandset(format(carbonDescriptor.getDestinationHandset()));
                    carbonDescriptor.setFriendHandset(format(carbonDescriptor.getFriendHandset()));
                    carbonDescriptor.setSubscriberHandset(format(carbonDescriptor.getSubscriberHandset()));
                }
            }
        }

        return carbonDescriptors;
    }

    private String format(final String input) {
        if (!StringUtil.isNullOrEmpty(input)) {
            try {
                // Any exception from the formatter falls back to the original value, so one
                // unparseable number never aborts the whole list.
                return formatter.format(input);
            } catch (Exception e) {
                // Whatever we don't know how to parse.. Let's just leave it there.
                return input;
            }
        }

        return input;
    }

    @Override
    public List<CarbonDescriptor> restore(final List<CarbonDescriptor> carbonDescriptors) throws DataConversionException {
        // Always throws a RuntimeException, not the declared DataConversionException, so a catch
        // for DataConversionException will not stop it.
        throw new RuntimeException("Not implemented");
    }
}
