package com.valdetec.devicecarbon.features.signup;

import com.valdetec.android.Sms;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionChallengeFeature extends Feature<DeviceCarbonConfiguration> {

    protected static final String URI_CARBON_SESSION_REQUEST = "/carbon/session/request";
    protected static final String URI_CARBON_SESSION_CONFIRM = "/carbon/session/confirm";
    // the amount of time that a session challenge is valid for, in seconds
    public static final int EXPIRE_TIME_SECONDS = 300;

    private static final long SESSION_CHALLENGE_RETRY_INTERVAL = 3; // in minutes
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionChallengeFeature.class);

    protected static final String SIGNUP_VERIFY_SECRET_WORD = ".signup verify";
    protected static final UriAgent CARBON_SESSION_REQUEST = new UriAgent(URI_CARBON_SESSION_REQUEST);
    protected static final UriAgent CARBON_SESSION_CONFIRM = new UriAgent(URI_CARBON_SESSION_CONFIRM);

    private static long MILLISECONDS_IN_ONE_MINUTE = 60 * 1000L;

    @Inject
    @Named("settings")
    protected KeyValueStore<String, String> settings;


    @Override
    protected void onInit() {
        subscribe(CARBON_SESSION_REQUEST, doCarbonSessionRequest);
        subscribe(CARBON_SESSION_CONFIRM, doCarbonSessionConfirm);
        subscribe("/app/started", onAppStarted);
        subscribe("/android/sms/received", onAndroidSmsReceived);

    }


    private Callback onAppStarted = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {

            if (!((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().isOn()) {
                LOGGER.warn("DeviceCarbon is off, so not checking for sessionKeys.");
                return;
            }

            String sessionKey = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()
                    .getSessionKey();

            if (StringUtil.exists(sessionKey)) {
                // we have one, we're done here
                LOGGER.debug("Already have a sessionKey on start.");
                return;
            }

            // we do not have one.
            LOGGER.warn("Noticed that we do not have a sessionKey. Requesting one.");
            String mobileNumber = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()
                    .getMobileNumber();

            if (StringUtil.isNullOrEmpty(mobileNumber)) {
                // we haven't gotten through that yet, bail!
                LOGGER.warn("Mobile number not found; can't start session request!");
                return;
            }

            LOGGER.debug("Initiating session request.");
            publish(CARBON_SESSION_REQUEST);
        }
    };

    private Callback doCarbonSessionRequest = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {

            if (triedTooRecently()) {
                LOGGER.warn("Not calling session request; we have tried too recently.");
                return;
            }

            publish("/delivery/enqueue", create(null));
        }
    };

    private Callback doCarbonSessionConfirm = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            SessionChallengeParams request = EventDataUtil.getExtra(SessionChallengeParams.class, eventData);

            if (request == null) {
                throw new NullPointerException("The request was null!");
            }

            String adminNonce = request.getResponseCode();

            settings.put("SESSION_CHALLENGE_SECRET", adminNonce);

            publish("/delivery/enqueue", create(request));
        }
    };

    private Callback onAndroidSmsReceived = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            Sms sms = EventDataUtil.getExtra(Sms.class, eventData);

            if(!isChallengeResponse(sms.getBody()) || !DeviceCarbonUtil.isFromValdetecNetwork(sms.getAddress())) {
                return;
            }

            String responseCode = sms.getBody().split(" ")[2];

            String requestCode = settings.get("SESSION_CHALLENGE_CODE");

            SessionChallengeParams params = new SessionChallengeParams(requestCode, responseCode);
            publish(CARBON_SESSION_CONFIRM, params);
        }
    };

    private ReliableDeliveryRequest create(Serializable payload) throws IOException {
        ReliableDeliveryRequest request = new ReliableDeliveryRequest("session_challenge", payload, 0);
        request.setFailureUri("/failure/session/challenge");
        request.setExpirationDate(FutureDateUtil.inFuture(EXPIRE_TIME_SECONDS, TimeUnit.SECONDS));
        return request;
    }

    private static boolean isChallengeResponse(String body) {
        return body.startsWith(SIGNUP_VERIFY_SECRET_WORD);
    }

    /**
     * Compares the last saved time from settings and compares it to the existing time.
     * Returns true if we have tried too recently, and false if we may proceed.
     * @return true if we've tried too recently
     */
    private boolean triedTooRecently() {
        boolean tooRecently = false;

        String lastSynced = settings.get("LAST_SESSION_CHALLENGE");
        if (StringUtil.isNullOrEmpty(lastSynced)) {
            // eh, this must be the first time.
            LOGGER.debug("First session challenge!");
            updateLastSyncTime();
        } else {
            if ((System.currentTimeMillis() - Long.valueOf(lastSynced)) / MILLISECONDS_IN_ONE_MINUTE < SESSION_CHALLENGE_RETRY_INTERVAL) {
                LOGGER.debug("Tried session challenge too recently, not attempting now.");
                tooRecently = true;
            } else {
                LOGGER.debug("Allowed enough time to pass for session challenge. Initiating another now.");
                updateLastSyncTime();
            }
        }
        return tooRecently;
    }

    private void updateLastSyncTime() {
        settings.put("LAST_SESSION_CHALLENGE", String.valueOf(System.currentTimeMillis()));
    }
}
