/*
 * Robolectric tests for the s3eAndroidNotifications bridge and its store,
 * s3eAndroidNotificationsDatabase. Scheduling sets an AlarmManager alarm whose PendingIntent
 * carries the notification id and writes a row to the store. Firing that alarm posts the
 * notification, deletes the row and raises a fired count; clicking or dismissing the notification
 * resets the count. The tests read and seed the store through a second database object opened on
 * the same activity, so they see what the bridge wrote. fire() delivers the next alarm and returns
 * the notification posted under id 0; send() idles the main looper so broadcasts and started
 * activities take effect before anything is checked.
 */
package com.cytelor.marmalade.s3eAndroidNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cytelor.marmalade.s3eAndroidNotifications.s3eAndroidNotifications.EventInfo;
import com.i3d.designthishome.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Main main = Robolectric.buildActivity(Main.class).setup().get();
    private final s3eAndroidNotifications notifications = new s3eAndroidNotifications();
    /**
     * A separate database object on the same context reads the same stored rows and settings the
     * bridge uses.
     */
    private final s3eAndroidNotificationsDatabase db = new s3eAndroidNotificationsDatabase(main);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

    private void schedule(String id, String tag) {
        // The timestamp is in seconds; 1900000000.5 becomes a trigger at 1900000000000 ms, so the
        // half second is dropped.
        notifications.s3eAndroidNotifications_Schedule(id, "Title " + id, "Text " + id, tag, 1900000000.5);
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the next scheduled alarm and returns the notification then shown, if any. */
    private Notification fire() throws Exception {
        send(alarms.getNextScheduledAlarm().operation);
        // null when nothing was posted, which is how the disabled and ignored cases are detected.
        return posted.getNotification(0);
    }

    private static String alarmId(ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps its intent, whose ID_TAG extra holds the notification
        // id.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(s3eAndroidNotifications.ID_TAG);
    }

    @Test
    public void availableFromApiLevel8() {
        assertTrue(notifications.s3eAndroidNotifications_Available());
    }

    @Test
    public void scheduleSetsAWakeUpAlarmAtTheTimestampAndStoresTheRow() {
        schedule("a", "tag");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        // 1900000000.5 s became 1900000000000 ms: seconds times 1000 with the fraction lost.
        assertEquals(1900000000000L, scheduled.get(0).getTriggerAtMs());
        assertEquals("a", alarmId(scheduled.get(0)));
        EventInfo stored = db.getNotification("a");
        assertEquals("Title a,Text a,tag,1900000000000", stored.mContentTitle + "," + stored.mContentText + "," + stored.mExtraTag + "," + stored.mFireDate);
    }

    @Test
    public void scheduleRefusesAnEmptyId() {
        // An empty id leaves both the alarm list and the store untouched.
        schedule("", "tag");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, db.getNotificationsCount());
    }

    @Test
    public void cancelRemovesOnlyThatAlarmAndRowAndCancelAllTheRest() {
        schedule("a", "tag");
        schedule("b", "tag");
        schedule("c", "tag");
        notifications.s3eAndroidNotifications_Cancel("a");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling "a" leaves the alarms for b and c in their scheduling order.
        assertEquals("b", alarmId(alarms.getScheduledAlarms().get(0)));
        assertNull(db.getNotification("a"));
        assertEquals(2, db.getNotificationsCount());
        notifications.s3eAndroidNotifications_CancelAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, db.getNotificationsCount());
    }

    @Test
    public void ignoredTagsAreRememberedUntilUnignored() {
        notifications.s3eAndroidNotifications_IgnoreNotificationsWithExtraTag("sale", true);
        assertTrue(notifications.s3eAndroidNotifications_AreNotificationsWithExtraTagIgnored("sale"));
        assertFalse(notifications.s3eAndroidNotifications_AreNotificationsWithExtraTagIgnored("news"));
        notifications.s3eAndroidNotifications_IgnoreNotificationsWithExtraTag("sale", false);
        assertFalse(notifications.s3eAndroidNotifications_AreNotificationsWithExtraTagIgnored("sale"));
    }

    @Test
    public void firedAlertPostsTheNotificationRemovesTheRowAndCounts() throws Exception {
        schedule("a", "tag");
        Notification shown = fire();
        assertEquals("Title a", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text a", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, db.getNotificationsCount());
        assertEquals(1, db.getFiredNotificationsCount());
    }

    @Test
    public void firedAlertIsNotPostedWhenDisabledOrItsTagIgnored() throws Exception {
        db.setNotificationsEnabled(false);
        schedule("a", "tag");
        // With notifications disabled the alarm still fires, but nothing is posted.
        assertNull(fire());
        db.setNotificationsEnabled(true);
        notifications.s3eAndroidNotifications_IgnoreNotificationsWithExtraTag("sale", true);
        schedule("b", "sale");
        assertNull(fire());
        // The rows of both suppressed notifications are deleted anyway, yet the fired count stays
        // 0.
        assertEquals(0, db.getNotificationsCount());
        assertEquals(0, db.getFiredNotificationsCount());
    }

    @Test
    public void notificationNumberIsZeroFirstThenTheCountPlusOne() throws Exception {
        schedule("a", "tag");
        // The first fire shows number 0. The fired count is then 1, so the second fire shows 1 + 1
        // = 2.
        assertEquals(0, fire().number);
        schedule("b", "tag");
        assertEquals(2, fire().number);
    }

    @Test
    public void clickResetsTheCountAndOpensMain() throws Exception {
        schedule("a", "tag");
        // contentIntent starts Main from the application context and resets the fired count to 0.
        send(fire().contentIntent);
        assertEquals(0, db.getFiredNotificationsCount());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void dismissResetsTheCount() throws Exception {
        schedule("a", "tag");
        // deleteIntent, sent when the notification is dismissed, also resets the count.
        send(fire().deleteIntent);
        assertEquals(0, db.getFiredNotificationsCount());
    }

    @Test
    public void bootSchedulesEveryStoredNotificationAgainAndStoresItOnce() {
        // The row is stored directly, with no alarm, so any alarm afterwards comes from the boot
        // handling.
        db.addNotification(new EventInfo("a", "Title a", "Text a", "tag", 1900000000000L));
        for (int boot = 0; boot < 2; boot++) {
            main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1900000000000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        // Two boots leave one alarm and one row, so rescheduling the same id neither duplicates
        // the alarm nor re-adds the row.
        assertEquals(1, db.getNotificationsCount());
    }

    @Test
    public void storeReadsCountsUpdatesAndDeletesByIdAndKeepsSettings() {
        db.addNotification(new EventInfo("a", "Title a", "Text a", "tag", 1L));
        db.addNotification(new EventInfo("b", "Title b", "Text b", "tag", 2L));
        assertEquals(2, db.getNotificationsCount());
        // updateNotification returns the number of rows changed, 1 for the existing id "a".
        assertEquals(1, db.updateNotification(new EventInfo("a", "New a", "Text a", "tag", 3L)));
        assertEquals("New a", db.getNotification("a").mContentTitle);
        assertEquals(3L, db.getNotification("a").mFireDate);
        db.deleteNotification("a");
        assertNull(db.getNotification("a"));
        assertEquals("b", db.getNotifications().get(0).mID);
        assertEquals(1, db.getNotifications().size());
        db.addIgnoredNotificationTag("sale");
        assertEquals(Arrays.asList("sale"), db.getIgnoredNotificationsTags());
        // setNotificationsEnabled returns 1 here, and the setting is read back as false.
        assertEquals(1, db.setNotificationsEnabled(false));
        assertFalse(db.getNotificationsEnabled());
    }
}
