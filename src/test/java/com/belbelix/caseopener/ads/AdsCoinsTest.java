/*
 * Checks the rewarded-ad button: a first request plays the non-skippable video and adds 125 to the
 * balance and its label, a second request right away gets the wait dialog instead of coins, and
 * once the wait has passed a missing network gets the load-failure message. askForCoins drives the
 * two dialogs and reads the answer.
 */
package com.belbelix.caseopener.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: coins for a rewarded ad, the 2-minute cooldown, and the offline message.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsCoinsTest {

    /**
     * Clicks add, accepts the first dialog, idles, then returns the message of the newest dialog,
     * or null when that dialog is not showing or has no message view.
     */
    private static String askForCoins(MainMenuActivity activity) {
        activity.findViewById(R.id.button_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog answer = ShadowDialog.getLatestDialog();
        TextView message = (TextView) answer.findViewById(android.R.id.message);
        return answer.isShowing() && message != null ? message.getText().toString() : null;
    }

    private static String waitMessage(MainMenuActivity activity, long wait) {
        // Minutes come from integer division: 119999 ms gives 1 and 120000 ms gives 2, the two
        // texts the second request may show.
        return activity.getString(R.string.dialog_often_show_ads_message, String.valueOf(wait / 60000));
    }

    /**
     * The default zone is saved because the test changes it for the whole JVM; restoreZone puts it
     * back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void rewardedAdGivesCoinsOnceInTwoMinutes() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off the hour
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        float before = Preferences.getMoney();

        askForCoins(activity);
        boolean shownVideo = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_NonSkippableVideo")) {
            shownVideo |= item.msg.equals("onNonSkippableVideoShown");
        }
        assertTrue(shownVideo);
        // The balance is a float, so it is compared within 0.001; the label must show the same sum
        // at two decimals.
        assertEquals(before + 125, Preferences.getMoney(), 0.001);
        String label = ((TextView) activity.findViewById(R.id.label_money)).getText().toString();
        assertTrue(label, label.contains(String.format("%.2f", before + 125)));

        // Just under or at two minutes are left, shown in whole minutes whatever the time zone.
        String shown = askForCoins(activity);
        assertTrue(shown, shown.equals(waitMessage(activity, 2 * 60 * 1000 - 1))
                || shown.equals(waitMessage(activity, 2 * 60 * 1000)));
        assertEquals(before + 125, Preferences.getMoney(), 0.001);

        // Two minutes later (the stored show time moved back), but offline.
        Preferences.getPrefs().edit().putLong("KEY_LAST_ADS_SHOW_TIME",
                System.currentTimeMillis() - 2 * 60 * 1000).apply();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request must fail with the load message and leave the
        // balance at the earlier value plus 125.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.dialog_fail_load_ads_message), askForCoins(activity));
        assertEquals(before + 125, Preferences.getMoney(), 0.001);
    }
}
