/*
 * Keeps one AdEntity, stored as JSON in the default SharedPreferences and cached in a static
 * field. init must run before any other call, because it assigns the preferences and then starts
 * OwnAdsService, whose background fetch stores its result through setAdEntity. getAdEntity returns
 * null until something has been stored, and otherwise returns the cached entity or parses and
 * caches the stored JSON.
 */
package com.telredex.ownadslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.telredex.ownadslib.model.AdEntity;

import org.jetbrains.annotations.Nullable;

public class OwnAdsRepository {
    private static final String KEY_AD_ENTITIES = "KEY_AD_ENTITIES";
    private static SharedPreferences mSharedPreferences;
    private static AdEntity currentAdEntity;

    @Nullable
    public static AdEntity getAdEntity() {
        // The stored key is checked before the cache, so nothing is returned until a write has
        // happened.
        if (!mSharedPreferences.contains(KEY_AD_ENTITIES)) return null;

        if (currentAdEntity != null) {
            return currentAdEntity;
        }
        AdEntity adEntity = null;
        String adEntitiesJson = mSharedPreferences.getString(KEY_AD_ENTITIES, "");
        Gson gson = new Gson();
        try {
            // If parsing fails, adEntity stays null, null is cached, and the next call parses the
            // JSON again.
            adEntity = gson.fromJson(adEntitiesJson, AdEntity.class);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        currentAdEntity = adEntity;
        return adEntity;
    }

    public static void init(Context context, String appPathKey) {
        Log.i(OwnAdsRepository.class.getSimpleName(), "appPathKey " + appPathKey);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        OwnAdsService.setAppPathKey(appPathKey);

        OwnAdsService.startUpdateAdEntities(context);
    }

    protected static void setAdEntity(AdEntity adEntity) {
        Gson gson = new Gson();
        String adEntityJson = gson.toJson(adEntity);
        // apply() writes to disk asynchronously, and updating the cache lets later reads skip the
        // JSON parse.
        mSharedPreferences.edit().putString(KEY_AD_ENTITIES, adEntityJson).apply();
        currentAdEntity = adEntity;
    }
}
