/*
 * Shows one case to open, the guns it can give in a grid, and a sideways roulette row of random
 * items. The case and its guns come either from the database by case id or from one gun quality,
 * and each init method picks its branch by which argument key is set. openCase charges the price
 * and scrolls the row to a fixed index. When the scroll settles, RowListener calls stopScroll,
 * which saves the won item, updates rank and achievements and shows the confirm panel. confirm
 * builds a fresh row and restores the buttons, and tryToShowAds uses the static openCounter, which
 * all instances share.
 */
package com.belbelix.caseopener.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.GunsAdapter;
import com.belbelix.caseopener.adapters.RecycleInventoryAdapter;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;
import com.belbelix.caseopener.views.recyclerview.SmoothLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nl.qbusict.cupboard.CupboardFactory;

public class DetailCaseFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView rowGuns;
    private GridView gridGuns;
    private ImageView keyImage;
    private ImageView caseImage;
    private TextView keyName;
    private TextView caseName;

    private RowListener rowListener;
    private TextView mainButton;
    /**
     * The item won by the last open; it stays null until the first roll ends, so tryToShowAds does
     * nothing before that.
     */
    private Inventory curGun;
    private View buttonPanel;
    private View roulettePanel;
    /**
     * The items the roulette row shows; stopScroll reads the winner from this list by index, so it
     * must be the same list the current row adapter shows.
     */
    private List<Inventory> generatedRow;
    private List<GunType> guns;
    private GunsAdapter gunsAdapter;

    private Case aCase;
    private RecycleInventoryAdapter rowAdapter;
    private MediaPlayer scrollSound;
    private MediaPlayer openGunSound;
    private static final int OPEN_TIME = 10000;
    private static final int NUM_GUNS_IN_ROW = 30;
    private static final String KEY_CASE_ID = "KEY_CASE_ID";
    private static final String KEY_GUN_QUALITY = "KEY_GUN_QUALITY";
    private static final int STATE_OPEN_CASE = 1;
    private static final int STATE_CONFIRM = 2;
    private static final boolean IS_DEBUG = false;

    /**
     * Counts confirmed opens across all instances, because it is static; tryToShowAds reads it and
     * resets it.
     */
    public static int openCounter;
    public static final int SHOW_ADS_EDGE = 9;

    private ConfirmPanel confirmPanel;
    /**
     * Set when the roll starts so stopScroll can log how long the scroll took.
     */
    long startTime;

    /**
     * Builds the case to show from the fragment arguments. With a case id it loads the stored Case
     * through Cupboard. With a gun quality it makes a Case in memory whose price is fixed per
     * quality: 2, 5, 10, 20 or 100. Any other quality, or arguments with neither key, throw, so
     * the fragment must be made through newInstance.
     */
    private Case initCase() {
        LogHelper.LogAction("GET_SPECIFIC_CASE");
        if (getArguments().containsKey(KEY_CASE_ID)) {
            long caseId = getArguments().getLong(KEY_CASE_ID);
            CasesSQLiteHelper dbHelper = CasesSQLiteHelper.getInstance();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            return CupboardFactory.cupboard().withDatabase(db).get(Case.class, caseId);
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            GunQuality quality = GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY));
            switch (quality) {
                case DARK_BLUE:
                    return new Case("Dark Blue", "blue.png", null, 2f, null, null);
                case PURPLE:
                    return new Case("Purple", "purple.png", null, 5f, null, null);
                case PINK:
                    return new Case("Pink", "pink.png", null, 10f, null, null);
                case RED:
                    return new Case("Red", "red.png", null, 20f, null, null);
                case YELLOW:
                    return new Case("Yellow", "yellow.png", null, 100f, null, null);
                default:
                    throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
            }
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
    }

    /**
     * Lists the guns the grid shows and the row draws from. In case mode it takes the case's gun
     * types from DBHelper, reverses them only for the case named "Gamma 2", and adds a yellow
     * "special item" entry with price 0 when the case type is CASES. In quality mode it loads
     * every GunType of that quality, sorted by price.
     */
    private List<GunType> initGuns(Case aCase) {
        List<GunType> guns;

        if (getArguments().containsKey(KEY_CASE_ID)) {
            guns = DBHelper.getGunTypesBy(aCase, true);
            if ("Gamma 2".equals(aCase.name)) {
                Collections.reverse(guns);
            }
            if (aCase.type == CaseType.CASES) {
                guns.add(new GunType(null, getString(R.string.special_item), "rare.png", GunQuality.YELLOW, 0f));
            }
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            GunQuality quality = GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY));
            guns = DBHelper.getRead().query(GunType.class).withSelection("quality=?", quality.name()).orderBy("price").list();
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
        return guns;
    }

    /**
     * Makes a new random row of quantity items from guns. Case mode passes the case to GunUtils
     * and quality mode passes the quality, matching the branches in initCase.
     */
    private List<Inventory> initRandomRow(List<GunType> guns, int quantity, Case aCase) {
        List<Inventory> row;
        if (getArguments().containsKey(KEY_CASE_ID)) {
            row = GunUtils.generateGunsRow(guns, quantity, aCase);
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            row = GunUtils.generateGunsRowByPrice(guns, quantity, GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY)));
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
        return row;
    }

    /**
     * Stores the case id under KEY_CASE_ID, which puts every init method on the database branch.
     */
    public static DetailCaseFragment newInstance(long caseId) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_CASE_ID, caseId);
        DetailCaseFragment detailCaseFragment = new DetailCaseFragment();
        detailCaseFragment.setArguments(bundle);
        return detailCaseFragment;
    }

    /**
     * Stores the quality by its enum name so initCase can read it back with GunQuality.valueOf.
     */
    public static DetailCaseFragment newInstance(GunQuality quality) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_GUN_QUALITY, quality.name());
        DetailCaseFragment detailCaseFragment = new DetailCaseFragment();
        detailCaseFragment.setArguments(bundle);
        return detailCaseFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_case, container, false);
    }

    /**
     * Finds the views, loads the case, fills the gun grid, builds the first roulette row and makes
     * both sound players. Views are looked up before initCase runs because the case name, icon and
     * price are written into them right away.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonPanel = view.findViewById(R.id.button_panel);
        roulettePanel = view.findViewById(R.id.roulette_panel);
        confirmPanel = view.findViewById(R.id.confirm_panel);
        confirmPanel.setConfirmListener(new ConfirmPanel.OnConfirmListener() {
            @Override
            public void onConfirm(ConfirmPanel confirmPanel) {
                confirm();
                tryToShowAds();
            }

            @Override
            public void onSell(ConfirmPanel confirmPanel, Inventory inventory) {
                // When selling, the row is reset first and the ad waits until the sell dialog is
                // dismissed.
                confirm();
                showSellDialog(inventory, new OnSellListener() {
                    @Override
                    public void onSell() {
                    }

                    @Override
                    public void onDismiss() {
                        tryToShowAds();
                    }
                });
            }
        });
        mainButton = view.findViewById(R.id.button_review);

        keyImage = view.findViewById(R.id.key_image);
        caseImage = view.findViewById(R.id.case_image);
        keyName = view.findViewById(R.id.key_name);
        caseName = view.findViewById(R.id.case_name);
        rowGuns = view.findViewById(R.id.row_guns);
        gridGuns = view.findViewById(R.id.grid_guns);

        aCase = initCase();
        keyName.setText(getString(R.string.simulated_key, aCase.name));
        caseName.setText(getString(R.string.simulated_case, aCase.name));
        Picasso.with(getActivity()).load("file:///android_asset/cases/" + aCase.icon).into(caseImage);
        // The price uses two decimals in the default locale, so a price of 2 becomes "2.00" on the
        // button.
        String price = String.format("%.2f", aCase.price);
        mainButton.setText(getString(R.string.button_open_case, price));

        gunsAdapter = new GunsAdapter(getActivity(), new ArrayList<GunType>());
        gridGuns.setAdapter(gunsAdapter);
        guns = initGuns(aCase);
        // Guns are added to the grid one at a time, 50 ms apart: with 10 guns the last one shows
        // after 450 ms. The null check skips runnables that fire after onDestroyView has cleared
        // gunsAdapter.
        for (int i = 0; i < guns.size(); i++) {
            final int pos = i;
            gridGuns.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gunsAdapter != null)
                        gunsAdapter.add(guns.get(pos));
                }
            }, i * 50);
        }

        rowGuns.setClickable(false);
        rowListener = new RowListener();
        rowGuns.addOnScrollListener(rowListener);

        SmoothLayoutManager layoutManager = new SmoothLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rowGuns.setLayoutManager(layoutManager);

        generatedRow = initRandomRow(guns, NUM_GUNS_IN_ROW, aCase);
        // The adapter is given twice the row size as its count, 60 for a 30-item row, and openCase
        // scrolls to an index within that range.
        rowAdapter = new RecycleInventoryAdapter(generatedRow, 2 * generatedRow.size(), R.layout.layout_gun_item);
        rowGuns.setAdapter(rowAdapter);

        caseImage.setOnClickListener(this);
        mainButton.setOnClickListener(this);

        scrollSound = MediaPlayer.create(getActivity(), R.raw.roll);
        openGunSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
    }

    /**
     * Starts a roll. If checkMoney fails it returns before anything changes. Otherwise it takes
     * the price off, plays the roll sound if volume is on, disables the main button so no second
     * roll starts, shows the roulette, and arms RowListener before it starts the smooth scroll.
     */
    public void openCase() {
        LogHelper.LogAction("OPEN_CASE");
        if (!getParent().checkMoney(aCase.price)) {
            return;
        }
        getParent().addMoney(-1f * aCase.price);

        if (Preferences.isVolumeEnabled())
            scrollSound.start();
        startTime = System.currentTimeMillis();
        setEnable(false);
        roulettePanel.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.INVISIBLE);
        // With 30 items the stop index is 30 * 2 - 5 = 55, and RowListener turns it back into row
        // index 24.
        int stopIndex = NUM_GUNS_IN_ROW * 2 - 5;
        rowListener.setPosition(stopIndex);
        rowGuns.smoothScrollToPosition(stopIndex);
    }

    /**
     * Shows an interstitial every showCount confirmed opens, or at once for a yellow, red or pink
     * item in case mode. Quality mode never forces an ad and uses a period of 4 instead of
     * SHOW_ADS_EDGE. After a forced ad the counter is set to 4, so in case mode the next regular
     * ad comes when it reaches 9, five opens later. After a regular ad it goes back to 0.
     */
    public void tryToShowAds() {
        if (curGun == null)
            return;
        boolean forceAds = false;
        int showCount = SHOW_ADS_EDGE;
        GunQuality quality = curGun.getType().quality;
        if (quality == GunQuality.YELLOW || quality == GunQuality.RED || quality == GunQuality.PINK) {
            forceAds = true;
        }
        if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            forceAds = false;
            showCount = 4;
        }

        if (openCounter % showCount == 0 || forceAds) {
            getParent().showInterstitial();
            if (forceAds)
                openCounter = 4;
            else
                openCounter = 0;
        }
    }

    /**
     * Greys out the main button's background and text while a roll runs and clears the filter
     * again when the button is enabled. It does nothing once onDestroyView has cleared mainButton.
     */
    private void setEnable(boolean flag) {
        if (mainButton == null)
            return;
        if (!flag) {
            mainButton.setEnabled(false);
            mainButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mainButton.setTextColor(Color.GRAY);
        } else {
            mainButton.getBackground().setColorFilter(null);
            mainButton.setEnabled(true);
            mainButton.setTextColor(getResources().getColor(R.color.main_text_color));
        }
    }

    /**
     * Ends a roll at the given row index. In case mode a yellow result is swapped for a gun drawn
     * at random from the case's knife id array; in quality mode the yellow row item itself is
     * kept. Both modes count yellow achievements. The result then becomes curGun and is saved. The
     * incremented open count either raises the rank or only moves the progress shown. Last, the
     * grid is swapped for the confirm panel.
     */
    private void stopScroll(int position) {
        if (Preferences.isVolumeEnabled())
            openGunSound.start();
        long overTime = System.currentTimeMillis() - startTime;
        Log.d(TAG, "openCase time " + overTime);
        Inventory inventory = generatedRow.get(position);

        if (inventory.getType().quality == GunQuality.YELLOW) {
            if (getArguments().containsKey(KEY_CASE_ID)) {
                // The Random is seeded with the current time and used both to pick the knife index
                // and to build the inventory item.
                Random random = new Random(System.currentTimeMillis());
                GunType gunType = DBHelper.getRead().query(GunType.class).byId(aCase.knife[random.nextInt(aCase.knife.length)]).get();
                inventory = GunUtils.generateInventory(gunType, random);
            }
            getParent().unlockAchieve(R.string.achievement_first_blood);
            getParent().incrementAchieve(R.string.achievement_assassin, 1);
            getParent().incrementAchieve(R.string.achievement_fanatic, 1);
        }

        // Two specific gun type ids unlock their own achievements; every other id skips this
        // switch.
        switch ((int) inventory.getType().id.longValue()) {
            case 513:
                getParent().unlockAchieve(R.string.achievement_solid_as_a_rock);
                break;
            case 588:
                getParent().unlockAchieve(R.string.achievement_may_i_see_your_dragon);
                break;
        }

        curGun = inventory;
        // Tells InventoryFragment to reload from the database the next time it updates, since a
        // new item is about to be stored.
        InventoryFragment.isUpdate = true;

        DBHelper.getWrite().put(curGun);
        if (getParent() instanceof MainMenuActivity) {
            MainMenuActivity parent = (MainMenuActivity) getParent();
            if (Preferences.tryUpgradeRank(Preferences.incrementOpenedCases())) {
                parent.updateRank(Preferences.getRank());
            } else {
                parent.updateRankProgress(Preferences.getRank(), Preferences.getOpenedCases());
            }
        }

        // gridGuns is cleared in onDestroyView, so this skips the panel swap if the view is
        // already gone.
        if (gridGuns != null) {
            gridGuns.setVisibility(View.INVISIBLE);

            confirmPanel.inject(inventory);
            confirmPanel.setVisibility(View.VISIBLE);
        }

        if (getParent() != null) {
            getParent().incrementAchieve(R.string.achievement_welcome, 1);
            getParent().incrementAchieve(R.string.achievement_keep_trying, 1);
            getParent().incrementAchieve(R.string.achievement_enthusiasist, 1);
            getParent().incrementAchieve(R.string.achievement_road_to_global, 1);
            getParent().incrementAchieve(R.string.achievement_mvp, 1);
        }
    }

    /**
     * Counts the open and replaces the row with a freshly drawn one, so the next roll does not
     * repeat the last row. The adapter is released before it is attached. Then the buttons, grid
     * and enabled main button come back, and the confirm panel is hidden.
     */
    public void confirm() {
        openCounter++;
        roulettePanel.setVisibility(View.INVISIBLE);
        generatedRow = initRandomRow(guns, NUM_GUNS_IN_ROW, aCase);
        rowAdapter = new RecycleInventoryAdapter(generatedRow, 2 * generatedRow.size(), R.layout.layout_gun_item);
        rowAdapter.release();
        rowGuns.setAdapter(rowAdapter);

        buttonPanel.setVisibility(View.VISIBLE);
        confirmPanel.setVisibility(View.INVISIBLE);
        gridGuns.setVisibility(View.VISIBLE);
        setEnable(true);
    }

    /**
     * Consumes back by swapping the container to a new CasesFragment instead of popping the back
     * stack.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new CasesFragment())
                .commit();
        return true;
    }

    /**
     * Releases both sound players made in onViewCreated and drops listeners and view references
     * before the base class clears the view.
     */
    @Override
    public void onDestroyView() {
        scrollSound.release();
        openGunSound.release();
        rowAdapter.release();
        rowGuns.clearOnScrollListeners();
        rowListener = null;
        rowGuns = null;
        caseImage.setOnClickListener(null);
        mainButton.setOnClickListener(null);
        buttonPanel = null;
        roulettePanel = null;
        mainButton = null;
        confirmPanel.setConfirmListener(null);
        confirmPanel = null;

        keyImage = null;
        caseImage = null;
        gridGuns = null;
        rowAdapter = null;
        gunsAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.case_image:
                if (getParent() instanceof MainMenuActivity) {
                    ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_MENU);
                }
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new CasesFragment())
                        .commit();
                break;
            case R.id.button_review:
                openCase();
                break;
        }
    }

    /**
     * Turns the end of the row's scroll into a result. isIgnore starts true, so scrolls before
     * openCase calls setPosition are ignored. It goes back to true on the first idle state, so
     * stopScroll runs once per roll.
     */
    private class RowListener extends RecyclerView.OnScrollListener {
        public int position;
        public boolean isIgnore = true;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (isIgnore)
                return;

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isIgnore = true;
                // The target index is mapped back into generatedRow: 55 - 30 - 1 = 24 for a
                // 30-item row.
                int resultPos = position - generatedRow.size() - 1;
                stopScroll(resultPos);
            }
        }

        public void setPosition(int position) {
            this.position = position;
            isIgnore = false;
        }
    }

}
