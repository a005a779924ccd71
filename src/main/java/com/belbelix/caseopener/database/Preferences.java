/*
 * Static accessors over the app's default SharedPreferences for the balance, counters, rank, flags
 * and timestamps. Each getter supplies its own default when the key is absent, so callers never
 * need to seed values. Writes use apply, which updates the in-memory values at once and saves to
 * disk in the background. saveMoney also sends UPDATE_MONEY_EVENT through LocalBroadcastManager so
 * listeners can refresh the shown balance. tryUpgradeRank compares the stored rank with one
 * computed from the opened-case count and only ever raises it.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.types.Rank;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "SameParameterValue"})
public class Preferences {
	// Action of the local broadcast that saveMoney sends after every balance write.
	public static final String UPDATE_MONEY_EVENT = "com.lightside.cases2.UPDATE_MONEY_EVENT";
	// Balance that getMoney returns before any balance has been saved.
	public static final float START_MONEY = 250f;
	public static final float REVIEW_MONEY = 250f;
	public static final float VIDEO_ADS_COST = 125f;
	public static final float NEW_APP_REWARD_MONEY = 1000f;
	public static final float EVERYDAY_BONUS_START = 100f;
	public static final float EVERYDAY_BONUS_STEP = 50f;
	private static final String KEY_MONEY = "KEY_MONEY";
	private static final String KEY_MONEY_ONLY_SELL = "KEY_MONEY_ONLY_SELL";
	private static final String KEY_CASES_COUNTER = "KEY_CASES_COUNTER";
	// Prefix for the per-tag first-time flags, with the tag appended after the underscore.
	private static final String KEY_IS_FIRST_TIME = "KEY_IS_FIRST_TIME_";
	private static final String KEY_USER_NAME = "KEY_USER_NAME";
	private static final String KEY_RANK = "KEY_RANK";
	// The stored key is "KEY_STOP_SESSION". Changing this string would make earlier saved values
	// unreachable.
	private static final String KEY_LAST_TIME_FROM_INTERNET = "KEY_STOP_SESSION";
	private static final String KEY_IS_SHOW_ADS = "KEY_IS_SHOW_ADS";
	private static final String KEY_GDPR_ACCEPT = "KEY_GDPR_ACCEPT";
	private static final String KEY_GDPR_SHOWN = "KEY_GDPR_SHOWN";
	private static final String KEY_VOLUME_ENABLED = "KEY_VOLUME_ENABLED";
	private static final String KEY_NEXT_JACKPOT_TIME = "KEY_NEXT_JACKPOT_TIME";

	public static long getLastTimeFromInternet() {
		return getPrefs().getLong(KEY_LAST_TIME_FROM_INTERNET, 0);
	}

	public static float getMoney() {
		return getPrefs().getFloat(KEY_MONEY, START_MONEY);
	}

	public static long getNextJackpotTime() {
		return getPrefs().getLong(KEY_NEXT_JACKPOT_TIME, 0);
	}

	public static float getOnlySellMoney() {
		return getPrefs().getFloat(KEY_MONEY_ONLY_SELL, 0f);
	}

	public static int getOpenedCases() {
		return getPrefs().getInt(KEY_CASES_COUNTER, 0);
	}

	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(CasesApp.getAppContext());
	}

	public static Rank getRank() {
		// valueOf needs the stored string to match a Rank constant name, so renaming a constant
		// breaks ranks already saved.
		return Rank.valueOf(getPrefs().getString(KEY_RANK, Rank.SILVER_I.name()));
	}

	public static String getUserName() {
		return getPrefs().getString(KEY_USER_NAME, "Unknown");
	}

	// Adds newValue to the stored total, saves the sum and returns it. For example, 10 plus 2.5
	// stores and returns 12.5.
	public static float incrementGetOnlySellMoney(float newValue) {
		float total = getOnlySellMoney() + newValue;
		getPrefs().edit().putFloat(KEY_MONEY_ONLY_SELL, total).apply();
		return total;
	}

	// Returns the count after the increment. A stored 4 becomes 5, and 5 is returned.
	public static int incrementOpenedCases() {
		int old = getOpenedCases();
		getPrefs().edit().putInt(KEY_CASES_COUNTER, ++old).apply();
		return old;
	}

	// Returns true until isFirstTimeSet is called with the same tag. The tag "intro" uses the key
	// "KEY_IS_FIRST_TIME_intro".
	public static boolean isFirstTimeGet(String tag) {
		tag = KEY_IS_FIRST_TIME + tag;
		return getPrefs().getBoolean(tag, true);
	}

	public static void isFirstTimeSet(String tag) {
		tag = KEY_IS_FIRST_TIME + tag;
		getPrefs().edit().putBoolean(tag, false).apply();
	}

	public static boolean isGDPRAccepted() {
		return getPrefs().getBoolean(KEY_GDPR_ACCEPT, false);
	}

	public static boolean isGDPRShown() {
		return getPrefs().getBoolean(KEY_GDPR_SHOWN, false);
	}

	public static boolean isShowAds() {
		return getPrefs().getBoolean(KEY_IS_SHOW_ADS, true);
	}

	public static boolean isVolumeEnabled() {
		return getPrefs().getBoolean(KEY_VOLUME_ENABLED, true);
	}

	public static <T> List<T> loadList(String key) {
		// A missing key gives a new empty list rather than null.
		if(!getPrefs().contains(key)) return new ArrayList<>();

		String array = getPrefs().getString(key, null);
		Type listType = new TypeToken<List<T>>() {}.getType();
		return new Gson().fromJson(array, listType);
	}

	public static <T> void saveList(ArrayList<T> list, String key) {
		String array = new Gson().toJson(list);
		getPrefs().edit().putString(key, array).apply();
	}

	// Stores an absolute balance, not a change, so callers must pass the new total. The broadcast
	// goes out after the write is queued.
	public static void saveMoney(float money) {
		getPrefs().edit().putFloat(KEY_MONEY, money).apply();
		//notify update money on screen
		Intent intent = new Intent(UPDATE_MONEY_EVENT);
		LocalBroadcastManager.getInstance(CasesApp.getAppContext()).sendBroadcast(intent);
	}

	public static void setGDPRAccept(boolean isAccept) {
		getPrefs().edit().putBoolean(KEY_GDPR_ACCEPT, isAccept).apply();
	}

	public static void setGDPRShown(boolean isShown) {
		getPrefs().edit().putBoolean(KEY_GDPR_SHOWN, isShown).apply();
	}

	public static void setIsShowAds(boolean isShowAds) {
		getPrefs().edit().putBoolean(KEY_IS_SHOW_ADS, isShowAds).apply();
	}

	public static void setLastTimeFromInternet(long time) {
		getPrefs().edit().putLong(KEY_LAST_TIME_FROM_INTERNET, time).apply();
	}

	public static void setNextJackpotTime(long time) {
		getPrefs().edit().putLong(KEY_NEXT_JACKPOT_TIME, time).apply();
	}

	public static void setOpenedCases(int cases) {
		getPrefs().edit().putInt(KEY_CASES_COUNTER, cases).apply();
	}

	public static void setUserName(String name) {
		getPrefs().edit().putString(KEY_USER_NAME, name).apply();
	}

	public static void setVolumeEnabled(boolean volumeEnabled) {
		getPrefs().edit().putBoolean(KEY_VOLUME_ENABLED, volumeEnabled).apply();
	}

	private static void showUpgradeRankMessage(Rank currentRank) {
		Context c = CasesApp.getAppContext();
		Toast toast = Toast.makeText(c, c.getString(R.string.new_rank_message, c.getString(currentRank.titleId)), Toast.LENGTH_LONG);

		// instanceof is false for a null view, so a toast with no view skips the centering without
		// failing.
		if(toast.getView() instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) toast.getView();
			if((g.getChildCount() > 0) && (g.getChildAt(0) instanceof TextView)) {
				((TextView) g.getChildAt(0)).setGravity(Gravity.CENTER);
			}
		}

		toast.show();
	}

	// The passed count is never stored here; it only feeds Rank.calcRank.
	public static boolean tryUpgradeRank(int opened) {
		Rank oldRank = getRank();
		Rank newRank = Rank.calcRank(opened);

		// Ranks are compared by enum ordinal, so the declaration order of Rank defines which rank
		// is higher. An equal or lower computed rank returns false and leaves the stored rank
		// unchanged, so it never goes down.
		if(newRank.ordinal() > oldRank.ordinal()) {
			showUpgradeRankMessage(newRank);
			getPrefs().edit().putString(KEY_RANK, newRank.name()).apply();
			return true;
		}

		return false;
	}
}
