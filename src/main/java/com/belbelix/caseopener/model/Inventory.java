/*
 * Holds an owned item. Its gun type is kept in memory in type but persisted only as JSON text in
 * sType, because type is marked @Ignore for Cupboard. getType and init rebuild type from sType on
 * first use after the item is loaded.
 */
package com.belbelix.caseopener.model;

import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.GunState;
import com.google.gson.Gson;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Inventory implements BaseColumns, Serializable {
    private static final Gson GSON = new Gson();

    @Column("_id")
    public Long id;
    @Ignore
    public GunType type;
    public String sType;
    public GunState state;
    public float price;
    public boolean isStatTrack;

    public Inventory() {
    }

    public Inventory(GunType type, GunState state, float price, boolean isStatTrack) {
        this.type = type;
        this.state = state;
        this.price = price;
        this.isStatTrack = isStatTrack;
        this.sType = new Gson().toJson(this.type);
    }

    /**
     * Decodes lazily and caches the result, so later calls reuse the same object.
     */
    public GunType getType() {
        if (type == null)
            type = GSON.fromJson(sType, GunType.class);
        return type;
    }

    public void init() {
        if (type == null)
            type = GSON.fromJson(sType, GunType.class);
    }

    @Override
    public String toString() {
        return "[" + id + "," + state.name + "," + price + "," + isStatTrack + ",(" + sType + ")]";
    }
}
