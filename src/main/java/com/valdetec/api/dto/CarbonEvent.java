package com.valdetec.api.dto;

import java.io.Serializable;

/**
 * A carbon signal's payload: the carbon XML, as AndroidXmlCarbonParser reads it.
 */
public class CarbonEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public String carbonDescriptor;

    @Override
    public String toString() {
        return "CarbonEvent{carbonDescriptor=" + carbonDescriptor + "}";
    }
}
