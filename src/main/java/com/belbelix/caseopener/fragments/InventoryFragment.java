/*
 * Shows the saved inventory in a grid, from most to least expensive, with a top panel for the
 * selected item and its sell and share buttons. updateInventory reloads from the database only
 * while the static isUpdate flag is set, and then clears it. This fragment sets the flag when its
 * view is made and after a sale, and other code sets it when it saves a new item. curPosition
 * holds the selected grid index that showInfo, sell and share all use.
 */
package com.belbelix.caseopener.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.dialogs.DialogShareInventory;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.LogHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InventoryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView gridGuns;
    private View infoView;
    private View topPanel;
    private InventoryAdapter adapter;
    private ImageView gunImage;
    private TextView gunState;
    private TextView gunName;
    private TextView buttonSell;
    private View buttonShare;
    private View qualityMark;

    /**
     * Static, so it is shared with other code that marks the inventory stale. It starts true so
     * the first load always reads the database.
     */
    public static boolean isUpdate = true;
    private int curPosition = 0;
    private DialogShareInventory shareDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topPanel = view.findViewById(R.id.top_panel);
        infoView = view.findViewById(R.id.default_message);
        gunImage = view.findViewById(R.id.gun_image);
        gunState = view.findViewById(R.id.gun_state);
        gunName = view.findViewById(R.id.gun_name);
        buttonSell = view.findViewById(R.id.button_sell);
        buttonShare = view.findViewById(R.id.button_share);
        qualityMark = view.findViewById(R.id.quality_mark);

        adapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());
        gridGuns = view.findViewById(R.id.grid_guns);
        gridGuns.setOnItemClickListener(this);
        gridGuns.setAdapter(adapter);

        isUpdate = true;
        updateInventory();

        buttonSell.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
    }

    /**
     * Fills the top panel for the item at position: image from the assets folder, an optional
     * StatTrack prefix before the state name, the name, and a two-decimal sell price. White items
     * use the quality's second colour for the mark and every other quality uses its first.
     */
    private void showInfo(int position) {
        Inventory inventory = adapter.getItem(position);
        Picasso.with(getActivity()).load("file:///android_asset/guns/" + inventory.getType().image).into(gunImage);
        String prefix = inventory.isStatTrack ? getString(R.string.is_stat_track) + " " : "";
        gunState.setText(prefix + getString(inventory.state.name));
        gunName.setText(inventory.type.name);
        String price = String.format("%.2f", inventory.price);
        buttonSell.setText(getString(R.string.button_sell, price));
        if (inventory.getType().quality == GunQuality.WHITE) {
            qualityMark.setBackgroundResource(inventory.getType().quality.color2);
        } else {
            qualityMark.setBackgroundResource(inventory.getType().quality.color1);
        }
    }

    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClicked");
        switch (view.getId()) {
            case R.id.button_sell:
                showSellDialog(adapter.getItem(curPosition), new OnSellListener() {
                    @Override
                    public void onSell() {
                        // The sold index is saved first, because updateInventory resets
                        // curPosition to 0 whenever items remain. If item 3 is sold, item 2 is
                        // selected next. If soldPosition is above 0 there were at least two items,
                        // so index soldPosition - 1 still exists after the reload. Selling item 0
                        // leaves the selection that updateInventory already set at 0.
                        int soldPosition = curPosition;
                        isUpdate = true;
                        updateInventory();
                        if (soldPosition != 0) {
                            curPosition = soldPosition - 1;
                            gridGuns.setItemChecked(curPosition, true);
                            showInfo(curPosition);
                        }
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
                break;
            case R.id.button_share:
                // Without the storage permission it stops here; checkPermission decides what
                // happens next.
                if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
                // One share dialog is made and then reused, with the current item injected each
                // time it opens.
                if (shareDialog == null) {
                    shareDialog = new DialogShareInventory(getActivity(), adapter.getItem(curPosition));
                    shareDialog.setOnDismissListener(onDismissListener);
                } else {
                    shareDialog.inject(adapter.getItem(curPosition));
                }
                shareDialog.show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the item that is already selected does not redraw the panel.
        if (curPosition == position) {
            return;
        }
        curPosition = position;
        showInfo(position);
    }

    /**
     * Reloads only when isUpdate is set. An empty result hides the top panel and shows the default
     * message, leaving curPosition unchanged. Otherwise it selects and shows the first and most
     * expensive item.
     */
    public void updateInventory() {
        LogHelper.LogAction("GET_INVENTORY");
        if (isUpdate) {
            List<Inventory> inventories = DBHelper.getRead().query(Inventory.class).orderBy("price desc").list();

            adapter.clear();
            adapter.addAll(inventories);

            if (adapter.getCount() == 0) {
                topPanel.setVisibility(View.INVISIBLE);
                infoView.setVisibility(View.VISIBLE);
            } else {
                curPosition = 0;
                showInfo(0);
                gridGuns.setItemChecked(0, true);
                topPanel.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.INVISIBLE);
            }
            isUpdate = false;
        }
    }

}
