/*
 * Shows every rank as a list row with its title, icon, daily bonus, special case image, jackpot
 * time, and a lock overlay on ranks above the player's current one. onViewCreated builds a
 * RankAdapter over Rank.values(), so a row's position equals its rank's ordinal, and marks the
 * current rank as checked by that ordinal. The adapter reads the current rank from Preferences
 * once, when it is built, and compares each row it binds against that value.
 */
package com.belbelix.caseopener.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.utils.LogHelper;
import com.squareup.picasso.Picasso;

public class RanksFragment extends BaseFragment {

    private RankAdapter adapter;
    private ListView rankList;

    /**
     * Gives the case image file name under the assets cases folder for the five listed qualities,
     * and null for any other quality.
     */
    private static String getSpecImagePathByQuality(GunQuality quality) {
        switch (quality) {
            case DARK_BLUE:
                return "blue.png";
            case PURPLE:
                return "purple.png";
            case PINK:
                return "pink.png";
            case RED:
                return "red.png";
            case YELLOW:
                return "yellow.png";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.LogAction("GET_RANKS");
        rankList = view.findViewById(R.id.ranks);
        adapter = new RankAdapter(getActivity());
        rankList.setAdapter(adapter);
        Rank curRank = Preferences.getRank();
        // Adapter items are Rank.values() in declaration order, so the ordinal is the row
        // position.
        rankList.setItemChecked(curRank.ordinal(), true);
    }

    private static class RankAdapter extends ArrayAdapter<Rank> {
        /**
         * Current rank read once in the constructor and not refreshed while this adapter lives, so
         * a rank change shows only after the adapter is rebuilt.
         */
        Rank curRank;

        public RankAdapter(Context context) {
            super(context, 0, Rank.values());
            curRank = Preferences.getRank();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the user cannot tap or select rows; the checked row is set
            // only from code.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows keep their Holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_rank_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Rank rank = getItem(position);
            holder.rankTitle.setText(rank.titleId);
            Picasso.with(getContext()).load("file:///android_asset/ranks/" + rank.iconName).into(holder.rankImage);
            // The bonus grows by 10 per rank: ordinal 0 shows "$10" and ordinal 4 shows "$50".
            String dailyBonusText = String.format("$%d", (rank.ordinal() + 1) * 10);
            holder.dailyBonusText.setText(dailyBonusText);

            GunQuality quality = GunQuality.specialCaseForRank(rank);
            if (quality == null) {
                // INVISIBLE rather than GONE keeps the image's space, so rows with and without a
                // special case keep the same layout.
                holder.specialCaseImage.setVisibility(View.INVISIBLE);
            } else {
                holder.specialCaseImage.setVisibility(View.VISIBLE);
                String specImagePath = getSpecImagePathByQuality(quality);
                Picasso.with(getContext()).load("file:///android_asset/cases/" + specImagePath)
                        .into(holder.specialCaseImage);
            }

            int jackpotTime = rank.getJackpotTime();
            // The value is treated as milliseconds: 150000 gives 150 seconds, so 2 minutes and 30
            // seconds, shown as "2:30".
            int minutes = jackpotTime / 1000 / 60;
            int seconds = (jackpotTime / 1000) % 60;
            String jackpotTimeText = String.format("%d:%02d", minutes, seconds);
            holder.jackpotText.setText(jackpotTimeText);

            // Only ranks above the current one are locked; the current rank and lower ones hide
            // the overlay.
            if (rank.ordinal() > curRank.ordinal()) {
                holder.lockBoard.setVisibility(View.VISIBLE);
            } else {
                holder.lockBoard.setVisibility(View.GONE);
            }

            return convertView;
        }

        static class Holder {
            TextView rankTitle, dailyBonusText, jackpotText;
            ImageView rankImage, specialCaseImage;
            View lockBoard;

            Holder(View v) {
                rankTitle = v.findViewById(R.id.rank_title);
                dailyBonusText = v.findViewById(R.id.daily_factor_text);
                jackpotText = v.findViewById(R.id.jackpot_time_text);
                rankImage = v.findViewById(R.id.rank_image);
                specialCaseImage = v.findViewById(R.id.special_case_image);
                lockBoard = v.findViewById(R.id.lock_board);
            }

        }
    }


}
