/*
 * Opens the app's SQLite database through Cupboard, seeds it from bundled JSON resources when it
 * is first created, and replays seed steps when it is upgraded. A static block configures Cupboard
 * and registers the three entity classes before any helper exists. init must run before
 * getInstance or getRead, because both read the static instance, which is null until then.
 * onCreate loads every seed pair in order, then posts a one-time import of inventory rows from an
 * older content provider. onUpgrade runs each step whose threshold is above the stored version, so
 * a device several versions behind gets every missing step in order.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;

import java.util.List;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CasesSQLiteHelper extends SQLiteOpenHelper {
	private final String TAG = "TAG_" + getClass().getSimpleName();
	private static final String DATABASE_NAME = "caseopener.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * each new version needs a matching step there and a matching seed call in onCreate.
	 */
	private static final int DATABASE_VERSION = 14;

	//Support old version
	private static final Uri OLD_INVENTORY_CONTENT_URI = Uri.parse("content://com.lightside.cases.data/Inventory");

	//Register cupboard tables
	static {
		// The long[] converter lets Case keep its gun id arrays in a single column. It is
		// installed before the register calls, so that cupboard() returns the configured instance.
		CupboardFactory.setCupboard(new CupboardBuilder().registerFieldConverter(long[].class, Case.CONVERTER_GUN_LIST)
				.useAnnotations().build());
		cupboard().register(Case.class);
		cupboard().register(Inventory.class);
		cupboard().register(GunType.class);
	}

	/**
	 * Null until init runs. getInstance, getRead and the posted inventory import all read it.
	 */
	private static CasesSQLiteHelper instance;

	public CasesSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static CasesSQLiteHelper getInstance() {
		return instance;
	}

	public static SQLiteDatabase getRead() {
		return instance.getReadableDatabase();
	}

	public static void init(Context context) {
		instance = new CasesSQLiteHelper(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables must exist before initDB writes rows into them.
		cupboard().withDatabase(db).createTables();
		Log.i(TAG, "onCreate");

		// Seed pairs are applied in the same file order that onUpgrade uses, from the oldest file
		// to the newest.
		DBHelper.initDB(db, R.raw.gun_types, R.raw.cases);
		/* V2 */
		DBHelper.initDB(db, R.raw.gun_types_v2, R.raw.cases_v2);
		/* V3 */
		DBHelper.initDB(db, R.raw.gun_types_v3, R.raw.cases_v3);
		/* V4 */
		DBHelper.initDB(db, R.raw.gun_types_v4, R.raw.cases_v4);
		/* V5 */
		DBHelper.initDB(db, R.raw.gun_types_v5, R.raw.cases_v5);
		/* V6 */
		DBHelper.initDB(db, R.raw.gun_types_v6_1, R.raw.cases_v6);
		/* V7 */
		DBHelper.initDB(db, R.raw.gun_types_v7, R.raw.cases_v7);
		/* V8 */
		DBHelper.initDB(db, R.raw.gun_types_v8, R.raw.cases_v8);
		/* V9 */
		DBHelper.initDB(db, R.raw.gun_types_v9, R.raw.cases_v9);
		/* V10 */
		DBHelper.initDB(db, R.raw.gun_types_v10, R.raw.cases_v10);

		// Posting defers the import until onCreate has returned, so instance.getWritableDatabase()
		// is not called while the helper is still opening the database. new Handler() needs a
		// Looper on the calling thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Any failure, such as a missing provider or a bad query, is logged and swallowed,
				// so database creation is not affected.
				try {
					List<Inventory> inventories = cupboard()
							.withContext(CasesApp.getAppContext())
							.query(OLD_INVENTORY_CONTENT_URI, Inventory.class)
							.list();

					// The balance is set to NEW_APP_REWARD_MONEY only when old rows were found.
					// saveMoney replaces the balance rather than adding to it.
					if (inventories != null && !inventories.isEmpty()) {
						cupboard().withDatabase(instance.getWritableDatabase()).put(inventories);
						//add bonus
						Preferences.saveMoney(Preferences.NEW_APP_REWARD_MONEY);
					}
				} catch (Throwable e) {
					Log.e("TAG_DB", "" + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Adds missing tables and columns for the registered entities before the steps below read
		// or write rows.
		cupboard().withDatabase(db).upgradeTables();

		/* V2 Update */
		if(oldVersion < 2) {
			DBHelper.initDB(db, R.raw.gun_types_v2, R.raw.cases_v2);
		}

		/* V3 Update */
		if(oldVersion < 3) {
			// Patches the image of gun type 11 in place instead of reloading a seed file.
			GunType type = cupboard().withDatabase(db).query(GunType.class).byId(11L).get();
			type.image = "11.png";
			cupboard().withDatabase(db).put(type);
		}

		/* V4 Update */
		if(oldVersion < 4) {
			DBHelper.initDB(db, R.raw.gun_types_v3, R.raw.cases_v3);
		}

		/* V5 Update */
		if(oldVersion < 5) {
			DBHelper.initDB(db, R.raw.gun_types_v4, R.raw.cases_v4);
		}

		/* V6 Update */
		if(oldVersion < 6) {
			DBHelper.initDB(db, R.raw.gun_types_v5, R.raw.cases_v5);
		}

		/* V7 Update */
		if(oldVersion < 7) {
			DBHelper.initDB(db, R.raw.gun_types_v6_1, R.raw.cases_v6);
			Log.i(TAG, "oldVersion < 7 R.raw.gun_types_v6_1, R.raw.cases_v6");
		}
		// The exact-version branches for 7 and 8 reapply the v6_1 gun types, which the < 7 branch
		// gives older devices. Version 7 also sets the first case named "Italy" to price 8.
		if(oldVersion == 7) {
			Log.i(TAG, "oldVersion == 7 R.raw.gun_types_v6_1");
			DBHelper.putGunTypes(db, R.raw.gun_types_v6_1);
			for(Case theCase : cupboard().withDatabase(db).query(Case.class).list()) {
				if("Italy".equals(theCase.name)) {
					theCase.price = 8;
					cupboard().withDatabase(db).put(theCase);
					break;
				}
			}
		}

		if(oldVersion == 8) {
			DBHelper.putGunTypes(db, R.raw.gun_types_v6_1);
		}

		/* V10 Update */
		if(oldVersion < 10) {
			DBHelper.initDB(db, R.raw.gun_types_v7, R.raw.cases_v7);
		}

		/* V11 Update */
		if(oldVersion < 11) {
			GunType type = cupboard().withDatabase(db).query(GunType.class).byId(246L).get();
			type.name = "P90 | Death by Kitty";
			cupboard().withDatabase(db).put(type);
		}

		/* V12 Update */
		if(oldVersion < 12) {
			DBHelper.initDB(db, R.raw.gun_types_v8, R.raw.cases_v8);
		}

		/* V13 Update */
		if(oldVersion < 13) {
			DBHelper.initDB(db, R.raw.gun_types_v9, R.raw.cases_v9);
		}

		/* V14 Update */
		if(oldVersion < 14) {
			DBHelper.initDB(db, R.raw.gun_types_v10, R.raw.cases_v10);
		}

		Log.i(TAG, "Update DB from " + oldVersion + " to version " + newVersion);
	}
}
