/*
 * Runs work handed over through the /ui/execute topic. Each event carries a Runnable extra, which
 * notify extracts with EventDataUtil and runs directly on the thread that delivers the
 * notification.
 */
package com.valdetec.components;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.HandlerCallbackAdapter;

public class UiThreadComponent extends Component<Application<? extends AndroidConfiguration>> implements Callback {

    @Override
    protected void onInit() {
        subscribe("/ui/execute", new HandlerCallbackAdapter(this));
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        Runnable run = EventDataUtil.getExtra(Runnable.class, eventData);
        run.run();
    }
}
