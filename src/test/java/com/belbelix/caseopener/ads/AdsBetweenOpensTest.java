/*
 * Checks when the case screen shows an interstitial: a DARK_BLUE quality case is placed in the
 * main container, opens are driven by presses on review and confirm, the static open counter is
 * set by hand, and shown interstitials are counted from the log.
 */
package com.belbelix.caseopener.ads;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.model.types.GunQuality;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Job 18: an interstitial is shown through the ad stand-in on the counted opens, only while ads
 * are on. A quality case counts every fourth open and forces none.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsBetweenOpensTest {

    /**
     * The log keeps every entry for the whole test, so this count is cumulative; a new
     * interstitial shows as a rise over the previous value.
     */
    private static int shownInterstitials() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_InterstitialVideo")) {
            if (item.msg.equals("onInterstitialShown")) shown++;
        }
        return shown;
    }

    private static void openAndConfirm(MainMenuActivity activity) {
        activity.findViewById(R.id.button_review).performClick();
        // Fifteen seconds of looper time let the opening finish before confirm is pressed.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        activity.findViewById(R.id.button_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void interstitialOnCountedOpensWhileAdsOn() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.container, DetailCaseFragment.newInstance(GunQuality.DARK_BLUE)).commit();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // From 3 the next open is the counted one: one interstitial shows and the counter goes
        // back to 0; the following open is not counted and adds none.
        DetailCaseFragment.openCounter = 3;
        openAndConfirm(activity);
        assertEquals(1, shownInterstitials());
        assertEquals(0, DetailCaseFragment.openCounter);

        openAndConfirm(activity);
        assertEquals(1, shownInterstitials());

        // With ads off, the same counted open adds nothing, so the total stays at 1.
        Preferences.setIsShowAds(false);
        DetailCaseFragment.openCounter = 3;
        openAndConfirm(activity);
        assertEquals(1, shownInterstitials());
    }
}
