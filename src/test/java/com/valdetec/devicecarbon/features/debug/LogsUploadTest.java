package com.valdetec.devicecarbon.features.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.valdetec.devicecarbon.AppHost;
import com.valdetec.framework.Application;
import com.valdetec.stubs.StubApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.slf4j.LoggerFactory;

import java.util.List;

import roboguice.RoboGuice;

/**
 * The debug logs the logging set-up writes to the files dir, and the status report, go to logs/save.
 * Started here the way ScheduleUploadLogsFeature does it when a configuration registers it: its daily alarm
 * fires, "/carbon/logs/upload" reaches LogsUploadFeature (subscribed to "/carbon/logs"), which then asks
 * for the status upload. The server's carbon/logs signal does the same under the session key.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsUploadTest {

    private AppHost host;

    @After
    public void stopService() throws Exception {
        host.stop();
    }

    @Test
    public void scheduledUploadSendsBothLogsAndTheStatus() throws Exception {
        host = new AppHost();
        Application application = host.service().getBinder().getApplication();
        final int before = AppHost.cloud().getLogs(StubApiServer.NO_SESSION).size();
        LoggerFactory.getLogger("com.valdetec.signals.Marker").info("marker of this run");

        ScheduleUploadLogsFeature schedule = new ScheduleUploadLogsFeature();
        RoboGuice.getInjector(host.app).injectMembers(schedule);
        application.addPlugin(schedule);
        schedule.notify("/app/started", null);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String requestId = shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId");
            if (requestId != null && requestId.endsWith(ScheduleUploadLogsFeature.REQUEST_ID)) {
                daily = alarm;
            }
        }
        assertEquals(24L * 60 * 60 * 1000, daily.getIntervalMs());
        alarms.fireAlarm(daily);

        String[] found = new String[3];
        assertTrue(host.until(() -> read(before, found), 60000));
        assertTrue(found[0].contains("SignalsFeature") && found[1].contains("SignalsFeature"));
        assertTrue(found[2].contains("Send mail trigger: SIGNAL") && found[2].contains("Settings: "));
    }

    @Test
    public void carbonLogsSignalUploadsUnderTheSession() throws Exception {
        host = new AppHost();
        final String key = AppHost.cloud().newSession("+12025550124");
        host.service().getBinder().getApplication().configuration.getAccount().setSessionKey(key);
        assertTrue(host.until(() -> AppHost.cloud().pushSignal(key, "carbon", "logs", null), 60000));
        assertTrue(host.until(() -> AppHost.cloud().getLogs(key).size() >= 3, 60000));
    }

    /** The carbon log, the signal-server log (both with this run's marker) and a status among the new uploads. */
    private static boolean read(int before, String[] found) {
        List<StubApiServer.Upload> uploads = AppHost.cloud().getLogs(StubApiServer.NO_SESSION);
        for (StubApiServer.Upload upload : uploads.subList(before, uploads.size())) {
            String text = new String(upload.bytes, java.nio.charset.StandardCharsets.UTF_8);
            if ("text/status".equals(upload.mimeType)) {
                found[2] = text;
            } else if (text.contains("marker of this run")) {
                found[text.contains("BrokerService.onCreate()") ? 0 : 1] = text;
            }
        }
        return found[0] != null && found[1] != null && found[2] != null;
    }
}
