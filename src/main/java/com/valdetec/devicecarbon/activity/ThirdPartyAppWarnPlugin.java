/*
 * Warns the user, each time the host activity resumes, about installed apps whose SMS_RECEIVED
 * receivers may take incoming texts. onResume asks the package manager for those receivers, drops
 * those below the maximum priority and those whose process name matches the allowed list, and
 * stores readable names in the apps field, which warn then renders into a dialog. At most one
 * dialog exists at a time, because warn and onStop both dismiss the current one. Tapping Okay
 * while no session key is stored re-enables SMS verification if it was off and publishes a session
 * request on the host's broker.
 */
package com.valdetec.devicecarbon.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.ActivityPluginHost;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPartyAppWarnPlugin<TConfiguration extends DeviceCarbonConfiguration> extends DeviceCarbonActivityPlugin<ApplicationAwareActivity, TConfiguration> {

    private static final String HANDCENT_DISABLE = "Handcent\n" +
            "To disable: Handcent Settings > Application Settings > Default Messaging application, Disable.";
    private static final String GOSMS_DISABLE = "Go SMS\n" +
            "To disable: GoSMS Settings > Message Notification > Set 'Disable other message notification' to OFF.";
    private static final String HANGOUTS_DISABLE = "Google Hangouts\n" +
            "To disable: Hangouts Settings > SMS > Uncheck 'Turn on SMS'.";
    private static final Logger LOGGER = LoggerFactory.getLogger(ThirdPartyAppWarnPlugin.class);

    /**
     * Integer.MAX_VALUE, 2147483647, is the only receiver priority that getSmsListeners goes on to
     * inspect.
     */
    public static final int MAX_PRIORITY = Integer.MAX_VALUE;

    /**
     * Substrings matched against lowercased process names; any match excuses the receiver.
     */
    private static final Set<String> LEGIT_APPS = new HashSet<String>();
    /**
     * Maps a substring of a process name to the text shown for it, often with steps to turn off
     * the app's SMS handling; matching is case-sensitive.
     */
    private static final Map<String, String> BAD_APPS = new HashMap<String, String>();

    static {
        LEGIT_APPS.add("devicecarbon");
        LEGIT_APPS.add("com.htc");
        LEGIT_APPS.add("com.aetherpal");
        LEGIT_APPS.add("att");
        LEGIT_APPS.add("tmo");
        LEGIT_APPS.add("vzw");
        LEGIT_APPS.add("verizon");
        LEGIT_APPS.add("vznav");
        LEGIT_APPS.add("sprint");
        LEGIT_APPS.add("symantec.mobilesecurity");
        LEGIT_APPS.add("smithmicro");
        LEGIT_APPS.add("navbuilder");
        LEGIT_APPS.add("locationlabs");

        BAD_APPS.put("handcent", HANDCENT_DISABLE);
        BAD_APPS.put("gosms", GOSMS_DISABLE);
        BAD_APPS.put("com.google.android.apps.babel", HANGOUTS_DISABLE);
        BAD_APPS.put("com.google.android.talk", HANGOUTS_DISABLE);
        BAD_APPS.put("chaton", "ChatOn");
        BAD_APPS.put("textplus", "textPlus");
        BAD_APPS.put("sgiggle", "Tango");
        BAD_APPS.put("msgplus.jibe", "Messaging Plus by Jibe");
        BAD_APPS.put("smsblocker", "Anti-virus Call Message Filter");
        BAD_APPS.put("org.antivirus", "Antivirus Pro");
        BAD_APPS.put("com.wsandroid.suite", "McAfee Mobile Security");
    }

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Inject
    @Named("sharedPreferences")
    KeyValueStore<String, Object> sharedPreferences;

    /**
     * Filled by shouldShowWarning and read by warn, so warn must run after it within the same
     * onResume.
     */
    private Set<String> apps;

    private AlertDialog warningDialog;
    private View layout;

    @Override
    public void onResume() {
        super.onResume();
        if (shouldShowWarning()) {
            warn();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop means the next resume builds a fresh dialog from a new scan.
        clearWarning();
    }

    private boolean shouldShowWarning() {
        apps = getSmsListeners();
        return CollectionUtil.exists(apps);
    }

    private void warn() {
        // Dismisses any dialog still showing, so repeated calls never stack two windows.
        clearWarning();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        layout = View.inflate(getActivity(), R.layout.third_party_warning, null);
        TextView appsList = (TextView) layout.findViewById(R.id.tvAppList);
        // When the set is empty, no dialog is built and warningDialog stays null.
        if (CollectionUtil.isNullOrEmpty(apps)) {
            LOGGER.debug("No sms stealing apps, not warning.");
        } else {
            StringBuilder sb = new StringBuilder(apps.size());
            // Each entry already ends in a newline, so an entry like "Tango\n" shows as "- Tango"
            // followed by a blank line.
            for (String app : apps) sb.append("- ").append(app).append("\n");
            appsList.setText(sb.toString());
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearWarning();
                    try {
                        String sessionKey = settings.get("sessionKey");
                        // Acts only when no session key is stored; with a session, tapping Okay
                        // just closes the dialog.
                        if (StringUtil.isNullOrEmpty(sessionKey)) {
                            //No session yet: re-enable sms verification on user interaction
                            if (!isSmsVerificationEnabled()) {
                                LOGGER.debug("User clicked 'Okay' in dialog; re-enabling sms verification");
                                settings.remove("SIGNUP_ATTEMPTS");
                                sharedPreferences.put("PREF_KEY_SMS_VERIFICATION", true);
                            }
                            ((ActivityPluginHost) parent).broker.publish("/carbon/session/request");
                        }
                    } catch (Exception e) {
                        // Any failure in the stores or the broker is only logged; the dialog has
                        // already been dismissed by then.
                        LOGGER.error("Error! " + e);
                    }
                }
            };
            // Icon 0 means no icon; because the dialog is cancelable, Back closes it without
            // running the Okay handler.
            builder.setIcon(0)
                    .setCancelable(true)
                    .setPositiveButton("Okay", onClickListener)
                    .setView(layout);

            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    private void clearWarning() {
        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    private Set<String> getSmsListeners() {
        Set<String> apps = new HashSet<String>();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Asks the package manager for every receiver declared for the SMS_RECEIVED broadcast,
        // with no extra flags.
        List<ResolveInfo> infos = context
                .getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : infos) {
            // Receivers with a priority below MAX_PRIORITY are only logged; for example, priority
            // 999 is skipped, and only priority 2147483647 continues to the checks below.
            if (isHighPriority(info)) {
                LOGGER.debug("Sms listening app, but not sms stealer: " + info);
            } else {
                if (isLegitApp(info.activityInfo.processName)) {
                    LOGGER.debug("Sms listening app, but decidedly legit: " + info);
                } else {
                    // Falls back to the raw process name when no BAD_APPS key matches.
                    String description = info.activityInfo.processName;
                    // HashMap key order is unspecified, so if two keys match the same name, either
                    // description may win.
                    for (String app : BAD_APPS.keySet()) {
                        if (info.activityInfo.processName.contains(app)) {
                            description = BAD_APPS.get(app);
                            break;
                        }
                    }
                    LOGGER.warn("Found sms stealing app: " + info);
                    // Because apps is a set, two receivers with the same description appear only
                    // once.
                    apps.add(description + "\n");
                }
            }
        }
        return apps;
    }

    private boolean isHighPriority(ResolveInfo info) {
        return info.priority < MAX_PRIORITY;
    }

    private boolean isLegitApp(String processName) {
        // Lowercasing makes "com.HTC.sms" match "com.htc"; BAD_APPS matching does not lowercase.
        processName = processName.toLowerCase();
        for (String app : LEGIT_APPS) {
            if (processName.contains(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the "PREF_KEY_SMS_VERIFICATION" preference is enabled; defaults to enabled
     * @return allow sms verification {@code boolean}
     */
    private boolean isSmsVerificationEnabled() {
        boolean enabled = true;
        Object pref = sharedPreferences.get("PREF_KEY_SMS_VERIFICATION");
        // A value stored as anything other than a Boolean, such as the string "false", is ignored
        // and leaves the default true.
        if (pref != null && pref instanceof Boolean) {
            enabled = (Boolean)pref;
        }

        return enabled;
    }
}
