package com.belbelix.caseopener.ads;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * Job 14: remove ads through the real Checkout with no store installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsRemoveAdsTest {

    @Test
    public void unpaidBillingKeepsAdsOn() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_remove_ads).performClick();
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.contains("Purchase") || item.tag.contains("Checkout") || item.tag.contains("MainMenu"))
                System.out.println("LOG " + item.tag + " " + item.msg);
        }
        System.out.println("VIS " + activity.findViewById(R.id.button_remove_ads).getVisibility());
        assertTrue(Preferences.isShowAds());
    }
}
