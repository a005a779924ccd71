/*
 * Builds the case-selection screen from three grids: regular cases and souvenirs read from the
 * case database, plus five fixed special cases tied to a gun quality. onViewCreated loads every
 * Case row once. initCases then filters them by CaseType for each section and hides a section that
 * has no cases. initSpecialCases pairs each special entry with a quality and locks entries the
 * player's rank has not reached. A tap opens DetailCaseFragment in place of this fragment and
 * switches the activity's menu button to its back state.
 */
package com.belbelix.caseopener.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.CasesAdapter;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class CasesFragment extends BaseFragment {

    private GridView gridCases, gridSpecial, gridSouvenirs;

    /**
     * Swaps this fragment for the detail screen in R.id.container; the back-button state is set
     * only when the parent is a MainMenuActivity.
     */
    private void changeFragment(Fragment fragment) {
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
        }
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Keeps input order and matches on enum identity, so an empty or non-matching list yields an
     * empty result.
     */
    private List<Case> filter(List<Case> list, CaseType type) {
        List<Case> newList = new ArrayList<Case>();
        for (Case aCase : list) {
            if (aCase.type == type) newList.add(aCase);
        }
        return newList;
    }

    private void initCases(List<Case> caseList, GridView grid, View title, CaseType type) {
        // Final so the click listener can capture it; grid positions index into this filtered
        // list, not into the full one.
        final List<Case> filteredCases = filter(caseList, type);

        // Hiding the title as well removes the whole section when the database has no case of this
        // type.
        if (filteredCases.isEmpty()) {
            title.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
        } else {
            CasesAdapter adapter = new CasesAdapter(getActivity(), filteredCases);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The detail screen gets the database id of the tapped case.
                    changeFragment(DetailCaseFragment.newInstance(filteredCases.get(position).id));
                }
            });
            grid.setAdapter(adapter);
        }
    }

    private void initSpecialCases() {
        // These entries only provide a display name and image for the shared case adapter. Index i
        // here matches index i in qualities, so position 2 shows "Classified" with pink.png and
        // opens PINK.
        ArrayList<Case> specialCases = new ArrayList<Case>() {{
            add(new Case("Mill-spec", "blue.png", null, 0, null, null));
            add(new Case("Restricted", "purple.png", null, 0, null, null));
            add(new Case("Classified", "pink.png", null, 0, null, null));
            add(new Case("Covert", "red.png", null, 0, null, null));
            add(new Case("Knife", "yellow.png", null, 0, null, null));
        }};
        final ArrayList<GunQuality> qualities = new ArrayList<GunQuality>() {{
            add(GunQuality.DARK_BLUE);
            add(GunQuality.PURPLE);
            add(GunQuality.PINK);
            add(GunQuality.RED);
            add(GunQuality.YELLOW);
        }};

        // Rank is read once; a later rank change shows only after the view is rebuilt.
        final Rank curRank = Preferences.getRank();
        final SpecialAdapter adapter = new SpecialAdapter(getActivity(), curRank, specialCases, qualities);
        gridSpecial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GunQuality quality = adapter.getQualityByPos(position);
                Rank rank = GunQuality.minRankForSpecialCase(quality);
                // Seniority follows Rank declaration order: a case needing the third rank (ordinal
                // 2) opens for a player at ordinal 2 or above.
                boolean isAvailable = rank.ordinal() <= curRank.ordinal();
                if (isAvailable) {
                    changeFragment(DetailCaseFragment.newInstance(quality));
                } else {
                    // Locked cases open nothing and instead show a dialog naming the quality and
                    // the required rank.
                    String qualityStr = getString(quality.name);
                    String rankStr = getString(rank.titleId);
                    String message = getString(R.string.dialog_not_available_quality_case_message, qualityStr, rankStr);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_not_available_quality_case_title)
                            .setMessage(message)
                            .setOnDismissListener(onDismissListener)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
        gridSpecial.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cases, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View titleCases = view.findViewById(R.id.title_cases);
        View titleSouvenirs = view.findViewById(R.id.title_souvenirs);
        View titleSpecial = view.findViewById(R.id.title_special);
        // The special section is always shown, since its five entries are fixed.
        titleSpecial.setVisibility(View.VISIBLE);

        gridCases = view.findViewById(R.id.grid_cases);
        gridSouvenirs = view.findViewById(R.id.grid_souvenirs);
        gridSpecial = view.findViewById(R.id.grid_special);

        // Reads every Case row in one query; both regular sections filter this same list.
        List<Case> cases = CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getInstance().getReadableDatabase()).query(Case.class).list();
        LogHelper.LogAction("GET_CASES");

        // Regular cases and souvenirs use the same setup and differ only in grid, title and type.
        initCases(cases, gridCases, titleCases, CaseType.CASES);
        initCases(cases, gridSouvenirs, titleSouvenirs, CaseType.SOUVENIRS);
        initSpecialCases();
    }

    /**
     * Reuses the case grid adapter with a special-case layout and a lock icon, and maps positions
     * to qualities through the parallel list.
     */
    private static class SpecialAdapter extends CasesAdapter {

        private final Rank curRank;
        private final List<GunQuality> qualities;

        public SpecialAdapter(Context context, Rank curRank, List<Case> values, List<GunQuality> qualities) {
            super(context, values);
            this.curRank = curRank;
            this.qualities = qualities;
        }

        @Override
        protected Holder createHolder(View rootView) {
            return new SpecHolder(rootView);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_special_case_item;
        }

        public GunQuality getQualityByPos(int pos) {
            return qualities.get(pos);
        }

        @Override
        protected void inject(Holder holder, int position) {
            super.inject(holder, position);

            Rank minRank = GunQuality.minRankForSpecialCase(qualities.get(position));
            // A quality with no minimum rank counts as locked, as does one whose rank ordinal is
            // above the player's.
            boolean isAvailable = minRank != null && minRank.ordinal() <= curRank.ordinal();
            // The lock is only made visible here and is never hidden again in this method.
            if (!isAvailable) {
                ((SpecHolder) holder).lock.setVisibility(View.VISIBLE);
            }
        }

        static class SpecHolder extends Holder {

            protected ImageView lock;

            protected SpecHolder(View rootView) {
                super(rootView);
                lock = rootView.findViewById(R.id.lock);
            }
        }
    }
}
