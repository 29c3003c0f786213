package com.valdetec.mms.telephony;

import java.util.HashMap;
import java.util.Map;

/**
 * Header values of an MMS PDU, keyed by the field byte (for example 0x8C = 140, the message type).
 * A missing text or encoded string gives null, a missing long -1 and a missing octet 0.
 */
public class PduHeaders {

    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    void put(int field, Object value) {
        values.put(field, value);
    }

    public byte[] getTextString(int field) {
        return (byte[]) values.get(field);
    }

    public long getLongInteger(int field) {
        Long value = (Long) values.get(field);
        return value == null ? -1 : value;
    }

    public int getOctet(int field) {
        Integer value = (Integer) values.get(field);
        return value == null ? 0 : value;
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) values.get(field);
    }
}
