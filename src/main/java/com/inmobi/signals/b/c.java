package com.inmobi.signals.b;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.signals.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one Wi-Fi scan at a time; all state is static, and f() clears it after either results or
 * the timeout.
 */
public class c {
    private static final String a_4 = "c";
    @SuppressLint("StaticFieldLeak")
    private static Context b_3;
    private static Handler d;
    private static List<com.inmobi.signals.b.a> g;
    private static a c_4;
    private static final IntentFilter f = new IntentFilter("android.net.wifi.SCAN_RESULTS");
    private static boolean e;
    @SuppressLint({"WifiManagerPotentialLeak", "MissingPermission"})
    private static final BroadcastReceiver i = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The listener and WifiManager must be taken before f(), which nulls c_4 and b_3.
            a currentListener = c_4;
            WifiManager wm = (WifiManager) b_3.getSystemService("wifi");
            f();
            if (currentListener != null && wm != null) {
                List<ScanResult> results = wm.getScanResults();
                int mapping = p.a().a_4.a.j;
                boolean noMapEnabled = b.a(mapping);
                boolean noSsid = b.a(mapping, 1);
                List<com.inmobi.signals.b.a> netInfos = new ArrayList<>();
                if (results != null) {
                    for (ScanResult result : results) {
                        if (!b.a(noMapEnabled, result.SSID)) {
                            com.inmobi.signals.b.a val = null;
                            if (result != null) {
                                val = new com.inmobi.signals.b.a();
                                val.a = b.a(result.BSSID);
                                val.b = !noSsid ? result.SSID : null;
                                val.c = result.level;
                            }
                            netInfos.add(val);
                        }
                    }
                }
                // g keeps only the latest results, for a().
                g = netInfos;
                currentListener.a(g);
            }
        }
    };
    // Gives up waiting for scan results after the timeout.
    private static Runnable h = new Runnable() {
        @Override
        public final void run() {
            a currentListener = c_4;
            f();
            if (currentListener != null) {
                currentListener.a();
            }
        }
    };

    public static List<com.inmobi.signals.b.a> a() {
        return g;
    }

    @SuppressLint("MissingPermission")
    private static synchronized boolean a(Looper looper, a scanListener) {
        // While a scan is pending, later requests fail and do not replace its listener.
        if (d != null) {
            return false;
        }
        Context ctx = com.inmobi.commons.a.a.b();
        if (ctx == null) {
            return false;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService("wifi");
        if (wm == null || !wm.isWifiEnabled()) {
            return false;
        }
        c_4 = scanListener;
        d = new Handler(looper);
        // After 10 s, the listener gets a() with no results.
        d.postDelayed(h, 10000);
        if (!e) {
            e = true;
            // Broadcasts arrive on the handler's looper, the same thread as the timeout, so the
            // two never run at once; whichever runs first clears the listener.
            b_3.registerReceiver(i, f, null, d);
        }
        // If startScan fails, the receiver and timeout stay in place until the timeout fires.
        return wm.startScan();
    }

    public static boolean a(a scanListener) {
        b_3 = com.inmobi.commons.a.a.b();
        // The calling thread needs a Looper, because Handler rejects a null one.
        return a(Looper.myLooper(), scanListener);
    }

    private static synchronized void f() {
        if (d != null) {
            d.removeCallbacks(h);
            if (e) {
                e = false;
                try {
                    b_3.unregisterReceiver(i);
                } catch (IllegalArgumentException ignored) {
                }
            }
            c_4 = null;
            d = null;
            b_3 = null;
        }
    }

    public interface a {
        void a(List<com.inmobi.signals.b.a> list);

        void a();
    }
}
