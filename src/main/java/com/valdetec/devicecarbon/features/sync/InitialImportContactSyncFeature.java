package com.valdetec.devicecarbon.features.sync;

import android.app.Application;

import com.valdetec.app.Locale;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.contact.ContactInfo;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.contact.ContactInfoDataProvider;
import com.valdetec.format.Formatter;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PreferencesUtil;
import com.valdetec.util.StringUtil;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the device contacts and transmits them for carbon sync.
 */
public class InitialImportContactSyncFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    public static final String INITIAL_SYNC_EXECUTOR = "initial-sync";

    private static final Logger LOGGER = LoggerFactory.getLogger(InitialImportContactSyncFeature.class);

    @Inject
    Application application;

    @Inject
    private Locale locale;

    @Inject
    @Named("preferences")
    KeyValueStore<SignalServicePreferences, String> preferences;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Override
    protected void onInit() {
        subscribe("/signals/authenticated", this);
        subscribe("/account/contact/upload", this);
        subscribe("/app/started", this);
    }

    /**
     * The first event argument forces a refresh. A forced run skips every check in
     * shouldContactSync, including the pre-Eclair, already-synced and session-key checks.
     */
    public void notify(String uri, EventData eventData) throws Exception {
        final boolean forceRefresh = EventDataUtil.getBoolean(eventData, 0);

        if (!shouldContactSync() && !forceRefresh) {
            LOGGER.debug("Not syncing contacts; already synced or no session key yet.");
            return;
        }

        // Send work to executor
        publish("/work/execute", new Runnable() {
            public void run() {
                Collection<ContactInfo> contactInfos = getContactInfos(forceRefresh);
                if (contactInfos != null) {
                    publish("/carbon/transmit", getCarbonDescriptor(contactInfos), 4);
                }

                // Contacts are marked synced even when none were read, so later unforced events do
                // nothing.
                publish("/carbon/contact/synced");
                settings.put("contactsSynced", "true");
            }
        });
    }

    private Object getCarbonDescriptor(Collection<ContactInfo> contactInfos) {
        CarbonDescriptor carbonDescriptor = new CarbonDescriptor(CarbonAction.SYNC);
        carbonDescriptor.getContacts().addAll(contactInfos);
        return carbonDescriptor;
    }

    /**
     * Rewrites each mobile number in place with the region formatter. A number that fails to
     * format keeps its old value.
     */
    private void populateE164(Collection<ContactInfo> contactInfos) {
        Formatter<String> formatter = locale.getRegionCodeFormatter();
        for (ContactInfo contactInfo : contactInfos) {
            try {
                contactInfo.mobileNumber = formatter.format(contactInfo.getMobileNumber());
            } catch (Exception e) {
                LOGGER.error("Exception formatting? This wasn't in the spec!", e);
            }
        }
    }


    /**
     * Runs after E164 formatting, so the self contact matches only if the account number is stored
     * in the same form. Only the first match is removed.
     */
    private void removeSelfContact(Collection<ContactInfo> contactInfos) {
        String mobileNumber = parent.configuration.getAccount().getMobileNumber();

        ContactInfo selfContact = null;
        for (ContactInfo contactInfo : contactInfos) {
            if (StringUtil.equals(contactInfo.getMobileNumber(), mobileNumber)) {
                LOGGER.debug("Not syncing self contact: " + mobileNumber);
                selfContact = contactInfo;
                break;
            }
        }

        if (selfContact != null) {
            contactInfos.remove(selfContact);
        }
    }

    /**
     * Returns true only when the device is not pre-Eclair, contacts are not yet marked synced, a
     * signal-server client id exists and a session key is stored. A missing session key returns
     * false without a log line.
     */
    private boolean shouldContactSync() {

        if (DeviceCarbonUtil.isPreEclair()) {
            LOGGER.warn("Could not sync contacts as this is a pre Android 2.0 device");
            return false;
        } else {
            boolean alreadySync = PreferencesUtil.getBoolean(settings, "contactsSynced");
            if (alreadySync) {
                return false;
            } else {
                if (!isConnectedToSignalServer()) {
                    LOGGER.warn("Not importing contacts yet; not connected to signal server.");
                } else if (hasSessionKey()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isConnectedToSignalServer() {
        return StringUtil.exists(preferences.get(SignalServicePreferences.SUBSCRIBED_CLIENT_ID));
    }

    public Collection<ContactInfo> getContactInfos(boolean forceRefresh) {
        Collection<ContactInfo> contactInfos;

        // Forced runs take every contact with a phone number; unforced runs take only unique
        // active texters.
        if (forceRefresh) {
            contactInfos = ContactInfoDataProvider.listAllContactsWithPhoneNumber(parent.configuration.context);
        } else {
            contactInfos = ContactInfoDataProvider.listAllUniqueActiveTexters(parent.configuration.context);
        }

        if (contactInfos == null) {
            LOGGER.debug("No contact infos found.");
            return null;
        }

        populateE164(contactInfos);
        removeSelfContact(contactInfos);

        return contactInfos;
    }

    private boolean hasSessionKey() {
        return !StringUtil.isNullOrEmpty(settings.get("sessionKey"));
    }
}
