/*
 * Checks that the fired jackpot alarm posts a notification only while MainMenuActivity.isRunning
 * is false. It also checks that the notification opens the main menu at the jackpot position and
 * that clearAllNotifies removes it. The fire helper schedules through JackpotReceiver.startTimer,
 * checks the time and target of the next alarm, fires it and idles the Looper so the receiver has
 * run.
 */
package com.belbelix.caseopener.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.receivers.BaseReceiver;
import com.belbelix.caseopener.receivers.JackpotReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 8: the end of the jackpot cooldown is announced by a notification that opens the jackpot,
 * unless the main screen is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJackpotNotificationTest {

    /** Sets the jackpot alarm at `time`, checks it and fires it. */
    private static void fire(ShadowAlarmManager alarms, long time) {
        JackpotReceiver.startTimer(time);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for exactly the time given, with no offset added.
        assertEquals(time, alarm.getTriggerAtMs());
        assertEquals(JackpotReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsNotificationOpeningJackpot() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // One minute ahead, so the alarm lies in the future.
        long time = System.currentTimeMillis() + 60000;

        // A static flag set directly; while it is true the fired alarm posts nothing.
        MainMenuActivity.isRunning = true;
        fire(alarms, time);
        assertTrue(notifications.getAllNotifications().isEmpty());

        // With the flag false, the same alarm posts exactly one notification.
        MainMenuActivity.isRunning = false;
        fire(alarms, time);
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainMenuActivity.class.getName(), open.getComponent().getClassName());
        // The -1 default makes a missing extra fail the match.
        assertEquals(MainMenuActivity.POS_JACKPOT, open.getIntExtra(MainMenuActivity.KEY_POSITION, -1));

        BaseReceiver.clearAllNotifies();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
