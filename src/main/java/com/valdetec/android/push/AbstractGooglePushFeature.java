/*
 * Runs push registration through pub/sub events. App start, authentication and retry events each
 * send a registration intent to the Google services package, but only when a session key exists
 * and no registration ID is stored. The reply intent is classified by RegistrationEvent. Register
 * and unregister results update the settings store and are republished, then queued for reliable
 * delivery to the server. A SERVICE_NOT_AVAILABLE error schedules the register event again, while
 * any other error is saved and published as a failure. Incoming push messages call performWork.
 */
package com.valdetec.android.push;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.valdetec.android.scheduler.ScheduleRequest;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.important.Scheduler;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGooglePushFeature<T extends AndroidConfiguration> extends Feature<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGooglePushFeature.class);

    @Inject
    Scheduler scheduler;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Inject
    Application application;

    @Override
    protected void onInit() {
        // Three triggers share one callback, and its shouldRegister check stops them from sending
        // once an ID is stored.
        subscribe("/app/started", doRequestRegistrationIfNeeded);
        subscribe("/account/authenticated", doRequestRegistrationIfNeeded);
        subscribe("/google/push/register", doRequestRegistrationIfNeeded);
        subscribe("/intent/received/com.google.android.c2dm.intent.REGISTRATION", onC2dmRegistrationComplete);
        subscribe("/intent/received/com.google.android.c2dm.intent.RECEIVE", onC2dmMessage);
        // Both outcomes are forwarded to the server through the delivery queue under the sender's
        // DELIVERY_KEY.
        subscribe("/google/push/registered", sendViaReliableDelivery);
        subscribe("/google/push/unregistered", sendViaReliableDelivery);
    }

    private Callback doRequestRegistrationIfNeeded = new Callback() {
        @Override
        public void notify(String eventType, EventData message) throws Exception {
            // Locking on the feature instance makes the check and the send run one trigger at a
            // time.
            synchronized (AbstractGooglePushFeature.this) {
                if (!shouldRegister()) {
                    LOGGER.debug("Not attempting Google Push Registration; already registered or no session key yet.");
                    return;
                }

                LOGGER.debug("Sending Google Push Registration intent!");
                Intent registrationIntentRequest = new Intent("com.google.android.c2dm.intent.REGISTER");
                // The app extra carries a PendingIntent that the registration service uses to
                // identify the calling application.
                registrationIntentRequest.putExtra("app", PendingIntent.getBroadcast(application, 0, new Intent(), 0)); // boilerplate

                registrationIntentRequest.putExtra("sender", "YOUR_PUSH_SENDER_ID");
                // Setting the package makes the intent explicit, so startService reaches the
                // Google services framework.
                registrationIntentRequest.setPackage("com.google.android.gsf");

                application.startService(registrationIntentRequest);
            }
        }
    };

    private Callback onC2dmRegistrationComplete = new Callback() {
        @Override
        public void notify(String eventType, EventData message) throws Exception {
            // The received intent arrives as the event extra. RegistrationEvent throws for a null
            // intent or for one with no error, registration_id or unregistered extra.
            Intent registrationIntentResponse = EventDataUtil.getExtra(Intent.class, message);
            RegistrationEvent event = new RegistrationEvent(registrationIntentResponse);

            switch (event.getEventType()) {
                case RegistrationEvent.REGISTER:
                    handleRegisterEvent(event);
                    break;
                case RegistrationEvent.UNREGISTER:
                    handleUnregisterEvent(event);
                    break;
                case RegistrationEvent.ERROR:
                    handleErrorEvent(event);
                    break;
                default:
                    // RegistrationEvent only ever sets the three handled types.
                    throw new RuntimeException("Not sure what event type this was: " + event.getEventType());
            }
        }
    };

    private void handleRegisterEvent(RegistrationEvent event) {
        // Once the ID is stored, isRegistered is true and later triggers skip registration. Any
        // earlier error is cleared.
        settings.put(Settings.PUSH_REGISTRATION_ID, event.getRegistrationId());
        settings.remove(Settings.PUSH_REGISTRATION_ERROR);
        publish("/google/push/registered", event);
    }

    private void handleUnregisterEvent(RegistrationEvent event) {
        // Clearing the ID lets the next trigger register again.
        settings.remove(Settings.PUSH_REGISTRATION_ID);
        settings.remove(Settings.PUSH_REGISTRATION_ERROR);
        publish("/google/push/unregistered", event);
    }

    private void handleErrorEvent(RegistrationEvent event) {
        if (StringUtil.equals(event.getError(), "SERVICE_NOT_AVAILABLE")) {
            LOGGER.error("Registration retry failure: " + event.getError());
            // A schedule request naming /google/push/register with 15000L is published, so the
            // retry goes back through the same checked callback.
            publish("/scheduler/schedule/create", new ScheduleRequest("/google/push/register", 15000L));
        } else {
            LOGGER.error("Registration non-retry failure: " + event.getError());
            // The stored error does not block later attempts, because shouldRegister checks only
            // the ID.
            settings.put(Settings.PUSH_REGISTRATION_ERROR, event.getError());
            publish("/google/push/failed", event);
        }
    }

    protected abstract boolean hasSessionKey();

    /**
     * Registration needs a session key and no stored ID. For example, a session with a stored ID
     * returns false.
     */
    protected boolean shouldRegister() {
        return hasSessionKey() && !isRegistered();
    }

    private boolean isRegistered() {
        return StringUtil.exists(settings.get(Settings.PUSH_REGISTRATION_ID));
    }

    private Callback onC2dmMessage = new Callback() {
        @Override
        public void notify(String eventType, EventData value) throws Exception {
            LOGGER.warn("Received a Google Push message!");

            // The push payload is not read. Subclasses override performWork, and by default it
            // publishes a ping signal.
            performWork();
        }
    };

    protected void performWork() {
        publish("/signals/ping");
    }

    private Callback sendViaReliableDelivery = new Callback() {
        @Override
        public void notify(String eventType, EventData message) throws Exception {
            // The republished RegistrationEvent is the extra. Wrapping it under DELIVERY_KEY
            // routes it to the sender feature's execute.
            RegistrationEvent event = EventDataUtil.getExtra(RegistrationEvent.class, message);
            ReliableDeliveryRequest rdRequest = new ReliableDeliveryRequest(AbstractGooglePushReliableDeliverySenderFeature.DELIVERY_KEY,
                    event, 1);

            publish("/delivery/enqueue", rdRequest);
        }
    };

    protected Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public KeyValueStore<String, String> getSettings() {
        return settings;
    }


    /**
     * Settings keys that the sender feature also reads and clears.
     */
    public static final class Settings {
        public static String PUSH_REGISTRATION_ID = "pushRegistrationId";
        public static String PUSH_REGISTRATION_ERROR = "pushRegistrationError";
    }
}
