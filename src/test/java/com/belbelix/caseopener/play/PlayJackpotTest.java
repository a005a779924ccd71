package com.belbelix.caseopener.play;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.JackpotFragment;
import com.belbelix.caseopener.fragments.JackpotSelectFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.PriceLevel;
import com.belbelix.caseopener.model.types.Rank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: items are staked on the jackpot screen, the price level is chosen, and the draw fills
 * the pot to 50 items; a win keeps the pot, a loss deletes the stake, and the cooldown starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayJackpotTest extends PlayBase {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Stakes the items at the given places of the choice grid, picks HIGH and runs the draw. */
    private void draw(int staked, int... picks) throws InterruptedException {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off the hour
        assertTrue(openRow(ROW_JACKPOT) instanceof JackpotFragment);
        assertFalse(view(R.id.button_start).isEnabled());
        tap(R.id.button_add);
        assertTrue(screen() instanceof JackpotSelectFragment);
        for (int pick : picks) tap((GridView) view(R.id.inventory_grid), pick);
        tap(R.id.button_trade_up);
        assertTrue(screen() instanceof JackpotFragment);
        assertEquals(staked + "/50", text(R.id.text_gun_count));
        assertTrue(view(R.id.button_start).isEnabled());

        tap(R.id.button_settings);
        Dialog levels = ShadowDialog.getLatestDialog();
        tap((ListView) levels.findViewById(R.id.price_levels), PriceLevel.HIGH.ordinal());
        assertFalse(levels.isShowing());
        assertEquals(activity.getString(PriceLevel.HIGH.titleId), text(R.id.button_settings));

        tap(R.id.button_start);
        assertFalse(view(R.id.button_settings).isEnabled());
        // The pot fills item by item (one main-looper task at a time) up to 50, then the players' roulette rolls.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100000 && !text(R.id.text_gun_count).equals("50/50"); i++) looper.runOneTask();
        assertEquals(50, ((ListView) view(R.id.list_items)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.roulette_panel).getVisibility());
        idle(20000);

        // Cooldown by rank: the next draw time is stored, an alarm is set for it, Add is locked.
        long next = Preferences.getNextJackpotTime();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        long left = next - System.currentTimeMillis(), cooldown = Rank.SILVER_I.getJackpotTime();
        assertTrue(left > cooldown - 30000 && left < cooldown);
        assertFalse(view(R.id.button_add).isEnabled());
        assertFalse(view(R.id.button_start).isEnabled());
        assertEquals(0, ((ListView) view(R.id.list_items)).getAdapter().getCount());
        // The timer thread's tick shows the minutes and seconds left, in no time zone.
        Thread.sleep(200);
        idle(0);
        assertTrue(text(R.id.text_gun_count), text(R.id.text_gun_count).matches("09:[0-5][0-9]"));
    }

    /** A stake worth next to nothing against a pot of dear guns loses and is deleted. */
    @Test
    public void lostDrawDeletesStake() throws InterruptedException {
        // Sorted by quality on the choice screen: the purple gun first, then the two dark blue.
        store(1, 6, 1);
        draw(2, 1, 1);
        assertEquals(activity.getString(R.string.jackpot_you_lose), text(R.id.text_jackpot_chance));
        List<Inventory> left = inventory();
        assertEquals(1, left.size());
        assertEquals(6L, (long) left.get(0).getType().id);
    }

    /**
     * At most 10 items are staked; a stake worth all of the pot wins it: the stake stays and the
     * 40 guns won are stored.
     */
    @Test
    public void wonDrawKeepsPot() throws InterruptedException {
        Inventory dear = store(6).get(0);
        dear.price = 1e12f; // so the pot's other guns change its share by nothing: 100 %
        DBHelper.getWrite().put(dear);
        store(1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        draw(10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // the 11th tap is refused
        assertEquals(activity.getString(R.string.jackpot_you_won), text(R.id.text_jackpot_chance));
        List<Inventory> pot = inventory();
        assertEquals(51, pot.size());
        for (Inventory item : pot) {
            // The won guns come after the 11 stored; HIGH draws from the dearest quarter, none under 20.
            if (item.id > dear.id + 10) assertTrue(item.getType().price >= 20f);
        }
    }
}
