// Stand-in for the Appodeal ad service, which is not served here. No network: once initialize has
// run, the auto-cached interstitial and rewarded video count as loaded, and show() plays them
// through the callbacks the app set (shown, a rewarded one finished, closed). Banner calls change
// nothing.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Ad types are bit flags and may be combined.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int REWARDED_VIDEO = 2;
    public static final int BANNER = 64;

    private static final String TAG = "TAG_Appodeal";
    private static final int FULL_SCREEN = INTERSTITIAL | REWARDED_VIDEO;
    private static final double REWARD_AMOUNT = 1;
    private static final String REWARD_NAME = "reward";

    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    /**
     * Types that are loaded again by themselves after each show.
     */
    private static int autoCacheTypes = FULL_SCREEN;
    private static int loadedTypes = 0;

    public static void disableLocationPermissionCheck() {
    }

    public static void disableNetwork(Context context, String network) {
        Log.i(TAG, "disableNetwork " + network);
    }

    public static void hide(Activity activity, int types) {
    }

    /**
     * Loads every auto-cached full-screen type among types.
     */
    public static void initialize(Activity activity, String appKey, int types, boolean consent) {
        Log.i(TAG, "initialize " + types + " consent " + consent);
        load(types & autoCacheTypes & FULL_SCREEN);
    }

    /**
     * True when any of the given types is loaded.
     */
    public static boolean isLoaded(int types) {
        return (loadedTypes & types) != 0;
    }

    public static void onResume(Activity activity, int types) {
    }

    public static void setAutoCache(int types, boolean autoCache) {
        autoCacheTypes = autoCache ? autoCacheTypes | types : autoCacheTypes & ~types;
    }

    public static void setBannerViewId(int viewId) {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setTesting(boolean testing) {
    }

    /**
     * Shows one loaded ad of the given types, a rewarded video before an interstitial. Returns
     * false when none of them is loaded (a banner never is).
     */
    public static boolean show(Activity activity, int types) {
        if (isLoaded(types & REWARDED_VIDEO)) {
            loadedTypes &= ~REWARDED_VIDEO;
            if (rewardedVideoCallbacks != null) {
                rewardedVideoCallbacks.onRewardedVideoShown();
                rewardedVideoCallbacks.onRewardedVideoFinished(REWARD_AMOUNT, REWARD_NAME);
                rewardedVideoCallbacks.onRewardedVideoClosed(true);
            }
            load(REWARDED_VIDEO & autoCacheTypes);
            return true;
        }
        if (isLoaded(types & INTERSTITIAL)) {
            loadedTypes &= ~INTERSTITIAL;
            if (interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialShown();
                interstitialCallbacks.onInterstitialClosed();
            }
            load(INTERSTITIAL & autoCacheTypes);
            return true;
        }
        return false;
    }

    private static void load(int types) {
        loadedTypes |= types;
        if ((types & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialLoaded(false);
        }
        if ((types & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoLoaded(false);
        }
    }
}
