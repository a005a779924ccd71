/*
 * Robolectric tests that build MainMenuActivity through its whole lifecycle and check the screens
 * it places in R.id.container. A test reaches a screen in one of two ways: it clicks a slider menu
 * row through openRow, or, for the cases screen, it reads what setUp already left in the
 * container. Most expected values come from Rank, saved preferences and rows queried through
 * DBHelper. The five special cases are a fixed count. Rows are rendered straight from the
 * adapters, not read from laid-out lists.
 */
package com.belbelix.caseopener.screens;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.fragments.RanksFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.Rank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menu screens a player opens from the drawer of MainMenuActivity: cases, ranks and info.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensMenuTest {
    /**
     * Adapter positions of the drawer rows; if the menu order changes, these must change too, or
     * openRow opens another screen.
     */
    private static final int ROW_CASES = 0, ROW_RANKS = 5, ROW_INFO = 6;
    private MainMenuActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Runs posted work so the first fragment is already in the container;
        // casesInGridsSpecialLockedByRank reads it without clicking anything.
        ShadowLooper.idleMainLooper();
    }

    private Fragment openRow(int row) {
        ListView menu = (ListView) activity.findViewById(R.id.list_slider_menu);
        // The row is passed as both position and id. Fragment commits are posted, so without
        // idling, findFragmentById would still return the previous screen.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static View row(AdapterView<ListAdapter> list, int pos) {
        // A null convertView makes the adapter build a fresh view each call, so checks see its
        // bound content but not the list's layout.
        return list.getAdapter().getView(pos, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String title() {
        // Searched from the decor view because the title label sits outside the fragment
        // container.
        return text(activity.getWindow().getDecorView(), R.id.label_title);
    }

    /** Job 12. */
    @Test
    public void infoOpensFromMenu() {
        Fragment f = openRow(ROW_INFO);
        assertTrue(f instanceof InfoFragment);
        assertEquals(activity.getString(R.string.tabs_info), title());
        assertTrue(text(f.getView(), R.id.info_version).length() > 0);
    }

    /** Job 11. */
    @Test
    public void ranksListedAndLockedAbovePlayer() {
        // Written before the ranks screen opens so it builds its rows for MG_I; commit() writes at
        // once.
        Preferences.getPrefs().edit().putString("KEY_RANK", Rank.MG_I.name()).commit();
        Fragment f = openRow(ROW_RANKS);
        assertTrue(f instanceof RanksFragment);
        assertEquals(activity.getString(R.string.tabs_ranks), title());
        ListView ranks = (ListView) f.getView().findViewById(R.id.ranks);
        assertEquals(Rank.values().length, ranks.getAdapter().getCount());
        for (Rank rank : Rank.values()) {
            View v = row(ranks, rank.ordinal());
            assertEquals(activity.getString(rank.titleId), text(v, R.id.rank_title));
            // Ten dollars per rank step: ordinal 0 gives "$10", ordinal 4 gives "$50".
            assertEquals("$" + (rank.ordinal() + 1) * 10, text(v, R.id.daily_factor_text));
            int s = rank.getJackpotTime() / 1000;
            // Milliseconds become m:ss with padded seconds, e.g. 65000 ms gives s = 65 and "1:05".
            assertEquals(String.format("%d:%02d", s / 60, s % 60), text(v, R.id.jackpot_time_text));
            assertEquals(GunQuality.specialCaseForRank(rank) != null,
                    v.findViewById(R.id.special_case_image).getVisibility() == View.VISIBLE);
            // Strictly above the player's rank, so the MG_I row itself must stay unlocked.
            assertEquals(rank.ordinal() > Rank.MG_I.ordinal(),
                    v.findViewById(R.id.lock_board).getVisibility() == View.VISIBLE);
        }
    }

    private void checkSection(View root, int gridId, int titleId, CaseType type) {
        // Expected values come from the database, so an empty type expects both the grid and its
        // title GONE, and nothing else is compared.
        List<Case> cases = DBHelper.getRead().query(Case.class).withSelection("type=?", type.name()).list();
        GridView grid = (GridView) root.findViewById(gridId);
        int visibility = cases.isEmpty() ? View.GONE : View.VISIBLE;
        assertEquals(visibility, grid.getVisibility());
        assertEquals(visibility, root.findViewById(titleId).getVisibility());
        if (cases.isEmpty()) return;
        assertEquals(cases.size(), grid.getAdapter().getCount());
        assertEquals(cases.get(0).name, text(row(grid, 0), R.id.text));
    }

    /** Job 3. */
    @Test
    public void casesInGridsSpecialLockedByRank() {
        View root = activity.getFragmentManager().findFragmentById(R.id.container).getView();
        // Guards against an empty seed, which would let the first section check pass trivially.
        assertFalse(DBHelper.getRead().query(Case.class).withSelection("type=?", "CASES").list().isEmpty());
        checkSection(root, R.id.grid_cases, R.id.title_cases, CaseType.CASES);
        checkSection(root, R.id.grid_souvenirs, R.id.title_souvenirs, CaseType.SOUVENIRS);

        // A new player (SILVER_I) has only the first special case open.
        GridView special = (GridView) root.findViewById(R.id.grid_special);
        assertEquals(5, special.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(i > 0, row(special, i).findViewById(R.id.lock).getVisibility() == View.VISIBLE);
        }
        // Clicking a locked cell must open a dialog naming the rank that unlocks it, here MG_I for
        // the third cell.
        special.performItemClick(row(special, 2), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(activity.getString(Rank.MG_I.titleId)));

        // With no souvenirs left in the database their section hides.
        dialog.dismiss();
        DBHelper.getWrite().delete(Case.class, "type=?", "SOUVENIRS");
        // Going to info and back makes the cases screen inflate again, so its sections are built
        // from the database after the delete.
        openRow(ROW_INFO);
        Fragment f = openRow(ROW_CASES);
        assertTrue(f instanceof CasesFragment);
        checkSection(f.getView(), R.id.grid_souvenirs, R.id.title_souvenirs, CaseType.SOUVENIRS);
    }
}
