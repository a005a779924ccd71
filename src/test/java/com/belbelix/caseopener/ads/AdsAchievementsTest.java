/*
 * Checks the Play Games wiring of the main menu: after launch the client is signed in and its
 * current player's name fills the nickname field, the achievements button starts an activity for
 * result with the achievements intent's action, and the activity's achievement calls reach the
 * client under the string value of each resource id.
 */
package com.belbelix.caseopener.ads;

import android.content.Intent;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the Games stand-in signs in one local player; achievements reach it and the
 * achievements screen is started.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAchievementsTest {

    @Test
    public void signedInPlayerGetsAchievements() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The client comes from the activity, so the lookups below read the same state the
        // activity wrote.
        GoogleApiClient client = activity.getGoogleApiClient();
        assertTrue(activity.isGoogleApiSignedIn());
        String name = Games.Players.getCurrentPlayer(client).getDisplayName();
        assertEquals(name, ((TextView) activity.findViewById(R.id.nick_name)).getText().toString());

        activity.findViewById(R.id.button_achievements).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent expected = Games.Achievements.getAchievementsIntent(client);
        assertEquals(expected.getAction(), started.intent.getAction());

        String welcome = activity.getString(R.string.achievement_welcome);
        // Increments add up: 1 then 2 gives 3 steps, looked up under the achievement's string
        // rather than its resource id.
        activity.incrementAchieve(R.string.achievement_welcome, 1);
        activity.incrementAchieve(R.string.achievement_welcome, 2);
        assertEquals(3, Games.Achievements.getSteps(client, welcome));
        activity.unlockAchieve(R.string.achievement_first_blood);
        assertTrue(Games.Achievements.isUnlocked(client, activity.getString(R.string.achievement_first_blood)));
    }
}
