package com.valdetec.devicecarbon.features;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonDescriptorUtil;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.concurrency.BufferedRunnable;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.timers.Timer;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PreferencesUtil;
import com.valdetec.util.StringUtil;

import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors the call log and call state to the cloud. Finished calls become NOTIFY carbon messages.
 * A ringing phone gets a temporary unread message, which is marked read and deleted once the call
 * is answered or ends.
 */
public class PhoneCallSyncFeature extends Feature<DeviceCarbonConfiguration> implements com.valdetec.framework.pubsub.Callback {

    private static final long BUFFER_DURATION = 5000L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneCallSyncFeature.class);
    /**
     * Shared by sendRingingMessage and deleteRingingMessageIfPresent, so the update carries the
     * same body as the message it retracts.
     */
    private static final String RINGING_BODY = "-=call=-\n\nYour phone is ringing!";

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Inject
    @Named("sharedPreferences")
    KeyValueStore<String, Object> sharedPreferences;

    @Inject
    private Timer timer;

    /**
     * Highest call log _ID already handled; only rows with a larger id are synced.
     */
    private int lastCallId = 0;
    /**
     * Set while a ringing message is outstanding and cleared once it is retracted; null or empty
     * means there is nothing to delete.
     */
    private String currentCallHandsetKey;
    private String currentCaller;

    private BufferedRunnable bufferedRunnable;

    @Override
    protected void onInit() {
        subscribe("/app/started", this);
    }

    /**
     * Runs on /app/started: watches the call log, records the current highest id, then starts
     * listening for call state.
     */
    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true,
                new CallLogContentObserver(callLogChangeHandler));

        // Seeding after the observer is registered means existing history is never sent; only
        // calls logged after startup exceed lastCallId.
        seedLastCallId();

        // Listening for call states needs a thread with its own Looper
        new Thread() {
            @Override
            public void run() {
                try {
                    Looper.prepare();

                    // get the telephony manager
                    TelephonyManager telephony = (TelephonyManager) ((DeviceCarbonConfiguration) ((Application) parent).configuration).context
                            .getSystemService("phone");
                    // The listener is created after Looper.prepare so its callbacks are delivered
                    // on this thread. Looper.loop then blocks for the thread's lifetime.
                    telephony.listen(new IncomingPhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);

                    Looper.loop();
                }
                catch(Exception e) {
                    // A failure here leaves call alerts inactive for this run; call log sync is
                    // not affected.
                    LOGGER.error("Exception: " + e);
                }
            }
        }.start();
    }

    // Reads the shared preference first, falling back to the settings default and storing it.
    private boolean alertsEnabled() {
        String enabledString = StringUtil.toStringOrNull(sharedPreferences.get("PREF_KEY_CALL_ALERTS"));
        boolean enabled;

        if (StringUtil.exists(enabledString)) {
            enabled = Boolean.valueOf(enabledString);
        } else {
            enabled = PreferencesUtil.getBoolean(settings, "PHONE_CALL_ALERTS_ENABLED", true);
            sharedPreferences.put("PREF_KEY_CALL_ALERTS", enabled);
        }

        return enabled;
    }

    /**
     * Same lookup as alertsEnabled, for the call logging preference; the settings default is true.
     */
    private boolean callLoggingEnabled() {
        String enabledString = StringUtil.toStringOrNull(sharedPreferences.get("PREF_KEY_CALL_LOGGING"));
        boolean enabled;

        if (StringUtil.exists(enabledString)) {
            enabled = Boolean.valueOf(enabledString);
        } else {
            enabled = PreferencesUtil.getBoolean(settings, "PHONE_CALL_LOGGING_ENABLED", true);
            sharedPreferences.put("PREF_KEY_CALL_LOGGING", enabled);
        }

        return enabled;
    }

    /*
     * Buffered for a few seconds so that a burst of call log changes runs a single sync.
     */
    private void syncNewCallsToCloud() {
        // When a sync is skipped for a missing key or disabled logging, lastCallId is not
        // advanced. Those calls are still picked up by the next change that gets through.
        if (StringUtil.isNullOrEmpty(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()
                .getSessionKey())) {
            LOGGER.warn("Not syncing phone calls yet -- no sessionKey.");
        } else if (!callLoggingEnabled()) {
            LOGGER.warn("Phone Call Sync not enabled, not running.");
        } else {
            // Created once and reused, so every change within BUFFER_DURATION (5 s) shares one
            // pending run.
            if (bufferedRunnable == null) {
                bufferedRunnable = new BufferedRunnable(timer, syncRunnable, BUFFER_DURATION);
            }

            bufferedRunnable.run();
        }
    }

    /**
     * Scans the whole call log on each run and sends every call whose id exceeds lastCallId.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            LOGGER.debug("Checking for new calls to sync...");

            String[] projection  = null;
            String   selection   = null;
            String[] selectionArgs  = null;
            String   sortOrder   = CallLog.Calls._ID + " ASC"; // oldest first, as lastCallId only grows
            Cursor cursor = null;

            try {
                cursor = getCallLogCursor(projection, selection, selectionArgs, sortOrder);

                while (cursor.moveToNext()) {
                    PhoneCall phoneCall = getPhoneCall(cursor);

                    // Rows without an _ID cannot be compared with lastCallId.
                    if(phoneCall.getId() == null) {
                        LOGGER.warn("Null phone call id; skipping.");
                        continue;
                    }

                    // Only calls newer than the last synced one
                    if(lastCallId < Integer.parseInt(phoneCall.getId())) {
                        LOGGER.debug("New Phone call detected!\t" + phoneCall.getId() + "\t" + phoneCall.getNumber()
                                + "\t" + new Date(Long.valueOf(phoneCall.getDate())) + "\t" + phoneCall.getType() + "\t" + phoneCall.getDuration() + "s");
                        // lastCallId takes each synced id, so a later run does not send the same
                        // call again.
                        lastCallId = Integer.parseInt(phoneCall.getId());
                        syncToCloud(phoneCall);
                    }

                }
            } catch(Exception ex) {
                // Any failure, such as a null cursor or a non-numeric column, ends the scan; calls
                // synced before it stay recorded in lastCallId.
                LOGGER.debug("ERROR: " + ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Call log changes reach this handler from CallLogContentObserver, and each one asks for a
     * buffered sync.
     */
    private Handler callLogChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            syncNewCallsToCloud();
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            syncNewCallsToCloud();
        }
    };

    /**
     * Syncs a phone call to the cloud
     */
    private void syncToCloud(PhoneCall call) {
        // Example: an incoming 42-second call gives "-=call=-\n\nIncoming Phone Call\nDuration: 42
        // seconds". Missed calls get no duration line.
        String body = String.format("-=call=-\n\n%s Phone Call", call.getType());

        if (!StringUtil.equals(call.getType(), "Missed")) {
            body += String.format("\nDuration: %s seconds", call.getDuration());
        }

        // A fresh 5-character handset key per call makes each synced call a separate message. The
        // call log date is parsed as epoch milliseconds.
        CarbonDescriptor carbonDescriptor = CarbonDescriptorUtil.createCarbonDescriptor(
                CarbonAction.NOTIFY, // action
                StringUtil.equals(call.getType(), "Outgoing") ? CarbonTag.OUTGOING : CarbonTag.INCOMING, // A phone call is "incoming" if it's missed, incoming, or unknown
                call.getNumber(), // phoneNumber
                body, // fakeBody
                UUID.randomUUID().toString().substring(0, 5), // handsetKey
                ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(),
                Long.parseLong(call.getDate()) // timestamp
        );

        // Missed and unread if alerts are on, otherwise we leave as read
        if (alertsEnabled() && StringUtil.equals(call.getType(), "Missed")) {
            carbonDescriptor.getCarbonTags().add(CarbonTag.UNREAD);
        } else {
            carbonDescriptor.getCarbonTags().add(CarbonTag.READ);
        }

        // Priority 2; ringing alerts publish with 1 and their deletion with 3.
        parent.publish("/carbon/transmit", carbonDescriptor, 2);
    }

    /**
     * Maps the numeric TYPE column to a label. Any other type reads as "Unknown", and a
     * non-numeric value throws NumberFormatException.
     */
    private String getCallType(String typeInt) {
        return Integer.parseInt(typeInt) == CallLog.Calls.MISSED_TYPE ? "Missed" :
                Integer.parseInt(typeInt) == CallLog.Calls.OUTGOING_TYPE ? "Outgoing" :
                        Integer.parseInt(typeInt) == CallLog.Calls.INCOMING_TYPE ? "Incoming" :
                                "Unknown";
    }

    /**
     * All columns are read as strings; a NEW value above 0 marks the call as new.
     */
    private PhoneCall getPhoneCall(Cursor cursor) {
        return new PhoneCall(cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)),
                cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)),
                cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)),
                cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)),
                getCallType(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE))),
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NEW))) > 0 ? true : false
        );
    }

    /**
     * Leaves lastCallId at the largest _ID in the call log, or unchanged when the log is empty or
     * cannot be read.
     */
    private void seedLastCallId() {
        Cursor cursor = null;
        String[] projection  = null;
        String   selection   = null;
        String[] selectionArgs  = null;
        String   sortOrder   = CallLog.Calls.DEFAULT_SORT_ORDER;

        try {
            cursor = getCallLogCursor(projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                PhoneCall phoneCall = getPhoneCall(cursor);

                // A row that fails to parse stops the scan, keeping the largest id seen so far.
                int callId = Integer.parseInt(phoneCall.getId());

                if (lastCallId < callId) {
                    lastCallId = callId;
                }
            }
        } catch(Exception ex) {
            LOGGER.debug("ERROR: " + ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queries the full call log through the context's ContentResolver. A null result makes the
     * callers' loops throw, and they catch it.
     */
    private Cursor getCallLogCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)  {
        ContentResolver contentResolver = ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getContentResolver();

        return contentResolver.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * deliverSelfNotifications returns true, so changes flagged as self-changes also reach the
     * handler.
     */
    class CallLogContentObserver extends ContentObserver {
        public CallLogContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }

    /**
     * Also false when the configuration or account is missing, not only when the key is empty.
     */
    private boolean hasSessionKey() {
        return ((Application) parent).configuration != null
                && ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount() != null ?
                StringUtil.exists(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey()) :
                false;
    }

    private class IncomingPhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // With no session key or with alerts off, call states are ignored, so no ringing
            // message is sent or retracted.
            if (hasSessionKey() && alertsEnabled()) {
                switch (state) {
                    // Both hanging up and answering retract the ringing message.
                    case TelephonyManager.CALL_STATE_IDLE:
                        LOGGER.debug("IDLE");
                        deleteRingingMessageIfPresent();
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        LOGGER.debug("OFFHOOK");
                        deleteRingingMessageIfPresent();
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        LOGGER.debug("RINGING");
                        sendRingingMessage(incomingNumber);
                        break;

                    default:
                        break;
                }
            } else {
                LOGGER.debug("Ignoring call state changed -- Phone Call Alerts disabled or no sessionKey.");
            }
        }
    }

    /**
     * Remembers the caller and a new 5-character handset key so deleteRingingMessageIfPresent can
     * target this message. A second RINGING before the first is retracted replaces the key.
     */
    private void sendRingingMessage(String incomingNumber) {
        currentCallHandsetKey = UUID.randomUUID().toString().substring(0, 5);
        currentCaller = incomingNumber;

        CarbonDescriptor carbonDescriptor = CarbonDescriptorUtil.createCarbonDescriptor(
                CarbonAction.NOTIFY, // action
                CarbonTag.INCOMING,
                currentCaller, // phoneNumber
                RINGING_BODY, // fakeBody
                currentCallHandsetKey,
                ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(),
                System.currentTimeMillis() // timestamp
        );

        carbonDescriptor.getCarbonTags().add(CarbonTag.UNREAD);

        parent.publish("/carbon/transmit", carbonDescriptor, 1);
    }

    private void deleteRingingMessageIfPresent() {
        if (StringUtil.isNullOrEmpty(currentCallHandsetKey)) {
            LOGGER.debug("No ringing message to delete.");
        } else {
            LOGGER.debug("Deleting ringing message.");

            // Update this message to read + deleted.
            CarbonDescriptor carbonDescriptor = CarbonDescriptorUtil.createCarbonDescriptor(
                    // action
                    CarbonAction.UPDATE,
                    CarbonTag.INCOMING,
                    currentCaller, // phoneNumber
                    RINGING_BODY, // fakeBody
                    currentCallHandsetKey,
                    ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(),
                    System.currentTimeMillis() // timestamp
            );

            carbonDescriptor.getCarbonTags().add(CarbonTag.READ);
            carbonDescriptor.getCarbonTags().add(CarbonTag.DELETED);

            // Same caller, body and handset key as the ringing message, so this UPDATE applies to
            // it; priority 3.
            parent.publish("/carbon/transmit", carbonDescriptor, 3);

            // Cleared so the usual OFFHOOK-then-IDLE sequence sends only one update.
            currentCallHandsetKey = null;
        }
    }

    /**
     * One call log row, with every field kept as the string read from the cursor.
     */
    private class PhoneCall {
        private String id;
        private String number;
        private String date;
        private String duration;
        private String type;
        private boolean isNew;

        private PhoneCall(String id, String number, String date, String duration, String type, boolean isNew) {
            this.id = id;
            this.number = number;
            this.date = date;
            this.duration = duration;
            this.type = type;
            this.isNew = isNew;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getType() {
            return type;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
