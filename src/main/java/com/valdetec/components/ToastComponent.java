/*
 * Listens on /toast/show and shows each event's extras, joined by StringUtil into one string, as a
 * long toast on the application's Android context.
 */
package com.valdetec.components;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.HandlerCallbackAdapter;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;

public class ToastComponent extends Component<Application<? extends AndroidConfiguration>> implements Callback {

	@Override
	protected void onInit() {
		subscribe("/toast/show", new HandlerCallbackAdapter(this));
	}

	@Override
	public void notify(String uri, EventData eventData) throws Exception {
		// Every extra goes into the single message; the uri argument is not consulted.
		Toaster.forceShowLong(parent.configuration.context, StringUtil.join(eventData.extras));
	}

}
