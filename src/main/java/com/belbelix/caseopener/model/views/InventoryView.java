/*
 * Converts between stored inventory items and a smaller form that refers to the gun type only by
 * its id and leaves out the row id. fromViews loads every referenced gun type with one DBHelper
 * query and rebuilds full items, while toView goes the other way.
 */
package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryView {
    public GunState state;
    public float price;
    public boolean isStatTrack;
    public long gunType;

    public InventoryView() {
    }

    public InventoryView(Inventory inventory) {
        this.state = inventory.state;
        this.price = inventory.price;
        this.isStatTrack = inventory.isStatTrack;
        // getType first decodes sType if the item was loaded without its type object.
        this.gunType = inventory.getType().id;
    }

    public static List<Inventory> fromViews(List<InventoryView> views) {
        List<Inventory> result = new ArrayList<>(views.size());
        long ids[] = new long[views.size()];
        for (int i = 0; i < views.size(); i++) {
            ids[i] = views.get(i).gunType;
        }
        List<GunType> gunTypes = DBHelper.getGunTypesBy(ids);
        // Keyed by id, so views that share a gun type reuse one loaded object. A type id with no
        // loaded row yields null from get.
        Map<Long, GunType> mapGunTypes = new HashMap<>();
        for (GunType gunType: gunTypes) {
            mapGunTypes.put(gunType.id, gunType);
        }

        for (InventoryView v : views) {
            result.add(new Inventory((mapGunTypes.get(v.gunType)), v.state, v.price, v.isStatTrack));
        }
        return result;
    }

    public static List<InventoryView> toView(List<Inventory> list) {
        List<InventoryView> result = new ArrayList<>(list.size());
        for (Inventory i : list) {
            result.add(new InventoryView(i));
        }
        return result;
    }
}
