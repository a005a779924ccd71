/*
 * Robolectric tests of the main menu activity: each starts it through the full setup and runs the
 * posted main-thread work, then checks either what a fresh start shows or that the volume button
 * flips a stored preference, its icon and whether case-opening sounds play. The volume test
 * installs media-player hooks before the activity starts, so every player the app creates is known
 * and can be prepared.
 */
package com.belbelix.caseopener;

import android.media.MediaPlayer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.model.types.Rank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * setup() brings the activity to the resumed state, and idling the main looper afterwards runs
     * the tasks it posted while starting, so views those tasks fill already hold their values when
     * the assertions run.
     */
    private static MainMenuActivity start() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(MainMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMainScreen() {
        MainMenuActivity activity = start();

        // Fresh-start values: seven slider-menu rows, a balance label containing 250.00, the
        // SILVER_I rank title, the stored user name, and the cases tab title with a CasesFragment
        // in the container.
        assertEquals(7, ((ListView) activity.findViewById(R.id.list_slider_menu)).getAdapter().getCount());
        assertTrue(text(activity, R.id.label_money).contains("250.00"));
        assertEquals(activity.getString(Rank.SILVER_I.titleId), text(activity, R.id.rank_name));
        assertEquals(Preferences.getUserName(), text(activity, R.id.nick_name));
        assertEquals(activity.getString(R.string.tabs_cases), text(activity, R.id.label_title));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CasesFragment);
    }

    @Test
    public void volumeButtonTogglesFlagIconAndSounds() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 100 ms duration and no preparation delay, and each created
        // player's shadow is collected, so the checks below see all players the app makes,
        // whatever sound it asks for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        MainMenuActivity activity = start();
        ImageView volume = (ImageView) activity.findViewById(R.id.button_volume_enabled);

        volume.performClick();
        assertFalse(Preferences.isVolumeEnabled());
        assertEquals(R.drawable.icon_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        GridView cases = (GridView) activity.findViewById(R.id.grid_cases);
        // With volume off, opening the first case and pressing review, then letting 15 seconds of
        // looper time pass, must leave no player in the STARTED state.
        cases.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_review).performClick();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        for (ShadowMediaPlayer player : players) {
            assertFalse(player.getState() == ShadowMediaPlayer.State.STARTED);
        }

        volume.performClick();
        assertTrue(Preferences.isVolumeEnabled());
        assertEquals(R.drawable.icon_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.button_confirm).performClick();
        activity.findViewById(R.id.button_review).performClick();
        boolean started = false;
        // This check follows the click with no idling, so at least one player must already be
        // started during the click's own handling.
        for (ShadowMediaPlayer player : players) {
            started |= player.getState() == ShadowMediaPlayer.State.STARTED;
        }
        assertTrue(started);
    }
}
