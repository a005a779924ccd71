/*
 * Checks that a fresh database is at version 14 and holds exactly the gun types and cases of all
 * raw data sets, and that databases left by versions 1, 6, 7, 10 and 13 upgrade to the same
 * content. Expected contents come from the parsed raw sets. Each old database is written by a
 * throwaway SQLiteOpenHelper at that version after the app's helper is closed, then the app's
 * helper is initialised again so its upgrade runs. Cases are compared as sorted
 * name:price:gun-count strings.
 */
package com.belbelix.caseopener.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.views.CaseView;
import com.belbelix.caseopener.model.views.GunTypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 20: the database is built from the raw data sets on a fresh install and upgraded step by
 * step from an older version.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelDatabaseTest {
    /** The raw data sets {gun types, cases} in the order the app applies them. */
    private static final int[][] SETS = {
            {R.raw.gun_types, R.raw.cases}, {R.raw.gun_types_v2, R.raw.cases_v2},
            {R.raw.gun_types_v3, R.raw.cases_v3}, {R.raw.gun_types_v4, R.raw.cases_v4},
            {R.raw.gun_types_v5, R.raw.cases_v5}, {R.raw.gun_types_v6_1, R.raw.cases_v6},
            {R.raw.gun_types_v7, R.raw.cases_v7}, {R.raw.gun_types_v8, R.raw.cases_v8},
            {R.raw.gun_types_v9, R.raw.cases_v9}, {R.raw.gun_types_v10, R.raw.cases_v10}};
    /** How many of SETS a database of version i held. */
    private static final int[] SETS_AT = {0, 1, 2, 2, 3, 4, 5, 6, 6, 6, 7, 7, 8, 9, 10};

    /**
     * Sorted so the comparison ignores row order but still catches missing, extra and duplicated
     * cases.
     */
    private static List<String> caseNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        for (Case c : cupboard().withDatabase(db).query(Case.class).list()) {
            names.add(c.name + ":" + c.price + ":" + c.guns.length);
        }
        Collections.sort(names);
        return names;
    }

    /** Writes the database an install of the given older version left behind. */
    private static void createOldDatabase(Context context, final int version) {
        // The app's helper is closed before the file is deleted, so the old version can be written
        // under the same name.
        CasesSQLiteHelper.getInstance().close();
        context.deleteDatabase("caseopener.db");
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "caseopener.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                cupboard().withDatabase(db).createTables();
                // Loads the first SETS_AT[version] sets; for version 7 that is 6 sets, indices 0
                // through 5.
                for (int i = 0; i < SETS_AT[version]; i++) {
                    DBHelper.initDB(db, SETS[i][0], SETS[i][1]);
                }
                // The data the later upgrade steps mend.
                if (version < 3) {
                    // A wrong image for gun 11 below version 3; the test expects 11.png after the
                    // upgrade.
                    db.execSQL("UPDATE GunType SET image=? WHERE _id=11", new Object[]{"old.png"});
                }
                if (version == 10) {
                    db.execSQL("UPDATE GunType SET name=? WHERE _id=246", new Object[]{"P90 | Kitty"});
                }
                if (version == 7) {
                    // Italy at price 10 in version 7; the upgraded case list must still match the
                    // fresh one.
                    db.execSQL("UPDATE \"Case\" SET price=? WHERE name=?", new Object[]{10, "Italy"});
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database runs onCreate and leaves the file at the given version.
        old.getWritableDatabase();
        old.close();
    }

    @Test
    public void freshInstallLoadsEverySetAndOldVersionsUpgrade() {
        ShadowLooper.idleMainLooper();
        Context context = CasesApp.getAppContext();
        SQLiteDatabase fresh = CasesSQLiteHelper.getRead();
        // 14 is the version the app's helper reports on a fresh install.
        assertEquals(14, fresh.getVersion());
        int types = 0;
        List<String> cases = new ArrayList<>();
        for (int[] set : SETS) {
            for (GunTypeView view : DBHelper.getGunTypes(set[0])) {
                GunType type = cupboard().withDatabase(fresh).get(GunType.class, view.id);
                assertNotNull("gun type " + view.id, type);
                assertEquals(view.name, type.name);
                types++;
            }
            for (CaseView view : DBHelper.getCases(set[1])) {
                // Gun count comes from the inclusive range guns[0]..guns[1]; for 5..9 that is 9 -
                // 5 + 1 = 5.
                cases.add(view.name + ":" + view.price + ":" + (view.guns[1] - view.guns[0] + 1));
            }
        }
        Collections.sort(cases);
        assertEquals(cases, caseNames(fresh));
        assertEquals(types, cupboard().withDatabase(fresh).query(GunType.class).list().size());
        // Guards against both lists being empty, which would also pass the equality above.
        assertTrue(cases.size() >= 3);

        for (int version : new int[]{1, 6, 7, 10, 13}) {
            createOldDatabase(context, version);
            // Initialising again opens the old file, whose version is below 14, so the helper's
            // upgrade steps run.
            CasesSQLiteHelper.init(context);
            SQLiteDatabase db = CasesSQLiteHelper.getRead();
            assertEquals(14, db.getVersion());
            assertEquals("from " + version, cases, caseNames(db));
            assertEquals(types, cupboard().withDatabase(db).query(GunType.class).list().size());
            if (version < 3) {
                assertEquals("11.png", cupboard().withDatabase(db).get(GunType.class, 11L).image);
            }
            // Every version tested ends with this name for gun 246, including version 10, whose
            // old database held another one.
            assertEquals("P90 | Death by Kitty", cupboard().withDatabase(db).get(GunType.class, 246L).name);
        }
    }
}
