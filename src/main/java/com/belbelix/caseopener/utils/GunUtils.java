/*
 * Builds randomized rows of inventory items from a pool of gun types, and derives trade-up
 * results. For each slot in a row, a uniform value in [0,1) is drawn and checked against
 * cumulative thresholds. The thresholds are either per quality (GenProperties, chosen by the first
 * gun id of a case) or per price band (PriceEdge lists, chosen by quality). The matching pool
 * supplies a random gun, and generateInventory adds a random wear state, a StatTrak roll and the
 * resulting price. Slots whose pool is empty are drawn again rather than skipped, so a finished
 * row has exactly the requested size.
 */
package com.belbelix.caseopener.utils;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GunUtils {

    /**
     * Returns a new list of the types whose quality is gunQuality, in input order; the input list
     * is not changed.
     */
    public static List<GunType> filter(List<GunType> guns, GunQuality gunQuality) {
        List<GunType> items = new ArrayList<>();
        for (GunType gunType: guns)
            if (gunType.quality == gunQuality)
                items.add(gunType);
        return items;
    }

    /**
     * Works like the one-quality filter but keeps types that match either quality; passing the
     * same quality twice gives the one-quality result.
     */
    public static List<GunType> filter(List<GunType> guns, GunQuality gunQuality1, GunQuality gunQuality2) {
        List<GunType> items = new ArrayList<>();
        for (GunType gunType: guns)
            if (gunType.quality == gunQuality1
                    || gunType.quality == gunQuality2)
                items.add(gunType);
        return items;
    }

    /**
     * Keeps the inventory items whose type has the given quality, in input order, in a new list.
     */
    public static List<Inventory> filterInventory(List<Inventory> allItems, GunQuality gunQuality) {
        List<Inventory> items = new ArrayList();
        for (Inventory inventory: allItems) {
            if (inventory.type.quality == gunQuality) {
                items.add(inventory);
            }
        }
        return items;
    }

    /**
     * Chooses a threshold preset by the id of the case's first gun, then delegates to the
     * time-seeded overload. Any id not listed keeps the no-argument preset: dark blue below 0.5,
     * purple up to 0.8, pink up to 0.95, red up to 0.99, and the special item for the top 1%.
     * aCase.guns must hold at least one entry.
     */
    public static List<Inventory> generateGunsRow(List<GunType> typeList, int size, Case aCase) {
        GenProperties genProperties = new GenProperties();
        final int firstGunId = (int)aCase.guns[0];
        // Ids that share a case label share one preset. Presets whose redUp is 1 never yield the
        // special item, because nextDouble is always below 1. For example, (0.5, 0.8, 1, 1, 1, 1)
        // gives white 50%, blue 30% and dark blue 20%.
        switch (firstGunId) {
            case 1089:
                genProperties = new GenProperties(0.25, 0.5, 0.85, 0.95, 1, 1);
                break;
            case 546:
                genProperties = new GenProperties(0, 0.3, 0.6, 1, 1, 1);
                break;
            case 530:
                genProperties = new GenProperties(0.25, 0.5, 0.85, 0.95, 0.98, 1);
                break;

            case 1105:
                // Here whiteUp and blueUp are 0, so no draw yields white or blue, and the 0.5% of
                // draws from 0.995 upward give the special item.
                genProperties = new GenProperties(0, 0, 0.5, 0.8, 0.95, 0.995);
                genProperties.isDefault = true;
                break;
            case 881:
                genProperties = new GenProperties(0, 0, 0.6, 0.87, 0.96, 0.98);
                genProperties.isDefault = true;
                break;

            case 514:
                genProperties = new GenProperties(0.25, 0.5, 0.9, 0.98, 1, 1);
                break;
            case 589:
                genProperties = new GenProperties(0.25, 0.5, 0.9, 0.98, 1, 1);
                break;
            case 574:
                genProperties = new GenProperties(0.25, 0.5, 0.9, 0.99, 0.999, 1);
                break;
            case 922:
            case 938:
            case 1068:
            case 1053:
            case 1038:
            case 1023:
            case 997:
            case 982:
                genProperties = new GenProperties(0.5, 0.75, 0.95, 1, 1, 1);
                break;
            case 1047:
            case 976:
            case 945:
                genProperties = new GenProperties(0.5, 0.8, 1, 1, 1, 1);
                break;
            case 559:
            case 960:
                genProperties = new GenProperties(0.25, 0.5, 0.85, 0.95, 1, 1);
                break;
            case 500:
                genProperties = new GenProperties(0.25, 0.5, 0.95, 0.99, 0.999, 1);
                break;
            case 1083:
                genProperties = new GenProperties(0.75, 0.9, 1, 1, 1, 1);
                break;
            case 951:
                genProperties = new GenProperties(0, 0.7, 0.9, 1, 1, 1);
                break;
            case 1012:
                genProperties = new GenProperties(0.6, 0.7, 0.85, 0.95, 1, 1);
                break;
        }

        return generateGunsRow(typeList, size, genProperties);
    }

    public static List<Inventory> generateGunsRow(List<GunType> typeList, int size, GenProperties genProperties) {
        // Seeds from the current time in milliseconds; pass your own Random to the next overload
        // to get repeatable rows.
        return generateGunsRow(typeList, size, new Random(System.currentTimeMillis()), genProperties);
    }

    /**
     * The GenProperties values are cumulative upper bounds tested in order, so each quality's
     * chance is its bound minus the previous one. With the default preset, a draw of 0.62 is not
     * below 0.5 but is below 0.8, so a purple gun is taken. When the chosen quality has no types
     * in typeList, i is decremented and the slot is drawn again.
     */
    public static List<Inventory> generateGunsRow(List<GunType> typeList, int size, Random random, GenProperties genProperties) {
        List<Inventory> inventoryItems = new ArrayList<>();

        List<GunType> whiteTypes = filter(typeList, GunQuality.WHITE);
        List<GunType> blueTypes = filter(typeList, GunQuality.BLUE);
        List<GunType> darkBlueTypes = filter(typeList, GunQuality.DARK_BLUE);
        List<GunType> purpleTypes = filter(typeList, GunQuality.PURPLE);
        // The pink and red pools are filtered only when a draw first lands in their band, and are
        // then kept for the rest of the loop.
        List<GunType> pinkTypes = null;
        List<GunType> redTypes = null;

        for (int i = 0; i < size; ++i) {
            double randomValue = random.nextDouble();
            if (randomValue < genProperties.whiteUp) { // for white generate
                if (whiteTypes.isEmpty()) {
                    // Undoes this slot's increment so the same slot is drawn again.
                    --i;
                } else {
                    GunType gun = whiteTypes.get(random.nextInt(whiteTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else if (randomValue >= genProperties.whiteUp && randomValue < genProperties.blueUp){ // for blue generate
                if (blueTypes.isEmpty()) {
                    --i;
                } else {
                    GunType gun = blueTypes.get(random.nextInt(blueTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else if (randomValue >= genProperties.blueUp && randomValue < genProperties.darkBlueUp) { // for dark blue generate
                if (darkBlueTypes.isEmpty()) {
                    --i;
                } else {
                    GunType gun = darkBlueTypes.get(random.nextInt(darkBlueTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else if (randomValue >= genProperties.darkBlueUp && randomValue < genProperties.purpleUp) { // for purple generate
                if (purpleTypes.isEmpty()) {
                    --i;
                } else {
                    GunType gun = purpleTypes.get(random.nextInt(purpleTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else if (randomValue >= genProperties.purpleUp && randomValue < genProperties.pinkUp) { // for pink generate
                if (pinkTypes == null) {
                    pinkTypes = filter(typeList, GunQuality.PINK);
                }
                if (pinkTypes.isEmpty()) {
                    --i;
                } else {
                    GunType gun = pinkTypes.get(random.nextInt(pinkTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else if (randomValue >= genProperties.pinkUp && randomValue < genProperties.redUp) { // for red generate
                if (redTypes == null) {
                    redTypes = filter(typeList, GunQuality.RED);
                }
                if (redTypes.isEmpty()) {
                    --i;
                } else {
                    GunType gun = redTypes.get(random.nextInt(redTypes.size()));
                    Inventory inventory = generateInventory(gun, random);
                    inventoryItems.add(inventory);
                }
            } else { // for special items generate
                // A draw at or above redUp makes a placeholder type with no id, the localized
                // special-item name and YELLOW quality. It is not taken from typeList, and its
                // item has price 0 and no StatTrak.
                GunType gun = new GunType(null
                        , CasesApp.getAppContext().getString(R.string.special_item)
                        , "rare.png"
                        , GunQuality.YELLOW
                        , 0f);
                Inventory inventory = new Inventory(gun, GunState.FACTORY_NEW, 0f, false);
                inventoryItems.add(inventory);
            }
        }
        return inventoryItems;
    }

    /**
     * Maps the quality to a cumulative list of price bands, each giving the chance of drawing a
     * gun priced in [minPrice, maxPrice). For RED, a draw of 0.92 is not below 0.80 or 0.80 + 0.10
     * but is below 0.95000005, so a gun priced from 10 up to, but not including, 20 is chosen. Any
     * quality without a case here throws.
     */
    public static List<Inventory> generateGunsRowByPrice(List<GunType> typeList, int size, GunQuality gunQuality) {
        List<PriceEdge> edges = new ArrayList();
        switch (gunQuality) {
            case DARK_BLUE:
                edges.add(new PriceEdge(0.60f, 0f, 0.5f));
                edges.add(new PriceEdge(0.60f + 0.30f, 0.5f, 1f));
                edges.add(new PriceEdge(0.97f, 1f, 3f));
                // Each list ends with an edge at upPercent 1 with Float.MAX_VALUE as its upper
                // price, so every draw matches some band.
                edges.add(new PriceEdge(1f, 3f, Float.MAX_VALUE));
                break;
            case PURPLE:
                edges.add(new PriceEdge(0.75f, 0f, 2f));
                edges.add(new PriceEdge(0.9f, 2f, 7f));
                edges.add(new PriceEdge(0.96f, 7f, 10f));
                edges.add(new PriceEdge(0.98999995f, 10f, 26f));
                edges.add(new PriceEdge(1f, 26f, Float.MAX_VALUE));
                break;
            case PINK:
                edges.add(new PriceEdge(0.60f, 0f, 4f));
                edges.add(new PriceEdge(0.8f, 4f, 8f));
                edges.add(new PriceEdge(0.60f + 0.30f, 8f, 20f));
                edges.add(new PriceEdge(0.98f, 20f, 46f));
                edges.add(new PriceEdge(0.995f, 46f, 140f));
                edges.add(new PriceEdge(1f, 140f, Float.MAX_VALUE));
                break;
            case RED:
                edges.add(new PriceEdge(0.80f, 0f, 5f));
                edges.add(new PriceEdge(0.80f + 0.10f, 5f, 10f));
                edges.add(new PriceEdge(0.95000005f, 10f, 20f));
                edges.add(new PriceEdge(0.98f, 20f, 40f));
                edges.add(new PriceEdge(0.995f, 40f, 115f));
                edges.add(new PriceEdge(0.999f, 115f, 400f));
                edges.add(new PriceEdge(1f, 400f, Float.MAX_VALUE));
                break;
            case YELLOW:
                edges.add(new PriceEdge(0.7f , 0f, 60f));
                edges.add(new PriceEdge(0.9f, 60f, 100f));
                edges.add(new PriceEdge(0.95f, 100f, 200f));
                edges.add(new PriceEdge(0.99f, 200f, 300f));
                edges.add(new PriceEdge(1f, 300f, Float.MAX_VALUE));
                break;
            default:
                break;
        }

        if (edges.isEmpty()) {
            throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
        } else {
            return generateGunsRowByPrice(typeList, size, edges);
        }
    }

    /**
     * Sorts typeList in place by price, so the caller's list is reordered and each band returns
     * its guns cheapest first. A draw that finds no guns repeats the slot, so the row always
     * reaches size items. Each PriceEdge caches its guns on first use, so edges reused across
     * calls keep the guns from the first typeList they saw.
     */
    public static List<Inventory> generateGunsRowByPrice(List<GunType> typeList, int size, List<PriceEdge> edges) {
        List<Inventory> inventoryItems = new ArrayList<>();
        Collections.sort(typeList, new Comparator<GunType>() {
            @Override
            public int compare(GunType lhs, GunType rhs) {
                // Cheapest first; equal prices keep their input order, as the sort is stable.
                return Float.compare(lhs.price, rhs.price);
            }
        });
        Random random = new Random(System.currentTimeMillis());

        for (int i = 0; i < size; ++i) {
            double randomValue = random.nextDouble();
            List<GunType> gunTypes = null;

            // Edges are tested in list order, so they must be sorted by rising upPercent; the
            // first edge whose upPercent exceeds the draw wins.
            for (PriceEdge edge: edges) {
                if (randomValue < edge.upPercent) {
                    gunTypes = edge.getGuns(typeList);
                    break;
                }
            }
            // Null when the draw is not below any edge's upPercent, and empty when the band
            // holds no gun; the draw is then repeated.
            if (gunTypes == null || gunTypes.isEmpty()) {
                --i;
                continue;
            }

            GunType gun = gunTypes.get(random.nextInt(gunTypes.size()));
            Inventory inventory = generateInventory(gun, random);
            inventoryItems.add(inventory);
        }
        return inventoryItems;
    }

    /**
     * The wear state is uniform over all GunState values. Unless isSouvenirOrGlove is true for the
     * gun's id, 10% of calls make the item StatTrak. The price is the base price times the state's
     * factor, and also times the quality's factor only for StatTrak. For example, a base of 10
     * with a state factor of 0.8 gives 8, or 8 times the quality factor when StatTrak.
     */
    public static Inventory generateInventory(GunType gun, Random rand) {
        int stateOrdinal = rand.nextInt(GunState.values().length);
        GunState gunState = GunState.values()[stateOrdinal];
        boolean isStatTrack = false;

        // check to statTrack
        if (!isSouvenirOrGlove(gun.id)
                && rand.nextFloat() < 0.1)
            isStatTrack = true;
        // check to price
        float price = gun.price * gunState.factor;
        price *= (isStatTrack ? gun.quality.factor: 1f);
        return new Inventory(gun, gunState, price, isStatTrack);
    }

    /**
     * The range is half-open: a price equal to maxPrice falls into the next band, so two bands
     * that share an edge never both hold the same gun.
     */
    private static List<GunType> getInterval(List<GunType> typeList, float minPrice, float maxPrice) {
        List<GunType> items = new ArrayList();
        for (GunType gunType : typeList)
            if (gunType.price >= minPrice && gunType.price < maxPrice)
                items.add(gunType);
        return items;
    }

    /**
     * Returns true as soon as any type has the quality; scanning from the end does not change the
     * result.
     */
    public static boolean ifExist(List<GunType> gunTypes, GunQuality gunQuality) {
        for (int i = gunTypes.size() - 1; i >= 0; --i) {
            if (gunTypes.get(i).quality == gunQuality)
                return true;
        }
        return false;
    }

    /**
     * True for ids 500 to 603 and 898 to 1104, both ends inclusive; generateInventory never makes
     * guns with these ids StatTrak.
     */
    public static boolean isSouvenirOrGlove(long gunId) {
        return (gunId >= 500 && gunId <= 603) || (gunId >= 898 && gunId <= 1104);
    }

    /**
     * Sorts the given list in place, cheapest first, and returns that same list. Collections.sort
     * is stable, so equal prices keep their order.
     */
    public static List<GunType> sortByPrice(List<GunType> list) {
        Collections.sort(list, new Comparator<GunType>() {
            @Override
            public int compare(GunType lhs, GunType rhs) {
                return Float.compare(lhs.price, rhs.price);
            }
        });
        return list;
    }

    /**
     * Calls init on every item first, then builds a new list grouped by quality from YELLOW down
     * to WHITE, keeping input order within each group. An item whose quality is none of the seven
     * listed is left out.
     */
    public static List<Inventory> sortInventory(List<Inventory> inventoryItems) {
        for (Inventory inventory: inventoryItems)
            inventory.init();
        List<Inventory> list = new ArrayList();
        list.addAll(filterInventory(inventoryItems, GunQuality.YELLOW));
        list.addAll(filterInventory(inventoryItems, GunQuality.RED));
        list.addAll(filterInventory(inventoryItems, GunQuality.PINK));
        list.addAll(filterInventory(inventoryItems, GunQuality.PURPLE));
        list.addAll(filterInventory(inventoryItems, GunQuality.DARK_BLUE));
        list.addAll(filterInventory(inventoryItems, GunQuality.BLUE));
        list.addAll(filterInventory(inventoryItems, GunQuality.WHITE));
        return list;
    }

    /**
     * Picks the source case with a weight equal to how many inputs came from it. With 7 inputs
     * from case A and 3 from case B, num ranges over 0..9 and lands in A for 7 of the 10 values,
     * whatever order the HashMap yields. The result is a random type from that case, one quality
     * above the incoming quality. Returns null when the case has no type of that higher quality.
     */
    public static Inventory tradeUp(List<Inventory> inventoryItems) {
        // The list must not be empty. Its first item sets the incoming quality for the whole
        // trade-up; the other items' qualities are not checked.
        GunQuality incomeQuality = inventoryItems.get(0).getType().quality;
        Map<Long, Integer> casesGuns = new HashMap();
        long caseId = 0;
        int statTrackCounter = 0;
        for (Inventory inventory : inventoryItems) {
            if (inventory.isStatTrack) ++statTrackCounter;

            // Every input type id must be in the map, because the Long result is unboxed into
            // caseId.
            caseId = DBHelper.getGunTypeCasesMap().get(inventory.getType().id);
            if (!casesGuns.containsKey(caseId))
                casesGuns.put(caseId, 1);
            else
                casesGuns.put(caseId, casesGuns.get(caseId) + 1);
        }

        // sumItems always equals inventoryItems.size(), since each input adds exactly one count.
        int sumItems = 0;
        for (Integer value: casesGuns.values()) {
            sumItems += value;
        }

        Random random = new Random(System.currentTimeMillis());
        int num = random.nextInt(sumItems);
        int countBefore = 0;
        for (Map.Entry<Long, Integer> entry : casesGuns.entrySet()) {
            countBefore += entry.getValue();
            if (num < countBefore) {
                caseId = entry.getKey();
                break;
            }
        }

        Case aCase = DBHelper.getRead().get(Case.class, caseId);
        // incomeQuality must not be the last GunQuality value, or ordinal + 1 indexes past the end
        // of values() and throws.
        List<GunType> gunTypes = GunUtils.filter(DBHelper.getGunTypesBy(aCase, true), GunQuality.values()[incomeQuality.ordinal() + 1]);
        if (gunTypes.isEmpty()) {
            return null;
        }

        GunType gun = gunTypes.get(random.nextInt(gunTypes.size()));
        // nextInt(n) < k holds for k of the n values, so the StatTrak chance is the share of
        // StatTrak inputs; for example, 4 of 10 gives 0.4.
        boolean isStatTrack = (random.nextInt(inventoryItems.size()) < statTrackCounter);
        int stateOrdinal = random.nextInt(GunState.values().length);
        GunState gunState = GunState.values()[stateOrdinal];
        float price = gun.price * gunState.factor;
        price *= isStatTrack ? gun.quality.factor : 1f;

        return new Inventory(gun, gunState, price, isStatTrack);
    }

    /**
     * One cumulative probability band: a draw below upPercent that no earlier edge matched picks
     * among the types priced in [minPrice, maxPrice).
     */
    static class PriceEdge {
        float upPercent, minPrice, maxPrice;
        private List<GunType> guns;

        public PriceEdge(float upPercent, float minPrice, float maxPrice) {
            this.upPercent = upPercent;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
        }

        /**
         * Filters on the first call and returns that cached list afterwards, whatever typeList is
         * passed later.
         */
        public List<GunType> getGuns(List<GunType> typeList) {
            if (guns != null) return guns;
            guns = getInterval(typeList, minPrice, maxPrice);
            return guns;
        }
    }

    /**
     * Cumulative upper bounds in [0,1] for each quality's draw band, from white to red. Each bound
     * must be at least the previous one, and draws at or above redUp give the special item. If two
     * neighbouring bounds are equal, the later quality has no chance.
     */
    public static class GenProperties {
        final double whiteUp, blueUp, darkBlueUp, purpleUp, pinkUp, redUp;
        /**
         * Set true by the no-argument constructor and by presets that assign it; the six-value
         * constructor clears it.
         */
        boolean isDefault;

        public GenProperties() {
            this(0, 0, 0.5, 0.8, 0.95, 0.99); // def
            isDefault = true;
        }

        public GenProperties(double whiteUp, double blueUp, double darkBlueUp, double purpleUp, double pinkUp, double redUp) {
            this.whiteUp = whiteUp;
            this.blueUp = blueUp;
            this.darkBlueUp = darkBlueUp;
            this.purpleUp = purpleUp;
            this.pinkUp = pinkUp;
            this.redUp = redUp;
            isDefault = false;
        }
    }
}
