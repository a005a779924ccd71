package com.belbelix.caseopener.receivers;

import android.content.Context;
import android.content.Intent;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;

/**
 * Tells the player that the jackpot cooldown has ended; the notification opens the jackpot.
 */
public class JackpotReceiver extends BaseReceiver {
    private static final int NOTIFY_ID = 2;

    /**
     * Sets the reminder for the given end of the cooldown (ms).
     */
    public static void startTimer(long time) {
        setAlarm(JackpotReceiver.class, time);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent openIntent = new Intent(context, MainMenuActivity.class);
        openIntent.putExtra(MainMenuActivity.KEY_POSITION, MainMenuActivity.POS_JACKPOT);
        showNotification(context, NOTIFY_ID, R.string.notify_jackpot_title,
                R.string.notify_jackpot_text, R.drawable.icon_jackpot, openIntent);
    }
}
