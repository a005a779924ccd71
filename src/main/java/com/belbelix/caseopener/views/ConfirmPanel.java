/*
 * Compound view that shows one inventory item for confirmation. inject fills in the image from the
 * app's assets, the name, a state line, two rotating star backgrounds tinted with the item's
 * quality colors, and a sell price. setConfirmListener wires the confirm and sell buttons. Both
 * report to the listener with this panel, and sell also passes the item last given to inject, so
 * inject must come before a sell click.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.squareup.picasso.Picasso;

public class ConfirmPanel extends LinearLayout {
    private ImageView backStar2;
    private ImageView backStar1;
    private ImageView gunImage;
    private TextView gunState;
    private TextView gunName;
    private TextView confirmButton;
    private TextView sellButton;
    private Inventory curInventory;

    public ConfirmPanel(Context context) {
        super(context);
        init();

    }

    public ConfirmPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfirmPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by every constructor. Inflating with attachToRoot true makes the layout's views
     * children of this panel, which the lookups below rely on.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_panel, this, true);

        backStar1 = findViewById(R.id.back_star1);
        backStar2 = findViewById(R.id.back_star2);
        gunImage = findViewById(R.id.gun_image);
        gunState = findViewById(R.id.gun_state);
        gunName = findViewById(R.id.gun_name);
        confirmButton = findViewById(R.id.button_confirm);
        sellButton = findViewById(R.id.button_sell);


    }

    /**
     * Can be called again with another item: each call replaces curInventory, restarts both
     * animations and reloads the image, which Picasso loads asynchronously.
     */
    public void inject(Inventory inventory) {
        curInventory = inventory;
        Picasso.with(getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(gunImage);
        // Prefixes the state text with the stat-track label and a space only when the item is
        // stat-track.
        String statTrackText = curInventory.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";
        gunState.setText(statTrackText + getContext().getString(inventory.state.name));
        gunName.setText(inventory.getType().name);
        int color1 = getResources().getColor(inventory.getType().quality.color1);
        int color2 = getResources().getColor(inventory.getType().quality.color2);

        // The first star takes color2 and the second takes color1.
        backStar1.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP);
        backStar2.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);

        Animation animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_p);
        backStar1.startAnimation(animation1);
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_n);
        backStar2.startAnimation(animation2);

        // Formatted with the default locale and two decimals, so 12.5 becomes "12.50" or "12,50"
        // before it is placed into the sell-button string.
        String price = String.format("%.2f", curInventory.price);
        sellButton.setText(getContext().getString(R.string.button_sell, price));
    }

    /**
     * A null listener hides the confirm button and removes both click handlers; the sell button
     * stays visible but does nothing.
     */
    public void setConfirmListener(final OnConfirmListener listener) {
        confirmButton.setVisibility(listener == null ? GONE : VISIBLE);
        confirmButton.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(ConfirmPanel.this);
            }
        });

        sellButton.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSell(ConfirmPanel.this, curInventory);
            }
        });


    }


    public interface OnConfirmListener {
        void onConfirm(ConfirmPanel panel);

        void onSell(ConfirmPanel panel, Inventory gun);
    }


}
