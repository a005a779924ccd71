/*
 * Static helpers for connectivity, run-time permissions, immersive mode, an IPLocale request, JPEG
 * sharing and a daily bonus. getNetworkTime asks an NTP server for the time and falls back to the
 * device clock. isFirstRunInDay takes such a time, counts calendar days since the stored one with
 * daysBetween and updates a streak counter in preferences. checkEverydayBonus turns that counter
 * into an amount, so the amount reflects a day only after isFirstRunInDay has run on it.
 */
package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.IPLocale;
import com.belbelix.caseopener.receivers.EverydayBonusReceiver;
import com.belbelix.caseopener.services.IPLocaleService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.net.ntp.NTPUDPClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {
    private static final String DEFAULT_TIME_SERVER = "time-a.nist.gov";
    /**
     * Preferences key of the day streak, written by isFirstRunInDay and read by
     * checkEverydayBonus.
     */
    private final static String KEY_EVERYDAY_BONUS_COUNTER = "KEY_EVERYDAY_BONUS_COUNTER";

    /**
     * True only for an exact, case-sensitive match with one of the 28 upper-case codes below; null
     * gives false.
     */
    public static boolean isGDPRCountry(String country) {
        return Arrays.asList(
                "AT",
                "BE",
                "BG",
                "HR",
                "CY",
                "CZ",
                "DK",
                "EE",
                "FI",
                "FR",
                "DE",
                "GR",
                "HU",
                "IE",
                "IT",
                "LV",
                "LT",
                "LU",
                "MT",
                "NL",
                "PL",
                "PT",
                "RO",
                "SK",
                "SI",
                "ES",
                "SE",
                "GB").contains(country);
    }

    /**
     * False without the connectivity service or an active network; a network that is still
     * connecting counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * From API 23 a missing permission is requested with request code 1 and false returns at once,
     * so the user's answer arrives later in the activity's permission callback. Below API 23 true
     * is returned without a check.
     */
    public static boolean checkPermission(final String permission, Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.v("checkPermission", "Permission is granted");
                return true;
            } else {
                Log.v("checkPermission", "Permission is revoked");
                ActivityCompat.requestPermissions(act, new String[]{permission}, 1);
                return false;
            }
        } else {
            Log.v("checkPermission", "Permission is granted");
            return true;
        }
    }

    /**
     * Null is ignored. Before KitKat the hidden navigation bar returns on the next touch; from
     * KitKat the sticky immersive flag hides it again after a swipe.
     */
    public static void fullScreenCall(Activity activity) {
        if (activity == null) return;
        View v = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for higher api versions.
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }

    /**
     * Builds a new Retrofit each time and returns the request unsent; the caller must execute or
     * enqueue it, and Gson maps the JSON reply to IPLocale.
     */
    public static Call<IPLocale> getLocale() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://ip-api.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IPLocaleService service = retrofit.create(IPLocaleService.class);
        return service.getLocale();
    }

    public static void share(Uri uri, String title, String msgText, Context context) {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(android.content.Intent.EXTRA_TITLE, title);
        share.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        share.setType("image/jpeg");
        // Lets the app picked in the chooser read a content URI that it has no permission for
        // itself.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, title));

    }

    public static void share(String uriStr, String title, String msgText, Context context) {
        Uri uri = Uri.parse(uriStr);
        share(uri, title, msgText, context);
    }

    /**
     * True when curTime falls on another calendar day than the stored time. curTime is always
     * stored, so a second call on the same day returns false. The streak grows by one after a
     * one-day gap, resets after a longer one and is kept on the same day: stored day 10 and now
     * day 11 turn 2 into 3, while now day 13 turns it into 0.
     */
    public static boolean isFirstRunInDay(long curTime) {
        int days = daysBetween(curTime, Preferences.getLastTimeFromInternet());
        Preferences.setLastTimeFromInternet(curTime);
        int bonusCounter = Preferences.getPrefs().getInt(KEY_EVERYDAY_BONUS_COUNTER, 0);
        if (days == 1) {
            bonusCounter++;
        } else if (days > 1) {
            bonusCounter = 0;
        }

        Preferences.getPrefs().edit().putInt(KEY_EVERYDAY_BONUS_COUNTER, bonusCounter).apply();
        boolean result = days > 0;
        if (result) {
            // On a new day the receiver is scheduled for tomorrow at 16:00 local time.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            EverydayBonusReceiver.startTimer(calendar.getTimeInMillis());
        }

        return result;
    }

    public static long getNetworkTime() {
        long result = System.currentTimeMillis();
        try {
            long now = getNetworkTime(DEFAULT_TIME_SERVER);
            Log.i("TAG_Utils", "Network Time: " + now + " Local Time:" + result);
            result = now;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Counts calendar days in the default time zone, not 24-hour spans, so 23:59 and 00:01 of the
     * next day are 1 apart; the order of the arguments does not matter.
     */
    public static int daysBetween(long d1, long d2) {

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTimeInMillis(d1);
        calendar2.setTimeInMillis(d2);

        if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return Math.abs(calendar1.get(Calendar.DAY_OF_YEAR) - calendar2.get(Calendar.DAY_OF_YEAR));
        } else {
            // make calendar1 the later of the two dates
            if (calendar2.get(Calendar.YEAR) > calendar1.get(Calendar.YEAR)) {
                Calendar c = calendar2;
                calendar2 = calendar1;
                calendar1 = c;
            }

            // Read before the loop, because the loop moves calendar1 back one year at a time.
            int startDaysOfYear = calendar1.get(Calendar.DAY_OF_YEAR);

            int days = 0;
            // Sums the lengths of the years from the earlier year up to the one before the later.
            // Subtracting the earlier day-of-year and adding the later one then gives the gap.
            // Later day 2, earlier day 365 of a 366-day year: 366 - 365 + 2 = 3.
            while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
                calendar1.add(Calendar.YEAR, -1);
                days += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            days -= calendar2.get(Calendar.DAY_OF_YEAR);
            days += startDaysOfYear;
            return days;
        }
    }

    /**
     * Gets the network time.
     *
     * @return the network time
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static long getNetworkTime(String ntpAddr) throws IOException {
        NTPUDPClient timeClient = new NTPUDPClient();
        // A reply that never comes fails after 10 s, and the caller falls back to the device clock.
        timeClient.setDefaultTimeout(10000);
        try {
            InetAddress inetAddress = InetAddress.getByName(ntpAddr);
            // Takes the server's receive timestamp as Java milliseconds. A failed name lookup
            // throws UnknownHostException, and the finally block still closes the client.
            return timeClient.getTime(inetAddress).getMessage().getReceiveTimeStamp().getTime();
        } finally {
            timeClient.close();
        }
    }

    /**
     * Returns 0 with no streak. Otherwise it returns 100 plus 10 × (rank ordinal + 1) for each
     * streak day after the first, counting at most 5 of them. Streak 3 at ordinal 2: 100 + 2 × 3 ×
     * 10 = 160; streak 9 at ordinal 0 is capped at 6: 100 + 5 × 10 = 150.
     */
    public static int checkEverydayBonus() {
        int result = 0;
        int bonusCounter = Preferences.getPrefs().getInt(KEY_EVERYDAY_BONUS_COUNTER, 0);
        if (bonusCounter >= 1) {
            int min = 100;
            result += min;
            int c = bonusCounter;
            if (bonusCounter - 1 > 5) c = 6;
            result += (c - 1) * (Preferences.getRank().ordinal() + 1) * 10;
        }

        return result;
    }
}
