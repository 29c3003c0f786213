/*
 * Static wrappers around Android system services. They cover connectivity and telephony checks,
 * alarm scheduling through PendingIntents that start a service, removal of content observers, and
 * reading or toggling airplane mode through system settings. Each method looks up its service from
 * the given Context on every call and keeps no state. All scheduling and cancelling goes through
 * getPendingIntent, so a schedule and its cancel refer to the same alarm only when they pass an
 * equal intent and the same flags value.
 */
package com.valdetec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries generic/repetitive java to perform a good number of the basic Android operations.
 */
public class AndroidUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidUtil.class);

    public static boolean hasPhoneAccess(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a telephony radio report PHONE_TYPE_NONE, so this is false for them.
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and that value is passed on
        // as is to PhoneUtil.isNetworkConnected.
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        return PhoneUtil.isNetworkConnected(networkInfo);
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isWifi(Context context) {
        // Asks about the Wi-Fi network type alone, not about which network is active, so isWifi
        // and isMobile can both report connected.
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return PhoneUtil.isNetworkConnected(networkInfo);
    }

    public static boolean isWimax(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        return PhoneUtil.isNetworkConnected(networkInfo);
    }

    public static boolean isMobile(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return PhoneUtil.isNetworkConnected(networkInfo);
    }

    public static boolean isNetworkRoaming(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        // Reflects the roaming state of the current mobile network registration, not of Wi-Fi.
        return telephonyManager.isNetworkRoaming();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static PendingIntent getWakeIntent(Context context, Intent intent, int flags) {
        // The flags argument becomes the PendingIntent request code, and the PendingIntent flags
        // are always 0, so this builds the same PendingIntent as getPendingIntent.
        return PendingIntent.getService(context, flags, intent, 0);
    }

    public static Intent getIntent(Context context, Class<? extends Service> classz, String action) {
        Intent intent = new Intent(context, classz);
        intent.setAction(action);
        return intent;
    }

    public static void schedule(Context context, Intent wakeIntent, Date exitDate) {
        // Delegates with flags 0, so the alarm can be cancelled later by calling cancelSchedule
        // with flags 0 and an equal intent.
        schedule(context, wakeIntent, exitDate, 0);
    }

    public static void schedule(Context context, Intent wakeIntent, Date exitDate, int flags) {
        AlarmManager alarmManager = getAlarmManager(context);

        // The flags value is the request code here. For example, scheduling with 3 and with 5
        // creates two separate alarms for the same intent.
        PendingIntent pi = getPendingIntent(context, wakeIntent, flags);
        // RTC_WAKEUP reads exitDate as wall-clock milliseconds and wakes the device when due.
        // Setting again with an equal PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, exitDate.getTime(), pi);
    }

    public static void cancelSchedule(Context context, Intent wakeIntent, int flags) {
        AlarmManager alarmManager = getAlarmManager(context);

        // Cancelling matches on intent and request code. For example, an alarm scheduled with
        // flags 3 stays active if this is called with flags 0.
        PendingIntent pi = getPendingIntent(context, wakeIntent, flags);
        alarmManager.cancel(pi);
    }

    public static void scheduleRecurring(Context context, Intent wakeIntent, long startTime, long intervalInMillis, int flags) {
        // startTime is epoch milliseconds. It is wrapped in a Date only to reuse the overload
        // below, which unwraps it again.
        scheduleRecurring(context, wakeIntent, new Date(startTime), intervalInMillis, flags);
    }

    public static void scheduleRecurring(Context context, Intent wakeIntent, Date startDate, long intervalInMillis, int flags) {
        AlarmManager alarmManager = getAlarmManager(context);

        PendingIntent pi = getPendingIntent(context, wakeIntent, flags);

        // The first trigger is at startDate, and later triggers follow every intervalInMillis
        // until the alarm is cancelled with the same intent and flags.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startDate.getTime(), intervalInMillis, pi);
    }

    public static PendingIntent getPendingIntent(Context context, Intent intent, int flags) {
        return PendingIntent.getService(context, flags, intent, 0);
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        // Each missing piece makes the method return silently instead of throwing, so it can be
        // called while tearing down when the context or observer may be gone.
        if (context == null) {
            return;
        }

        if (context.getContentResolver() == null) {
            return;
        }

        if (observer == null) {
            return;
        }

        try {
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable e) {
            // Swallow this, incase the observer is borked and/or unregistered already.
        }
    }

    public static boolean isAirplaneModeActive(Context context) {
        // A missing setting defaults to 0, which is read as off. Any non-zero value counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static void setAirplaneMode(Context context, boolean status) {
        boolean isAirplaneModeOn = isAirplaneModeActive(context);

        // When the current state already equals the requested one, nothing is written and no
        // broadcast is sent.
        if (isAirplaneModeOn && status) {
            return;
        } else if (!isAirplaneModeOn && !status) {
            return;
        } else if (isAirplaneModeOn && !status) {
            // The setting is written first and then ACTION_AIRPLANE_MODE_CHANGED is broadcast, so
            // receivers that re-read the setting see the new value.
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The "state" extra carries 0 for off and 1 for on, matching the value written to the
            // setting.
            intent.putExtra("state", 0);
            context.sendBroadcast(intent);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);

            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", 1);
            context.sendBroadcast(intent);
        }
    }
}
