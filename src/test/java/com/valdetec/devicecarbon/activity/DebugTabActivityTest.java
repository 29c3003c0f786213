package com.valdetec.devicecarbon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdetec.devicecarbon.AppHost;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.slf4j.LoggerFactory;

/**
 * The debug tabs with the real service: the log tabs show the files the logging set-up writes, newest
 * line first, refreshed through the scheduler's alarm; their menu pings and disconnects; the database dump shows
 * the reliable-delivery, signature and settings tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTabActivityTest {

    private AppHost host;

    @After
    public void stopService() throws Exception {
        host.stop();
    }

    @Test
    public void logTabsShowNewestFirstAndRefreshThroughTheScheduler() throws Exception {
        host = new AppHost();
        host.service();
        host.run(500);
        LoggerFactory.getLogger("com.valdetec.signals.Marker").info("marker one");
        LoggerFactory.getLogger("com.valdetec.signals.Marker").info("marker two");

        DebugTabActivity tabs = Robolectric.buildActivity(DebugTabActivity.class).setup().get();
        String[][] tabSpecs = {{"one", "Carbon Logs", CarbonDisplayLogsActivity.class.getName()},
                {"two", "Signal Server Logs", SignalServerDisplayLogsActivity.class.getName()}, {"three", "DB Dumps", DatabaseDumpActivity.class.getName()}};
        for (String[] tab : tabSpecs) {
            TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }

        for (Class<? extends DisplayLogsActivity> type : new Class[] {CarbonDisplayLogsActivity.class, SignalServerDisplayLogsActivity.class}) {
            final DisplayLogsActivity activity = Robolectric.buildActivity(type).setup().get();
            final ListView logs = (ListView) activity.findViewById(R.id.lv_logs);
            fireRefresh(host);
            assertTrue(host.until(() -> logs.getAdapter() != null, 5000));
            assertTrue(lineOf(logs, "marker two") >= 0 && lineOf(logs, "marker two") < lineOf(logs, "marker one"));
            assertTrue(logs.getAdapter().getView(0, null, logs) instanceof TextView);

            LoggerFactory.getLogger("com.valdetec.signals.Marker").info("marker three " + type.getSimpleName());
            fireRefresh(host);
            assertTrue(host.until(() -> lineOf(logs, "marker three " + activity.getClass().getSimpleName()) >= 0, 60000));
            assertTrue(lineOf(logs, "marker three") < lineOf(logs, "marker two"));

            assertTrue(shadowOf(activity).clickMenuItem(R.id.mi_force_connect));
            assertTrue(shadowOf(activity).clickMenuItem(R.id.mi_force_disconnect));
            assertTrue(host.until(() -> host.published("/signals/ping") && host.published("/signals/disconnect"), 5000));
        }
    }

    @Test
    public void databaseDumpShowsTheThreeTables() throws Exception {
        host = new AppHost();
        host.service().publish("/delivery/enqueue", (Object) new ReliableDeliveryRequest("no-sender", "queued payload"));
        CarbonSignature signature = new CarbonSignature();
        signature.handsetKey = "hk-1";
        signature.body = "tracked body";
        signature.type = CarbonSignature.SMS_TYPE;
        CarbonSignatureDataProvider.insert(host.app.getContentResolver(), signature);
        host.run(1000);

        DatabaseDumpActivity activity = Robolectric.buildActivity(DatabaseDumpActivity.class).setup().get();
        assertTrue(show(activity, 1).contains("queued payload"));
        assertTrue(show(activity, 2).contains("tracked body"));
        assertTrue(show(activity, 3).contains("IS_ON"));
    }

    /** Fires the log screen's pending refresh alarm now, if AppHost has not fired it already. */
    private static void fireRefresh(AppHost host) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm refresh = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String requestId = shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId");
            if (requestId != null && requestId.startsWith("refresh-logs|")) {
                refresh = alarm;
            }
        }
        if (refresh != null) {
            alarms.fireAlarm(refresh);
        }
        host.run(300);
    }

    private static int lineOf(ListView logs, String text) {
        ListAdapter adapter = logs.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((String) adapter.getItem(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks a table in the spinner and returns the texts of its rows. */
    private static String show(DatabaseDumpActivity activity, int table) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.sp_db_tables);
        spinner.setSelection(table);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, table, table);
        ListView list = (ListView) activity.findViewById(R.id.lv_table);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
