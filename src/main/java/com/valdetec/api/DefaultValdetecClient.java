package com.valdetec.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.api.dto.Contact;
import com.valdetec.api.signals.SignalProvider;
import com.valdetec.important.ImportantTaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Makes each API call as a form POST through the connection and reads the {"success", "response"}
 * reply. The calls run on the caller's thread.
 */
public class DefaultValdetecClient implements ValdetecClient {

    private static final String CARBON_REGISTER = "v1/carbon/register";
    private static final String USER_UNENROLL = "user/unenroll";
    private static final String CHALLENGE_REQUEST = "session/v2/challenge";
    private static final String CHALLENGE_CONFIRM = "session/challenge/confirm";
    private static final String CONTACT_LIST = "contact/list";

    private final ApiConnection connection;
    private final SignalProvider signalProvider;

    public DefaultValdetecClient(ExecutorService executor, ImportantTaskExecutor importantTaskExecutor,
                                 ApiConnection connection, SignalProvider signalProvider) {
        this.connection = connection;
        this.signalProvider = signalProvider;
    }

    @Override
    public ApiConnection getConnection() {
        return connection;
    }

    @Override
    public SignalProvider getSignalProvider() {
        return signalProvider;
    }

    @Override
    public void carbonEnable(boolean enabled, Integer version) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("enabled", enabled);
        params.put("version", version);
        call(DefaultClient.CARBON_ENABLE, params);
    }

    @Override
    public String sessionChallenge(String mobileNumber, String partnerId) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobileNumber", mobileNumber);
        params.put("portal", partnerId);
        return String.valueOf(call(CHALLENGE_REQUEST, params).response);
    }

    @Override
    public String sessionChallengeConfirm(String requestCode, String responseCode, String partnerId, String deviceType, String apiKey) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("requestCode", requestCode);
        params.put("responseCode", responseCode);
        params.put("portal", partnerId);
        params.put("deviceType", deviceType);
        params.put("apiKey", apiKey);
        return String.valueOf(call(CHALLENGE_CONFIRM, params).response);
    }

    @Override
    public void carbonRegister(String registrationId) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("registrationId", registrationId);
        call(CARBON_REGISTER, params);
    }

    @Override
    public void userUnenroll(String subscriptionPackage) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subscriptionPackage", subscriptionPackage);
        call(USER_UNENROLL, params);
    }

    @Override
    public List<Contact> listContacts(int offset, int limit) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("offset", offset);
        params.put("limit", limit);
        String contacts = call(CONTACT_LIST, params).responseAsArray().toString();
        return new Gson().fromJson(contacts, new TypeToken<List<Contact>>() {}.getType());
    }

    /**
     * A missing reply or "success":false throws.
     */
    private ServerResponse call(String method, Map<String, Object> params) throws Exception {
        String reply = connection.execute(method, params);
        ServerResponse response = JsonParser.parseHttpResponse(reply);

        if (response == null || !response.success) {
            throw new Exception("Call to " + method + " failed: " + reply);
        }

        return response;
    }
}
