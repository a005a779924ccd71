/*
 * Runs trade-up contracts on top of the inventory-selection base: the player fills a contract with
 * up to ten items. Trading replaces them with one item from GunUtils.tradeUp, stores it, shows it
 * on the confirm panel and advances achievements. Confirm-panel callbacks count finished contracts
 * in the static openCounter and show an interstitial on every second one. The sound player is
 * created in onViewCreated and released in onDestroyView.
 */
package com.belbelix.caseopener.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.fragments.base.BaseSelectInventoryFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.List;

public class ContractsFragment extends BaseSelectInventoryFragment implements View.OnClickListener {
    private static final boolean IS_DEBUG = false;
    private static final int COUNT_ITEMS_IN_CONTRACT = 10;
    public static final int SHOW_ADS_EDGE = 2;

    /**
     * Static, so the count is shared by all instances and survives recreating the fragment within
     * the same process.
     */
    public static int openCounter;

    private MediaPlayer openGunSound;

    @Override
    protected ConfirmPanel.OnConfirmListener getConfirmPanelListener() {
        return new ConfirmPanel.OnConfirmListener() {

            private void tryToShowAds() {
                ContractsFragment.openCounter++;
                // With SHOW_ADS_EDGE 2, the first contract raises the count to 1 and shows
                // nothing; the second raises it to 2, shows an ad and resets it to 0.
                if (ContractsFragment.openCounter % SHOW_ADS_EDGE == 0) {
                    getParent().showInterstitial();
                    ContractsFragment.openCounter = 0;
                }
            }

            @Override
            public void onConfirm(ConfirmPanel confirmPanel) {
                confirmPanel.setVisibility(View.GONE);
                tryToShowAds();
            }

            @Override
            public void onSell(ConfirmPanel confirmPanel, Inventory inventory) {
                confirmPanel.setVisibility(View.GONE);
                // After a sale, the selectable list is reloaded at once, and the ad count advances
                // only when the sell dialog closes.
                showSellDialog(inventory, new BaseFragment.OnSellListener() {

                    @Override
                    public void onDismiss() {
                        tryToShowAds();
                    }

                    @Override
                    public void onSell() {
                        updateGuns();
                    }
                });
            }
        };
    }

    @Override
    protected String getMainButtonText() {
        return getString(R.string.button_trade_up);
    }

    @Override
    protected int getMaxItemsForChoice() {
        return COUNT_ITEMS_IN_CONTRACT;
    }

    @Override
    protected int getQualityDif() {
        return 2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_trade_up:
                tradeUp();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Assumes onViewCreated ran and created the player; releasing it frees the native media
        // resources.
        openGunSound.release();
        super.onDestroyView();
    }

    @Override
    protected void onMainButtonClicked() {
        tradeUp();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        openGunSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
    }

    @Override
    protected void setButtonState(TextView tvButton, boolean enable) {
        if (enable) {
            // Enabling clears the grey filter applied in the disabled state, so the background
            // returns to its normal colour.
            tvButton.getBackground().setColorFilter(null);
            tvButton.setEnabled(true);
            tvButton.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            tvButton.setEnabled(false);
            tvButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            tvButton.setTextColor(Color.GRAY);
        }
    }

    private void tradeUp() {
        LogHelper.LogAction("GET_CONTRACT");
        // The items placed in the contract are both the trade input and the rows deleted below.
        List<Inventory> inventories = contractAdapter.getItems();
        Inventory result = GunUtils.tradeUp(inventories);
        // When no result comes back nothing is changed: the inputs stay in the database and the
        // contract is kept.
        if (result == null) return;

        if (Preferences.isVolumeEnabled()) {
            openGunSound.start();
        }
        // Inputs are deleted before the result is stored, and InventoryFragment.isUpdate flags the
        // inventory screen to reload.
        DBHelper.deleteInventories(inventories);
        DBHelper.getWrite().put(result);
        contractAdapter.clear();
        InventoryFragment.isUpdate = true;

        confirmPanel.inject(result);
        confirmPanel.setVisibility(View.VISIBLE);

        // The contract was just cleared, so the button is disabled until new items are added.
        setButtonState(buttonTradeUp, false);
        updateGuns();

        getParent().incrementAchieve(R.string.achievement_hope_it_is_worth_it, 1);
        getParent().incrementAchieve(R.string.achievement_collector, 1);
        getParent().incrementAchieve(R.string.achievement_impressing, 1);
        // The result's type id, a Long cast to int, is matched against two specific ids that each
        // unlock one achievement.
        switch ((int) result.getType().id.longValue()) {
            case 588:
                getParent().unlockAchieve(R.string.achievement_may_i_see_your_dragon);
                break;

            case 513:
                getParent().unlockAchieve(R.string.achievement_solid_as_a_rock);
                break;
        }
    }

    protected void updateGuns() {
        LogHelper.LogAction("GET_INVENTORY_CONTRACT");
        // Reloads the items eligible for contracts and reapplies the current quality filter, so
        // traded and sold items drop out of the list.
        fullInventory = DBHelper.getInventoriesForContracts();
        inventoryAdapter.clear();
        inventoryAdapter.addAll(filter(fullInventory, curQuality));
    }
}
