package com.valdetec.devicecarbon.features.signup;

import com.valdetec.api.ValdetecClient;
import com.valdetec.app.Account;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles reliable delivery on /delivery/send/session_challenge. A request with no params starts a
 * session challenge; one with params confirms it. Each path ends by succeeding or failing the
 * delivery request.
 */
public class SessionChallengeReliableDeliverySenderFeature extends Feature<DeviceCarbonConfiguration> {

    public static final String SESSION_CHALLENGE_STRATEGY = "session_challenge";
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionChallengeFeature.class);
    private static final UriAgent DELIVERY_SEND = new UriAgent("/delivery/send/" + SESSION_CHALLENGE_STRATEGY);

    private static final Integer MAX_ATTEMPTS = 3;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Inject
    @Named("sharedPreferences")
    KeyValueStore<String, Object> sharedPreferences;

    private Callback doDeliverySend = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // The request is built outside the try blocks. A payload that fails to deserialize or
            // cast throws out of notify instead of failing the delivery.
            SessionChallengeRequest request = new SessionChallengeRequest(eventData);

            // Once a session key is stored, any queued challenge is reported as a success without
            // calling the server, so the delivery is not retried.
            if (StringUtil.exists(settings.get("sessionKey"))) {
                LOGGER.debug("We already have a sessionKey, this request must be stale. Going to fake success: " + eventData);
                EventDataUtil.succeed(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest());
                return;
            }

            //If we got here, there was no session key, and we should start the process of a session challenge,
            //or of sending a session challenge response back (if the request is present)

            if (!AndroidUtil.isNetworkAvailable(parent.configuration.context)) {
                LOGGER.warn("No network available, not calling session challenge.");
                EventDataUtil.fail(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest(), "No network available");
            } else if (request.getParams() == null) {
                try {
                    // This check comes before triedTooMuch, so once verification is disabled the
                    // attempt counter is no longer touched.
                    if (!isSmsVerificationEnabled()) {
                        LOGGER.error("Sms Verification was disabled! Not proceeding!!");
                        EventDataUtil.fail(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest(), "Sms Verification was disabled");
                        return;
                    }

                    // triedTooMuch also bumps the stored counter, so every call here counts as an
                    // attempt.
                    if (triedTooMuch()) {
                        LOGGER.error("Not initiating session challenge. Tried too many times already");
                        EventDataUtil.fail(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest(), "Tried too many times");
                        return;
                    }

                    doSessionChallenge();
                } catch (Exception e) {
                    EventDataUtil.fail(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest(), e);
                    return;
                }
            } else {
                try {
                    doSessionChallengeConfirm(request);
                } catch (Exception e) {
                    EventDataUtil.fail(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest(), e);
                    return;
                }
            }

            EventDataUtil.succeed(parent, uri, eventData, DELIVERY_SEND, request.getDeliveryRequest());
        }
    };


    @Override
    protected void onInit() {
        subscribe(DELIVERY_SEND, doDeliverySend);
    }

    private void doSessionChallengeConfirm(SessionChallengeRequest request) throws Exception {
        ValdetecClient valdetecClient = parent.configuration.getValdetecClient();
        String apiKey = "";
        String partnerId = parent.configuration.getPortal();
        // For example, a portal of "abc" gives the device type ".signup abc".
        String deviceType = ".signup " + partnerId;
        String requestCode = request.getParams().getRequestCode();
        String responseCode = request.getParams().getResponseCode();

        String sessionKey = valdetecClient.sessionChallengeConfirm(requestCode, responseCode, partnerId, deviceType, apiKey);

        Account account = parent.configuration.getAccount();
        account.setSessionKey(sessionKey);
    }

    private void doSessionChallenge() throws Exception {
        Account account = parent.configuration.getAccount();
        ValdetecClient valdetecClient = parent.configuration.getValdetecClient();

        String phoneNumber = account.getMobileNumber();
        String partnerId = parent.configuration.getPortal();

        // Missing inputs throw. notify catches this and fails the delivery request with it.
        if (StringUtil.isNullOrEmpty(phoneNumber)) throw new NullPointerException("mobileNumber");

        String code = valdetecClient.sessionChallenge(phoneNumber, partnerId);

        if (StringUtil.isNullOrEmpty(code)) throw new NullPointerException("code");

        // The server's returned code is kept under SESSION_CHALLENGE_CODE.
        settings.put("SESSION_CHALLENGE_CODE", code);
    }

    /**
     * The counter is stored as a string. With MAX_ATTEMPTS 3, the first four calls store "1" to
     * "4" and return false. The fifth call sees "4", clears the counter, disables SMS verification
     * and returns true. A non-numeric stored value makes Integer.valueOf throw, and notify turns
     * that into a failure.
     */
    private boolean triedTooMuch() {
        String signupAttempts = settings.get("SIGNUP_ATTEMPTS");

        boolean result = false;

        if (signupAttempts == null) {
            settings.put("SIGNUP_ATTEMPTS", "1");
        } else {
            Integer attempts = Integer.valueOf(signupAttempts);

            if (attempts > MAX_ATTEMPTS) {
                settings.remove("SIGNUP_ATTEMPTS");
                // Setting this makes isSmsVerificationEnabled return false, which blocks further
                // challenges until it is changed.
                sharedPreferences.put("PREF_KEY_SMS_VERIFICATION", false);
                result = true;
                publish("/carbon/logs");
            } else {
                Integer value = (attempts + 1);
                settings.put("SIGNUP_ATTEMPTS", value.toString());
            }
        }

        return result;
    }

    /**
     * A missing or non-Boolean preference counts as enabled.
     */
    private boolean isSmsVerificationEnabled() {
        Object value = sharedPreferences.get("PREF_KEY_SMS_VERIFICATION");
        if (value != null && value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return true;
        }
    }

    /**
     * Wraps the reliable delivery request. Params are Java-deserialized from its payload and are
     * null when there is no request or no payload.
     */
    private static class SessionChallengeRequest {
        private final ReliableDeliveryRequest deliveryRequest;
        private final SessionChallengeParams params;

        private SessionChallengeRequest(EventData eventData) throws ClassNotFoundException, IOException {
            this.deliveryRequest = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);

            if (deliveryRequest != null) {
                this.params = getParams(deliveryRequest);
            } else {
                this.params = null;
            }
        }

        private SessionChallengeParams getParams(ReliableDeliveryRequest request)
                throws IOException, ClassNotFoundException {
            SessionChallengeParams result;

            if (request.payload == null) {
                result = null;
            } else {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(request.payload);
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

                Object readObject = objectInputStream.readObject();
                objectInputStream.close();

                // A payload holding any other type throws ClassCastException here.
                result = (SessionChallengeParams) readObject;
            }

            return result;
        }

        public ReliableDeliveryRequest getDeliveryRequest() {
            return deliveryRequest;
        }

        public SessionChallengeParams getParams() {
            return params;
        }
    }
}
