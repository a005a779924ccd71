/*
 * Shows gun types in a grid: the constructor gives BaseSimpleAdapter the row layout and the list,
 * createHolder supplies one Holder per row view, and that holder loads the gun image and colors
 * the title by quality.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of gun types, e.g. the contents of a case. Items are appended with add(GunType).
 */
public class GunsAdapter extends BaseSimpleAdapter<GunType> {

    public GunsAdapter(Context context, List<GunType> gunTypes) {
        super(context, R.layout.layout_grid_gun_item, gunTypes);
    }

    @Override
    protected BaseSimpleAdapter.BaseHolder<GunType> createHolder(View v) {
        return new Holder(v);
    }

    private static class Holder implements BaseSimpleAdapter.BaseHolder<GunType> {
        TextView title;
        ImageView image;

        /**
         * The row layout passed in the constructor must hold image, text, text_price and
         * stattrack, or these lookups come back empty and the calls below fail.
         */
        Holder(View itemView) {
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.text);
            // A gun type has no price of its own and no StatTrak mark, so both stay hidden.
            itemView.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.stattrack).setVisibility(View.GONE);
        }

        @Override
        public void inject(GunType type) {
            Picasso.with(image.getContext()).load("file:///android_asset/guns/" + type.image).into(image);
            // Each " | " becomes a line break, e.g. "P250 | Sand" shows as "P250" above "Sand".
            title.setText(type.name.replace(" | ", "\n"));
            // Only WHITE takes the quality's second color as the title background; every other
            // quality takes color1.
            if (type.quality == GunQuality.WHITE) {
                title.setBackgroundResource(type.quality.color2);
            } else {
                title.setBackgroundResource(type.quality.color1);
            }
        }
    }
}
