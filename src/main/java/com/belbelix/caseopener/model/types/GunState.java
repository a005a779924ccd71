package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

/**
 * Wear of a dropped item, from best to worst. factor scales the gun type's base price.
 */
public enum GunState {

    FACTORY_NEW(R.string.gun_state_factory_new, 1.0f),
    MINIMAL_WEAR(R.string.gun_state_minimal_wear, 0.9f),
    FIELD_TESTED(R.string.gun_state_field_tested, 0.8f),
    WELL_WORN(R.string.gun_state_well_worn, 0.7f),
    BATTLE_SCARRED(R.string.gun_state_battle_scarred, 0.6f);

    public final int name;
    public final float factor;

    GunState(int name, float factor) {
        this.name = name;
        this.factor = factor;
    }
}
