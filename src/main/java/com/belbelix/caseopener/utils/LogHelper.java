package com.belbelix.caseopener.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the player's actions to the analytics.
 */
public class LogHelper {
    private static final String EVENT_OWN_AD_TRANSITION = "OWN_AD_TRANSITION";
    private static final String PARAM_ENTITY = "ENTITY";
    private static final String PARAM_APP = "APP";

    public static void LogAction(String action) {
        FlurryAgent.logEvent(action);
    }

    /**
     * Logs a tap on an own ad: the ad entity name (may be null) and the app that was opened.
     */
    public static void LogOwnAdTransition(String entityName, String appName) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_ENTITY, entityName);
        params.put(PARAM_APP, appName);
        FlurryAgent.logEvent(EVENT_OWN_AD_TRANSITION, params);
    }
}
