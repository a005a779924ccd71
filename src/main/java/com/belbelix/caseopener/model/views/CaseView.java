package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.types.CaseType;

/**
 * One entry of the raw cases*.json data sets. knife and guns are inclusive {from, to} ranges of
 * gun type ids, e.g. "guns": [1, 12] stands for ids 1 to 12.
 */
public class CaseView {
    public String name;
    public String icon;
    public CaseType type;
    public float price;
    public long[] knife;
    public long[] guns;
}
