package com.belbelix.caseopener.play;

import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.RecycleInventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 4 and 5: a case is opened from the cases screen; the price is taken, the roulette rolls
 * and stops, and the won item is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOpenCaseTest extends PlayBase {

    /** Taps Open, lets the roulette roll out and returns the one item then in the inventory. */
    private Inventory roll() {
        tap(R.id.button_review);
        assertEquals(View.VISIBLE, view(R.id.roulette_panel).getVisibility());
        assertFalse(view(R.id.button_review).isEnabled());
        idle(15000);
        RecyclerView row = view(R.id.row_guns);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, row.getScrollState());
        LinearLayoutManager layout = (LinearLayoutManager) row.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 55 && layout.findLastVisibleItemPosition() >= 55);
        List<Inventory> items = inventory();
        assertEquals(1, items.size());
        assertEquals(View.VISIBLE, view(R.id.confirm_panel).getVisibility());
        assertEquals(items.get(0).getType().name, text(R.id.gun_name));
        return items.get(0);
    }

    /** Job 4. */
    @Test
    public void openStoredCase() {
        Case aCase = DBHelper.getRead().query(Case.class).withSelection("type=?", "CASES").get();
        tap((GridView) view(R.id.grid_cases), 0);
        assertTrue(screen() instanceof DetailCaseFragment);
        idle(2000);

        Inventory won = roll();
        assertEquals(250f - aCase.price, Preferences.getMoney(), 0.001f);
        String money = ((TextView) activity.findViewById(R.id.label_money)).getText().toString();
        assertTrue(money, money.contains(String.format("%.2f", 250f - aCase.price)));
        List<Long> ids = new ArrayList<>();
        for (long id : aCase.guns) ids.add(id);
        for (long id : aCase.knife) ids.add(id);
        assertTrue(ids.contains(won.getType().id));
        assertEquals(1, Preferences.getOpenedCases());
        assertEquals(1, ((ProgressBar) activity.findViewById(R.id.progress_bar_rank)).getProgress());

        // Keep it: the case can be opened again.
        tap(R.id.button_confirm);
        assertEquals(View.VISIBLE, view(R.id.button_panel).getVisibility());
        assertTrue(view(R.id.button_review).isEnabled());

        // Too little money: the get-coins dialog opens and nothing is taken or rolled.
        Preferences.saveMoney(0);
        tap(R.id.button_review);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_little_money_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        idle(15000);
        assertEquals(0f, Preferences.getMoney(), 0f);
        assertEquals(1, inventory().size());
        assertEquals(1, Preferences.getOpenedCases());
        assertTrue(view(R.id.button_review).isEnabled());
    }

    /** Job 5: the unlocked special case (Mill-spec) gives items of its own quality. */
    @Test
    public void openSpecialCase() {
        tap((GridView) view(R.id.grid_special), 0);
        idle(2000);
        GridView contents = view(R.id.grid_guns);
        assertTrue(contents.getAdapter().getCount() > 0);
        for (int i = 0; i < contents.getAdapter().getCount(); i++) {
            assertEquals(GunQuality.DARK_BLUE, ((GunType) contents.getAdapter().getItem(i)).quality);
        }
        assertTrue(text(R.id.button_review).contains(String.format("%.2f", 2f)));

        Inventory won = roll();
        assertEquals(GunQuality.DARK_BLUE, won.getType().quality);
        assertEquals(248f, Preferences.getMoney(), 0.001f);
        assertEquals(1, Preferences.getOpenedCases());

        // A tap on a repeated row of the roulette selects the item it shows.
        RecyclerView row = view(R.id.row_guns);
        RecycleInventoryAdapter rowItems = (RecycleInventoryAdapter) row.getAdapter();
        int size = rowItems.getGuns().size();
        row.getLayoutManager().findViewByPosition(55).performClick();
        assertEquals(55 % size, rowItems.getSelectedPosition());
        assertEquals(rowItems.getItem(55 % size), rowItems.getSelectedItem());
        // An empty list has no rows to repeat, whatever count it comes with.
        rowItems.updateInventory(new ArrayList<Inventory>(), 10);
        assertEquals(0, rowItems.getItemCount());
    }
}
