package com.valdetec.devicecarbon.connection;

import android.content.Context;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collection;

public class ConnectionManager {

    private static final String PREF_KEY_SMS_FALLBACK = "PREF_KEY_SMS_FALLBACK";

    private final KeyValueStore<String, String> store;
    private final Context context;
    private String sessionKey;

    private volatile CarbonConnection http;
    private CarbonConnection sms;

    public ConnectionManager(final Context context, KeyValueStore<String, String> store) {
        this.store = store;
        this.context = context;
    }

    public CarbonConnection getSmsConnection(Collection<CarbonDescriptor> descriptors) {
        if (AndroidUtil.isNetworkRoaming(context) || CarbonUtil.hasMmsResources(descriptors) ||
                descriptors.size() > 1) return null;

        if (sms == null) {
            synchronized (this) {
                if (sms == null) {
                    sms = new SmsCarbonConnection(context);
                }
            }
        }
        return sms;
    }

    public CarbonConnection getHttpConnection(Collection<CarbonDescriptor> descriptors) {
        CarbonConnection result = http;
        if (result == null) {
            synchronized (this) {
                result = http;
                if (result == null) {
                    result = new HttpCarbonConnection(context, sessionKey);
                    http = result;
                }
            }
        }
        return result;
    }


    public Collection<CarbonConnection> getConnections(Collection<CarbonDescriptor> descriptors) {

        Collection<CarbonConnection> connections = new ArrayList<CarbonConnection>(1);

        CarbonConnection sms = null;

        // if we endorse sms fallback - then get the sms connection
        if (isSmsFallbackEnabled()) {
            sms = getSmsConnection(descriptors);
        }

        if (sms != null) connections.add(sms);

        // always add http-api connection fallback
        connections.add(getHttpConnection(descriptors));

        return connections;
    }

    /**
     * Given a list of descriptors, will return the best connection to send them over.
     *
     * @param descriptors The list of descriptors to send
     * @return A single CarbonConnection.
     */
    public CarbonConnection getConnection(Collection<CarbonDescriptor> descriptors) {
        CarbonConnection connection = null;

        // if we endorse sms fallback - then get the sms connection
        if (isSmsFallbackEnabled()) {
            connection = getSmsConnection(descriptors);
        }

        if (connection == null) {
            connection = getHttpConnection(descriptors);
        }

        return connection;
    }

    public boolean isSmsFallbackEnabled() {
        return PreferencesUtil.getBoolean(store, PREF_KEY_SMS_FALLBACK);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;

        // null this because it will be re-created on next request
        this.http = null;
    }
}
