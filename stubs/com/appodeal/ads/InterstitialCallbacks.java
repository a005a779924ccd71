// Stand-in for the ad service's interstitial callbacks (the service is not served here).
package com.appodeal.ads;

/**
 * Interstitial events the app listens to.
 */
public interface InterstitialCallbacks {
    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialFailedToLoad();

    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialShown();
}
