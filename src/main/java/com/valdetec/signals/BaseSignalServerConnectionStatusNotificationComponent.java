/*
 * Shows the signal server's connection state as one status-bar notification. onInit subscribes to
 * the received-intent topic for NOTIFY_SIGNAL_SERVER_CHANGE and sends each intent to
 * notifyConnected or notifyDisconnected, depending on its connected extra. Each state method edits
 * the single Notification that getNotification creates on first use, records the state in status,
 * and then posts or cancels it under NOTIFICATION_ID. While status is CONNECTING, a background
 * thread sends a message to handler every 200 ms; the handler cycles iconLevel through 1 to 4 and
 * reposts the notification, and leaving that state ends the loop. Subclasses supply the icon and
 * string resource ids.
 */
package com.valdetec.signals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;

public abstract class BaseSignalServerConnectionStatusNotificationComponent extends Component<Application<? extends AndroidConfiguration>> implements com.valdetec.framework.pubsub.Callback {

    /**
     * Action of the intent this component reacts to. The two extras below carry the connected flag
     * and, for the disconnected case, the Activity class that the notification opens.
     */
    public static final String NOTIFY_SIGNAL_SERVER_CHANGE = "com.valdetec.devicecarbon.NOTIFY_SIGNAL_SERVER_CHANGE";
    public static final String SIGNAL_SERVER_CONNECTED_EXTRA = "com.valdetec.devicecarbon.SIGNAL_SERVER_CONNECTED_EXTRA";
    public static final String SIGNAL_SERVER_ACTIVITY_CLASS_EXTRA = "com.valdetec.devicecarbon.SIGNAL_SERVER_ACTIVITY_CLASS_EXTRA";

    /**
     * Fixed id, so each state replaces the same status-bar entry instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 235464654;

    protected Notification notification;
    protected NotificationManager notificationManager;

    /**
     * Values for status. Its initial 0 matches none of them, so no animation runs until the
     * connecting state is set.
     */
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTED = 3;

    private int status = 0;

    /**
     * Resource ids. A title or message id of 0 or below makes the matching notification field null
     * instead of loading a string.
     */
    abstract protected int getIconResId();

    abstract protected int getContentTitleResId();

    abstract protected int getContentTextResId();

    abstract protected int getMsgConnectedResId();

    abstract protected int getMsgDisconnectedResId();

    abstract protected int getMsgConnectingResId();

    abstract protected void notifyConnectedTiming();

    abstract protected void notifyDisconnectedTiming();

    @Override
    protected void onInit() {

        this.subscribe("/intent/received/" + NOTIFY_SIGNAL_SERVER_CHANGE, new com.valdetec.framework.pubsub.Callback() {

            @Override
            @SuppressWarnings("rawtypes")
            public void notify(String uri, EventData eventData) throws Exception {

                Intent intent = EventDataUtil.getExtra(Intent.class, eventData);
                // A missing extra reads as false, so such an intent takes the disconnected branch.
                boolean connected = intent.getBooleanExtra(SIGNAL_SERVER_CONNECTED_EXTRA, false);

                if (connected) {
                    notifyConnected();
                } else {
                    // The class arrives as a Serializable extra and becomes the target of the
                    // disconnected notification's PendingIntent, so it must be an Activity class
                    // for a tap to launch anything.
                    Class signalClientActivity = (Class)intent.getSerializableExtra(SIGNAL_SERVER_ACTIVITY_CLASS_EXTRA);
                    notifyDisconnected(signalClientActivity);
                }

            }
        });

    }

