/*
 * Base activity that sets up ads, the GDPR consent prompt, fullscreen mode, Flurry sessions and a
 * main-thread Handler for its subclasses. onCreate hides the status bar, starts an asynchronous
 * country lookup that may open the consent screen, then at once calls initAd. So Appodeal is
 * initialised with whatever consent was stored before the lookup answers. The Handler exists only
 * between onStart and onStop, and every show method posts through it, so those methods must be
 * called while the activity is started. A static owner field, shared by all instances, decides
 * which activity's onDestroy may clear the ad callbacks.
 */
package com.belbelix.caseopener.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.gdpr.ActivityGDPR;
import com.belbelix.caseopener.model.IPLocale;
import com.belbelix.caseopener.utils.Utils;
import com.flurry.android.FlurryAgent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseAdsActivity extends AppCompatActivity {
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = "TAG_" + getClass().getSimpleName();

    /**
     * Created in onStart, then cleared and set to null in onStop, so getHandler returns null
     * outside that window.
     */
    private Handler handler;
    /**
     * The activity whose callbacks Appodeal holds now. Only it clears them in onDestroy.
     */
    private static BaseAdsActivity callbacksOwner;

    /**
     * Returns at once when the prompt was already handled; otherwise the lookup runs
     * asynchronously and its callback fires after onCreate has finished.
     */
    private void checkGDPR() {
        // проверяем, показывалось окно gdpr ранее
        if (Preferences.isGDPRShown()) return;
        // если окно не показывалось, отправляем запрос на определение страны,
        // если в Европе то предлагаем пользователю выбрать.
        // Если отвалилось - используем Европу.
        Utils.getLocale().enqueue(new Callback<IPLocale>() {
            // Any failed lookup sends the user to the consent screen, treating an unknown location
            // as one that needs consent.
            public void failCase() {
                startActivity(new Intent(BaseAdsActivity.this, ActivityGDPR.class));
            }

            @Override
            public void onFailure(Call<IPLocale> call, Throwable t) {
                Log.e(TAG, "Locale response is Failure! " + t.getMessage());
                t.printStackTrace();
                failCase();
            }

            @Override
            public void onResponse(Call<IPLocale> call, Response<IPLocale> response) {
                // Needs both a successful HTTP status and a parsed body; anything else takes the
                // same path as a network failure.
                boolean success = response.isSuccessful() && response.body() != null;
                if (success) {
                    IPLocale body = response.body();
                    Log.i(TAG, "Locale " + body.country + " " + body.countryCode);
                    // The decision rests only on the two-letter-style countryCode field, not on
                    // the country name that is logged.
                    if (Utils.isGDPRCountry(body.countryCode)) {
                        startActivity(new Intent(BaseAdsActivity.this, ActivityGDPR.class));
                    } else {
                        // согласие не требуется!
                        Preferences.setGDPRAccept(true);
                        Preferences.setGDPRShown(true);
                    }
                } else {
                    Log.e(TAG, "Locale response isn't successful or body is null!");
                    failCase();
                }
            }
        });
    }

    /**
     * Called once per onCreate. The consent flag passed to initialize is read at this moment, so a
     * choice made later on the consent screen is not applied here.
     */
    private void initAd() {
        // Отключаем проверку разрешения на определение локации
        Appodeal.disableLocationPermissionCheck();
        // Ставим автокэширование интерстишлов и видео
        int types = Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO;
        // Only interstitials and rewarded videos are auto-cached; the banner is added to the mask
        // only when initialize is called.
        Appodeal.setAutoCache(types, true);

        Appodeal.setTesting(false);
        // Ставим колбэки
        Appodeal.setInterstitialCallbacks(getAdListener());
        // Both callback objects are cleared again in onDestroy, unless a later activity set its own.
        Appodeal.setRewardedVideoCallbacks(new BaseRewardedVideoCallbacks());
        // A later activity's initAd overwrites this. That stops an earlier activity's onDestroy
        // from clearing callbacks the newer one still needs.
        callbacksOwner = this;

        // для показа банера нужно указать view, на котором он будет разположен
        Appodeal.setBannerViewId(R.id.banner_view);

        Appodeal.disableNetwork(this, "vungle");
        // инициализируем рекламу (интерстишлы, видео и баннер)
        Appodeal.initialize(this, getString(R.string.appodeal_id), types | Appodeal.BANNER, Preferences.isGDPRAccepted());
    }

    /**
     * Below KitKat only the navigation bar is hidden; the immersive-sticky flag exists from KitKat
     * on. onResume and dialog dismissal call this again to reapply the flags.
     */
    public void fullScreenCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Hook for subclasses to supply their own interstitial callbacks. It runs inside
     * super.onCreate, so an override must not depend on fields the subclass sets after that call.
     */
    protected BaseInterVideoCallbacks getAdListener() {
        return new BaseInterVideoCallbacks();
    }

    public Handler getHandler() {
        return handler;
    }

    protected void hideBanner() {
        Appodeal.hide(this, Appodeal.BANNER);
    }

    /**
     * Returns false when the service is missing or there is no active network; a network that is
     * still connecting counts as available.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    public boolean isInterstitialLoaded() {
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    public boolean isRewardedVideoLoaded() {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is hidden before the GDPR check and the ad initialisation run.
        super.onCreate(savedInstanceState);
        // скрываем статусбар
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // проверяем необходимость ввода согласия
        checkGDPR();
        // Инициализируем рекламу
        initAd();
    }

    /**
     * Clears the callbacks only when this instance still owns them; ownership is then released.
     */
    @Override
    protected void onDestroy() {
        // убираем колбэки. An activity created since then has set its own, which stay.
        if (callbacksOwner == this) {
            Appodeal.setInterstitialCallbacks(null);
            Appodeal.setRewardedVideoCallbacks(null);
            callbacksOwner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Спрячем бары при восстановлении на всякий случай
        fullScreenCall();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // инициализируем хендлер чтобы получить доступ к главному треду
        handler = new Handler();
        // Paired with onEndSession in onStop, so a Flurry session spans each visible period.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    protected void onStop() {
        // убиваем хендлер, так чтобы не слать сообщения на закрытые активити
        handler.removeCallbacksAndMessages(null);
        // After this, any show method called before the next onStart would find no handler.
        handler = null;
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    protected void showBanner() {
        Appodeal.show(this, Appodeal.BANNER);
    }

    /**
     * A true result means the show was queued on the handler, not that the ad appeared. It also
     * returns false when the stored preference has turned ads off.
     */
    public boolean showInterstitial() {
        if (!isInterstitialLoaded() || !Preferences.isShowAds()) {
            return false;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show interstitial");
                Appodeal.show(BaseAdsActivity.this, Appodeal.INTERSTITIAL);
            }
        });
        return true;
    }

    /**
     * Unlike showInterstitial, this does not consult the ads preference, so it works after ads
     * have been removed.
     */
    public boolean showRewardedVideo() {
        if (!isRewardedVideoLoaded()) {
            return false;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show rewarded video");
                Appodeal.show(BaseAdsActivity.this, Appodeal.REWARDED_VIDEO);
            }
        });
        return true;
    }

    /**
     * Checks connectivity first, then asks about the combined rewarded-or-interstitial mask and
     * shows with that same mask, leaving Appodeal to pick the format.
     */
    public boolean showRewardedVideoOrInterstitial() {
        if (!isInternetAvailable()) { return false; }
        if (!Appodeal.isLoaded(Appodeal.REWARDED_VIDEO | Appodeal.INTERSTITIAL)) {
            return false;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show rewarded or interstitial video");
                Appodeal.show(BaseAdsActivity.this, Appodeal.REWARDED_VIDEO | Appodeal.INTERSTITIAL);
            }
        });
        return true;
    }

    /**
     * колбэки событий для интерстишла
     */
    protected class BaseInterVideoCallbacks implements InterstitialCallbacks {
        /**
         * Shadows the outer TAG, so every instance logs under one fixed tag whatever the subclass.
         */
        private static final String TAG = "TAG_InterstitialVideo";
        @Override
        public void onInterstitialClicked() { Log.i(TAG, "onInterstitialClicked"); }
        @Override
        public void onInterstitialClosed() { Log.i(TAG, "onInterstitialClosed"); }
        @Override
        public void onInterstitialFailedToLoad() { Log.i(TAG, "onInterstitialFailedToLoad"); }
        @Override
        public void onInterstitialLoaded(boolean isPrecache) { Log.i(TAG, "onInterstitialLoaded"); }
        @Override
        public void onInterstitialShown() { Log.i(TAG, "onInterstitialShown"); }
    }

    /**
     * Only logs events; nothing here grants a reward, since the coin credit happens in the caller
     * right after the show is queued.
     */
    protected class BaseRewardedVideoCallbacks implements RewardedVideoCallbacks {
        public static final String TAG = "TAG_NonSkippableVideo";
        @Override
        public void onRewardedVideoClosed(boolean finished) { Log.i(TAG, "onNonSkippableVideoClosed " + finished); }
        @Override
        public void onRewardedVideoFailedToLoad() {
            Log.i(TAG, "onRewardedVideoFailedToLoad");
        }
        @Override
        public void onRewardedVideoFinished(double amount, String name) {
            Log.i(TAG, "onRewardedVideoFinished " + amount + " " + name);
        }
        @Override
        public void onRewardedVideoLoaded(boolean precache) {
            Log.i(TAG, "onRewardedVideoLoaded " + precache);
        }
        @Override
        public void onRewardedVideoShown() {
            Log.i(TAG, "onNonSkippableVideoShown");
        }
    }
}
