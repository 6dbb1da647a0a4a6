package com.cytelor.marmalade.s3eAndroidNotifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * On a click, resets the fired count, then opens the activity class saved by refreshStoredValues.
 */
public class s3eAndroidNotificationsClickReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // log message to logcat
        Log.d(s3eAndroidNotifications.LOG_TAG, "Click event has been received");

        // reset notifications count
        s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(context);
        db.resetFiredNotificationsCount();

        // intent that opens the stored main activity, or the app's launcher activity when that
        // class no longer resolves
        Class mainClass = s3eAndroidNotificationsCore.getMainClass(context);
        Intent notificationIntent = mainClass != null ? new Intent(context, mainClass) : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // wrap it in a PendingIntent and send it to bring up the app
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);

        try
        {
            // If sending fails, the error is logged and the click has no further effect.
            contentIntent.send();
        }
        catch (Exception e)
        {
            Log.e(s3eAndroidNotifications.LOG_TAG, "Could not send pending intent: " + e.toString());
        }
    }
}
