package com.valdetec.devicecarbon;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.contact.ContactInfo;
import com.valdetec.devicecarbon.settings.CarbonSettings;
import com.valdetec.devicecarbon.settings.CarbonSettingsDataProvider;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.format.Formatter;
import com.valdetec.mms.dto.Mms;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DynamicServiceInjectionUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class DeviceCarbonUtil {

    public static final int SDK_VERSION_3 = 3;

    public static final int SDK_VERSION_4 = 4;

    public static final int SDK_VERSION_7 = 7;

    public static final int SDK_VERSION_8 = 8;

    private final static org.slf4j.Logger LOGGER = LoggerFactory
            .getLogger(DeviceCarbonUtil.class);

    public static final String HANDSET_KEY_START = "mms:/";

    static final String alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

    /**
     * Static Set that has all the known ZW numbers such that when there's an
     * incoming message originated from the network gets filtered out.
     */
    public static final Set<String> KNOWN_VALDETEC_NUMBERS =
            new TreeSet<String>(Arrays.asList(Constants.GENERIC_SELF_THREAD_SHORT_CODE,
                    "20000000",
                    "20000001",
                    Constants.TMO_SELF_THREAD_SHORT_CODE,
                    "8455550100",
                    "+8455550100",
                    "2065550101",
                    "12065550101",
                    "+12065550101",
                    "2065550102",
                    "12065550102",
                    "+12065550102"));

    public static boolean shouldAnnounceToLocalDevice(String address) {
        return !StringUtil.equalsIgnoreCase(address,
                Constants.TMO_SELF_THREAD_SHORT_CODE);
    }

    public static int getSDKVersion() {
        if (0 == SDK_VERSION) {
            try {
                SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);
            } catch (NumberFormatException e) {
                SDK_VERSION = SDK_VERSION_3;
            }
            if (SDK_VERSION < SDK_VERSION_3) {
                SDK_VERSION = SDK_VERSION_3;
            }
        }
        return SDK_VERSION;
    }

    private static int SDK_VERSION = 0;

    public static boolean isPreEclair() {
        return getSDKVersion() < SDK_VERSION_7;
    }

    public static boolean isControlMessage(String body) {
        for (String m : CONTROL_MESSAGES) {
            if (body.startsWith(m)) {
                return true;
            }
        }
        return false;
    }

    private static final List<String> CONTROL_MESSAGES = new ArrayList<String>();

    static {
        CONTROL_MESSAGES.add("OZMAIL");
        CONTROL_MESSAGES.add("VZWNMN:");
    }

    public static boolean isDotCommand(String body) {

        return body != null && body.startsWith(".") && !body.startsWith("...");

    }

    public static String getNormalizedBody(String body) {

        if (StringUtil.isNullOrEmpty(body)) {

            return null;

        }

        if (body.startsWith("//")) {

            return body.substring(2);

        }

        return body;

    }

    public static boolean isMmsCarbonDescriptor(CarbonDescriptor carbonDescriptor) {
        boolean isMms = CarbonUtil.isMms(carbonDescriptor);
        if (!isMms) {
            String handsetKey = carbonDescriptor.getHandsetKey();
            isMms = isMmsHandsetKey(handsetKey);
        }

        if (!isMms) {
            String cc = carbonDescriptor.getCc();
            if (!StringUtil.isNullOrEmpty(cc)) {
                isMms = true;
            }
        }

        return isMms;
    }

    public static boolean isMmsHandsetKey(String handsetKey) {
        if (handsetKey != null) {
            if (handsetKey.startsWith(HANDSET_KEY_START)) {
                return true;
            }
        }
        return false;
    }

    public static String createMmsHandsetKey(Mms mmsObject) {
        String handsetKey;
        if (mmsObject == null) {
            handsetKey = null;
        } else {
            long id = mmsObject.getId();
            handsetKey = createMmsHandsetKey(id);
        }
        return handsetKey;
    }

    public static String createMmsHandsetKey(long id) {
        return HANDSET_KEY_START + id;
    }

    public static String createSmsHandsetKey(String friendHandset, String body) {
        return RandomHash(friendHandset, body);
    }

    /**
     * Create a hash using the provided parameters. The algorithm to this
     * hash is simple. [To | From] + Body -> Hash
     *
     * @param toOrFrom The target[s] or source
     * @param body     The body of the message
     * @return A hash for the aforementioned parameters
     * @see String#hashCode()
     */
    public static String SmyersHash(String toOrFrom, String body) {
        return Hash(toOrFrom + body);
    }

    /**
     * Creates a hash from the given string
     *
     * @param string the string
     * @return the hash
     * @see String#hashCode()
     * @see Integer#toHexString(int)
     */
    public static String Hash(String string) {
        if (StringUtil.isNullOrEmpty(string)) {
            return null;
        }

        String hash = Integer.toHexString(string.hashCode());

        // drop the start
        if (hash.length() > 4) {
            hash = hash.substring(hash.length() - 4);
        }

        return hash;
    }

    /**
     * Obfuscate the string into a hex string
     *
     * @param string The string
     * @return Hex string for debug purposes
     */
    public static String obfuscate(String string) {
        if (StringUtil.isNullOrEmpty(string)) {
            return null;
        }

        return Integer.toHexString(string.hashCode());
    }

    /**
     * Hash a string having the five random characters using the alphabet.
     * The parameters are not used.
     */
    public static String RandomHash(String toOrFrom, String body) {
        StringBuilder sb = new StringBuilder();
        int charCount = 5;
        for (int x = 0; x < charCount; x++) {
            double tmpRand = Math.random() * alphabet.length();
            int asciiCode = (int) tmpRand;
            sb.append(alphabet.charAt(asciiCode));
        }
        return sb.toString();
    }

    /**
     * Returns a boolean flag value if the given source address is originated from the network
     */
    public static boolean isFromValdetecNetwork(String sourceAddress) {
        return KNOWN_VALDETEC_NUMBERS.contains(sourceAddress);
    }

    /**
     * Sends broadcast to the system and gets another application(s) to get the intent and get the
     * message body and source address in particular
     * @param context the context
     * @param body the message body
     * @param sourceAddress the source address
     */
    public static void sendBroadcastIntent(Context context, String body,
                                           String sourceAddress, String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra(Constants.ExtraKeys.BODY, body);
        broadcastIntent.putExtra(Constants.ExtraKeys.SRC_ADDRESS, sourceAddress);
        context.sendBroadcast(broadcastIntent);
        LOGGER.debug("==> Broadcast Intent <" + action + "> Sent");
    }

    /**
     * Retrieves the boolean value on whether the device carbon is on or off.
     * @param context the context
     * @param carbonSettings the settings of the device carbon
     */
    public static boolean isDeviceCarbonOn(Context context,
                                           KeyValueStore<String, String> carbonSettings) {
        final String isOn = carbonSettings.get(Constants.IS_ON);

        boolean val;

        if (StringUtil.isNullOrEmpty(isOn)) {
            val = isDeviceCarbonOnByDefault(context);

            LOGGER.warn("No carbon setting for on/off. Found carbon was " +
                    val + " by default on/off settings");

            // fall back to default implementation if no ON property is found
            carbonSettings.put(Constants.IS_ON, String.valueOf(val));
        } else {
            LOGGER.debug("Found carbon was on: " + isOn);
            val = Boolean.parseBoolean(isOn);
        }

        return val; // on or off
    }

    public static boolean isDeviceCarbonOnByDefault(Context context) {
        // Generic
        String carrier = getCarrierNameFromBuild(context);

        final Constants.Carrier currentCarrier = Constants.Carrier.valueOf(carrier);

        switch (currentCarrier) {
            case ATT:
                break;
            case Tmo:
                break;
            case Sprint:
                break;
            case Verizon:
                break;
            case CellSouth:
                break;
            case USCell:
                break;
            case Valdetec:
                break;
            case SouthernWine:
                break;
            default:
                break;
        }

        // defaults to ON
        return true;
    }

    public static String getCarrierNameFromBuild(Context context) {
        return context.getString(R.string.carrier);
    }

    /**
     * Determines if the carrier on the device requires a read/delete sync of the data.
     * 
     * @param context the context
     */
    public static boolean isDeviceRequiresManualReadDeleteSync(Context context) {
        // Generic
        String carrier = getCarrierNameFromBuild(context);

        final Constants.Carrier currentCarrier = Constants.Carrier.valueOf(carrier);

        // no read sync for southern wine
        if (Constants.Carrier.SouthernWine.equals(currentCarrier)) {
            return false;
        }

        Constants.Handset handset = DeviceCarbonUtil.getCurrentHandset(context);

        switch (handset) {
            case Sidekick:
            case GT2:
            case Hercules:
                return false;
            case Flip:
                return false;
            case Doubleshot:
                return false;
            case Ancora:
                return false;
            case Other:
                return true;
            default:
                return true;
        }
    }

    /**
     * Determines if the carrier on the device requires a non-read/non-delete sync of the outbound
     * messages
     * 
     * @param context the context
     */
    public static boolean isDeviceRequiresManualOutboundCaptureSync(Context context) {
        // Generic
        String carrier = getCarrierNameFromBuild(context);

        final Constants.Carrier currentCarrier = Constants.Carrier.valueOf(carrier);

        // no outbound capture sync for southern wine
        if (Constants.Carrier.SouthernWine.equals(currentCarrier)) {
            return false;
        }

        Constants.Handset handset = DeviceCarbonUtil.getCurrentHandset(context);

        switch (handset) {
            case Sidekick:
                return true;
            case GT2:
                return true;
            case Hercules:
                return true;
            case Flip:
                return false;
            case Doubleshot:
                return false;
            case Ancora:
                return true;
            case Other:
                return true;
            default:
                return true;
        }
    }

    public static String getSmsTransportShortCode(Context context) {
        String carrier = getCarrierNameFromBuild(context);
        CarbonSettings carbonTransport =
                CarbonSettingsDataProvider.getCarbonSettingsByKey(context, carrier);

        if (carbonTransport == null || StringUtil.isNullOrEmpty(carbonTransport.getValue())) {
            carbonTransport = CarbonSettingsDataProvider.updateOrCreate(context,
                    carrier,
                    Constants.GENERIC_SELF_THREAD_SHORT_CODE);
        }

        String shortCodeTransport = carbonTransport.getValue();

        LOGGER.debug("detected that the current transport code is: " + shortCodeTransport);

        return shortCodeTransport;
    }

    public static Class getServiceClass(Context context) {

        return DynamicServiceInjectionUtil.getServiceClassByMetaData(context);
    }

    public static Constants.Handset getCurrentHandset(Context context) {
        CarbonSettings setting =
                CarbonSettingsDataProvider.getCarbonSettingsByKey(context,
                        Constants.KEY_ACTIVE_HANDSET);
        if (setting == null || StringUtil.isNullOrEmpty(setting.getValue())) {
            setting = CarbonSettingsDataProvider.updateOrCreate(context,
                    Constants.KEY_ACTIVE_HANDSET,
                    Constants.Handset.Other.toString());
        }

        return Constants.Handset.valueOf(setting.getValue());
    }

    public static void toE164Format(Formatter<String> phoneFormatter,
            CarbonDescriptor descriptor) {

        String friendHandset = descriptor.getFriendHandset();

        if (!StringUtil.isNullOrEmpty(friendHandset)) {

            try {

                descriptor.setFriendHandset(phoneFormatter.format(friendHandset));

            } catch (Exception ex) {

                // nom nom nom

            }

        }

        String sourceHandset = descriptor.getSourceHandset();

        if (!StringUtil.isNullOrEmpty(sourceHandset)) {

            try {

                descriptor.setSourceHandset(phoneFormatter.format(sourceHandset));

            } catch (Exception ex) {

                // nom nom nom

            }

        }

        String destinationHandset = descriptor.getDestinationHandset();

        if (!StringUtil.isNullOrEmpty(destinationHandset)) {

            try {

                descriptor.setDestinationHandset(phoneFormatter.format(destinationHandset));

            } catch (Exception ex) {

                // nom nom nom

            }

        }

        String subscriberHandset = descriptor.getSubscriberHandset();

        if (!StringUtil.isNullOrEmpty(subscriberHandset)) {

            try {

                descriptor.setSubscriberHandset(phoneFormatter.format(subscriberHandset));

            } catch (Exception ex) {

                // nom nom nom

            }

        }

        if (CollectionUtil.exists(descriptor.getContacts())) {

            for (ContactInfo contactInfo : descriptor.getContacts()) {

                try {

                    contactInfo.mobileNumber = phoneFormatter.format(contactInfo.mobileNumber);

                } catch (Exception ex) {

                    // nom nom nom

                }

            }

        }

    }

    public static void toE164Format(Formatter<String> phoneFormatter,
            CarbonSignature carbonSignature) {

        String friendHandset = carbonSignature.getFriendHandset();

        if (!StringUtil.isNullOrEmpty(friendHandset)) {

            try {

                carbonSignature.setFriendHandset(phoneFormatter.format(friendHandset));

            } catch (Exception ex) {

                // nom nom nom

            }

        }
    }

}
