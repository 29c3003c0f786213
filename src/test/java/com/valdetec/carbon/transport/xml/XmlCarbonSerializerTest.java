package com.valdetec.carbon.transport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdetec.api.dto.CarbonEvent;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.contact.ContactInfo;
import com.valdetec.util.CarbonDescriptorCarbonEventConverter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlCarbonSerializerTest {

    @Test
    public void batchRoundTripsUnchanged() throws Exception {
        CarbonDescriptor notify = new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD));
        notify.setFriendHandset("+12068675309");
        notify.setSubscriberHandset("+14255550123");
        notify.setHandsetKey("hk-1");
        notify.setBody("Line one\r\nLine two\n\n  <tag> & \"quotes\" \uD83D\uDE00\n");

        CarbonDescriptor update = new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.READ, CarbonTag.DONE));
        update.setHandsetKey("hk-1");
        update.setOriginalMessage("original\ntext");

        CarbonDescriptor sync = new CarbonDescriptor(CarbonAction.SYNC);
        sync.setContacts(Arrays.asList(new ContactInfo("Ann", "Lee", "+12068675309"), new ContactInfo("Bob", null, "+14255550123")));
        sync.setDeviceCarbonVersion("2.1");
        sync.setHandsetInfo("model: x\nos: 15");

        CarbonDescriptor proxy = new CarbonDescriptor(CarbonAction.PROXY, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.MMS));
        proxy.setDestinationHandset("+12068675309");
        proxy.setCc(",+14255550123,+12065550100");
        proxy.setSubject("Photos");
        proxy.setBody("See\nthis");
        proxy.setResources(Arrays.asList(
                resource("smil", "application/smil", "<smil>\n  <body/>\n</smil>", false),
                resource("img_0.jpeg", "image/jpeg", "http://127.0.0.1/part?id=1&size=2", true),
                resource("text_1.txt", "text/plain", null, true)));

        List<CarbonDescriptor> batch = Arrays.asList(notify, update, sync, proxy);
        List<String> xmls = new XmlCarbonSerializer().serialize(batch);
        assertEquals(1, xmls.size());

        CarbonEvent event = new CarbonEvent();
        event.carbonDescriptor = xmls.get(0);
        List<CarbonDescriptor> parsed = CarbonDescriptorCarbonEventConverter.getInstance().convert(event);

        assertEquals(batch.size(), parsed.size());
        for (int i = 0; i < batch.size(); i++) {
            assertTrue("descriptor " + i, batch.get(i).equals(parsed.get(i)));
            assertEquals(batch.get(i).getCarbonTags(), parsed.get(i).getCarbonTags());
            assertEquals(batch.get(i).getTimestamp(), parsed.get(i).getTimestamp());
        }
        assertEquals(notify.getBody(), parsed.get(0).getBody());
        assertEquals("original\ntext", parsed.get(1).getOriginalMessage());
        assertEquals(sync.getContacts(), parsed.get(2).getContacts());
        MmsResource smil = parsed.get(3).getResources().get(0);
        assertEquals("<smil>\n  <body/>\n</smil>", smil.getValue());
        assertFalse(smil.isVisible());
        assertEquals("http://127.0.0.1/part?id=1&size=2", parsed.get(3).getResources().get(1).getValue());
        assertNull(parsed.get(3).getResources().get(2).getValue());
        // Every field survives: writing the parsed batch again gives the same document.
        assertEquals(xmls, new XmlCarbonSerializer().serialize(parsed));
    }

    private static MmsResource resource(String name, String type, String value, boolean visible) {
        MmsResource resource = new MmsResource();
        resource.setName(name);
        resource.setType(type);
        resource.setValue(value);
        resource.setVisible(visible);
        return resource;
    }
}
