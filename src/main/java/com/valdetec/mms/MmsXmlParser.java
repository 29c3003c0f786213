package com.valdetec.mms;

import android.util.Xml;

import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.util.AndroidCollectionUtil;
import com.valdetec.util.InvalidArgumentException;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlSerializer;

/**
 *         This class generates an XML representation of an object
 */
public class MmsXmlParser {
    private static final String XML_CHAR_SET = "UTF-8";

    private static final String MMS = "mms";
    private static final String MESSAGE_ID = "messageId";
    private static final String THREAD_ID = "threadId";
    private static final String TIMESTAMP = "timestamp";
    private static final String SUBJECT = "subject";


    private static final String HEADERS = "headers";

    private static final String MESSAGE_TYPE = "messageType";
    private static final String MESSAGE_CLASS = "messageClass";
    private static final String MESSAGE_VERSION = "messageVersion";
    private static final String MESSAGE_EXPIRY = "messageExpiry";
    private static final String MESSAGE_FROM = "messageFrom";
    private static final String MESSAGE_SIZE = "messageSize";
    private static final String MESSAGE_TRANSACTION_ID = "transactionId";
    private static final String EMPTY = "";
    private static final String MESSAGE_PART = "part";

    private static final String RESOURCE_NAME = "resourceName";
    private static final String CONTENT_TYPE = "contentType";
    private static final String RESOURCE = "resource";
    private static final String PART_ID = "partId";

    private MmsXmlParser() {
    }

    /**
     * Serializes the MMS, its header fields and every part into one XML string, with part content
     * in Base64. Null text values are written as empty strings. Any failure, including a message
     * with no parts, is rethrown as an unchecked RuntimeException.
     */
    public static String mmsToXml(Mms mms) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();


        try {
            serializer.setOutput(writer);
            // Writes a prolog declaring UTF-8 with standalone set to true.
            serializer.startDocument(XML_CHAR_SET, true);

            serializer.startTag(null, MMS);
            // Add the message id
            serializer.attribute(null, MESSAGE_ID, Long.toString(mms.getId()));
            serializer.attribute(null, THREAD_ID, Long.toString(mms.getThreadId()));
            serializer.attribute(null, TIMESTAMP, Long.toString(mms.getTimestamp()));
            // A null subject becomes an empty attribute, so the attribute is always present.
            serializer.attribute(null, SUBJECT, mms.getSubject() != null ? mms.getSubject() : EMPTY);

            appendHeaders(serializer, mms);

            appendParts(serializer, mms);

            serializer.endTag(null, MMS);
            serializer.endDocument();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    private static void appendParts(XmlSerializer serializer, Mms mms) throws IllegalArgumentException, IllegalStateException, IOException, InvalidArgumentException {
        // A null or empty part list throws, so the XML always contains at least one part element.
        AndroidCollectionUtil.assertNotNullEmpty(mms.getParts());

        for (MmsPart part : mms.getParts()) {
            serializer.startTag(null, MESSAGE_PART);
            serializer.startTag(null, PART_ID);
            serializer.text(Long.toString(part.getPartId()));
            serializer.endTag(null, PART_ID);
            serializer.startTag(null, RESOURCE_NAME);
            serializer.text(part.getResourceName() != null ? part.getResourceName() : EMPTY);
            serializer.endTag(null, RESOURCE_NAME);
            serializer.startTag(null, CONTENT_TYPE);
            serializer.text(part.getContentType() != null ? part.getContentType() : EMPTY);
            serializer.endTag(null, CONTENT_TYPE);
            serializer.startTag(null, RESOURCE);
            // The whole resource is held in memory, and Base64 grows it by a third. For example, a
            // 300 KB image becomes 400 KB of text.
            byte[] base64 = Base64.encodeBase64(MmsUtil.getBytes(part.getResource()));
            // Base64 output is pure ASCII, so decoding it with the default charset leaves it
            // unchanged.
            String str = new String(base64);
            serializer.text(str);
            serializer.endTag(null, RESOURCE);
            serializer.endTag(null, MESSAGE_PART);
        }
    }

    private static void appendHeaders(XmlSerializer serializer, Mms mms) throws IllegalArgumentException, IllegalStateException, IOException {
        // Header fields are attributes of a single headers element. Numeric fields are written in
        // decimal, and null strings are written as empty values.
        serializer.startTag(null, HEADERS);
        // Add header elements to the document
        serializer.attribute(null, MESSAGE_TYPE, Integer.toString(mms.getHeader().getMmsType()));
        serializer.attribute(null, MESSAGE_CLASS, mms.getHeader().getMessageClass() != null ? mms.getHeader().getMessageClass() : EMPTY);
        serializer.attribute(null, MESSAGE_VERSION, Integer.toString(mms.getHeader().getMmsVersion()));
        serializer.attribute(null, MESSAGE_EXPIRY, Long.toString(mms.getHeader().getExpiry()));
        serializer.attribute(null, MESSAGE_FROM, mms.getHeader().getFrom() != null ? mms.getHeader().getFrom() : EMPTY);
        serializer.attribute(null, MESSAGE_SIZE, Long.toString(mms.getHeader().getMessageSize()));
        serializer.attribute(null, MESSAGE_TRANSACTION_ID, mms.getHeader().getTransactionId() != null ? mms.getHeader().getTransactionId() : EMPTY);
        serializer.endTag(null, HEADERS);
    }
}
