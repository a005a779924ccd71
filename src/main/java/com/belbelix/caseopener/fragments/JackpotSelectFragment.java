/*
 * Configures the shared inventory-selection screen for the jackpot: five columns, one to ten
 * items, total price shown and no quality panel. Leaving it by back or by the main button always
 * opens a new JackpotFragment, which carries the selection only when its size is within those
 * limits.
 */
package com.belbelix.caseopener.fragments;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.base.BaseSelectInventoryFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.ArrayList;
import java.util.List;

public class JackpotSelectFragment extends BaseSelectInventoryFragment {

    @Override
    protected int getNumColumns() {
        return 5;
    }

    @Override
    protected int getMinItemsForChoice() {
        return 1;
    }

    @Override
    protected int getMaxItemsForChoice() {
        return 10;
    }

    @Override
    protected String getMainButtonText() {
        return getString(R.string.jackpot_button_next);
    }

    @Override
    protected int getQualityDif() {
        return 0;
    }

    @Override
    protected boolean isShowQualityPanel() {
        return false;
    }

    @Override
    protected boolean isShowTotalPrice() {
        return true;
    }

    @Override
    protected ConfirmPanel.OnConfirmListener getConfirmPanelListener() {
        return null;
    }

    @Override
    protected List<Inventory> sort(List<Inventory> inventories) {
        return GunUtils.sortInventory(inventories);
    }

    @Override
    protected void onMainButtonClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // Copied into an ArrayList because newInstance stores it as a Serializable argument; a
        // count outside 1 to 10, such as 0, opens a jackpot screen with no stake.
        ArrayList inventories = new ArrayList<>(contractAdapter.getItems());
        int size = inventories.size();
        final JackpotFragment fragment;
        if (size >= getMinItemsForChoice() && size <= getMaxItemsForChoice()) {
            fragment = JackpotFragment.newInstance(inventories);
        } else {
            fragment = new JackpotFragment();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        // Returning true reports the back press as handled.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.LogAction("GET_INVENTORY_JACKPOT");
    }
}
