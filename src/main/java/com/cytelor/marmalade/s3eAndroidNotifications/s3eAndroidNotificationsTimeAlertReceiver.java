package com.cytelor.marmalade.s3eAndroidNotifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

/**
 * Shows the scheduled notification when its time alert fires, unless delivery is disabled, the
 * main activity is in front, or its extra tag is ignored.
 */
public class s3eAndroidNotificationsTimeAlertReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Get the ID
		String notificationIdTag = intent.getStringExtra(s3eAndroidNotifications.ID_TAG);
		Log.d(s3eAndroidNotifications.LOG_TAG, "Time alert has been received, ID: " + notificationIdTag);

		// Delete from the database
		s3eAndroidNotificationsDatabase storage = new s3eAndroidNotificationsDatabase(context);
		// Removed before any check, so a fired alert leaves storage even when it is not shown.
		storage.deleteNotification(notificationIdTag);

		// Check if notifications's delivery is enabled
		if (!storage.getNotificationsEnabled())
		{
			Log.d(s3eAndroidNotifications.LOG_TAG, "Ignore notification: disabled");
			return;
		}

		// Check if main Activity is in the front
		if (isActivityForeground(context))
		{
			Log.d(s3eAndroidNotifications.LOG_TAG, "Ignore notification: main activity is active and running");
			return;
		}

		// Check extra tag
		String extraTag = intent.getStringExtra(s3eAndroidNotifications.EXTRA_TAG);
		if (storage.isNotificationTagIgnored(extraTag))
		{
			Log.d(s3eAndroidNotifications.LOG_TAG, "Ignore notification: extra tag - " + extraTag);
			return;
		}

		// Read the notification data
		Intent clickReceiver = new Intent(context, s3eAndroidNotificationsClickReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickReceiver, 0);

		Notification notification = null;
		int num = storage.getFiredNotificationsCount();
		try
		{
			String contentTitle = intent.getStringExtra(s3eAndroidNotifications.CONTENT_TITLE_TAG);
			String contentText = intent.getStringExtra(s3eAndroidNotifications.CONTENT_TEXT_TAG);

			Intent cancelledIntent = new Intent(context, s3eAndroidNotificationsCancelReceiver.class);

			int appIconResource = s3eAndroidNotificationsCore.getIcon(context);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(pendingIntent)
					.setSmallIcon(appIconResource)
					.setSound(soundUri);

			// A zero count stays 0; otherwise the number is the count plus one, e.g. 2 already
			// fired gives 3.
			num = (num > 0) ? (num + 1) : 0;
			PendingIntent cancel = PendingIntent.getBroadcast(context, 1, cancelledIntent, 0);
			notification = mBuilder.setNumber(num).setDeleteIntent(cancel)
									.setAutoCancel(true).build();
		}
		catch (Exception e)
		{
			Log.e(s3eAndroidNotifications.LOG_TAG, "Failed to build notification: " + e.toString());
		}

		if (notification != null)
		{
			Log.d(s3eAndroidNotifications.LOG_TAG, "Fire the notification");
			NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

			// Fixed id 0, so each new notification replaces the one still shown.
			mNotificationManager.notify(0, notification);
			// Only counted when a notification was built and posted.
			storage.increaseFiredNotificationsCount();
		}
	}

	private boolean isActivityForeground(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

		Class<?> mainActivityClass = s3eAndroidNotificationsCore.getMainClass(context);

		// Compares only the base activity of the first listed task, ignoring case; an empty task
		// list, or a stored class that no longer resolves, counts as background.
		return taskInfo != null && !taskInfo.isEmpty() && mainActivityClass != null && mainActivityClass.getCanonicalName().equalsIgnoreCase(
			taskInfo.get(0).baseActivity.getClassName());
	}
}
