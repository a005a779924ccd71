package com.belbelix.caseopener.activities;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * What the main screens offer to their fragments: the Games client, the player's portrait and
 * achievement steps.
 */
public interface IMainActivity {

    GoogleApiClient getGoogleApiClient();

    /**
     * @return the player's icon, or a placeholder drawable when not signed in
     */
    Uri getPortraitUri();

    /**
     * @param achieveId string resource holding the achievement id
     * @param steps     how many steps to add
     */
    void incrementAchieve(int achieveId, int steps);
}
