/*
 * Turns a CarbonEvent into a list of CarbonDescriptor objects by handing the event's
 * carbonDescriptor text to the XML parser from AndroidXmlCarbonParser.getInstance(). One shared
 * instance is exposed through getInstance, and each conversion logs its input and result at debug
 * level.
 */
package com.valdetec.util;

import com.valdetec.api.dto.CarbonEvent;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.transport.xml.AndroidXmlCarbonParser;
import com.valdetec.carbon.transport.xml.XmlCarbonParser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonDescriptorCarbonEventConverter implements Converter<CarbonEvent, List<CarbonDescriptor>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonDescriptorCarbonEventConverter.class);

    private static final CarbonDescriptorCarbonEventConverter INSTANCE = new CarbonDescriptorCarbonEventConverter();

    private final XmlCarbonParser carbonParser = AndroidXmlCarbonParser.getInstance();

    @Override
    public List<CarbonDescriptor> convert(final CarbonEvent event) throws DataConversionException {
        // An event with a null or empty carbonDescriptor is rejected with the same message as a
        // null event.
        if (event == null || StringUtil.isNullOrEmpty(event.carbonDescriptor)) {
            throw new DataConversionException("The event cannot be null!");
        }

        // There is no catch here, so anything parse throws reaches the caller unchanged.
        List<CarbonDescriptor> carbonDescriptors = this.carbonParser.parse(event.carbonDescriptor);
        // String.format runs before the debug call, so the event and list are turned into text
        // even when debug logging is off.
        LOGGER.debug(String.format("Converted %s into %s", event, carbonDescriptors));
        return carbonDescriptors;
    }

    public static CarbonDescriptorCarbonEventConverter getInstance() {
        return INSTANCE;
    }
}
