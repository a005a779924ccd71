/*
 * Shows a card for one inventory item, with its image, StatTrak flag and state, name, price and a
 * quality-coloured mark, and lets the player share a picture of it. The constructor inflates the
 * view and then calls inject to fill the card. Share renders the top panel to a bitmap and saves
 * it to the device's image store. The returned URI goes to Utils.share with a text built from the
 * item. Either button then dismisses the dialog.
 */
package com.belbelix.caseopener.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.Utils;
import com.squareup.picasso.Picasso;

public class DialogShareInventory extends Dialog implements View.OnClickListener {
    private View mainView, buttonCancel, buttonShare, qualityMark;
    private ImageView gunImage;
    private TextView gunPrice, gunName, gunState;
    /**
     * Held so shareInventory can build its message from the item shown by the last inject call.
     */
    private Inventory inventory;

    public DialogShareInventory(Context context, Inventory inventory) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        inject(inventory);
    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_invenory, null);

        mainView = view.findViewById(R.id.top_panel);
        gunImage = view.findViewById(R.id.gun_image);
        gunState = view.findViewById(R.id.gun_state);
        gunName = view.findViewById(R.id.gun_name);
        gunPrice = view.findViewById(R.id.gun_price);
        qualityMark = view.findViewById(R.id.quality_mark);
        buttonCancel = view.findViewById(R.id.button_cancel);
        buttonShare = view.findViewById(R.id.button_share);

        buttonCancel.setOnClickListener(this);
        buttonShare.setOnClickListener(this);

        return view;
    }

    private String saveImage(View v) {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        // insertImage returns the new image's content URI as a string, or null if saving failed;
        // the app name is used for both title and description.
        String imageSrc = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, getContext().getString(R.string.app_name), getContext().getString(R.string.app_name));
        // The pixels are already written to the store, so the bitmap memory can be freed right
        // away.
        bitmap.recycle();
        return imageSrc;
    }

    private void shareInventory() {
        String uri = saveImage(mainView);
        // On a failed save nothing is shared, but onClick still dismisses the dialog.
        if (uri == null) return;
        // A StatTrak item gives "name, StatTrak text, two spaces, state"; any other item gives
        // "name, one space, state".
        String message = inventory.getType().name + (inventory.isStatTrack ? " " + getContext().getString(R.string.is_stat_track) + " " : "") + " " + getContext().getString(inventory.state.name);
        Utils.share(uri, getContext().getString(R.string.sharing_title), getContext().getString(R.string.sharing_message, message), getContext());
    }

    public void inject(Inventory inventory) {
        this.inventory = inventory;
        Picasso.with(getContext())
                .load("file:///android_asset/guns/" + inventory.type.image)
                .into(gunImage);
        String text = inventory.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";
        gunState.setText(text + getContext().getString(inventory.state.name));
        gunName.setText(inventory.type.name);
        // The decimal mark follows the default locale. For example, 12.5 becomes "$ 12.50".
        gunPrice.setText(String.format("$ %.2f", inventory.price));
        // WHITE quality uses its second colour for the mark; every other quality uses its first.
        if (inventory.getType().quality == GunQuality.WHITE) {
            qualityMark.setBackgroundResource(inventory.getType().quality.color2);
        } else {
            qualityMark.setBackgroundResource(inventory.getType().quality.color1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_share) {
            shareInventory();
        }
        // Runs for both buttons, so Share also closes the dialog after starting the share.
        dismiss();
    }
}
