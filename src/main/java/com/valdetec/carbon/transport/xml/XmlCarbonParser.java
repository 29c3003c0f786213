package com.valdetec.carbon.transport.xml;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.util.DataConversionException;

import java.util.List;

/**
 * Reads the XML that XmlCarbonSerializer writes back into descriptors.
 */
public interface XmlCarbonParser {
    List<CarbonDescriptor> parse(String xml) throws DataConversionException;
}
