/*
 * Reliable-delivery sender that reports push registration changes to the app server. It receives
 * the RegistrationEvents queued under DELIVERY_KEY. REGISTER posts the new ID with action add.
 * UNREGISTER reads the stored ID, posts it with action remove, and then clears the local ID and
 * error. Each post is a form sent to the host's app/install path through one static HTTP client
 * with 10 second connect and 30 second read timeouts. A missing response, an empty body or a reply
 * without success true throws, which reports the failure to the delivery base class.
 */
package com.valdetec.android.push;

import com.google.gson.Gson;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.reliabledelivery.ReliableDeliverySenderFeatureBase;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class AbstractGooglePushReliableDeliverySenderFeature<T extends AndroidConfiguration> extends ReliableDeliverySenderFeatureBase<T, RegistrationEvent> implements Callback {

    /**
     * Must equal the key the push feature enqueues under, or queued events never reach this
     * sender.
     */
    protected static final String DELIVERY_KEY = "c2dm";

    public static final String GOOGLE_PUSH_APP_ID = "YOUR_GOOGLE_PUSH_APP_ID";

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    /** Connection and timeout values in milliseconds.*/
    private static final int CONNECTION_TIMEOUT = 1000 * 10;
    private static final int CONNECTION_RESPONSE_TIMEOUT = 1000 * 30;

    /**
     * Shared by every instance. The static block sets its timeouts once when the class loads.
     */
    private static final DefaultHttpClient client = new DefaultHttpClient();

    private static final Gson gson;

    static {
        HttpParams clientParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(clientParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(clientParams, CONNECTION_RESPONSE_TIMEOUT);

        gson = new Gson();
    }

    public AbstractGooglePushReliableDeliverySenderFeature() {
        super(DELIVERY_KEY);
    }

    @Override
    protected void execute(RegistrationEvent event) throws Exception {
        if (event == null) throw new Exception("Cannot process null registration event");

        switch (event.getEventType()) {
            case RegistrationEvent.REGISTER:
                handleRegister(event.getRegistrationId());
                break;
            case RegistrationEvent.UNREGISTER:
                handleUnregister();
                break;
            default:
                // The push feature enqueues only registered and unregistered events, so ERROR
                // events do not arrive here from it.
                throw new Exception("Not sure what to do: " + event.getEventType());
        }
    }

    protected void handleRegister(String registrationId) throws Exception {
        appInstall(getHost(), getSessionKey(), registrationId, "add");
    }

    protected void handleUnregister() throws Exception {
        // The event's ID is not used here. removeApp looks up the current ID in settings.
        removeApp(getHost(), settings, getSessionKey());
    }

    abstract protected String getHost();

    abstract protected String getSessionKey();

    private static String getUrl(String host) {
        if (StringUtil.isNullOrEmpty(host)) throw new RuntimeException("Host cannot be null");
        // A slash is added only when missing, so both "host" and "host/" give "host/app/install".
        return (host.endsWith("/") ? host + "app/install" : host + "/app/install");
    }

    public static void removeApp(String host, KeyValueStore<String, String> localStorage, String session) throws Exception {
        // what will we unregister?
        String currentRegistrationId = localStorage.get(AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ID);

        // With no stored ID there is nothing to remove on the server, so only the stored error is
        // cleared.
        if (StringUtil.isNullOrEmpty(currentRegistrationId)) {
            localStorage.remove(AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ERROR);
            return;
        }

        // The local ID and error are cleared only after the post succeeds. A failure throws first
        // and leaves them in place.
        appInstall(host, session, currentRegistrationId, "remove");
        localStorage.remove(AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ID);
        localStorage.remove(AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ERROR);
    }

    private static void appInstall(String host, String session, String registrationId, String action) throws Exception {
        String uri = getUrl(host);
        HttpPost request = new HttpPost(uri);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

        nameValuePairs.add(new BasicNameValuePair("session", session));

        // The value is built by string concatenation. For example, ID abc with action add gives
        // {registrationId="abc",action="add"}.
        nameValuePairs.add(new BasicNameValuePair("settings", "{registrationId=\"" + registrationId + "\",action=\"" + action + "\"}"));

        nameValuePairs.add(new BasicNameValuePair("appId", GOOGLE_PUSH_APP_ID)); // microapp ID

        // true == if the app install exists, update the registration ID.
        nameValuePairs.add(new BasicNameValuePair("alterOnExists", Boolean.toString(true)));

        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        HttpResponse response = client.execute(request);

        if (response == null || response.getEntity() == null) {
            throw new Exception("Google Push app install failed. null response or response http entity");
        }

        String serverResponse = EntityUtils.toString(response.getEntity());

        if (StringUtil.isNullOrEmpty(serverResponse))
            throw new Exception("Google Push app install failed. Empty response body");

        // Gson fills the private success field. A body without that field leaves it false and
        // fails the check below.
        ServerResponse payload = gson.fromJson(serverResponse, ServerResponse.class);

        if (payload == null || !payload.success)
            throw new Exception("Google Push app install failed. success = false");
    }


    /**
     * Only success is read from the reply, and Gson ignores any other fields.
     */
    private static class ServerResponse {
        private boolean success;
    }
}
