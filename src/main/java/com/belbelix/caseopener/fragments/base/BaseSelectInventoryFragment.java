/*
 * Lets the user move inventory items from a grid into a contract grid, and enables the main button
 * once the contract holds an allowed number of items. onViewCreated loads the items from
 * DBHelper.getInventoriesForContracts into fullInventory and passes them through sort. It then
 * fills the inventory grid with either one quality or all items. Taps move single items between
 * the two adapters, and picking another quality clears the contract and rebuilds the grid from
 * fullInventory. Subclasses supply the item limits, button text, quality offset, confirm listener
 * and the action for the main button.
 */
package com.belbelix.caseopener.fragments.base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.adapters.RecyclerQualityAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSelectInventoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Moving items between the grids only changes the adapters, never this list, so rebuilding
     * from it brings back items that were in the contract.
     */
    protected List<Inventory> fullInventory;

    protected RecyclerQualityAdapter qualityAdapter;
    protected InventoryAdapter inventoryAdapter;
    protected InventoryAdapter contractAdapter;

    protected ConfirmPanel confirmPanel;
    protected TextView buttonTradeUp;
    protected TextView textTotalPrice;
    private GridView contractGrid;
    private GridView inventoryGrid;
    private RecyclerView qualityList;

    /**
     * Starting quality; its ordinal becomes the preselected row of the quality list.
     */
    protected GunQuality curQuality = GunQuality.DARK_BLUE;

    /**
     * Adds up the price of each item now in the contract and shows it with two decimals, e.g. 1.5
     * and 2.25 give "$3.75". Does nothing for subclasses that hide the total.
     */
    private void updateTotalPrice() {
        if (!isShowTotalPrice()) {
            return;
        }

        float totalPrice = 0;
        for (Inventory item : contractAdapter.getItems()) {
            totalPrice += item.price;
        }
        String text = String.format("$%.2f", totalPrice);
        textTotalPrice.setText(text);
    }
    abstract protected int getMaxItemsForChoice();

    /**
     * Defaults to the maximum, so by default the button only activates when the contract is
     * exactly full.
     */
    protected int getMinItemsForChoice() {
        return getMaxItemsForChoice();
    }

    protected boolean isShowQualityPanel() {
        return true;
    }

    protected boolean isShowTotalPrice() {
        return false;
    }

    protected List<Inventory> sort(List<Inventory> list) {
        return list;
    }

    /**
     * Keeps, in input order, the items whose type has exactly the given quality, in a new list;
     * when filtering is on, the adapter therefore never holds fullInventory itself.
     */
    protected List<Inventory> filter(List<Inventory> list, GunQuality gunQuality) {
        List<Inventory> result = new ArrayList<>();
        for (Inventory inventory : list) {
            if (inventory.type.quality == gunQuality) result.add(inventory);
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contracts, container, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmPanel = view.findViewById(R.id.confirm_panel);
        confirmPanel.setConfirmListener(getConfirmPanelListener());

        qualityList = view.findViewById(R.id.quality_list);
        inventoryGrid = view.findViewById(R.id.inventory_grid);
        contractGrid = view.findViewById(R.id.contract_grid);

        buttonTradeUp = view.findViewById(R.id.button_trade_up);
        // The button starts disabled because the contract starts empty.
        setButtonState(buttonTradeUp, false, getMainButtonText());
        buttonTradeUp.setOnClickListener(this);

        textTotalPrice = view.findViewById(R.id.text_total_price);
        textTotalPrice.setVisibility(isShowTotalPrice() ? View.VISIBLE : View.INVISIBLE);


        fullInventory = DBHelper.getInventoriesForContracts();
        fullInventory = sort(fullInventory);

        if (isShowQualityPanel()) {

            // Rows map to GunQuality.values() by position, so the list's row order must match the
            // enum order.
            qualityAdapter = new RecyclerQualityAdapter(curQuality.ordinal(), getQualityDif());
            qualityAdapter.setOnItemClickListener(new RecyclerQualityAdapter.OnItemClickListener() {
                @Override
                public void onClicked(int position) {
                    // Switching quality empties the contract and disables the button. The dropped
                    // items are not handed back one by one, because the grid is rebuilt from
                    // fullInventory below.
                    setButtonState(buttonTradeUp, false, getMainButtonText());

                    contractAdapter.clear();
                    updateTotalPrice();
                    curQuality = GunQuality.values()[position];

                    qualityAdapter.setSelectedItem(position);

                    inventoryAdapter.clear();
                    inventoryAdapter.addAll(filter(fullInventory, curQuality));
                }
            });
            qualityList.setLayoutManager(new LinearLayoutManager(getActivity()));
            qualityList.setAdapter(qualityAdapter);
        } else {
            qualityList.setVisibility(View.GONE);
        }

        // The listeners read inventoryAdapter and contractAdapter only when tapped, so those
        // fields may be assigned further down.
        inventoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A full contract ignores taps, e.g. with a maximum of 10 the eleventh tap changes
                // nothing.
                if (contractAdapter.getCount() == getMaxItemsForChoice()) return;

                Inventory inventory = inventoryAdapter.getItem(position);
                inventoryAdapter.remove(inventory);
                contractAdapter.add(inventory);

                int contractCount = contractAdapter.getCount();
                // Enables the button once the count enters [min, max]; with limits of 10 and 10
                // this happens on the tenth item.
                if (contractCount >= getMinItemsForChoice() && contractCount <= getMaxItemsForChoice()) {
                    setButtonState(buttonTradeUp, true, getMainButtonText());
                }

                updateTotalPrice();
            }
        });

        inventoryGrid.setNumColumns(getNumColumns());
        // Without the quality panel every item is listed, and curQuality plays no part in the
        // grid.
        List<Inventory> inventories = isShowQualityPanel() ? filter(fullInventory, curQuality) : fullInventory;
        inventoryAdapter = new InventoryAdapter(getActivity(), inventories);
		inventoryAdapter.setShowPrice(true);
        inventoryGrid.setAdapter(inventoryAdapter);

        contractAdapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());
        contractGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Inventory inventory = contractAdapter.getItem(position);
                contractAdapter.remove(inventory);
                inventoryAdapter.add(inventory);

                // Dropping below the minimum disables the button again; this path only removes, so
                // the maximum can't be passed here.
                if (contractAdapter.getCount() < getMinItemsForChoice()) {
                    setButtonState(buttonTradeUp, false, getMainButtonText());
                }

                updateTotalPrice();
            }
        });
        contractGrid.setAdapter(contractAdapter);
    }

    protected int getNumColumns() {
        return 4;
    }

    @Override
    public void onDestroyView() {
        // qualityAdapter is only created when the quality panel is shown.
        if (qualityAdapter != null) {
            qualityAdapter.release();
        }
        super.onDestroyView();
    }

    @SuppressWarnings("deprecation")
    protected void setButtonState(TextView button, boolean active, String text) {
        if (active) {
            button.getBackground().setColorFilter(null);
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            button.setEnabled(false);
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setTextColor(Color.GRAY);
        }
        button.setText(text);
    }

    abstract protected String getMainButtonText();
    abstract protected int getQualityDif();
    abstract protected ConfirmPanel.OnConfirmListener getConfirmPanelListener();

    @Override
    public void onClick(View view) {
        // Only the main button is routed here; other ids are ignored.
        switch (view.getId()) {
            case R.id.button_trade_up:
                onMainButtonClicked();
                break;
        }
    }

    abstract protected void onMainButtonClicked();
}
