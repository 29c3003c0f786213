package com.valdetec.devicecarbon.features.push;

import com.valdetec.android.push.AbstractGooglePushReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;

public class GooglePushReliableDeliverySenderFeature extends AbstractGooglePushReliableDeliverySenderFeature<DeviceCarbonConfiguration> {

    private static final String GOOGLE_PUSH_SUBSCRIPTION_PACKAGE = "devicecarbongooglepush";

    @Override
    protected String getSessionKey() {
        return null;
    }

    @Override
    protected String getHost() {
        return null;
    }

    @Override
    protected void handleRegister(String registrationId) throws Exception {

        ((DeviceCarbonConfiguration) ((Application) parent).configuration).getValdetecClient()
                .carbonRegister(registrationId);

    }

    @Override
    protected void handleUnregister() throws Exception {
        ((DeviceCarbonConfiguration) ((Application) parent).configuration).getValdetecClient()
                .userUnenroll(GOOGLE_PUSH_SUBSCRIPTION_PACKAGE);
    }
}
