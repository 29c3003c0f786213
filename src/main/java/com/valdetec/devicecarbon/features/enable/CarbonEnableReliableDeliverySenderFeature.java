/*
 * Sends queued "enable" payloads to the server. The base class hands each String payload to
 * execute, which calls carbonEnable with the flag and the current app version.
 */
package com.valdetec.devicecarbon.features.enable;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.features.reliabledelivery.ReliableDeliverySenderFeatureBase;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.util.VersionUtil;

public class CarbonEnableReliableDeliverySenderFeature extends ReliableDeliverySenderFeatureBase<DeviceCarbonConfiguration, String> implements Callback {

    public static final String DELIVERY_KEY = "enable";

    public CarbonEnableReliableDeliverySenderFeature() {
        super(DELIVERY_KEY);
    }

    @Override
    protected void execute(String payload) throws Exception {
        Integer version = VersionUtil.getApplicationVersionNumber(parent.configuration.context);
        // Boolean.valueOf gives true only for "true" in any letter case, so "false" or any other
        // text disables.
        parent.configuration.getValdetecClient().carbonEnable(Boolean.valueOf(payload), version);
    }
}
