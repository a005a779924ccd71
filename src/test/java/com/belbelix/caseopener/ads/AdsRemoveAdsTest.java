package com.belbelix.caseopener.ads;

import android.view.View;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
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
        // No store: the inventory loads as unsupported (errorBillingNotSupported), the purchase
        // stops there, the button stays hidden and ads stay on.
        int notSupported = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_PurchaseHelper")) {
            if (item.msg.equals("Error. Billing not supported!")) notSupported++;
        }
        assertEquals(2, notSupported);
        assertEquals(View.GONE, activity.findViewById(R.id.button_remove_ads).getVisibility());
        assertTrue(Preferences.isShowAds());
    }
}
