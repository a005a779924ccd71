/*
 * Runs an asynchronous Wi-Fi scan and hands the filtered access points to a listener. a(listener)
 * saves the app context, and requestScan creates a Handler on the caller's looper, posts a 10
 * second timeout, registers for SCAN_RESULTS broadcasts delivered on that handler and starts the
 * scan. Whichever of the broadcast or the timeout runs first calls stopScan, which cancels the
 * other path, and then notifies the listener it captured. A broadcast produces a list filtered
 * with the same mapping bits b uses, and a timeout calls the listener's no-argument a().
 */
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
 * Runs one Wi-Fi scan at a time; all state is static, and stopScan() clears it after either
 * results or the timeout.
 */
public class c {
    private static final String TAG = "c";
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * A non-null handler marks a scan as in flight, and requestScan refuses new requests while it
     * is set.
     */
    private static Handler handler;
    private static List<com.inmobi.signals.b.a> lastResults;
    private static a listener;
    private static final IntentFilter scanResultsFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
    /**
     * Ensures the receiver is registered at most once per scan and unregistered only when it was
     * registered.
     */
    private static boolean receiverRegistered;
    @SuppressLint({"WifiManagerPotentialLeak", "MissingPermission"})
    private static final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The listener and WifiManager must be taken before stopScan(), which nulls listener and
            // appContext.
            a currentListener = listener;
            WifiManager wm = (WifiManager) appContext.getSystemService("wifi");
            stopScan();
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
                                // Bit 1 of the mapping drops the SSID, c takes the signal level,
                                // and d, the IP address, is left unset for scanned networks.
                                val.b = !noSsid ? result.SSID : null;
                                val.c = result.level;
                            }
                            netInfos.add(val);
                        }
                    }
                }
                // lastResults keeps only the latest results, for a().
                lastResults = netInfos;
                currentListener.a(lastResults);
            }
        }
    };
    // Gives up waiting for scan results after the timeout.
    private static Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            a currentListener = listener;
            // stopScan runs before the listener is called, so a broadcast arriving later finds the
            // receiver unregistered.
            stopScan();
            if (currentListener != null) {
                currentListener.a();
            }
        }
    };

    /**
     * Returns null before the first delivered broadcast; neither stopScan nor the timeout clears
     * it, so it can be the list from an earlier scan.
     */
    public static List<com.inmobi.signals.b.a> a() {
        return lastResults;
    }

    @SuppressLint("MissingPermission")
    private static synchronized boolean requestScan(Looper looper, a scanListener) {
        // A second caller gets false while a scan is pending, and its listener is never stored.
        if (handler != null) {
            return false;
        }
        Context ctx = com.inmobi.commons.a.a.b();
        if (ctx == null) {
            return false;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService("wifi");
        // When Wi-Fi is off, false is returned before any timeout is posted or any receiver is
        // registered.
        if (wm == null || !wm.isWifiEnabled()) {
            return false;
        }
        listener = scanListener;
        // The calling thread needs a Looper, because the timeout and the broadcast both run on it.
        handler = new Handler(looper);
        // The timeout is 10000 ms, which is 10 seconds.
        handler.postDelayed(timeoutRunnable, 10000);
        if (!receiverRegistered) {
            receiverRegistered = true;
            // The receiver is registered on appContext, which a() set, not on ctx, and passing the
            // handler makes the broadcast arrive on the handler's looper.
            appContext.registerReceiver(scanResultsReceiver, scanResultsFilter, null, handler);
        }
        // If startScan returns false, the state stays set until the timeout fires after 10 s,
        // calls stopScan and then calls listener.a().
        return wm.startScan();
    }

    public static boolean a(a scanListener) {
        // appContext is overwritten on every call, even one that requestScan then rejects.
        appContext = com.inmobi.commons.a.a.b();
        return requestScan(Looper.myLooper(), scanListener);
    }

    private static synchronized void stopScan() {
        if (handler != null) {
            // Cancelling the pending timeout keeps listener.a() from firing after results have
            // already been delivered.
            handler.removeCallbacks(timeoutRunnable);
            if (receiverRegistered) {
                receiverRegistered = false;
                try {
                    appContext.unregisterReceiver(scanResultsReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
            listener = null;
            // Clearing handler is what lets the next requestScan proceed.
            handler = null;
            appContext = null;
        }
    }

    /**
     * a(list) receives the filtered scan results, and a() signals that the timeout expired.
     */
    public interface a {
        void a(List<com.inmobi.signals.b.a> list);

        void a();
    }
}
