/*
 * Robolectric test that starts MainTabsActivity with an explicit intent and drives its pager
 * through the tab strip. It checks the page count, the tab titles and the tab selection. It then
 * checks that an inventory item saved while another page is shown appears after the inventory tab
 * is selected again. The inventory grid view is captured once and read again later, so the test
 * depends on that page keeping its view across the switch.
 */
package com.belbelix.caseopener.screens;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainTabsActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 21: MainTabsActivity, started by an explicit intent, shows four pages under sliding tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTabsTest {

    private static InventoryFragment inventory(MainTabsActivity activity) {
        // Pager pages are added by the adapter under generated tags, so the inventory page is
        // found by type; an AssertionError means no such fragment is alive.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof InventoryFragment) return (InventoryFragment) f;
        }
        throw new AssertionError("no inventory page");
    }

    @Before
    public void setUp() {
        // The contracts page loads sounds, which need media info here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void tabsSwitchPagesAndRefreshInventory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class);
        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // The tabs view's first child is the strip that holds one view per tab, in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);

        int[] titles = {R.string.tabs_cases, R.string.tabs_inventory, R.string.tabs_contracts, R.string.tabs_info};
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) strip.getChildAt(i).findViewById(R.id.text);
            assertEquals(activity.getString(titles[i]), title.getText().toString());
        }
        assertTrue(strip.getChildAt(0).isSelected());

        // Tapping a tab shows its page; the inventory page stays alive next to page 2.
        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // Page 1 is next to page 2, and ViewPager keeps one page on each side by default, so the
        // inventory view and its grid survive this switch.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        GridView grid = (GridView) inventory(activity).getView().findViewById(R.id.grid_guns);
        int before = grid.getAdapter().getCount();

        // An item saved meanwhile shows once the inventory page is selected again.
        GunType gun = DBHelper.getRead().query(GunType.class).get();
        DBHelper.getWrite().put(new Inventory(gun, GunState.FACTORY_NEW, gun.price, false));
        // The item is only expected to show because this static flag is set before the inventory
        // tab is tapped.
        InventoryFragment.isUpdate = true;
        strip.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        // Exactly one more cell: the single row saved above.
        assertEquals(before + 1, grid.getAdapter().getCount());
    }
}
