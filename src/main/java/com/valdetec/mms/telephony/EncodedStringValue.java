package com.valdetec.mms.telephony;

import java.nio.charset.Charset;

/**
 * An MMS header text with its character set, given as an IANA MIBenum (0 when none was sent).
 */
public class EncodedStringValue {

    private final int charset;
    private final byte[] text;

    public EncodedStringValue(int charset, byte[] text) {
        this.charset = charset;
        this.text = text;
    }

    /**
     * Decodes the text by its MIBenum: 106 UTF-8, 3 US-ASCII, 4 ISO-8859-1, 1000 UTF-16; any other
     * uses the platform default.
     */
    public String getString() {
        switch (charset) {
            case 106:
                return new String(text, Charset.forName("UTF-8"));
            case 3:
                return new String(text, Charset.forName("US-ASCII"));
            case 4:
                return new String(text, Charset.forName("ISO-8859-1"));
            case 1000:
                return new String(text, Charset.forName("UTF-16"));
            default:
                return new String(text);
        }
    }
}
