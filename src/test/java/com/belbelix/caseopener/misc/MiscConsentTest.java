/*
 * Checks that starting the main menu opens the consent screen, that each of its two answers
 * finishes the screen and stores both that it was shown and the chosen answer, and that a later
 * start does not open it again. The helper polls the application's started activities, idling the
 * main Looper between 100 ms sleeps, because the screen may be started only after posted work has
 * run.
 */
package com.belbelix.caseopener.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.gdpr.ActivityGDPR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2: the offline country lookup opens the consent screen once; both answers are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscConsentTest {

    /** Idles the main looper for up to `millis` until the consent screen is started. */
    private static Intent waitForConsentScreen(long millis) throws InterruptedException {
        // Returns the first started ActivityGDPR intent, skipping any other started activities, or
        // null once the deadline passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null
                        && ActivityGDPR.class.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void offlineLookupOpensConsentScreenOnce() throws Exception {
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        Intent consent = waitForConsentScreen(10000);
        assertNotNull("consent screen not started", consent);

        // The same intent starts both screens, so each answer is tested on a fresh instance.
        ActivityGDPR no = Robolectric.buildActivity(ActivityGDPR.class, consent).setup().get();
        no.findViewById(R.id.tv_no).performClick();
        assertTrue(no.isFinishing());
        assertTrue(Preferences.isGDPRShown());
        assertFalse(Preferences.isGDPRAccepted());

        // A later yes overrides the stored no.
        ActivityGDPR yes = Robolectric.buildActivity(ActivityGDPR.class, consent).setup().get();
        yes.findViewById(R.id.tv_yes).performClick();
        assertTrue(yes.isFinishing());
        assertTrue(Preferences.isGDPRShown());
        assertTrue(Preferences.isGDPRAccepted());

        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // With consent shown and accepted, 1.5 s of polling finds no new consent screen.
        assertNull(waitForConsentScreen(1500));
    }
}
