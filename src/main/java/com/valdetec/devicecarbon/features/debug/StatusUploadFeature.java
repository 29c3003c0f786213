package com.valdetec.devicecarbon.features.debug;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.app.DeviceCarbonSettings;
import com.valdetec.devicecarbon.app.DeviceCarbonSharedPreferences;
import com.valdetec.framework.Application;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryRequestContentProvider;
import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On "/carbon/status", builds a plain-text device report and uploads it with the "text/status"
 * type.
 */
public class StatusUploadFeature extends UploadFeature<DeviceCarbonConfiguration> implements Callback {

    private static final String STATUS_MIME_TYPE = "text/status";

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusUploadFeature.class);
    private static final String ROOT_URL = ApiConnectionConfiguration.API_HOST + "/logs/save";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Inject
    @Named("preferences")
    protected KeyValueStore<SignalServicePreferences, String> preferences;

    @Inject
    @Named("settings")
    protected KeyValueStore<String, String> settings;

    @Inject
    @Named("sharedPreferences")
    KeyValueStore<String, Object> sharedPreferences;

    @Override
    protected void onInit() {

        subscribe("/carbon/status", this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        String sessionKey = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey();

        if (StringUtil.isNullOrEmpty(sessionKey)) {
            sessionKey = "SESSION_KEY_PLACEHOLDER";
        }

        // A broken reliable-delivery table is repaired before the report is built.
        ensureDatabasesAvailable();

        String trigger = EventDataUtil.getString(eventData);

        // An empty trigger, or one containing "signal", is reported as SIGNAL. Any other trigger
        // is reported exactly as received.
        if (StringUtil.isNullOrEmpty(trigger) || StringUtil.contains(trigger, "signal")) {
            trigger = "SIGNAL";
        }

        StringBuilder status = new StringBuilder();

        // Every section ends with two line separators, which leaves a blank line between sections.
        status.append(StringUtil.join("Phone Number: ", getPhoneNumber(((DeviceCarbonConfiguration) ((Application) parent).configuration).getContext()), LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Android version: ", Build.VERSION.RELEASE, LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Kernel version: ", getFormattedKernelVersion(), LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Send mail trigger: ", trigger, LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Other apps listening for SMS_RECEIVED:", LINE_SEPARATOR, getSmsReceivedListeners(), LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Settings: ", LINE_SEPARATOR, getSettings(), LINE_SEPARATOR, LINE_SEPARATOR));
        status.append(StringUtil.join("Other apps installed: ", LINE_SEPARATOR, getOtherAppsInstalled(), LINE_SEPARATOR, LINE_SEPARATOR));

        if (StringUtil.isNullOrEmpty(status.toString())) {
            LOGGER.warn("Settings was null! Not uploading.");
        } else {
            // getBytes() with no argument encodes using the platform default charset.
            InputStream is = new ByteArrayInputStream(status.toString().getBytes());
            uploadToCloud(ROOT_URL, sessionKey, STATUS_MIME_TYPE, is);
        }
    }

    private String getSmsReceivedListeners() {
        StringBuilder sb = new StringBuilder();

        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");

        List<ResolveInfo> infos = ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getPackageManager().queryBroadcastReceivers(intent, 0);

        for (ResolveInfo info : infos) {
            // Lines here end with "\n" rather than LINE_SEPARATOR.
            sb.append("Receiver name: ").append(info.activityInfo.name).append("; Priority:").append(info.priority).append("\n");
        }

        return sb.toString();
    }

    private String getOtherAppsInstalled() {
        List<ApplicationInfo> packages = ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        StringBuilder sb = new StringBuilder();

        for (ApplicationInfo packageInfo : packages) {
            // contains matches the listed strings anywhere in the package name, not only as a
            // prefix.
            if (packageInfo.packageName.contains("com.google.")
                    || packageInfo.packageName.contains("com.android.")
                    || packageInfo.packageName.contains("com.htc.")) {
                continue;
            }

            sb.append(packageInfo.packageName).append("\n");
        }

        return sb.toString();
    }

    /**
     * A failing query is taken to mean a broken table, and the table is recreated. This relies on
     * the provider running in this process, because getLocalContentProvider returns null
     * otherwise.
     */
    private void ensureDatabasesAvailable() {
        try {
            ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getContentResolver());
        } catch (Exception e) {
            LOGGER.debug("Error querying ReliableDeliveryRequest; recreating table...");

            ContentProviderClient client = ((DeviceCarbonConfiguration) ((Application) parent).configuration).context.getContentResolver().acquireContentProviderClient("com.valdetec.reliabledelivery.ReliableDeliveryRequestContentProvider");

            ReliableDeliveryRequestContentProvider provider = (ReliableDeliveryRequestContentProvider) client.getLocalContentProvider();

            provider.recreateTable();

            client.release();
        }
    }

    /**
     * Writes three blocks (settings, signal service preferences, shared preferences), with a blank
     * line after the first two.
     */
    private String getSettings() {
        StringBuilder sb = new StringBuilder();

        for (String setting : DeviceCarbonSettings.keys()) {
            sb.append(setting).append(": ").append(settings.get(setting)).append(LINE_SEPARATOR);
        }

        sb.append(LINE_SEPARATOR);

        for (SignalServicePreferences preference : SignalServicePreferences.values()) {
            sb.append(preference).append(": ").append(preferences.get(preference)).append(LINE_SEPARATOR);
        }

        sb.append(LINE_SEPARATOR);

        for (String sharedPreference : DeviceCarbonSharedPreferences.keys()) {

            sb.append(sharedPreference).append(": ").append(sharedPreferences.get(sharedPreference)).append(LINE_SEPARATOR);
        }

        return sb.toString();
    }

    private String getPhoneNumber(Context context) {
        return PhoneUtil.getE164MobileNumber(context);
    }

    private String getFormattedKernelVersion() {
        // The names do not match the contents. Group 2 holds user@host, group 3 the build number
        // and group 4 the date. The result is the release, then user@host and the build number,
        // then the date, each on its own line.
        final int GROUP_VERSION = 1;
        final int GROUP_VERSION_MAJOR = 2;
        final int GROUP_VERSION_MINOR = 3;
        final int GROUP_VERSION_MICRO = 4;
        final String PROC_VERSION_REGEX =
                "\\w+\\s+" + /* ignore: Linux */
                        "\\w+\\s+" + /* ignore: version */
                        "([^\\s]+)\\s+" + /* group 1: kernel release */
                        "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: build user@host */
                        "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                        "([^\\s]+)\\s+" + /* group 3: build number */
                        "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                        "(.+)"; /* group 4: date */

        BufferedReader reader = null;
        String procVersionStr = null;
        try {
            // Only the first line of /proc/version is read, through a 256-character buffer.
            reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            LOGGER.error("IO Exception when getting kernel version for Device Info screen", e);
            return "Unavailable";
        }

        Pattern p = Pattern.compile(PROC_VERSION_REGEX);
        Matcher m = p.matcher(procVersionStr);

        // A line that does not match also gives "Unavailable".
        if (!m.matches()) {
            LOGGER.error("Regex did not match on /proc/version: " + procVersionStr);
            return "Unavailable";
        } else if (m.groupCount() < 4) {
            LOGGER.error("Regex match on /proc/version only returned " + m.groupCount() + " groups");
            return "Unavailable";
        } else {
            return (new StringBuilder(m.group(GROUP_VERSION)).append("\n").append(m.group(GROUP_VERSION_MAJOR)).append(" ").append(m.group(GROUP_VERSION_MINOR)).append("\n").append(m.group(GROUP_VERSION_MICRO))).toString();
        }
    }
}
