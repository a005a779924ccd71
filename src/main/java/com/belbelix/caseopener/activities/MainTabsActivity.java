/*
 * Shows four screens (cases, inventory, contracts, info) as swipeable pages in a ViewPager under a
 * sliding tab strip. TabAdapter creates each page's fragment and keeps a map from position to the
 * live fragment instance. The map is filled in instantiateItem and cleared in destroyItem, which
 * lets the activity reach the fragment on screen. Selecting page 1 tells its inventory fragment to
 * refresh.
 */
package com.belbelix.caseopener.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.fragments.ContractsFragment;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.views.tabs.SlidingTabLayout;

import java.util.HashMap;
import java.util.Map;

public class MainTabsActivity extends BaseMainActivity implements View.OnClickListener {
    private TabAdapter tabAdapter;
    private ViewPager viewPager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        tabAdapter = new TabAdapter(getFragmentManager());

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(tabAdapter);

        SlidingTabLayout tabs = findViewById(R.id.tabs);
        tabs.setCustomTabView(R.layout.layout_tab, R.id.text);
        tabs.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is the InventoryFragment in getItem, so these two indexes must stay in
                // step for the cast to hold; the fragment comes from the map filled by
                // instantiateItem.
                if (position == 1) {
                    ((InventoryFragment) tabAdapter.getCurFragment(position)).updateInventory();
                }
            }
        });
        initBaseViews();
    }

    private static class TabAdapter extends FragmentPagerAdapter {
        /**
         * Maps each position to the fragment attached for it. The pager may reuse a fragment the
         * manager already holds instead of calling getItem, so only instantiateItem sees the live
         * instance.
         */
        private final Map<Integer, Fragment> fragmentMap;

        public TabAdapter(FragmentManager fm) {
            super(fm);
            fragmentMap = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry before the superclass detaches the page stops getCurFragment from
            // returning a fragment that is no longer in use.
            fragmentMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Matches the cases in getItem and getPageTitle, so their fallback branches are not
            // reached for positions 0 to 3.
            return 4;
        }

        public Fragment getCurFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment f;
            switch (position) {
                case 0:
                    f = new CasesFragment();
                    break;
                case 1:
                    f = new InventoryFragment();
                    break;
                case 2:
                    f = new ContractsFragment();
                    break;
                case 3:
                    f = new InfoFragment();
                    break;
                default:
                    // Fallback for positions outside 0 to 3.
                    return DetailCaseFragment.newInstance(1);
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return CasesApp.getAppContext().getString(R.string.tabs_cases);
                case 1:
                    return CasesApp.getAppContext().getString(R.string.tabs_inventory);
                case 2:
                    return CasesApp.getAppContext().getString(R.string.tabs_contracts);
                case 3:
                    return CasesApp.getAppContext().getString(R.string.tabs_info);
            }
            // Empty title for any other position.
            return "";
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position, or
            // a new one from getItem; either way it is recorded in the map.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentMap.put(position, fragment);
            return fragment;
        }
    }
}
