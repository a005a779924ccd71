/*
 * Grid adapter that shows each Inventory item with its gun image from assets, its name on a
 * quality-coloured strip, a StatTrak mark and, when enabled, its price. Holder is an inner class
 * so that inject can read the adapter's isShowPrice flag.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class InventoryAdapter extends BaseSimpleAdapter<Inventory> {

    private boolean isShowPrice = false;

    public InventoryAdapter(Context context, List<Inventory> gunTypes){
        super(context, R.layout.layout_grid_gun_item, gunTypes);
    }

    @Override
    protected BaseSimpleAdapter.BaseHolder<Inventory> createHolder(View v) {
        return new Holder(v);
    }

    /**
     * This does not refresh the list, so rows pick up the new value the next time getView binds
     * them.
     */
    public void setShowPrice(boolean isShowPrice) {
        this.isShowPrice = isShowPrice;
    }

    public class Holder implements BaseSimpleAdapter.BaseHolder<Inventory> {
        TextView title;
        ImageView image;
        View statTrack;
        TextView price;

        Holder(View itemView){
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.text);
            price = itemView.findViewById(R.id.text_price);
            statTrack = itemView.findViewById(R.id.stattrack);
        }

        @Override
        public void inject(Inventory inventory) {
            Picasso.with(image.getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(image);
            // Names are split at " | " onto two lines, so "AK-47 | Redline" becomes "AK-47" over
            // "Redline".
            title.setText(inventory.getType().name.replace(" | ", "\n"));
            // WHITE quality takes its color2 background, and every other quality takes color1.
            if (inventory.getType().quality == GunQuality.WHITE){
                title.setBackgroundResource(inventory.getType().quality.color2);
            }else{
                title.setBackgroundResource(inventory.getType().quality.color1);
            }
            statTrack.setVisibility(inventory.isStatTrack ? View.VISIBLE : View.GONE);
            if (!isShowPrice){
                // INVISIBLE rather than GONE keeps the space the price occupies in the layout.
                price.setVisibility(View.INVISIBLE);
            }else{
                price.setVisibility(View.VISIBLE);
                // A null Locale applies no localization, so the separator is always a dot and 3.5
                // prints as "3.50$".
                String priceStr = String.format((Locale) null, "%.2f$", inventory.price);
                price.setText(priceStr);
            }
        }
    }
}
