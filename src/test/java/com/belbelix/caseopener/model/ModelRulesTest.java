package com.belbelix.caseopener.model;

import android.content.Context;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 19 (money, rank and ads flag in Preferences) and the rules the game rests on: rank
 * thresholds, drop tables, trade-up, contract exceptions and the daily bonus streak.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * One day in milliseconds, 86 400 000; as a long it keeps the sums day + n * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Uses a parameterized selection on the name column; callers use the result without a null
     * check, so the named case must exist in the stored data.
     */
    private static Case caseNamed(String name) {
        return DBHelper.getRead().query(Case.class).withSelection("name=?", name).get();
    }

    /**
     * Cycles through the given type ids: items(3, a, b) gives types a, b, a, each factory new,
     * priced at its type's price, with the last flag false. The items are not saved here, and ids
     * needs at least one value for i % ids.length.
     */
    private static List<Inventory> items(int count, long... ids) {
        List<Inventory> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            GunType type = DBHelper.getRead().get(GunType.class, ids[i % ids.length]);
            list.add(new Inventory(type, GunState.FACTORY_NEW, type.price, false));
        }
        return list;
    }

    /** Job 19. */
    @Test
    public void moneyRankAndAdsFlagAreStored() {
        Context c = CasesApp.getAppContext();
        // Saving 2.5 less must store 247.5 under KEY_MONEY, so START_MONEY is expected to be 250.
        assertEquals(Preferences.START_MONEY, Preferences.getMoney(), 0f);
        Preferences.saveMoney(Preferences.getMoney() - 2.5f);
        assertEquals(247.5f, Preferences.getPrefs().getFloat("KEY_MONEY", 0f), 0f);
        assertEquals(247.5f, Preferences.getMoney(), 0f);

        assertTrue(Preferences.isShowAds());
        Preferences.setIsShowAds(false);
        assertFalse(Preferences.isShowAds());

        assertEquals(Rank.SILVER_I, Preferences.getRank());
        Preferences.setOpenedCases(Rank.GN_I.rangeUp - 2);
        assertFalse(Preferences.tryUpgradeRank(Preferences.incrementOpenedCases()));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(Preferences.tryUpgradeRank(Preferences.incrementOpenedCases()));
        assertEquals(Rank.GN_I.rangeUp, Preferences.getOpenedCases());
        assertEquals(Rank.GN_I, Preferences.getRank());
        assertEquals("GN_I", Preferences.getPrefs().getString("KEY_RANK", null));
        assertEquals(c.getString(R.string.new_rank_message, c.getString(R.string.rank_gn_i)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.tryUpgradeRank(Preferences.incrementOpenedCases()));
    }

    @Test
    public void rankThresholds() {
        // calcRank must return each rank at exactly its rangeUp and the previous rank one below
        // it, with the first rank starting at zero and the last covering up to Integer.MAX_VALUE.
        assertEquals(0, Rank.SILVER_I.rangeUp);
        assertEquals(Rank.SILVER_I, Rank.calcRank(0));
        for (Rank rank : Rank.values()) {
            assertEquals(rank, Rank.calcRank(rank.rangeUp));
            if (rank.ordinal() > 0) {
                assertEquals(Rank.values()[rank.ordinal() - 1], Rank.calcRank(rank.rangeUp - 1));
            }
        }
        assertEquals(Rank.GLOBAL_ELITE, Rank.calcRank(Integer.MAX_VALUE));
    }

    @Test
    public void dropTables() {
        // A souvenir whose guns start at 500 drops white and blue, never a knife or StatTrack.
        Case dust = caseNamed("Dust Souvenir");
        // The souvenir overload of generateGunsRow takes the case itself. Over 300 draws, any
        // yellow or StatTrack item fails the loop, and at least one white must appear.
        assertEquals(500L, dust.guns[0]);
        List<GunType> guns = DBHelper.getGunTypesBy(dust, true);
        List<Inventory> row = GunUtils.generateGunsRow(guns, 300, dust);
        assertEquals(300, row.size());
        boolean white = false;
        for (Inventory inventory : row) {
            assertTrue(inventory.getType().quality != GunQuality.YELLOW && !inventory.isStatTrack);
            white |= inventory.getType().quality == GunQuality.WHITE;
        }
        assertTrue(white);

        // The default table never drops white or blue; a seeded Random repeats the row.
        Random random = new Random(7);
        row = GunUtils.generateGunsRow(guns, 300, random, new GunUtils.GenProperties());
        for (Inventory inventory : row) {
            assertTrue(inventory.getType().quality.ordinal() > GunQuality.BLUE.ordinal());
        }
        List<Inventory> again = GunUtils.generateGunsRow(guns, 300, new Random(7), new GunUtils.GenProperties());
        assertEquals(row.toString(), again.toString());

        // A special case's price band with no gun is drawn again.
        List<GunType> cheap = new ArrayList<>();
        // The only candidate costs 0.1, so all 30 results must be id 1 whatever band is drawn
        // first.
        cheap.add(new GunType(1L, "", "", GunQuality.DARK_BLUE, 0.1f));
        for (Inventory inventory : GunUtils.generateGunsRowByPrice(cheap, 30, GunQuality.DARK_BLUE)) {
            assertEquals(1L, (long) inventory.getType().id);
        }
    }

    @Test
    public void tradeUpAndContractExceptions() {
        // Ten items of one quality give one of the next quality from a case they came from.
        Case italy = caseNamed("Italy");
        // The result must be BLUE, with an id between Italy's first and last listed gun ids.
        Inventory result = GunUtils.tradeUp(items(10, italy.guns[0]));
        assertEquals(GunQuality.BLUE, result.getType().quality);
        assertTrue(result.getType().id >= italy.guns[0] && result.getType().id <= italy.guns[italy.guns.length - 1]);
        Case alpha = caseNamed("Alpha Case");
        Case bravo = caseNamed("Bravo Case");
        List<GunType> purple = GunUtils.filter(DBHelper.getGunTypesBy(alpha, true), GunQuality.PURPLE);
        List<GunType> bravoPurple = GunUtils.filter(DBHelper.getGunTypesBy(bravo, true), GunQuality.PURPLE);
        // Alternating ids give five Alpha purples and five Bravo purples; mixing cases still
        // yields PINK.
        result = GunUtils.tradeUp(items(10, purple.get(0).id, bravoPurple.get(0).id));
        assertEquals(GunQuality.PINK, result.getType().quality);
        // A case without RED has no next quality for its PINK guns.
        assertNull(GunUtils.tradeUp(items(10, italy.guns[italy.guns.length - 1])));

        // Cases with a RED gun give no exceptions; in the others the top quality is one.
        for (GunType type : DBHelper.getGunTypesBy(alpha, true)) {
            assertFalse(DBHelper.isException(type));
        }
        GunType italyTop = DBHelper.getRead().get(GunType.class, italy.guns[italy.guns.length - 1]);
        assertEquals(GunQuality.PINK, italyTop.quality);
        // Italy's top PINK gun counts as an exception, and so does a RED type built only in
        // memory.
        assertTrue(DBHelper.isException(italyTop));
        assertTrue(DBHelper.isException(new GunType(155L, "", "", GunQuality.RED, 0f)));
        // Three saved items: Italy's first gun, Italy's top gun (an exception) and an Alpha
        // purple. Contracts must receive only the two non-exceptions.
        DBHelper.getWrite().put(items(3, italy.guns[0], italyTop.id, purple.get(0).id));
        List<Inventory> usable = DBHelper.getInventoriesForContracts();
        assertEquals(2, usable.size());
        for (Inventory inventory : usable) {
            assertFalse(inventory.getType().id.equals(italyTop.id));
        }
    }

    @Test
    public void dailyBonusStreak() {
        // A noon start leaves twelve hours on either side, so day + n * DAY stays on the nth
        // following calendar day even across a one-hour clock shift.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JANUARY, 10, 12, 0, 0);
        long day = calendar.getTimeInMillis();
        // The first run gives 0, the next day 100, a second run on that same day still 100, and
        // the third consecutive day 110. The step is 10 at Silver I.
        assertTrue(Utils.isFirstRunInDay(day));
        assertEquals(0, Utils.checkEverydayBonus());
        assertTrue(Utils.isFirstRunInDay(day + DAY));
        assertEquals(100, Utils.checkEverydayBonus());
        assertFalse(Utils.isFirstRunInDay(day + DAY + 1000));
        assertEquals(100, Utils.checkEverydayBonus());
        assertTrue(Utils.isFirstRunInDay(day + 2 * DAY));
        assertEquals(110, Utils.checkEverydayBonus());
        // The step grows with the rank: GN_I is ordinal 1.
        Preferences.tryUpgradeRank(Rank.GN_I.rangeUp);
        assertEquals(120, Utils.checkEverydayBonus());
        // A missed day ends the streak.
        assertTrue(Utils.isFirstRunInDay(day + 4 * DAY));
        assertEquals(0, Utils.checkEverydayBonus());
        // The bonus grows up to the sixth day in a row and then stays.
        for (int d = 5; d <= 10; d++) assertTrue(Utils.isFirstRunInDay(day + d * DAY));
        assertEquals(200, Utils.checkEverydayBonus());
        assertTrue(Utils.isFirstRunInDay(day + 11 * DAY));
        assertEquals(200, Utils.checkEverydayBonus());
    }
}
