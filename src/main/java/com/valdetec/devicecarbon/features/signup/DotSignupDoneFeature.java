package com.valdetec.devicecarbon.features.signup;

import com.valdetec.android.Sms;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.StringUtil;

public class DotSignupDoneFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    @Override
    protected void onInit() {
        subscribe("/android/sms/received", this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {

        Sms sms = EventDataUtil.getExtra(Sms.class, eventData);

        if (isDotSignupResponse(sms)) {
            notifySessionKeyResponse(sms.getBody());
        }
    }

    private void notifySessionKeyResponse(String body) {
        String[] bodyParts = body.split(" ");
        String sessionKey = bodyParts[3];

        ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().setSessionKey(sessionKey);
    }

    private static boolean isDotSignupResponse(Sms sms) {
        return sms != null && isDotSignupResponse(sms.getBody(), sms.getAddress());
    }

    /**
     * Determines whether a message is a session key response message or not.
     */
    private static boolean isDotSignupResponse(String body, String sourceAddress) {
        return StringUtil.startsWith(body, ".signup done ") && DeviceCarbonUtil.isFromValdetecNetwork(sourceAddress)
                && (body.length() > 13);
    }
}
