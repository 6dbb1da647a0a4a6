/*
 * Responds to a broadcast by setting the stored fired-notifications count back to zero, the same
 * reset the click receiver performs before it opens the app.
 */
package com.cytelor.marmalade.s3eAndroidNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class s3eAndroidNotificationsCancelReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // log message to logcat
        Log.d(s3eAndroidNotifications.LOG_TAG, "Cancel event has been received");

        // reset notifications count
        s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(context);
        db.resetFiredNotificationsCount();
    }
}
