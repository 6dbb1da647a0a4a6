/*
 * Single walkthrough test that prints results rather than asserting them. It reads the launch
 * parameters, sends a mail with one PNG attachment, schedules a notification, then fires its alarm
 * and lists what was posted. Bridges are created and called only through create() and call() with
 * names given as strings, so a rename or signature change shows up at run time, not at compile
 * time.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.i3d.designthishome.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the hosts' part. Android (Robolectric) launches Main from a link, the engine
 * creates the bridges by name and calls them, and the alarm that was set is delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends Log output to stdout, which includes the engine callbacks logged by
        // ShadowAndroidTools.
        ShadowLog.stream = System.out;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dth://open?design=42"));
        Main main = Robolectric.buildActivity(Main.class, link).setup().get();

        Object tools = create("AndroidTools");
        System.out.println("GetActivityParams: " + call(tools, "GetActivityParams"));

        Object attachment = create("AndroidMailAttachment");
        attachment.getClass().getField("mData").set(attachment, Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
        attachment.getClass().getField("mMimeType").set(attachment, "image/png");
        attachment.getClass().getField("mFileName").set(attachment, "design42.png");
        // The array is built with the attachment's runtime class as its component type so that it
        // matches the AndroidMailAttachment[] parameter; passing an Object[] would make invoke
        // throw IllegalArgumentException.
        Object attachments = java.lang.reflect.Array.newInstance(attachment.getClass(), 1);
        java.lang.reflect.Array.set(attachments, 0, attachment);
        Object mail = create("AndroidMail");
        System.out.println("AndroidMailSendMail: " + call(mail, "AndroidMailSendMail", "My design", "Look at design 42", false, attachments));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        System.out.println("Started: " + chooser + " " + chooser.getExtras());

        Object notifications = create("com.cytelor.marmalade.s3eAndroidNotifications.s3eAndroidNotifications");
        // The fire time is in seconds as a double; NotificationsTest shows 1900000000.5 turning
        // into an alarm at 1900000000000 ms.
        call(notifications, "s3eAndroidNotifications_Schedule", "reminder", "Design 42", "Your design is waiting", "designs", 1900000000.0);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        System.out.println("Alarm at " + alarm.getTriggerAtMs() + ", type " + alarm.getType());
        alarm.operation.send();
        // Sending the alarm's PendingIntent queues its broadcast, and idling the main looper
        // delivers it so the notification gets posted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /** Creates a bridge by its name, as the engine's JNI does. */
    private static Object create(String name) throws Exception {
        Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
        // Making the constructor accessible lets classes with a non-public no-argument constructor
        // be created too.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Calls a bridge's public method by its name. */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first method with a
        // matching name is invoked without checking overloads or argument count, so a mismatch
        // throws from invoke.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
