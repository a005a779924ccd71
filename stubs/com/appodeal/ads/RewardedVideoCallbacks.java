// Stand-in for the ad service's rewarded video callbacks (the service is not served here).
package com.appodeal.ads;

/**
 * Rewarded video events the app listens to.
 */
public interface RewardedVideoCallbacks {
    void onRewardedVideoClosed(boolean finished);

    void onRewardedVideoFailedToLoad();

    void onRewardedVideoFinished(double amount, String name);

    void onRewardedVideoLoaded(boolean precache);

    void onRewardedVideoShown();
}
