package com.valdetec.devicecarbon.features;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets the account when the SIM serial or subscriber ID differs from the values saved on an
 * earlier run.
 */
public class VerifySimFeature extends Feature<DeviceCarbonConfiguration> {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(VerifySimFeature.class);
    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;
    private Callback verifySimSerialAndSubscriberIdUnchanged = new Callback() {
        @Override
        public void notify(String s, EventData data) throws Exception {
            LOGGER.debug("Validating Device Carbon Sim Serial and SubscriberId...");
            // get the saved values and the current values from the device
            String savedSimSerial = settings.get("SIM_SERIAL_NUMBER");
            String savedSubscriberId = settings.get("SUBSCRIBER_ID");
            // Both values can be null, for example when no SIM is present. A null current value
            // never causes a reset.
            String simSerial = ((TelephonyManager) ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            String subscriberId = ((TelephonyManager) ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();

            //in case we did not detect the sim serial and subscriber id before store them
            if(StringUtil.isNullOrEmpty(savedSimSerial)) {
            	// If the device also reports nothing, an empty value is stored and this step
            	// repeats on the next start.
            	settings.put("SIM_SERIAL_NUMBER", simSerial);
            	savedSimSerial = simSerial;
            }
            if(StringUtil.isNullOrEmpty(savedSubscriberId)) {
            	settings.put("SUBSCRIBER_ID", subscriberId);
            	savedSubscriberId = subscriberId;
            }
            
            // && binds tighter than ||. A value only counts as changed when the device reports a
            // non-empty value that differs from the saved one.
            if (!(StringUtil.isNullOrEmpty(simSerial)) && !(StringUtil.equals(savedSimSerial, simSerial))
                    || !(StringUtil.isNullOrEmpty(subscriberId)) && !(StringUtil.equals(savedSubscriberId, subscriberId))) {
                LOGGER.error(String.format("Validation complete: fail! Exception: changed sim serial (%s vs %s) or subscriberId (%s vs %s)",
                        savedSimSerial, simSerial,
                        savedSubscriberId, subscriberId));
                // The current values replace the saved ones after the reset, so the next start on
                // this SIM does not reset again.
                resetAccount();
                settings.put("SIM_SERIAL_NUMBER", simSerial);
                settings.put("SUBSCRIBER_ID", subscriberId);
            } else {
                LOGGER.debug("Validation complete: pass.");
            }
        }
    };

    @Override
    protected void onInit() {
        // The check runs once per app start.
        this.subscribe("/app/started", verifySimSerialAndSubscriberIdUnchanged);
    }

    private void resetAccount() {
        // The account is reset first, then the stored signature data for the context is removed.
        LOGGER.error("==> Resetting Device Carbon Account...");
        ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().reset();
        CarbonSignatureDataProvider.removeAll(((DeviceCarbonConfiguration) ((Application) this.parent).configuration).context);
    }
}
