/*
 * Tests MyNotificationPublisher by letting MainActivity arm its daily alarm, then sending that
 * alarm's broadcast PendingIntent and running the main looper so the receiver handles it. Each
 * test checks what reached the notification manager and that a fresh alarm is set a day after
 * firing, whether notifications are on or off. The alarm and notification shadows are taken once
 * per test instance from the application context, the same context the activity and receiver use.
 */
package com.jaldavio.tuaulagratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationPublisherTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends the intent of the alarm that MainActivity armed, as the host does when it fires. */
    private long fireDailyAlarm() throws Exception {
        long fired = SystemClock.elapsedRealtime();
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the one peeked later
        // in assertRearmed must be a new one set by the receiver.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }

    private void assertRearmed(long fired) {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
        // The clock can move while the broadcast is handled, so the trigger must lie between one
        // day after firing and one day after now.
        assertTrue(next.triggerAtTime >= fired + DAY && next.triggerAtTime <= SystemClock.elapsedRealtime() + DAY);
        assertEquals(MyNotificationPublisher.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmPostsStudyReminderWithQuoteAndRearms() throws Exception {
        start();
        long fired = fireDailyAlarm();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(0);
        assertEquals("Es hora de estudiar", notification.extras.getString(Notification.EXTRA_TITLE));
        String quote = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(quote.length() > 10);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // The channel id is the title text, and the channel's name is set to the quote, so the
        // channel name equals the notification body.
        assertEquals("Es hora de estudiar", notification.getChannelId());
        assertEquals(quote, notificationManager.getNotificationChannel("Es hora de estudiar").getName().toString());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertRearmed(fired);
    }

    @Test
    public void alarmPostsNothingWhenNotificationsOffButRearms() throws Exception {
        // One FAB click turns notifications off before the alarm fires.
        start().findViewById(R.id.my_fab).performClick();
        long fired = fireDailyAlarm();

        assertEquals(0, notifications.size());
        assertRearmed(fired);
    }
}
