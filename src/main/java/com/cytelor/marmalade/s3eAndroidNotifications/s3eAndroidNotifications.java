/*
 * Schedules, cancels and filters timed notifications by pairing each AlarmManager alarm with a row
 * in s3eAndroidNotificationsDatabase. The public s3eAndroidNotifications_* methods take their
 * Context from LoaderActivity.m_Activity, while the static create and eraseInternal accept any
 * Context, which lets the boot receiver call create as well. An alarm is identified by the hash
 * code of its string ID, used as the PendingIntent request code, so create and eraseInternal must
 * derive it the same way to match each other. Constructing the object first refreshes the stored
 * main class and icon in s3eAndroidNotificationsCore.
 */
package com.cytelor.marmalade.s3eAndroidNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

class s3eAndroidNotifications  {

	public static final String LOG_TAG = "s3eAndroidNotifications";

	public static final String ID_TAG = "ID_TAG";
	public static final String CONTENT_TITLE_TAG = "CONTENT_TITLE_TAG";
	public static final String CONTENT_TEXT_TAG = "CONTENT_TEXT_TAG";
	public static final String EXTRA_TAG = "EXTRA_TAG";

    /**
     * Joins EventInfo fields in toString, whose output create writes to the log.
     */
    private static final String SEPARATOR_TAG = ",";

	public s3eAndroidNotifications()
	{
        // Stores the activity's class name and icon id so that code running later with only a
        // Context can read them back; LoaderActivity.m_Activity must already be set.
        s3eAndroidNotificationsCore.refreshStoredValues();
	}

    public boolean s3eAndroidNotifications_Available()
    {
        // Availability is only an API level check, Froyo (8) or higher.
        boolean isAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);

        Log.d(LOG_TAG, "s3eAndroidNotifications is available: " + isAvailable);

