/*
 * Groups Android device helpers: sending an SMS with sent and delivered callbacks, reading and
 * formatting the line number and SIM region, checking connectivity and airplane mode, probing
 * whether packages from a fixed map are installed, and caching the platform SDK level. sendSMS
 * registers two one-shot broadcast receivers and then hands the SMS manager pending intents. Each
 * pending intent carries a request-code extra, which lets a receiver ignore broadcasts that belong
 * to other sends. The phone-number helpers return null on failure instead of throwing. The package
 * map and the cached SDK level are static state shared by every caller.
 */
package com.valdetec.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Consider renaming this to reflect Android more. I think DeviceUtil would be great. 
 * 
 *
 */
public class PhoneUtil {

    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_WIMAX = "wimax";
    public static final String NETWORK_MOBILE = "mobile";

    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneUtil.class);

    private PhoneUtil() {
    }

    /**
     * These codes are the keys of the package map, and isDeviceCarbonAvailable accepts only them
     * as its seed.
     */
    public static final class Device {
        public static final int GENERIC = -1;
        public static final int SIDECKICK = 1;
        public static final int TMOBILE = 2;
    }

    /**
     * SDK_VERSION_3 is the floor that getSDKVersion clamps to, and SDK_VERSION_7 is the threshold
     * isPreEclair compares against.
     */
    public static final int SDK_VERSION_8 = 8;
    public static final int SDK_VERSION_7 = 7;
    public static final int SDK_VERSION_4 = 4;
    public static final int SDK_VERSION_3 = 3;

    /**
     * Maps a Device code to a package name; it is filled once in the static block and read by
     * isDeviceCarbonAvailable.
     */
    private static final Map<Integer, String> DEVICECARBON_PACKAGE_MAPPING = new HashMap<Integer, String>();

    /**
     * Second T-Mobile package. It shares Device.TMOBILE with the mapping and is probed separately.
     */
    private static final String DEVICECARBON_TMO_PACKAGE = "com.valdetec.devicecarbon.tmo";

    static {
        DEVICECARBON_PACKAGE_MAPPING.put(Device.GENERIC, "com.valdetec.devicecarbon");
        DEVICECARBON_PACKAGE_MAPPING.put(Device.SIDECKICK, "com.valdetec.devicecarbon.sidekick");
        DEVICECARBON_PACKAGE_MAPPING.put(Device.TMOBILE, "com.valdetec.devicecarbon.tmo");
        // This uses the same key as the line above, so the HashMap keeps only this later value for
        // Device.TMOBILE, and the map ends with three entries.
        DEVICECARBON_PACKAGE_MAPPING.put(Device.TMOBILE, "com.valdetec.devicecarbon.tmobile");
    }

    /**
     * @param context           Manadatory java param. Cant be null
     * @param phoneNumber       Mobile Number where you want to send the message
     * @param message           Message to sent
     * @param sentRequestCode   You'll get notifications the message is sent with this request code
     * @param deliverRequestCode You'll get notifications the message is delivered with this request code
     * @param callback          For the sent and deliver notifications
     * @throws Exception
     */
    public static void sendSMS(final Context context, final String phoneNumber, final String message, final int sentRequestCode, final int deliverRequestCode, final ISendSmsCallback callback) throws Exception {

        // Context and phone number are required. The message is not checked here, and a null
        // callback is allowed because each branch below tests it.
        if (context == null || StringUtil.isNullOrEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Invalid params: context or phone number are null");
        }

        // we should check when this is sent
        BroadcastReceiver sentMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent intent) {
                // Every send registers for the same action string, so this receiver also sees the
                // broadcasts of other sends. Comparing the request-code extra, which defaults to
                // -1 when absent, drops those broadcasts and leaves this receiver registered for
                // its own.
                if (intent.getIntExtra(EXTRA_REQUEST_CODE, -1) != sentRequestCode) {
                    return;
                }
                // getResultCode is the code the SMS layer set on the sent broadcast. Each listed
                // SmsManager error gets its own message, and any other non-OK code gets a generic
                // failure.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (callback != null) {
                            callback.onSent(true, "SMS sent");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        if (callback != null) {
                            callback.onSent(false, "Failed to send the SMS: Generic failure");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        if (callback != null) {
                            callback.onSent(false, "Failed to send the SMS: No service");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        if (callback != null) {
                            callback.onSent(false, "Failed to send the SMS: Null PDU");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        if (callback != null) {
                            callback.onSent(false, "Failed to send the SMS: Radio OFF");
                        }
                        break;
                    default:
                        if (callback != null) {
                            callback.onSent(false, "Failed to send the SMS");
                        }
                        break;
                }
                // Unregisters after its own broadcast, so each receiver handles only one result.
                _context.unregisterReceiver(this);
            }
        };
        // Registering before the send means a listener exists before any result broadcast can
        // arrive.
        context.registerReceiver(sentMessageReceiver, new IntentFilter(SMS_SENT_ACTION));

        // we should check when this is delivered
        BroadcastReceiver deliveredMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent intent) {
                if (intent.getIntExtra(EXTRA_REQUEST_CODE, -1) != deliverRequestCode) {
                    return;
                }
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (callback != null) {
                            callback.onDelivered(true, "SMS delivered");
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (callback != null) {
                            callback.onDelivered(false, "Failed to deliver the SMS");
                        }
                        break;
                    default:
                        if (callback != null) {
                            callback.onDelivered(true, "SMS delivered");
                        }
                        break;
                }
                // Like the sent receiver, this one removes itself after handling its own request
                // code, so it fires once per send.
                _context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(deliveredMessageReceiver, new IntentFilter(SMS_DELIVERED_ACTION));

        // The request code is used both as the PendingIntent request code and as the extra. Extras
        // alone do not make PendingIntents distinct, so different codes are needed to get separate
        // intents.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, sentRequestCode,
                new Intent(SMS_SENT_ACTION).putExtra(EXTRA_REQUEST_CODE, sentRequestCode), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, deliverRequestCode,
                new Intent(SMS_DELIVERED_ACTION).putExtra(EXTRA_REQUEST_CODE, deliverRequestCode), 0);

        //Send SMS
        SmsManager sms = SmsManager.getDefault();
        // If sendTextMessage throws, neither broadcast will come, so both receivers are
        // unregistered before rethrowing; otherwise they would stay attached to the context.
        try {
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        } catch (RuntimeException e) {
            context.unregisterReceiver(sentMessageReceiver);
            context.unregisterReceiver(deliveredMessageReceiver);
            throw e;
        }
    }

    /**
     * All sends share these two action strings; only the EXTRA_REQUEST_CODE value tells one send's
     * broadcasts from another's.
     */
    public static final String SMS_SENT_ACTION = "com.valdetec.sms.SENT";
    public static final String SMS_DELIVERED_ACTION = "com.valdetec.sms.DELIVERED";
    private static final String EXTRA_REQUEST_CODE = "com.valdetec.sms.REQUEST_CODE";

    /**
     * Both methods are called from BroadcastReceiver.onReceive, which runs on the main thread by
     * default, once for the matching sent result and once for the matching delivery result.
     */
    public static interface ISendSmsCallback {
        public void onSent(boolean succeed, String message);

        public void onDelivered(boolean succeed, String message);
    }

    /**
     * @param context
     * @return
     * @deprecated Was used to get the mobile number from the chip.
     */
    @Deprecated
    public static String getUsersPhoneNumber(Context context) {
        final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The line number is first passed through StringUtil.safeCleanMobileNumber. A '+' is then
        // prefixed when more than ten characters remain and none is present: a cleaned 15551234567
        // becomes +15551234567, while a ten-character 5551234567 is returned unchanged.
        String mobileNumber = StringUtil.safeCleanMobileNumber(mTelephonyMgr.getLine1Number());
        if (mobileNumber.length() > 10 && !StringUtil.contains(mobileNumber, "+")) {
            mobileNumber = StringUtil.join("+", mobileNumber);
        }

        return mobileNumber;
    }

    /**
     * This needs the SIM region from getRegionCode. A null or empty region, or an exception at any
     * step, returns null.
     */
    public static String getE164MobileNumber(Context context) {

        final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String rawMobileNumber = null;

        try {
            String countryCode = getRegionCode(context);
            if (!StringUtil.isNullOrEmpty(countryCode)) {
                String mobileNumber = mTelephonyMgr.getLine1Number();

                rawMobileNumber = InternationalNumberUtil.getE164Number(mobileNumber, countryCode);
            }
        } catch (Exception e) {
        }

        return rawMobileNumber;
    }

    /**
     * This works like the overload above but takes the region from the caller and skips the SIM
     * lookup; any exception still returns null.
     */
    public static String getE164MobileNumber(Context context, String countryCode) {

        final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String rawMobileNumber = null;

        try {
            String mobileNumber = mTelephonyMgr.getLine1Number();

            rawMobileNumber = InternationalNumberUtil.getE164Number(mobileNumber, countryCode);
        } catch (Exception e) {
        }

        return rawMobileNumber;
    }

    public static String getRegionCode(Context context) {

        String countryCode = null;
        try {
            final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The ISO code is upper-cased so that it matches region codes such as "US", which
            // getMobileNumberPromptHintText compares against. Any exception, including a null from
            // getSimCountryIso, leaves the result null.
            countryCode = mTelephonyMgr.getSimCountryIso().toUpperCase();
        } catch (Exception e) {
        }

        return countryCode;
    }


    public static String getMobileNumberPromptHintText(final String countryCode) {

        String hintText = "";

        // For US the hint is a fixed ten-digit string with no '+'. Other regions get the library's
        // example number in E.164 form, and a region the library does not know leaves the empty
        // string.
        if (StringUtil.equals(countryCode, "US")) {

            return "2068675309";

        } else {
            Phonenumber.PhoneNumber hintPhoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(countryCode);

            if (hintPhoneNumber != null) {
                hintText = PhoneNumberUtil.getInstance().format(hintPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        }

        return hintText;
    }

    /**
     * Returns mobile device identifier.
     */
    public static String getPhoneIdentifier(Context context) {

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Any phone type other than CDMA, including none, returns the SIM serial number; only CDMA
        // returns getDeviceId.
        if (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            //GSM or SIP
            return tManager.getSimSerialNumber();

        } else {
            //CDMA
            return tManager.getDeviceId();
        }
    }

    public static boolean isInternetAvailable(final Context context) {

        if (context != null) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // This returns true only when an active network exists and reports both connected and
            // available. A null context or a null ConnectivityManager gives false.
            if (conn != null &&
                    conn.getActiveNetworkInfo() != null &&
                    conn.getActiveNetworkInfo().isConnected() &&
                    conn.getActiveNetworkInfo().isAvailable()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNetworkConnected(final NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Intent intent) {
        // Only CONNECTIVITY_ACTION broadcasts are considered, and any other action gives false.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

            // A reason of "dataDisabled" counts as disconnected whatever the reported state.
            // Otherwise the result is whether the attached NetworkInfo is in the CONNECTED state.
            boolean isDataDisabled = (reason != null && reason.equals("dataDisabled"));

            if (!isDataDisabled) {
                return networkInfo.getState().equals(NetworkInfo.State.CONNECTED);
            }
        }
        return false;
    }


    public static boolean isDeviceCarbonAvailable(Context context, int seed) {

        // The seed must be one of the map's Device codes, or the answer is false. Past this check
        // the seed has no further effect: every mapped package is probed, then
        // DEVICECARBON_TMO_PACKAGE, and the first one found gives true.
        if (context == null || !DEVICECARBON_PACKAGE_MAPPING.containsKey(seed)) {
            return false;
        }

        Iterator<Integer> iterator = DEVICECARBON_PACKAGE_MAPPING.keySet().iterator();

        while (iterator.hasNext()) {
            Integer key = iterator.next();
            String packageName = DEVICECARBON_PACKAGE_MAPPING.get(key);

            if (exists(context, packageName)) {
                return true;
            }
        }

        return exists(context, DEVICECARBON_TMO_PACKAGE);
    }

    private static boolean exists(Context context, String packageName) {

        try {
            // A package counts only if it can be opened with its code and its class loader finds
            // com.valdetec.devicecarbon.Constants. Passing false to forName loads the class
            // without running its static initializers. A missing package or a missing class gives
            // false.
            Context deviceCarbon = context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);

            Class.forName("com.valdetec.devicecarbon.Constants", false, deviceCarbon.getClassLoader());

            return true;
        } catch (ClassNotFoundException e) {
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * A value of 0 means the SDK level has not been read yet; getSDKVersion fills it on the first
     * call and returns the cached value after that.
     */
    private static int SDK_VERSION = 0;

    /**
     * Returns the SDK of the API
     *
     * @return SDK version number or {@link #SDK_VERSION_3} if it cannot be determined
     */
    public static int getSDKVersion() {

        if (SDK_VERSION == 0) {
            try {
                // Build.VERSION.SDK is a string. An unparsable value, or one below 3, is clamped
                // to 3; for example, "2" becomes 3.
                SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);
            } catch (NumberFormatException nfe) {
                SDK_VERSION = SDK_VERSION_3;
            }

            if (SDK_VERSION < SDK_VERSION_3) {
                SDK_VERSION = SDK_VERSION_3;
            }
        }

        return SDK_VERSION;
    }

    /**
     * Determines whether the build we're running on is before
     * android 2.1
     *
     * @return true if before android 2.1, false otherwise
     */
    public static boolean isPreEclair() {
        // Because getSDKVersion never returns less than 3, this is true only for levels 3 through
        // 6.
        return getSDKVersion() < SDK_VERSION_7;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The setting is read with a default of 0, so any non-zero stored value means airplane
        // mode is on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
}
