package com.valdetec.carbon.transport.xml;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonSerializer;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.contact.ContactInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a whole batch as one XML document: a carbons element holding one carbon element per
 * descriptor. Null fields are left out; free text goes in element text so newlines survive.
 */
public class XmlCarbonSerializer implements CarbonSerializer {

    static final String CARBONS = "carbons";
    static final String CARBON = "carbon";
    static final String ACTION = "action";
    static final String TAG = "tag";
    static final String RESOURCE = "resource";
    static final String CONTACT = "contact";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String VISIBLE = "visible";
    static final String FIRST_NAME = "firstName";
    static final String LAST_NAME = "lastName";
    static final String MOBILE_NUMBER = "mobileNumber";

    @Override
    public List<String> serialize(Collection<CarbonDescriptor> carbonDescriptors) {
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, CARBONS);
            for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
                appendCarbon(serializer, carbonDescriptor);
            }
            serializer.endTag(null, CARBONS);
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Collections.singletonList(writer.toString());
    }

    private static void appendCarbon(XmlSerializer serializer, CarbonDescriptor cd) throws IOException {
        serializer.startTag(null, CARBON);
        if (cd.getAction() != null) {
            text(serializer, ACTION, cd.getAction().name());
        }
        if (cd.getCarbonTags() != null) {
            for (CarbonTag tag : cd.getCarbonTags()) {
                text(serializer, TAG, tag.name());
            }
        }
        text(serializer, "handsetKey", cd.getHandsetKey());
        text(serializer, "sourceHandset", cd.getSourceHandset());
        text(serializer, "destinationHandset", cd.getDestinationHandset());
        text(serializer, "subscriberHandset", cd.getSubscriberHandset());
        text(serializer, "friendHandset", cd.getFriendHandset());
        text(serializer, "body", cd.getBody());
        text(serializer, "subject", cd.getSubject());
        text(serializer, "cc", cd.getCc());
        text(serializer, "bcc", cd.getBcc());
        text(serializer, "timestamp", cd.getTimestamp());
        text(serializer, "userAgent", cd.getUserAgent());
        text(serializer, "subscriberSession", cd.getSubscriberSession());
        text(serializer, "deviceCarbonVersion", cd.getDeviceCarbonVersion());
        text(serializer, "handsetInfo", cd.getHandsetInfo());
        text(serializer, "errorReason", cd.getErrorReason());
        text(serializer, "resetState", cd.getResetState());
        text(serializer, "originalMessage", cd.getOriginalMessage());
        if (cd.getResources() != null) {
            for (MmsResource resource : cd.getResources()) {
                serializer.startTag(null, RESOURCE);
                if (resource.getName() != null) {
                    serializer.attribute(null, NAME, resource.getName());
                }
                if (resource.getType() != null) {
                    serializer.attribute(null, TYPE, resource.getType());
                }
                serializer.attribute(null, VISIBLE, String.valueOf(resource.isVisible()));
                if (resource.getValue() != null) {
                    escapedText(serializer, resource.getValue());
                }
                serializer.endTag(null, RESOURCE);
            }
        }
        if (cd.getContacts() != null) {
            for (ContactInfo contact : cd.getContacts()) {
                serializer.startTag(null, CONTACT);
                text(serializer, FIRST_NAME, contact.firstName);
                text(serializer, LAST_NAME, contact.lastName);
                text(serializer, MOBILE_NUMBER, contact.mobileNumber);
                serializer.endTag(null, CONTACT);
            }
        }
        serializer.endTag(null, CARBON);
    }

    private static void text(XmlSerializer serializer, String name, String value) throws IOException {
        if (value != null) {
            serializer.startTag(null, name);
            escapedText(serializer, value);
            serializer.endTag(null, name);
        }
    }

    /**
     * Carriage returns go out as character references: a raw one is read back as a line feed.
     */
    private static void escapedText(XmlSerializer serializer, String value) throws IOException {
        String[] lines = value.split("\r", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                serializer.entityRef("#13");
            }
            serializer.text(lines[i]);
        }
    }
}
