/*
 * Plays a trade-up contract through the UI. Ten purple items and one dark blue item are stored,
 * the contracts screen opens, and purple is chosen in the quality list. All ten candidates are
 * moved into the contract and traded. Afterwards the ten inputs must be gone, one pink item of the
 * same case must sit beside the kept dark blue one, the result must be shown, and both grids must
 * be empty.
 */
package com.belbelix.caseopener.play;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.fragments.ContractsFragment;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: ten purple guns of one case go into a contract and come back as one pink gun of that
 * case.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayContractTest extends PlayBase {

    @Test
    public void tradeUpTenForOneOfNextQuality() {
        // The purple guns 4, 5 and 6 of the first case (guns 1 to 12, its pink ones are 7 to 9).
        List<Inventory> inputs = store(4, 5, 6, 4, 5, 6, 4, 5, 6, 4);
        // The dark blue gun 1 is the only candidate first listed, and its id tells it apart from
        // the result later.
        long kept = store(1).get(0).id;
        assertTrue(openRow(ROW_CONTRACTS) instanceof ContractsFragment);
        // Lets the work the contracts screen posts within a second run before the grids are read.
        idle(1000);
        GridView candidates = view(R.id.inventory_grid);
        GridView contract = view(R.id.contract_grid);
        assertEquals(1, candidates.getAdapter().getCount()); // dark blue is picked first

        RecyclerView qualities = view(R.id.quality_list);
        // Scrolling and idling first lays out the purple row, because
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        qualities.scrollToPosition(GunQuality.PURPLE.ordinal());
        idle(100);
        qualities.findViewHolderForAdapterPosition(GunQuality.PURPLE.ordinal()).itemView.performClick();
        idle(0);
        assertEquals(10, candidates.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertFalse(view(R.id.button_trade_up).isEnabled());
            // Position 0 is tapped each time since every tap moves the first candidate into the
            // contract and the grid shrinks. The button stays disabled until the tenth item.
            tap(candidates, 0);
        }
        assertEquals(10, contract.getAdapter().getCount());
        assertTrue(view(R.id.button_trade_up).isEnabled());

        // Cleared so the last assertion proves that the trade-up sets the flag.
        InventoryFragment.isUpdate = false;
        tap(R.id.button_trade_up);
        List<Inventory> left = inventory();
        assertEquals(2, left.size());
        for (Inventory item : left) {
            for (Inventory input : inputs) assertFalse(item.id.equals(input.id));
        }
        // Takes whichever of the two items left is not the kept dark blue one.
        Inventory result = left.get(left.get(0).id == kept ? 1 : 0);
        assertEquals(GunQuality.PINK, result.getType().quality);
        // Finds gun 4's case through the gun-to-case map; that case's first and last gun ids bound
        // the result.
        long[] caseGuns = DBHelper.getRead().get(Case.class, DBHelper.getGunTypeCasesMap().get(4L)).guns;
        assertTrue(result.getType().id >= caseGuns[0] && result.getType().id <= caseGuns[caseGuns.length - 1]);
        assertEquals(View.VISIBLE, view(R.id.confirm_panel).getVisibility());
        assertEquals(result.getType().name, text(R.id.gun_name));
        assertEquals(0, contract.getAdapter().getCount());
        assertEquals(0, candidates.getAdapter().getCount());
        assertFalse(view(R.id.button_trade_up).isEnabled());
        assertTrue(InventoryFragment.isUpdate);
    }
}
