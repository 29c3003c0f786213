package com.valdetec.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdetec.events.Observer;
import com.valdetec.important.SchedulerIntentConverter;
import com.valdetec.important.ScopedScheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The alarm path as SignalsFeature uses it: a ScopedScheduler over the AlarmManagerScheduler sets
 * an alarm; when it fires, the service intent's requestId goes back through notifyExpiration (as
 * ScheduleExpiredFeature does) and the observer sees the id without its scope.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmManagerSchedulerTest {

    public static class TestService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final AlarmManagerScheduler alarmScheduler = new AlarmManagerScheduler(application, TestService.class);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    private final List<String> seen = new ArrayList<String>();

    private final Observer<String> observer = new Observer<String>() {
        @Override
        public void notify(Object sender, String item) {
            seen.add(item);
        }
    };

    /** Fires the next alarm and hands the service intent it starts back to the scheduler. */
    private void fireNext() throws Exception {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AlarmManagerScheduler.SCHEDULE_EXPIRED, started.getAction());
        alarmScheduler.notifyExpiration(SchedulerIntentConverter.getInstance().convert(started));
    }

    @Test
    public void firesThroughAlarmIntentWithScopeStripped() throws Exception {
        ScopedScheduler scheduler = new ScopedScheduler(alarmScheduler, "sockets|");
        scheduler.onScheduleComplete(observer);

        long now = System.currentTimeMillis();
        scheduler.scheduleRecurring("keep-alive", 13 * 60, TimeUnit.SECONDS);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(13 * 60 * 1000L, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now + 13 * 60 * 1000L);

        fireNext();
        assertEquals(1, seen.size());
        assertEquals("keep-alive", seen.get(0));

        // Another scope's id is not passed on.
        new ScopedScheduler(alarmScheduler, "reliable-delivery|").schedule("retry", new Date(now + 1000));
        fireNext();
        assertEquals(1, seen.size());

        // Removed observers hear nothing more.
        scheduler.removeOnScheduleComplete(observer);
        scheduler.schedule("keep-alive", new Date(now + 1000));
        fireNext();
        assertEquals(1, seen.size());
    }

    @Test
    public void cancelUsesTheScopedId() {
        ScopedScheduler scheduler = new ScopedScheduler(alarmScheduler, "sockets|");
        scheduler.scheduleRecurring("keep-alive", 13 * 60, TimeUnit.SECONDS);
        assertEquals(1, alarms.getScheduledAlarms().size());

        scheduler.cancel("keep-alive");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
