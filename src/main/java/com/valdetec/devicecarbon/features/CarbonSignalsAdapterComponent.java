/*
 * Relays /signal/carbon events to the same topic with /signal removed. A DeliveredMessage extra is
 * turned into a list of CarbonDescriptors through the injected converter, and extras are forwarded
 * unchanged when there is no such message.
 */
package com.valdetec.devicecarbon.features;

import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.framework.Component;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.Converter;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonSignalsAdapterComponent extends Component implements Callback {
	private static final Logger LOGGER = LoggerFactory.getLogger(CarbonSignalsAdapterComponent.class);

	@Inject Converter<DeliveredMessage,List<CarbonDescriptor>> converter;
	
	@Override
	protected void onInit() {
		subscribe("/signal/carbon", this);
	}

	@Override
	public void notify(String s, EventData eventData) throws Exception {
		// /signal/carbon -> /carbon
		String result = s.replace("/signal", "");
		
		// take the DeliveredMessage out of the event data
		DeliveredMessage deliveredMessage = EventDataUtil.getExtra(DeliveredMessage.class, eventData);
		
		// if it's null, forward on the message directly.
		if (deliveredMessage == null) {
			publish(result, eventData.extras);
		} else {
			List<CarbonDescriptor> converted = null;
			// A message with null content is published with a null list; a conversion error is
			// logged and nothing is published.
			try {
				// otherwise convert it to CarbonDescriptors
				if (deliveredMessage.getContent() != null) {
					converted = this.converter.convert(deliveredMessage);
				}
			} catch (Exception ex) {
				LOGGER.error("Couldn't publish signal event! " + ex);
				return;
			}
			
			publish(result, converted);
		}
	}
}
