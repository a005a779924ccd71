/*
 * List adapter for Inventory items, each row showing a quality colour mark, a name and a price. It
 * also keeps the sum of the prices of the items added to it. The adapter starts empty and is
 * filled through add or addAll, whose overrides update the sum.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleInventoryAdapter extends BaseSimpleAdapter<Inventory> {

    /**
     * This is the running sum of item prices, changed only by the add and addAll overrides below.
     */
    private float totalPrice = 0f;

    public SimpleInventoryAdapter(Context context) {
        super(context, R.layout.layout_jackpot_item, new ArrayList<Inventory>());
    }

    @Override
    protected BaseHolder<Inventory> createHolder(View v) {
        return new Holder(v);
    }

    @Override
    public void add(Inventory object) {
        super.add(object);
        totalPrice += object.price;
    }

    @Override
    public void addAll(Collection<? extends Inventory> collection) {
        // The base list is updated first, then each item's price is added; prices 1.25 and 2.5
        // raise the total by 3.75.
        super.addAll(collection);
        for (Inventory item : collection){
            totalPrice += item.price;
        }
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public static class Holder implements BaseHolder<Inventory> {
        View mark;
        TextView name;
        TextView price;

        public Holder(View v) {
            mark = v.findViewById(R.id.quality_mark);
            name = v.findViewById(R.id.item_name);
            price = v.findViewById(R.id.item_price);
        }

        @Override
        public void inject(Inventory item) {
            // The mark always uses color1, WHITE included.
            mark.setBackgroundResource(item.getType().quality.color1);
            name.setText(item.getType().name);
            // Uses the default locale, so the decimal separator follows the device: 3.5 shows as
            // "$3.50".
            price.setText(String.format("$%.2f", item.price));
        }
    }
}
