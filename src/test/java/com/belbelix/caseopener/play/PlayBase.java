/*
 * Runs play tests on the real app: before each test it builds MainMenuActivity through its full
 * lifecycle and drains the main looper, and after each test it pauses, stops and destroys it.
 * Subclasses reach the fragment in R.id.container through screen() and look up views in it. Every
 * tap idles the looper so posted work runs before the next assertion. Items are seeded through
 * GunUtils and DBHelper the way the game makes them.
 */
package com.belbelix.caseopener.play;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.GunUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a player does and offers the taps a player makes: a drawer row, a grid cell,
 * a view by id in the shown screen.
 */
public abstract class PlayBase {
    /**
     * Positions of rows in the drawer list R.id.list_slider_menu, passed to openRow.
     */
    protected static final int ROW_INVENTORY = 1, ROW_CONTRACTS = 2, ROW_JACKPOT = 3;
    protected ActivityController<MainMenuActivity> controller;
    protected MainMenuActivity activity;

    @Before
    public void startApp() {
        // Every media source reports a 100 ms duration with no preparation delay, so sounds can be
        // prepared without real files.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    /** Closing the app stops what the screens left running (the jackpot's timer thread). */
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    /**
     * Runs the main-looper tasks due within ms of virtual time; idle(0) runs only what is due now.
     */
    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails only at the caller's assignment. The result is
        // null if the id is not in the shown fragment's view.
        return (T) screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        view(id).performClick();
        idle(0);
    }

    protected static void tap(AdapterView<?> list, int pos) {
        // The row view is built by the adapter with no recycled view, and pos is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle(0);
    }

    protected Fragment openRow(int row) {
        tap((ListView) activity.findViewById(R.id.list_slider_menu), row);
        return screen();
    }

    /** Stores one item of each given gun type, made the way the game makes them. */
    protected static List<Inventory> store(long... typeIds) {
        List<Inventory> items = new ArrayList<>();
        for (long id : typeIds) {
            // Seeding the Random with the type id makes the generated values repeat from run to
            // run, and equal ids draw equal values.
            Inventory item = GunUtils.generateInventory(DBHelper.getRead().get(GunType.class, id), new Random(id));
            DBHelper.getWrite().put(item);
            items.add(item);
        }
        return items;
    }

    protected static List<Inventory> inventory() {
        return DBHelper.getRead().query(Inventory.class).list();
    }
}
