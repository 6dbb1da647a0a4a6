package com.cytelor.marmalade.s3eAndroidNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Alarms do not survive a device restart, so every stored notification is scheduled again.
 */
public class s3eAndroidNotificationsBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// log message to logcat
		Log.d(s3eAndroidNotifications.LOG_TAG, "Boot event has been received");

		// register the stored notifications again
		s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(context);
		List<s3eAndroidNotifications.EventInfo> notifications = db.getNotifications();

		// create stores each row again, so the store is cleared once the list is read.
		db.deleteAllNotifications();

		// register the notifications
		for(s3eAndroidNotifications.EventInfo notification : notifications)
		{
			s3eAndroidNotifications.create(notification, context);
		}
	}
}
