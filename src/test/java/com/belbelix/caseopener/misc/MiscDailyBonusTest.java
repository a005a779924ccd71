/*
 * Simulates the time answer of a new day. The last internet time is set one day back, the main
 * menu is started, and the test answers the TimeService request through the ResultReceiver that
 * request carries. The assertions then check the credited 100, the dialog that names it, and an
 * alarm for EverydayBonusReceiver at hour 16 that lies in the future.
 */
package com.belbelix.caseopener.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.receivers.EverydayBonusReceiver;
import com.belbelix.caseopener.services.TimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Job 17: the first time answer of a new day credits the streak bonus, shows it and sets the
 * next-day reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscDailyBonusTest {

    @Test
    public void newDayCreditsBonusAndSetsReminder() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Preferences.setGDPRShown(true);
        // 24 h before now, so the time answered below falls on a later day.
        Preferences.setLastTimeFromInternet(now - 24L * 60 * 60 * 1000);
        float money = Preferences.getMoney();

        Robolectric.buildActivity(MainMenuActivity.class).setup();
        Intent timeRequest;
        // Skips started services until TimeService; the assertion fails the test if the queue runs
        // out first.
        do {
            timeRequest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("TimeService not started", timeRequest);
        } while (timeRequest.getComponent() == null
                || !TimeService.class.getName().equals(timeRequest.getComponent().getClassName()));

        // The receiver the service would answer through; sending on it here answers in the
        // service's place.
        ResultReceiver receiver = timeRequest.getParcelableExtra("EXTRA_PARAM_RESULT_RECEIVER");
        Bundle result = new Bundle();
        result.putLong(TimeService.RESULT_PARAM_TIME, now);
        receiver.send(TimeService.RESULT_CODE_GET_TIME, result);
        // Runs the posted result handling before the balance, dialog and alarm are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The streak bonus here is 100 over the starting money.
        assertEquals(money + 100, Preferences.getMoney(), 0.001);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("100"));

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(EverydayBonusReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(alarm.getTriggerAtMs());
        // The reminder is at hour 16 local time and strictly after now.
        assertEquals(16, reminder.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > now);
    }
}
