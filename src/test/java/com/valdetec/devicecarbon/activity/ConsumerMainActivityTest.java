package com.valdetec.devicecarbon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdetec.devicecarbon.AppHost;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.preferences.CarbonPreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen with the real service: number prompt, the three first-run steps, the connection bar,
 * the SMS-app warning, the preferences menu and the debug gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumerMainActivityTest {

    private AppHost host;

    @After
    public void stopService() throws Exception {
        host.stop();
    }

    private static final String NUMBER = "+12025550123";

    @Test
    public void firstRunStepsConnectionBarWarningMenuAndGesture() throws Exception {
        host = new AppHost();
        host.service();
        ActivityController<ConsumerMainActivity> controller = Robolectric.buildActivity(ConsumerMainActivity.class).setup();
        final ConsumerMainActivity activity = controller.get();
        host.run(500);

        // no number on the SIM or in settings: the prompt, and with a number a session request
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.etMobilePrompt)).setText(NUMBER);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> host.published("/carbon/session/request"), 5000));
        assertEquals(NUMBER, activity.settings.get("mobileNumber"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.session_status).getVisibility());

        // a session: signals connect, contacts and messages import, each step turns done, then the main view
        host.service().getBinder().getApplication().configuration.getAccount()
                .setSessionKey(AppHost.cloud().newSession(NUMBER));
        assertTrue(host.until(() -> activity.findViewById(R.id.center_image).getVisibility() == View.VISIBLE, 60000));
        for (int id : new int[] {R.id.session_status_done, R.id.contact_status_done, R.id.message_status_done}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.initialization_table).getVisibility());
        assertEquals("true", activity.settings.get("accountInitialized"));
        assertTrue(host.until(() -> "Connected".equals(text(activity, R.id.connection_text)), 60000));

        // a tap on the bar pings; a forced disconnect shows up on it
        synchronized (host.published) {
            host.published.clear();
        }
        activity.findViewById(R.id.connection_bar).performClick();
        assertTrue(host.until(() -> host.published("/signals/ping"), 5000));
        host.service().publish("/signals/disconnect");
        assertTrue(host.until(() -> "Disconnected".equals(text(activity, R.id.connection_text)), 60000));

        // an SMS app listening at the top priority: warned about on resume
        ResolveInfo goSms = new ResolveInfo();
        goSms.priority = Integer.MAX_VALUE;
        goSms.activityInfo = new ActivityInfo();
        goSms.activityInfo.processName = "com.jb.gosms";
        goSms.activityInfo.packageName = "com.jb.gosms";
        goSms.activityInfo.name = "com.jb.gosms.SmsReceiver";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED"), goSms);
        controller.pause().resume();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(R.id.tvAppList)).getText().toString().contains("Go SMS"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the menu opens the preferences; a known gesture opens the debug tabs
        assertTrue(shadowOf(activity).clickMenuItem(R.id.mi_preferences_activity));
        assertEquals(CarbonPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Gesture z = new Gesture();
        z.addStroke(new GestureStroke(new ArrayList<GesturePoint>(Arrays.asList(new GesturePoint(200, 310, 0),
                new GesturePoint(390, 300, 40), new GesturePoint(210, 490, 80), new GesturePoint(400, 500, 120)))));
        activity.onGesturePerformed(null, z);
        assertEquals(DebugTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(ConsumerMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
