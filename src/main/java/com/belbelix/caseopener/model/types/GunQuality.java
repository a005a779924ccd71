/*
 * Lists the item quality tiers, each with a display-name string resource, a factor, two color
 * resources and an optional icon file name. Two switches map five of the tiers to ranks and back.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum GunQuality {

    WHITE(R.string.gun_quality_white, 5.0f, R.color.gun_quality_white, R.color.gun_quality_white2, "white.jpg"),
    BLUE(R.string.gun_quality_blue, 5.0f, R.color.gun_quality_blue, R.color.gun_quality_blue2, "blue.jpg"),
    DARK_BLUE(R.string.gun_quality_dark_blue, 4.0f, R.color.gun_quality_dark_blue, R.color.gun_quality_dark_blue2, "dark_blue.jpg"),
    PURPLE(R.string.gun_quality_purple, 3.0f, R.color.gun_quality_purple, R.color.gun_quality_purple2, "purple.jpg"),
    PINK(R.string.gun_quality_pink, 2.5f, R.color.gun_quality_pink, R.color.gun_quality_pink2, "pink.jpg"),
    /**
     * RED and YELLOW have no icon file, so code that reads icon must handle null.
     */
    RED(R.string.gun_quality_red, 2.0f, R.color.gun_quality_red, R.color.gun_quality_red2, null),
    YELLOW(R.string.gun_quality_yellow, 1.5f, R.color.gun_quality_yellow, R.color.gun_quality_yellow2, null);

    public final int name;
    public final float factor;
    public final int color1;
    public final int color2;
    public final String icon;

    GunQuality(int name, float factor, int color1, int color2, String icon) {
        this.name = name;
        this.factor = factor;
        this.color1 = color1;
        this.color2 = color2;
        this.icon = icon;
    }

    /**
     * Inverse of specialCaseForRank over the five listed pairs, e.g. PURPLE gives GN_I and GN_I
     * gives PURPLE. Any other quality, such as WHITE, throws a RuntimeException.
     */
    public static Rank minRankForSpecialCase(GunQuality quality) {
        switch (quality) {
            case DARK_BLUE:
                return Rank.SILVER_I;
            case PURPLE:
                return Rank.GN_I;
            case PINK:
                return Rank.MG_I;
            case RED:
                return Rank.LEGENDARY_E;
            case YELLOW:
                return Rank.SM_FC;
            default:
                throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
        }
    }

    /**
     * Unlike minRankForSpecialCase this does not throw. Ranks outside the five pairs return null,
     * so callers must check the result before use.
     */
    public static GunQuality specialCaseForRank(Rank rank) {
        switch (rank) {
            case SILVER_I:
                return DARK_BLUE;
            case GN_I:
                return PURPLE;
            case MG_I:
                return PINK;
            case LEGENDARY_E:
                return RED;
            case SM_FC:
                return YELLOW;
            default:
                return null;
        }
    }
}
