package com.valdetec.util;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;

public class AutoSuccessCallbackComponent  extends Component<Application<AndroidConfiguration>> implements Callback{

    /**
     * Set only by the uri constructor; onInit subscribes with whatever value this holds.
     */
    private String uri = "";

    public AutoSuccessCallbackComponent(){

    }

    /**
     * Subscribes to the given uri and answers every event on it with success,
     * using event.extras as the extras parameter.
     */
    public AutoSuccessCallbackComponent(String uri){
        this();
        this.uri = uri;
    }

    @Override
    protected void onInit() {
        // Subscription happens at init rather than construction, so parent must be set by then.
        this.parent.subscribe(this.uri, this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        EventDataUtil.succeed(this.parent, "", eventData, null, eventData.extras);
    }
}
