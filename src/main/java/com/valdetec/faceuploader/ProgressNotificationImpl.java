/*
 * Shows upload progress as one status-bar notification with a custom layout. The constructor
 * builds a single Notification and saves its original flags. start must run first, because it
 * creates the RemoteViews that setPercentComplete uses without a null check. Each call changes
 * that same object and reposts it under a fixed id, so it replaces the visible notification, and
 * finish and setMessage do nothing before start.
 */
package com.valdetec.faceuploader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ProgressNotificationImpl implements ProgressNotification
{

	/**
	 * Intent extra set to true so the opened activity can tell it was launched from this
	 * notification.
	 */
	public static final String FROM_PROGRESS = "FROM_PROGRESS";
	private final Notification notification;
	/**
	 * Id of the text view in the layout, not the text itself.
	 */
	private int message;
	private final int icon;
	/**
	 * Id of the progress bar view in the layout.
	 */
	private final int progress;
	private final Class<? extends Activity> activityClass;
	private final int layout;
	private final int statusIcon;
	/**
	 * Flags as first built, so start can rebuild them after finish has replaced them.
	 */
	private final int originalFlags;
	private final Context context;
	/**
	 * Fixed id, so every post and cancel targets the same notification slot.
	 */
	private static final int NOTIFICATION_ID = 42;

	public ProgressNotificationImpl(Context context,
			Class<? extends Activity> activity, int appIcon, int progressLayout,
			int progressImageId, int progressBarId, int progressMessageId)
	{
		this.message = progressMessageId;
		this.icon = appIcon;
		this.layout = progressLayout;
		this.statusIcon = progressImageId;
		this.progress = progressBarId;
		this.activityClass = activity;
		this.context = context;

		this.notification = new Notification(appIcon, "Uploading Your Profile",
				System.currentTimeMillis());
		this.originalFlags = notification.flags;
	}

	public void start()
	{
		Intent intent = new Intent(context, activityClass);
		intent.putExtra(FROM_PROGRESS, true);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
			intent, 0);
		// Rebuilt from originalFlags, so a restart after finish drops auto-cancel and marks the
		// notification ongoing.
		notification.flags = originalFlags | Notification.FLAG_ONGOING_EVENT;
		// A fresh view on each start resets the text and the bar from any earlier run.
		notification.contentView = new RemoteViews(context.getPackageName(),
			layout);
		notification.contentIntent = contentIntent;

		notification.contentView.setImageViewResource(statusIcon, icon);
		notification.contentView.setTextViewText(message, "Updating Profile...");
		// The bar starts at 10 of 100 rather than empty.
		notification.contentView.setProgressBar(progress, 100, 10, false);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notification.when = System.currentTimeMillis();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void setPercentComplete(int progres)
	{
		// Rejects values outside 0..100, e.g. 101 or -1, while 0 and 100 pass.
		if (progres > 100 || progres < 0)
		{
			throw new IllegalArgumentException(
					"Progress must be between 0 and 100");
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// contentView is null until start runs, so calling this first throws NullPointerException.
		notification.contentView.setProgressBar(progress, 100, progres, false);

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void finish(boolean success)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification.contentView != null)
		{
			// Replaces all flags, which clears ongoing so tapping the notification dismisses it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView.setProgressBar(progress, 100, 100, false);

			if (success)
			{
				notification.contentView.setTextViewText(message, "Complete!");
				// On success the notification is removed outright.
				mNotificationManager.cancel(NOTIFICATION_ID);
			}
			else
			{
				notification.contentView.setTextViewText(message, "Failure!");
				// On failure the notification is reposted with a full bar and the failure text.
				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
		}
	}

	public void setMessage(String message)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification.contentView != null)
		{
			// this.message is the view id, and the parameter is the text to show.
			notification.contentView.setTextViewText(this.message, message);
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
}
