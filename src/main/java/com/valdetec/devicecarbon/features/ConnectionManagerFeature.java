package com.valdetec.devicecarbon.features;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.connection.ConnectionManager;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.StringUtil;

import javax.inject.Inject;

/**
 * Keeps the ConnectionManager's session key in step with the account's authentication events.
 */
public class ConnectionManagerFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final String ACCOUNT_AUTHENTICATED = "/account/authenticated";
    private static final String ACCOUNT_UNAUTHENTICATED = "/account/unauthenticated";
    @Inject
    ConnectionManager connectionManager;

    @Override
    protected void onInit() {
        subscribe(ACCOUNT_AUTHENTICATED, this);
        subscribe(ACCOUNT_UNAUTHENTICATED, this);

        // Seeds the key from the current account, so a session authenticated before init is used
        // without waiting for an event.
        String sessionKey = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()
                .getSessionKey();
        connectionManager.setSessionKey(sessionKey);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        // Unauthentication clears the key to null; authentication supplies the new key as the
        // event's string.
        if (StringUtil.equals(uri, ACCOUNT_UNAUTHENTICATED)) {
            connectionManager.setSessionKey(null);
        } else if (StringUtil.equals(uri, ACCOUNT_AUTHENTICATED)) {
            String sessionKey = EventDataUtil.getString(eventData);
            connectionManager.setSessionKey(sessionKey);
        }
    }
}
