package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.types.GunQuality;

/**
 * One entry of the raw gun_types*.json data sets, e.g.
 * {"id": 1, "name": "P250 | Sand", "image": "white.png", "quality": "WHITE", "price": 0.03}.
 */
public class GunTypeView {
    public Long id;
    public String name;
    public String image;
    public GunQuality quality;
    public float price;
}
