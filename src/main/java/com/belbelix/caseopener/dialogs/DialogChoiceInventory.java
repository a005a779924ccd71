/*
 * Shows the stored inventory, most expensive first, in a grid where the player can check up to
 * MAX_CHECKED_ITEMS cells, and reports the choice when the dialog closes. The constructor loads
 * the items, builds the view through getView and installs a dismiss listener. The OK button and a
 * touch outside the dialog both dismiss it. On dismiss, the checked positions are compared with
 * prevSelectedList when that is set. The listener then gets either the checked items with isNew
 * true, or an empty list with isNew false when the selection matches.
 */
package com.belbelix.caseopener.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.List;

public class DialogChoiceInventory extends Dialog {
    /**
     * Upper bound on checked cells; the click handler unchecks any cell that pushes the count past
     * it.
     */
    private static final int MAX_CHECKED_ITEMS = 10;

    private GridView inventoryGrid;
    private List<Inventory> inventories;
    private OnChoiceInventoryListener listener;
    private SparseBooleanArray prevSelectedList;
    private InventoryAdapter adapter;

    public DialogChoiceInventory(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        // Grid positions are indexes into this list, so the dismiss handler can map a checked
        // position straight back to its Inventory.
        inventories = DBHelper.getRead().query(Inventory.class).orderBy("price desc").list();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Without a listener the selection is simply dropped.
                if (listener == null) return;

                SparseBooleanArray check = inventoryGrid.getCheckedItemPositions();
                boolean isNew = true;

                // The selection counts as unchanged only if both arrays have the same size and
                // agree on every key from 0 up to that size minus one.
                if (prevSelectedList != null && prevSelectedList.size() == check.size()) {
                    int i = 0;
                    for (; i < prevSelectedList.size(); i++) {
                        if (prevSelectedList.get(i) != check.get(i)) break;
                    }
                    if (i == prevSelectedList.size()) isNew = false;
                }

                List<Inventory> list = new ArrayList<Inventory>();
                // When the selection is unchanged the list stays empty, so the receiver must rely
                // on isNew rather than on the list's contents.
                if (isNew) {
                    for (int i = 0; i < inventories.size(); i++) {
                        // Positions never touched are not in the array and read as false, so only
                        // cells checked at dismiss time are collected.
                        if (check.get(i)) list.add(inventories.get(i));
                    }
                }
                listener.onSelected(list, isNew);
            }
        });
    }

    private View getView() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choice_inventory, null);

        adapter = new InventoryAdapter(getContext(), inventories);
        adapter.setShowPrice(true);

        inventoryGrid = mainView.findViewById(R.id.grid_inventory);
        inventoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has already toggled the tapped cell before this runs, so a count above
                // the cap means this tap made the 11th check; unchecking it restores the count to
                // 10.
                if (inventoryGrid.getCheckedItemCount() > MAX_CHECKED_ITEMS) {
                    inventoryGrid.setItemChecked(position, false);
                }
            }
        });
        inventoryGrid.setAdapter(adapter);

        View empty = mainView.findViewById(R.id.text_empty_inventory);
        // With no items, the grid is hidden and the empty-inventory text is shown instead.
        inventoryGrid.setVisibility(inventories.isEmpty() ? View.GONE : View.VISIBLE);
        empty.setVisibility(inventories.isEmpty() ? View.VISIBLE : View.GONE);

        View ok = mainView.findViewById(R.id.button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mainView;
    }

    public void setListener(OnChoiceInventoryListener listener) {
        this.listener = listener;
    }

    public interface OnChoiceInventoryListener {
        void onSelected(List<Inventory> selected, boolean isNew);
    }
}
