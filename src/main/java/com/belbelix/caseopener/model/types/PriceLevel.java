package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

/**
 * Jackpot price levels, cheapest first. Each picks one equal slice of the gun types sorted by
 * price.
 */
public enum PriceLevel {

    VERY_LOW(R.string.price_level_very_low),
    LOW(R.string.price_level_low),
    MIDDLE(R.string.price_level_middle),
    HIGH(R.string.price_level_high);

    public final int titleId;

    PriceLevel(int titleId) {
        this.titleId = titleId;
    }
}
