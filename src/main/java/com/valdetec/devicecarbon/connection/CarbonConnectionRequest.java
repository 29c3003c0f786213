package com.valdetec.devicecarbon.connection;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class CarbonConnectionRequest {

    private final String uri;

    private final EventData eventData;
    private final List<CarbonDescriptor> carbonDescriptors;

    private final ReliableDeliveryRequest request;

    public CarbonConnectionRequest(String uri, EventData eventData) throws ClassNotFoundException, IOException {
        this.uri = uri;
        this.eventData = eventData;
        this.request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData, 0);
        this.carbonDescriptors = getCarbonDescriptors(request);
    }

    public List<CarbonDescriptor> getCarbonDescriptors() {
        return carbonDescriptors;
    }

    public ReliableDeliveryRequest getRequest() {
        return request;
    }

    public String getUri() {
        return uri;
    }

    public EventData getEventData() {
        return eventData;
    }

    private List<CarbonDescriptor> getCarbonDescriptors(ReliableDeliveryRequest request) throws IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(request.payload));

        Object o = objectInputStream.readObject();

        objectInputStream.close();

        return (List<CarbonDescriptor>)o;
    }
}
