package com.belbelix.caseopener.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;

/**
 * Base of the reminder receivers: sets their alarms and shows their notifications.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminders";

    /**
     * Removes every notification of the app.
     */
    public static void clearAllNotifies() {
        NotificationManager manager = (NotificationManager) CasesApp.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Since API 23 a PendingIntent may be made immutable, and from API 31 it must say so.
     */
    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Sets the alarm that broadcasts to the receiver class at the given time (ms). A new alarm of
     * the same receiver replaces the old one.
     */
    protected static void setAlarm(Class<? extends BaseReceiver> receiverClass, long time) {
        Context context = CasesApp.getAppContext();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, receiverClass),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * Shows a notification that starts openIntent when tapped; nothing is shown while the main
     * screen is in front.
     */
    protected static void showNotification(Context context, int id, int titleId, int textId,
                                           int iconId, Intent openIntent) {
        if (MainMenuActivity.isRunning) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setContentTitle(context.getString(titleId))
                .setContentText(context.getString(textId))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