        return isAvailable;
    }

    /**
     * True when at least one row in the ignored-tags table holds exactly extraTag.
     */
    public boolean s3eAndroidNotifications_AreNotificationsWithExtraTagIgnored(String extraTag)
    {
        s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(com.cytelor.marmalade.LoaderActivity.m_Activity);
        boolean ignored = db.isNotificationTagIgnored(extraTag);

        Log.d(LOG_TAG, "areNotificationsWithExtraTagIgnored: " + ignored);

        return ignored;
    }

    public void s3eAndroidNotifications_IgnoreNotificationsWithExtraTag(String extraTag, boolean ignore)
    {
        s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(com.cytelor.marmalade.LoaderActivity.m_Activity);

        // Adding inserts a row even if the tag is already listed, while removing deletes every row
        // with that tag.
        if(ignore)
        {
            db.addIgnoredNotificationTag(extraTag);
        }
        else
        {
            db.deleteIgnoredNotificationTag(extraTag);
        }

        Log.d(LOG_TAG, "ignoreNotificationsWithExtraTag(" + extraTag + "): " + ignore);
    }

	public void s3eAndroidNotifications_Schedule(String strToIDString, String strTitle, String strMessage, String strExtra, double timestamp)
	{
        // create calendar instance to easy fetch milliseconds from it
        Calendar calendar = Calendar.getInstance();
        // The timestamp is in seconds and the cast truncates before scaling, so 12.9 becomes 12
        // and then 12000 ms.
        calendar.setTimeInMillis(((long)timestamp) * 1000);

        // log time in readable format to check it's correctness in logcat
        Log.d(LOG_TAG, "Fire time: " + calendar.getTime().toString() + " Timestamp: " + timestamp);

		// create data object for the notification
		EventInfo info = new EventInfo(strToIDString, strTitle, strMessage, strExtra, calendar.getTimeInMillis());

		// create a notification
		s3eAndroidNotifications.create(info, com.cytelor.marmalade.LoaderActivity.m_Activity);
	}

	/**
	 * Cancels the alarm and also deletes its stored row.
	 */
	public void s3eAndroidNotifications_Cancel(String strToIDString)
	{
		// cancel the notification
		s3eAndroidNotifications.eraseInternal(strToIDString, com.cytelor.marmalade.LoaderActivity.m_Activity, true);
	}

	public void s3eAndroidNotifications_CancelAll()
	{
        // log message to logcat
        Log.d(LOG_TAG, "Erase all scheduled alarms");

		s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(
				com.cytelor.marmalade.LoaderActivity.m_Activity);

		// get all notifications
		List<EventInfo> notifications = db.getNotifications();

		// The rows are read before they are deleted, and eraseInternal is then told not to touch
		// storage because the table is already empty.
		db.deleteAllNotifications();

		// cancel pending alarms
		for(EventInfo notification : notifications)
		{
			eraseInternal(notification.mID, com.cytelor.marmalade.LoaderActivity.m_Activity, false);
		}


	}

	/**
	 * Plain data carrier for one notification with public, mutable fields; mFireDate is epoch
	 * milliseconds as handed to AlarmManager.
	 */
	public static class EventInfo
	{
		public EventInfo(String id,String title,String text,String extraTag,long fireDate)
		{
			mID = id;
			mContentTitle = title;
			mContentText = text;
            mExtraTag = extraTag;
			mFireDate = fireDate;
		}

        public String toString()
        {
            // Field order here (ID, tag, title, text, date) differs from the constructor's; ID
            // "a", tag "t", title "T", text "x", date 5 gives a,t,T,x,5.
            return mID + SEPARATOR_TAG + mExtraTag + SEPARATOR_TAG + mContentTitle + SEPARATOR_TAG + mContentText + SEPARATOR_TAG + mFireDate;
        }

		public String mID;
		public String mContentTitle;
		public String mContentText;
        public String mExtraTag;
		public long mFireDate;
	}

    public static void create(EventInfo e, Context context)
    {
        if(e == null)
        {
            Log.e(LOG_TAG, "Cannot create alarm because item is null");
            return;
        }

        // An empty ID is rejected before any alarm or row is made.
        if(e.mID.equals("") || e.mID.equals(null))
        {
            Log.e(LOG_TAG, "Cannot create alarm because item ID is not valid");
            return;
        }

        // log message to logcat
        Log.d(LOG_TAG, "Create an alarm: " + e);

        // get the AlarmManager service
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // create intent
        Intent intent = new Intent(context, s3eAndroidNotificationsTimeAlertReceiver.class);
        // These extras reach s3eAndroidNotificationsTimeAlertReceiver when the alarm fires; they
        // play no part in PendingIntent matching.
        intent.putExtra(ID_TAG, e.mID);
        intent.putExtra(CONTENT_TITLE_TAG, e.mContentTitle);
        intent.putExtra(CONTENT_TEXT_TAG, e.mContentText);
        intent.putExtra(EXTRA_TAG, e.mExtraTag);

        // create the pending intent and set the alarm
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), e.mID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // register the alert in the system
        Log.d(LOG_TAG, "Registering alert in the system");
        // RTC_WAKEUP reads mFireDate as wall-clock time and wakes the device. Because
        // FLAG_UPDATE_CURRENT with the same request code reuses the PendingIntent, scheduling an
        // ID again replaces its earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, e.mFireDate, sender);

        // add to storage
        s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(context);
        // The row is written after the alarm is set, so the boot receiver can find it and register
        // the alarm again.
        db.addNotification(e);
    }

    /**
     * Rebuilds a PendingIntent with the same target class and request code as create; extras are
     * left out because intent matching ignores them, so am.cancel still finds the alarm.
     * removeFromStorage is false when the caller has already cleared the table.
     */
    private static void eraseInternal(String strToIDString, Context context, boolean removeFromStorage)
    {
        // log message to logcat
        Log.d(LOG_TAG, "Erase alarm: " + strToIDString);

        // get the AlarmManager service
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // create intent
        Intent intent = new Intent(context, s3eAndroidNotificationsTimeAlertReceiver.class);

        //create the pending intent and correlated alarm;
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), strToIDString.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);		// delete the alert from the system

        if(removeFromStorage)
        {
            // log message to logcat
            Log.d(LOG_TAG, "Removing alarm from storage: " + strToIDString);

            // remove from storage
            s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(context);
            db.deleteNotification(strToIDString);
        }
    }
}
