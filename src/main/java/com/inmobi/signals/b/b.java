/*
 * Reads the Wi-Fi network the device is connected to into an `a` record, filling a with the BSSID
 * packed into a long, b with the SSID without its surrounding quotes, c with the RSSI and d with
 * the IP address. a() returns null unless both gate checks pass and config flags l and a are both
 * true. It then reads the bitmap j, where bit 2 clear means SSIDs ending in "_nomap" are skipped
 * and bit 1 set means the SSID is dropped. The small flag and SSID helpers are package-visible and
 * are reused by the scan code in c.
 */
package com.inmobi.signals.b;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.inmobi.commons.core.utilities.e;
import com.inmobi.signals.p;
import com.inmobi.signals.q;

public final class b {
    // Converts a colon separated MAC address into a long; 0 if a part is not hex.
    static long a(String str) {
        // Each of the first six parts is parsed as hex, and any parts past the sixth are ignored.
        String[] macAddress = str.split("\\:");
        byte[] macAddr = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                // The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as the byte
                // -1.
                macAddr[i] = (byte) Integer.parseInt(macAddress[i], 16);
            }
            // Masking with 255 undoes the sign extension, and the bytes are packed big-endian into
            // 48 bits, so "00:1a:2b:3c:4d:5e" becomes 0x001A2B3C4D5E.
            return ((255 & ((long) macAddr[5])) + ((255 & ((long) macAddr[4])) << 8) + ((255 & ((long) macAddr[3])) << 16)
                    + ((255 & ((long) macAddr[2])) << 24) + ((255 & ((long) macAddr[1])) << 32) + ((255 & ((long) macAddr[0])) << 40));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static a a() {
        if (!com.inmobi.commons.a.a.a() || !e.a(com.inmobi.commons.a.a.b(), "signals", "android.permission.ACCESS_WIFI_STATE")) {
            return null;
        }
        q.b config = p.a().a_4.a;
        boolean locationSignalEnabled = config.l && config.a;
        if (!locationSignalEnabled) {
            return null;
        }
        int bitmap = p.a().a_4.a.j;
        // A bitmap of 1 gives skip-nomap true and drop-SSID true, while a bitmap of 2 gives false
        // for both.
        return a(a(bitmap), a(bitmap, 1));
    }

    private static a a(boolean noMapEnabled, boolean noSsid) {
        Context context = com.inmobi.commons.a.a.b();
        a netInfo = null;
        if (context == null) {
            return null;
        }
        try {
            // Any exception thrown from here on is wrapped in com.inmobi.commons.core.e.a and
            // passed on, and netInfo is returned, which is null unless it was already created.
            WifiInfo wcon = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
            if (wcon == null) {
                return null;
            }
            String bssid = wcon.getBSSID();
            String ssid = wcon.getSSID();
            if (!(bssid == null || a(noMapEnabled, ssid))) {
                netInfo = new a();
                netInfo.a = a(bssid);
                // One pair of quotes is removed only when the SSID both starts and ends with one,
                // so "\"Home\"" becomes Home; a lone quote character makes substring(1, 0) throw,
                // and the catch below handles it.
                netInfo.b = (ssid == null || !ssid.startsWith("\"") || !ssid.endsWith("\"")) ? ssid : ssid.substring(1, ssid.length() - 1);
                if (noSsid) {
                    netInfo.b = null;
                }
                netInfo.c = wcon.getRssi();
                netInfo.d = wcon.getIpAddress();
            }
            return netInfo;
        } catch (Exception e) {
            com.inmobi.commons.core.a.a.a().a(new com.inmobi.commons.core.e.a(e));
        }
        return netInfo;
    }

    // Whether networks whose SSID ends in "_nomap" are to be skipped (flag 2 not set).
    static boolean a(int mappingFlag) {
        return !a(mappingFlag, 2);
    }

    /**
     * True only when every bit of flag is set in flags, so flags 3 with flag 2 gives true and
     * flags 1 with flag 2 gives false.
     */
    static boolean a(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * The "_nomap" suffix match is case-sensitive, and a null SSID is never filtered.
     */
    static boolean a(boolean noMapEnabled, String ssid) {
        return noMapEnabled && ssid != null && ssid.endsWith("_nomap");
    }
}
