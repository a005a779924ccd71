package com.belbelix.caseopener.play;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogShareInventory;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.model.Inventory;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the inventory lists the items most expensive first; one is sold for its price and
 * another is shared as a saved picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayInventoryTest extends PlayBase {

    @Test
    public void listSellAndShare() {
        // A red (15), a dark blue (0.1) and a purple (8) gun.
        store(12, 1, 6);
        assertTrue(openRow(ROW_INVENTORY) instanceof InventoryFragment);
        GridView grid = view(R.id.grid_guns);
        assertEquals(3, grid.getAdapter().getCount());
        Inventory top = (Inventory) grid.getAdapter().getItem(0);
        Inventory middle = (Inventory) grid.getAdapter().getItem(1);
        Inventory last = (Inventory) grid.getAdapter().getItem(2);
        assertEquals(12L, (long) top.getType().id);
        assertTrue(top.price >= middle.price && middle.price >= last.price);
        assertEquals(top.getType().name, text(R.id.gun_name));

        // Sell the cheapest: the dialog names it, OK credits its price and deletes it. The sales
        // total crosses a whole unit, which is a step of the selling achievement.
        Preferences.incrementGetOnlySellMoney(1 - last.price / 2);
        tap(grid, 2);
        assertEquals(last.getType().name, text(R.id.gun_name));
        assertTrue(text(R.id.button_sell).contains(String.format("%.2f", last.price)));
        tap(R.id.button_sell);
        AlertDialog sell = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sell.findViewById(android.R.id.message)).getText().toString().contains(last.getType().name));
        sell.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(250f + last.price, Preferences.getMoney(), 0.001f);
        assertEquals(1, Games.Achievements.getSteps(activity.getGoogleApiClient(), activity.getString(R.string.achievement_newbie)));
        List<Inventory> left = inventory();
        assertEquals(2, left.size());
        for (Inventory item : left) assertFalse(item.id.equals(last.id));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(middle.getType().name, text(R.id.gun_name));

        // Share needs the storage permission: without it the app only asks for it.
        tap(R.id.button_share);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogShareInventory);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.button_share);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof DialogShareInventory);
        assertEquals(middle.getType().name, ((TextView) share.findViewById(R.id.gun_name)).getText().toString());
        // The picture goes to the media store through the host's own streams.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        share.findViewById(R.id.button_share).performClick();
        idle(0);
        assertFalse(share.isShowing());

        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        Intent chooser;
        do chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(middle.getType().name));

        // A new item saved reloads the list: the first item is shown again, and Sell offers it.
        store(1);
        InventoryFragment.isUpdate = true;
        ((InventoryFragment) screen()).updateInventory();
        assertEquals(top.getType().name, text(R.id.gun_name));
        tap(R.id.button_sell);
        sell = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sell.findViewById(android.R.id.message)).getText().toString().contains(top.getType().name));
    }
}