    protected void notifyConnected() {

        Notification not = getNotification();

        // An empty Intent means tapping the connected notification opens no specific screen.
        // FLAG_UPDATE_CURRENT refreshes the existing pending intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(parent.configuration.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        not.setLatestEventInfo(parent.configuration.context,
                (getContentTitleResId() > 0 ? parent.configuration.context.getString(getContentTitleResId()) : null),
                (getMsgConnectedResId() > 0 ? parent.configuration.context.getString(getMsgConnectedResId()) : null),
                contentIntent);
        not.tickerText = parent.configuration.context.getString(getMsgConnectedResId());
        not.when = System.currentTimeMillis();
        // Icon level 5 is used for connected, 6 for disconnected, and 1 to 4 for the connecting
        // animation frames.
        not.iconLevel = 5;
        not.flags |= Notification.FLAG_AUTO_CANCEL; //Clear the notification when clicked

        // Moving status away from CONNECTING stops any animation thread at its next loop check.
        // The notification is then cancelled rather than reposted, so the fields set above remain
        // only on the shared object.
        status = CONNECTED;
        notificationManager.cancel(NOTIFICATION_ID);

    }

    protected void notifyDisconnected(Class activityClass) {

        Notification not = getNotification();

        PendingIntent contentIntent = PendingIntent.getActivity(parent.configuration.context, 0,
                new Intent(parent.configuration.context, activityClass), PendingIntent.FLAG_UPDATE_CURRENT);

        not.setLatestEventInfo(parent.configuration.context,
                (getContentTitleResId() > 0 ? parent.configuration.context.getString(getContentTitleResId()) : null),
                (getMsgDisconnectedResId() > 0 ? parent.configuration.context.getString(getMsgDisconnectedResId()) : null),
                contentIntent);
        not.tickerText = parent.configuration.context.getString(getMsgDisconnectedResId());
        not.when = System.currentTimeMillis();
        not.iconLevel = 6;
        not.flags |= Notification.FLAG_AUTO_CANCEL; //Clear the notification when clicked

        // Unlike the connected case, the notification is reposted here, so it stays visible.
        status = DISCONNECTED;
        notificationManager.notify(NOTIFICATION_ID, not);

    }

    private void notifyConnecting() {

        Notification not = getNotification();

        PendingIntent contentIntent = PendingIntent.getActivity(parent.configuration.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        not.setLatestEventInfo(parent.configuration.context,
                (getContentTitleResId() > 0 ? parent.configuration.context.getString(getContentTitleResId()) : null),
                (getMsgConnectingResId() > 0 ? parent.configuration.context.getString(getMsgConnectingResId()) : null),
                contentIntent);
        not.tickerText = parent.configuration.context.getString(getMsgConnectingResId());
        not.when = System.currentTimeMillis();
        not.iconLevel = 1;
        not.flags |= Notification.FLAG_AUTO_CANCEL; //Clear the notification when clicked

        // status must be set before startAnimation; otherwise the thread's loop condition fails at
        // once and the thread exits.
        status = CONNECTING;
        notificationManager.notify(NOTIFICATION_ID, not);

        startAnimation();

    }

    private void startAnimation() {

        new Thread() {
            public void run() {

                // Runs until another state method changes status. Each pass asks the handler for
                // one animation frame and then sleeps 200 ms, about five frames per second. An
                // interrupt is only printed, and the loop continues.
                while (status == CONNECTING) {

                    try {
                        handler.sendEmptyMessage(1);
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();

    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this component. Each frame update therefore runs on that thread, not on the
     * animation thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Example: starting from 1, the levels go 2, 3, 4, then back to 1. A level of 5 or 6
            // also resets to 1.
            if (notification.iconLevel < 4) {
                notification.iconLevel += 1;
            } else {
                notification.iconLevel = 1;
            }

            notificationManager.notify(NOTIFICATION_ID, notification);
            super.handleMessage(msg);
        }
    };

    protected Notification getNotification() {

        // Builds on first call the one Notification that every state reuses. FLAG_ONGOING_EVENT is
        // set only here, and later calls OR in FLAG_AUTO_CANCEL without clearing it.
        if (null != notification) {
            return notification;
        } else {
            notification = new Notification();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = getIconResId();
            notification.iconLevel = 0;
            return notification;
        }

    }

}
