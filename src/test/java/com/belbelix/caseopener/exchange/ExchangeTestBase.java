/*
 * Shared setup for the exchange tests: each test starts from the main menu with Bluetooth on,
 * location and Bluetooth permissions granted, one own item stored and the starting money recorded.
 * Helpers open an exchange type from the menu, offer the own item through the inventory dialog,
 * and read views and the inventory. Every UI step idles the main Looper so its posted work has run
 * before the next assertion.
 */
package com.belbelix.caseopener.exchange;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as a player starts it, one own item in the inventory, and the steps both
 * exchange screens share: open them from the menu, pick items, offer money.
 */
abstract class ExchangeTestBase {
    /**
     * Position of the EXCHANGE row in the slider menu; the click passes it as both position and
     * id.
     */
    static final int ROW_EXCHANGE = 4;
    /**
     * Used by subclasses to encode and decode BMessage payloads.
     */
    final Gson gson = new Gson();
    ActivityController<MainMenuActivity> controller;
    MainMenuActivity activity;
    List<GunType> gunTypes;
    /**
     * The own item: first gun type, factory new, price 10; the owns checks rely on that price.
     */
    Inventory mine;
    /**
     * Balance read after setup; tests compare the final balance against it.
     */
    float money;

    @Before
    public void startApp() {
        // Done before the activity is built, so its setup already sees Bluetooth on and these
        // permissions granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The first three gun types in query order; the tests use indices 0 and 1.
        gunTypes = DBHelper.getRead().query(GunType.class).limit(3).list();
        mine = new Inventory(gunTypes.get(0), GunState.FACTORY_NEW, 10f, false);
        DBHelper.getWrite().put(mine);
        money = Preferences.getMoney();
    }

    @After
    public void stopApp() {
        // Takes the activity through the end of its life, so the next test starts on a fresh one.
        controller.pause().stop().destroy();
    }

    Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Menu row EXCHANGE, then the button of one exchange type. */
    Fragment openExchange(int buttonId) {
        ListView menu = (ListView) activity.findViewById(R.id.list_slider_menu);
        menu.performItemClick(menu.getAdapter().getView(ROW_EXCHANGE, null, menu), ROW_EXCHANGE, ROW_EXCHANGE);
        // Runs the menu click; the loop after it empties the queue of started activities, so later
        // checks see only what the exchange screen starts.
        ShadowLooper.idleMainLooper();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        current().getView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the fragment the button put in the container, not the type-choice screen.
        return current();
    }

    /** Add -> the own item checked in the inventory dialog -> OK. */
    void offerMine(View exchangeView) {
        exchangeView.findViewById(R.id.button_add).performClick();
        ShadowLooper.idleMainLooper();
        // The inventory dialog is the latest dialog shown after Add.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.grid_inventory);
        // Clicks every grid position whose item has mine's id, leaving other items unchecked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (mine.id.equals(((Inventory) grid.getAdapter().getItem(i)).id)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        dialog.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int count(View parent, int gridId) {
        return ((GridView) parent.findViewById(gridId)).getAdapter().getCount();
    }

    /** True when the inventory holds an item of that gun type and price. */
    static boolean owns(GunType type, float price) {
        for (Inventory i : DBHelper.getRead().query(Inventory.class).list()) {
            // Price is compared with ==, so it must equal the float passed in exactly.
            if (i.getType().id.equals(type.id) && i.price == price) return true;
        }
        return false;
    }

    /** Runs the main Looper (its clock moving with the wall clock) until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Deadline in wall-clock time; each pass advances the Looper 20 ms and sleeps 10 ms, and
        // the test fails once the deadline passes with the condition still false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
