/*
 * Static helpers that seed gun types and cases from raw JSON resources, query them through
 * Cupboard, and keep a cached set of gun types that contracts exclude. initDB writes gun types
 * first, then builds each Case by expanding its knife and guns [first, last] ranges into explicit
 * id arrays. initContractExceptions fills the two static caches from the stored cases, and it must
 * run before isException or getInventoriesForContracts, which read the array. All database access
 * goes through CasesSQLiteHelper, so that helper's init must already have run.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.views.CaseView;
import com.belbelix.caseopener.model.views.GunTypeView;
import com.belbelix.caseopener.utils.GunUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.DatabaseCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

@SuppressWarnings("WeakerAccess")
public final class DBHelper {
	/**
	 * Ids of gun types excluded from contracts. It stays null until initContractExceptions runs.
	 */
	private static long[] gunContractExceptions;
	/**
	 * Maps each gun id to the id of the case that lists it. A gun listed in several cases keeps
	 * the id of the last case scanned.
	 */
	private static Map<Long, Long> gunTypeCasesMap;

	private static long[] convertRangeToArray(long[] range) {
		if(range == null) return new long[0];

		// The range is inclusive and only elements 0 and 1 are read, so [5, 8] gives {5, 6, 7, 8}.
		long[] arr = new long[(int) (range[1] - range[0] + 1)];
		for(int i = 0; i < arr.length; i++) {
			arr[i] = range[0] + i;
		}
		return arr;
	}

	public static boolean deleteInventories(List<Inventory> inventories) {
		// An empty list returns false without touching the database.
		if(inventories.size() == 0) return false;

		long[] ids = new long[inventories.size()];
		for(int i = 0; i < inventories.size(); i++) {
			ids[i] = inventories.get(i).id;
		}
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[ids.length];
		makeSelection(selection, selectionArgs, ids);
		// Returns true only when the number of deleted rows equals the list size. If the same id
		// appears twice, one row is deleted against a size of 2, so the result is false.
		return getWrite().delete(Inventory.class, selection.toString(), selectionArgs) == inventories.size();
	}

	/**
	 * Qualities are tried in the order they are passed. The first quality that has any guns adds
	 * all of their ids and ends the search, so lower qualities are never added.
	 */
	private static void findExceptions(List<GunType> guns, List<Long> exceptions, GunQuality... qualities) {
		for(GunQuality q : qualities) {
			List<GunType> byQuality = GunUtils.filter(guns, q);
			if(!byQuality.isEmpty()) {
				for(GunType g : byQuality) {
					exceptions.add(g.id);
				}
				return;
			}
		}
	}

	public static List<CaseView> getCases(int resId) {
		String json = loadJson(resId);
		// If the resource cannot be read, the result is an empty list rather than null.
		if(json == null) return new ArrayList<>();

		return new Gson().fromJson(json, new TypeToken<List<CaseView>>() {}.getType());
	}

	public static long[] getGunContractExceptions() {
		return gunContractExceptions;
	}

	public static Map<Long, Long> getGunTypeCasesMap() {
		return gunTypeCasesMap;
	}

	public static List<GunTypeView> getGunTypes(int resId) {
		String json = loadJson(resId);
		if(json == null) return new ArrayList<>();

		return new Gson().fromJson(json, new TypeToken<List<GunTypeView>>() {}.getType());
	}

	public static List<GunType> getGunTypesBy(Case theCase, boolean guns) {
		// true selects the case's guns array and false selects its knife array.
		return getGunTypesBy(guns ? theCase.guns : theCase.knife);
	}

	public static List<GunType> getGunTypesBy(long[] ids) {
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[ids.length];
		makeSelection(selection, selectionArgs, ids);

		// Reads through CasesSQLiteHelper's readable database, matching any of the given _id
		// values.
		return cupboard().withDatabase(CasesSQLiteHelper.getRead()).query(GunType.class).withSelection(selection.toString(), selectionArgs).list();
	}

	public static List<Inventory> getInventoriesForContracts() {
		List<Inventory> inventories = getRead().query(Inventory.class).list();
		List<Inventory> result = new ArrayList<>();
		for(Inventory inventory : inventories) {
			// Keeps only inventories whose gun type is not in the cached exception array.
			if(!isException(inventory.getType())) {
				result.add(inventory);
			}
		}
		return result;
	}

	public static DatabaseCompartment getRead() {
		return cupboard().withDatabase(CasesSQLiteHelper.getRead());
	}

	public static DatabaseCompartment getWrite() {
		return cupboard().withDatabase(CasesSQLiteHelper.getInstance().getWritableDatabase());
	}

	public static void initContractExceptions() {
		// Each call replaces both caches with fresh ones.
		gunTypeCasesMap = new Hashtable<>();
		List<Long> exceptions = new ArrayList<>();
		//In each case, the highest of PINK, PURPLE, DARK_BLUE, BLUE that exists becomes an exception
		for(Case aCase : DBHelper.getRead().query(Case.class).list()) {
			for(long id : aCase.guns) {
				gunTypeCasesMap.put(id, aCase.id);
			}

			List<GunType> guns = getGunTypesBy(aCase, true);
			//skip cases that contain a RED gun
			if(GunUtils.ifExist(guns, GunQuality.RED)) continue;

			findExceptions(guns, exceptions, GunQuality.PINK, GunQuality.PURPLE, GunQuality.DARK_BLUE, GunQuality.BLUE);
		}

		//Fixed gun type ids that are always exceptions
		exceptions.addAll(new ArrayList<Long>() {{
			add(155L);
			add(156L);
			add(157L);
			add(158L);
			add(159L);
			add(160L);
		}});

		// Copies the ids into a primitive array. Duplicates can remain, which does not change what
		// isException returns.
		gunContractExceptions = new long[exceptions.size()];
		for(int i = 0; i < exceptions.size(); i++) {
			gunContractExceptions[i] = exceptions.get(i);
		}
	}

	/**
	 * Gun types are written before cases, and all cases from the file are written in one put.
	 */
	public static void initDB(SQLiteDatabase db, int typesResId, int casesResId) {
		putGunTypes(db, typesResId);

		List<CaseView> cases = getCases(casesResId);
		List<Case> list = new ArrayList<>();
		for(CaseView caseView : cases) {
			long[] k = convertRangeToArray(caseView.knife);
			long[] g = convertRangeToArray(caseView.guns);
			list.add(new Case(caseView.name, caseView.icon, caseView.type, caseView.price, k, g));
		}
		cupboard().withDatabase(db).put(list);
	}

	public static boolean isException(GunType gunType) {
		// Does a linear scan over the cached array built by initContractExceptions.
		long[] exc = getGunContractExceptions();
		for(long l : exc) {
			if(l == gunType.id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the whole raw resource as UTF-8 text in 1024-char chunks. It returns null if reading
	 * throws an IOException.
	 */
	private static String loadJson(int resId) {
		Context appContext = CasesApp.getAppContext();
		InputStream is = null;
		Reader reader = null;
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			is = appContext.getResources().openRawResource(resId);
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			int n;
			// read returns -1 at end of stream, so the > 0 test ends the loop.
			while((n = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, n);
			}
			return writer.toString();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// Both the stream and the reader are closed separately, and each close has its own
			// catch, so one failing close does not skip the next.
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			try {
				writer.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Appends to the caller's builder and fills the caller's array, which must have ids.length
	 * slots. For example, ids {3, 7} gives "_id=? OR _id=?" with args {"3", "7"}.
	 */
	private static void makeSelection(StringBuilder selection, String[] selectionArgs, long[] ids) {
		for(int i = 0; i < ids.length; i++) {
			selection.append("_id").append("=?");
			// " OR " goes only between terms, never after the last one.
			if((i + 1) < ids.length) {
				selection.append(" OR ");
			}
			selectionArgs[i] = Long.toString(ids[i]);
		}
	}

	public static void putGunTypes(SQLiteDatabase db, int resId) {
		List<GunTypeView> gunTypes = getGunTypes(resId);
		List<GunType> gunTypeList = new ArrayList<>();
		for(GunTypeView g : gunTypes) {
			// Each parsed view is turned into an entity through the GunType(GunTypeView)
			// constructor.
			gunTypeList.add(new GunType(g));
		}
		cupboard().withDatabase(db).put(gunTypeList);
	}
}
