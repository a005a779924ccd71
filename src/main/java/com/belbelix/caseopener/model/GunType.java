package com.belbelix.caseopener.model;

import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.views.GunTypeView;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;

/**
 * A kind of gun or knife, stored through Cupboard. Inventory keeps a copy of it as JSON, and
 * Inventory is Serializable, so this class is too.
 */
public class GunType implements BaseColumns, Serializable {
    @Column("_id")
    public Long id;
    public String name;
    /**
     * File name inside assets/guns/.
     */
    public String image;
    public GunQuality quality;
    public float price;

    public GunType() {
    }

    public GunType(Long id, String name, String image, GunQuality quality, float price) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.quality = quality;
        this.price = price;
    }

    public GunType(GunTypeView view) {
        this(view.id, view.name, view.image, view.quality, view.price);
    }
}
