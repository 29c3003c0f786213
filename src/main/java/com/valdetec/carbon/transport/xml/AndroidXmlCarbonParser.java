package com.valdetec.carbon.transport.xml;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.contact.ContactInfo;
import com.valdetec.util.DataConversionException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the format XmlCarbonSerializer writes. Action and tag names match ignoring case;
 * unknown tags and elements are skipped.
 */
public class AndroidXmlCarbonParser implements XmlCarbonParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidXmlCarbonParser.class);

    private static final AndroidXmlCarbonParser INSTANCE = new AndroidXmlCarbonParser();

    public static AndroidXmlCarbonParser getInstance() {
        return INSTANCE;
    }

    @Override
    public List<CarbonDescriptor> parse(String xml) throws DataConversionException {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && XmlCarbonSerializer.CARBON.equals(parser.getName())) {
                    result.add(readCarbon(parser));
                }
            }
        } catch (Exception e) {
            throw new DataConversionException(e);
        }
        return result;
    }

    private static CarbonDescriptor readCarbon(XmlPullParser parser) throws Exception {
        CarbonDescriptor cd = new CarbonDescriptor();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (XmlCarbonSerializer.RESOURCE.equals(name)) {
                MmsResource resource = new MmsResource();
                resource.setName(parser.getAttributeValue(null, XmlCarbonSerializer.NAME));
                resource.setType(parser.getAttributeValue(null, XmlCarbonSerializer.TYPE));
                resource.setVisible(Boolean.parseBoolean(parser.getAttributeValue(null, XmlCarbonSerializer.VISIBLE)));
                String value = parser.nextText();
                resource.setValue(value.length() == 0 ? null : value);
                cd.getResources().add(resource);
            } else if (XmlCarbonSerializer.CONTACT.equals(name)) {
                cd.getContacts().add(readContact(parser));
            } else {
                setField(cd, name, parser.nextText());
            }
        }
        return cd;
    }

    private static ContactInfo readContact(XmlPullParser parser) throws Exception {
        ContactInfo contact = new ContactInfo();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String value = parser.nextText();
            if (XmlCarbonSerializer.FIRST_NAME.equals(name)) {
                contact.firstName = value;
            } else if (XmlCarbonSerializer.LAST_NAME.equals(name)) {
                contact.lastName = value;
            } else if (XmlCarbonSerializer.MOBILE_NUMBER.equals(name)) {
                contact.mobileNumber = value;
            }
        }
        return contact;
    }

    private static void setField(CarbonDescriptor cd, String name, String value) {
        if (XmlCarbonSerializer.ACTION.equals(name)) {
            CarbonAction action = CarbonUtil.getActionByString(value);
            // getActionByString does not know WAKEUP
            cd.setAction(action != null ? action : CarbonAction.valueOf(value.trim().toUpperCase(Locale.US)));
        } else if (XmlCarbonSerializer.TAG.equals(name)) {
            try {
                cd.getCarbonTags().add(CarbonTag.valueOf(value.trim().toUpperCase(Locale.US)));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Skipping unknown carbon tag: " + value);
            }
        } else if ("handsetKey".equals(name)) {
            cd.setHandsetKey(value);
        } else if ("sourceHandset".equals(name)) {
            cd.setSourceHandset(value);
        } else if ("destinationHandset".equals(name)) {
            cd.setDestinationHandset(value);
        } else if ("subscriberHandset".equals(name)) {
            cd.setSubscriberHandset(value);
        } else if ("friendHandset".equals(name)) {
            cd.setFriendHandset(value);
        } else if ("body".equals(name)) {
            cd.setBody(value);
        } else if ("subject".equals(name)) {
            cd.setSubject(value);
        } else if ("cc".equals(name)) {
            cd.setCc(value);
        } else if ("bcc".equals(name)) {
            cd.setBcc(value);
        } else if ("timestamp".equals(name)) {
            cd.setTimestamp(value);
        } else if ("userAgent".equals(name)) {
            cd.setUserAgent(value);
        } else if ("subscriberSession".equals(name)) {
            cd.setSubscriberSession(value);
        } else if ("deviceCarbonVersion".equals(name)) {
            cd.setDeviceCarbonVersion(value);
        } else if ("handsetInfo".equals(name)) {
            cd.setHandsetInfo(value);
        } else if ("errorReason".equals(name)) {
            cd.setErrorReason(value);
        } else if ("resetState".equals(name)) {
            cd.setResetState(value);
        } else if ("originalMessage".equals(name)) {
            cd.setOriginalMessage(value);
        }
    }
}
