package com.belbelix.caseopener.receivers;

import android.content.Context;
import android.content.Intent;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;

/**
 * Reminds the player of the daily bonus; the notification opens the main screen.
 */
public class EverydayBonusReceiver extends BaseReceiver {
    private static final int NOTIFY_ID = 1;

    /**
     * Sets the reminder for the given time (ms).
     */
    public static void startTimer(long time) {
        setAlarm(EverydayBonusReceiver.class, time);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context, NOTIFY_ID, R.string.notify_bonus_title,
                R.string.notify_bonus_text, R.drawable.icon_cases,
                new Intent(context, MainMenuActivity.class));
    }
}
