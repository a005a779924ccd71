package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

/**
 * Player ranks, declared from lowest to highest: callers compare ordinals.
 */
public enum Rank {

    SILVER_I(R.string.rank_silver_i, "silver_i.png", 0, 10 * 60 * 1000),
    GN_I(R.string.rank_gn_i, "gn_i.png", 50, 8 * 60 * 1000),
    MG_I(R.string.rank_mg_i, "mg_i.png", 150, 6 * 60 * 1000),
    LEGENDARY_E(R.string.rank_legendary_e, "legendary_e.png", 300, 5 * 60 * 1000),
    SM_FC(R.string.rank_sm_fc, "sm_fc.png", 500, 4 * 60 * 1000),
    GLOBAL_ELITE(R.string.rank_global_elite, "global_elite.png", 1000, 150 * 1000);

    public final int titleId;
    /**
     * File name inside assets/ranks/.
     */
    public final String iconName;
    /**
     * Opened cases needed to reach this rank.
     */
    public final int rangeUp;
    private final int jackpotTime;

    Rank(int titleId, String iconName, int rangeUp, int jackpotTime) {
        this.titleId = titleId;
        this.iconName = iconName;
        this.rangeUp = rangeUp;
        this.jackpotTime = jackpotTime;
    }

    /**
     * Cooldown between two jackpots, in milliseconds.
     */
    public int getJackpotTime() {
        return jackpotTime;
    }

    /**
     * The highest rank whose rangeUp is not above opened, e.g. 49 gives SILVER_I and 50 GN_I.
     */
    public static Rank calcRank(int opened) {
        Rank result = SILVER_I;
        for (Rank rank : values()) {
            if (rank.rangeUp <= opened) {
                result = rank;
            }
        }
        return result;
    }
}
