package com.valdetec.mms.telephony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the headers of an MMS PDU (OMA MMS encapsulation, WSP encoding). Only the fields of an
 * m-notification-ind are decoded; every other header is skipped. Parsing stops at Content-Type,
 * the last header before a body.
 */
public class PduParser {

    private static final String[] MESSAGE_CLASSES = {"personal", "advertisement", "informational", "auto"};

    public PduParser() {
    }

    /**
     * Returns null when the headers are cut short or malformed.
     */
    public PduHeaders parseHeaders(ByteArrayInputStream pdu) {
        PduHeaders headers = new PduHeaders();
        try {
            int field;
            while ((field = pdu.read()) != -1) {
                switch (field) {
                    case 0x8C: // Message-Type, kept as the raw octet (0x82 = 130)
                        headers.put(field, next(pdu));
                        break;
                    case 0x8D: // MMS-Version
                        headers.put(field, next(pdu) & 0x7F);
                        break;
                    case 0x98: // Transaction-Id
                    case 0x83: // Content-Location
                        headers.put(field, readText(pdu));
                        break;
                    case 0x8E: // Message-Size
                        headers.put(field, readLongInteger(pdu));
                        break;
                    case 0x89: // From
                        headers.put(field, readFrom(readValue(pdu)));
                        break;
                    case 0x8A: // Message-Class
                        headers.put(field, readMessageClass(pdu));
                        break;
                    case 0x88: // Expiry
                        headers.put(field, readExpiry(readValue(pdu)));
                        break;
                    case 0x84: // Content-Type
                        return headers;
                    default:
                        if (field < 0x80) {
                            // Application header: the rest of its name, then its value
                            readText(pdu);
                            readText(pdu);
                        } else {
                            skipValue(pdu);
                        }
                }
            }
            return headers;
        } catch (IOException e) {
            return null;
        }
    }

    private static EncodedStringValue readFrom(ByteArrayInputStream in) throws IOException {
        if (next(in) == 0x81) {
            return new EncodedStringValue(106, "insert-address-token".getBytes(Charset.forName("UTF-8")));
        }
        EncodedStringValue from = readEncodedString(in);
        // "+12068675309/TYPE=PLMN" becomes "+12068675309"
        String address = from.getString();
        int slash = address.indexOf('/');
        if (slash > 0) {
            from = new EncodedStringValue(106, address.substring(0, slash).getBytes(Charset.forName("UTF-8")));
        }
        return from;
    }

    private static byte[] readMessageClass(ByteArrayInputStream in) throws IOException {
        int b = peek(in);
        if (b >= 0x80 && b <= 0x83) {
            in.read();
            return MESSAGE_CLASSES[b - 0x80].getBytes(Charset.forName("US-ASCII"));
        }
        return readText(in);
    }

    /**
     * Absolute expiry is in epoch seconds; a relative one is added to the current time in seconds.
     */
    private static long readExpiry(ByteArrayInputStream in) throws IOException {
        int token = next(in);
        if (token == 0x80) {
            return readLongInteger(in);
        }
        return System.currentTimeMillis() / 1000 + readIntegerValue(in);
    }

    private static EncodedStringValue readEncodedString(ByteArrayInputStream in) throws IOException {
        if (peek(in) <= 0x1F) {
            ByteArrayInputStream value = readValue(in);
            int charset = (int) readIntegerValue(value);
            return new EncodedStringValue(charset, readText(value));
        }
        return new EncodedStringValue(0, readText(in));
    }

    /**
     * Text-string: an optional quote (0x7F), then bytes up to NUL.
     */
    private static byte[] readText(ByteArrayInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = next(in);
        if (b == 0x7F) {
            b = next(in);
        }
        while (b != 0) {
            out.write(b);
            b = next(in);
        }
        return out.toByteArray();
    }

    private static long readIntegerValue(ByteArrayInputStream in) throws IOException {
        if (peek(in) >= 0x80) {
            return next(in) & 0x7F;
        }
        return readLongInteger(in);
    }

    /**
     * Long-integer: a length of 1 to 8, then that many big-endian bytes.
     */
    private static long readLongInteger(ByteArrayInputStream in) throws IOException {
        int length = next(in);
        if (length < 1 || length > 8) {
            throw new IOException("Bad long integer length " + length);
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | next(in);
        }
        return value;
    }

    /**
     * Reads a Value-length and returns the value it covers.
     */
    private static ByteArrayInputStream readValue(ByteArrayInputStream in) throws IOException {
        int length = next(in);
        if (length == 0x1F) {
            length = readUintvar(in);
        } else if (length > 0x1F) {
            throw new IOException("Bad value length " + length);
        }
        if (length < 0 || length > in.available()) {
            throw new EOFException();
        }
        byte[] value = new byte[length];
        if (length > 0 && in.read(value, 0, length) < length) {
            throw new EOFException();
        }
        return new ByteArrayInputStream(value);
    }

    private static int readUintvar(ByteArrayInputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            b = next(in);
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void skipValue(ByteArrayInputStream in) throws IOException {
        int b = peek(in);
        if (b >= 0x80) {
            in.read();
        } else if (b <= 0x1F) {
            readValue(in);
        } else {
            readText(in);
        }
    }

    private static int next(ByteArrayInputStream in) throws EOFException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    private static int peek(ByteArrayInputStream in) throws EOFException {
        in.mark(1);
        int b = next(in);
        in.reset();
        return b;
    }
}
