/*
 * Extends the ad base with a coin balance, coins earned by watching ads, Google Play Games sign-in
 * and achievements, and a purchase that removes ads. onCreate builds and connects the Games
 * client. A connection failure is resolved with the RC_SIGN_IN request code, and onActivityResult
 * reconnects after a good sign-in result. The "get coins" dialog enforces a two-minute gap, stored
 * in preferences, between rewarded ads. If no ad is ready, it waits 20 s and tries once more. The
 * purchase inventory arrives in purchasedList, which sets the ads preference and toggles the
 * banner and the remove-ads button. Subclasses must call initBaseViews after setting their layout,
 * because updateMoney and purchasedList use the views it looks up.
 */
package com.belbelix.caseopener.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.AnyRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.utils.BaseGameUtils;
import com.belbelix.caseopener.utils.PurchaseHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.List;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

/**
 * Базовая активити.
 */
public abstract class BaseMainActivity extends BaseAdsActivity implements View.OnClickListener,
        IMainActivity,
        PurchaseHelper.IPurchaseListener, PurchaseHelper.IPurchaseLoadedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Holds the wall-clock millis of the last rewarded ad shown for coins; kept in preferences, so
     * the gap survives restarts.
     */
    private static final String KEY_LAST_ADS_SHOW_TIME = "KEY_LAST_ADS_SHOW_TIME";
    /**
     * 120,000 ms minimum gap between rewarded ads for coins.
     */
    private static final int ADS_TIMEOUT = 2 * 60 * 1000;
    /**
     * 20,000 ms wait before the single retry when no ad is loaded yet.
     */
    private static final int ADS_VIDEO_LOADING_WAIT = 20 * 1000;
    // GoogleApi
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen; onActivityResult has no branch for it, so its
     * result is ignored.
     */
    private static final int RC_UNUSED = 5001;
    /**
     * True while a sign-in resolution is under way. It is set from resolveConnectionFailure's
     * result and reset when the RC_SIGN_IN result arrives, so failures do not start a second
     * resolution.
     */
    private boolean mResolvingConnectionFailure = false;
    private View buttonAchievements;
    private View buttonAddMoney;
    private View buttonRemoveAds;
    private ImageView buttonVolumeEnabled;
    private GoogleApiClient googleApiClient;
    private TextView moneyLabel;
    private View progressBar;
    private DialogInterface.OnClickListener littleCoinsOkListener = new DialogInterface.OnClickListener() {

        // Credits the coins as soon as the show has been queued. No ad callback is awaited, and
        // the time is recorded only on this path.
        private void onShowed() {
            Preferences.getPrefs().edit().putLong(KEY_LAST_ADS_SHOW_TIME, System.currentTimeMillis()).apply();
            FlurryAgent.logEvent("show_rewarded_for_coins");
            addMoney(Preferences.VIDEO_ADS_COST);
            incrementAchieve(R.string.achievement_economist, 1);
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            // A default of 0 makes diff huge on the first use, so the gap check passes.
            long lastShowTime = Preferences.getPrefs().getLong(KEY_LAST_ADS_SHOW_TIME, 0);
            long diff = System.currentTimeMillis() - lastShowTime;
            if (diff < ADS_TIMEOUT) {
                // Example: last show 90,000 ms ago, so diff is 90,000, below 120,000. Then wait =
                // 30,000, which is under a minute and so gets the fixed text.
                long wait = (lastShowTime + ADS_TIMEOUT) - System.currentTimeMillis();
                showFailOftenAdsMessage(wait);
                return;
            }
            // Checking here gives an offline user the failure message at once instead of after the
            // 20 s wait.
            if (!isInternetAvailable()) { showFailLoadAdsMessage(); return; }
            if (showRewardedVideoOrInterstitial()) {
                onShowed();
            } else {
                // The spinner stays up for the whole wait and is hidden in the delayed runnable.
                progressBar.setVisibility(View.VISIBLE);
                // If the activity stops during the wait, onStop removes this pending retry along
                // with all other handler messages.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // пока ждали рекламу, активити могла закрыться
                        if (isFinishing() || progressBar == null) return;
                        progressBar.setVisibility(View.GONE);
                        // Second and last attempt; after it the user gets the failure message.
                        if (showRewardedVideoOrInterstitial()) {
                            onShowed();
                        } else {
                            showFailLoadAdsMessage();
                        }
                    }
                }, ADS_VIDEO_LOADING_WAIT);
            }
        }
    };
    /**
     * Reapplies the fullscreen flags whenever one of this class's dialogs closes.
     */
    protected DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            fullScreenCall();
        }
    };
    /**
     * Created in onCreate, stopped in onDestroy, and handed every activity result first.
     */
    private PurchaseHelper purchaseHelper;

    public static final Uri getUriToDrawable(@NonNull Context context,
                                             @AnyRes int drawableId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getResources().getResourcePackageName(drawableId)
                + '/' + context.getResources().getResourceTypeName(drawableId)
                + '/' + context.getResources().getResourceEntryName(drawableId));
    }

    private void showFailLoadAdsMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_fail_load_ads_title)
                .setMessage(R.string.dialog_fail_load_ads_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    /**
     * delay is in milliseconds. Under one minute a fixed text is used. Otherwise only whole
     * minutes are shown, so partial minutes are dropped.
     */
    private void showFailOftenAdsMessage(long delay) {
        String time;
        if (delay < DateUtils.MINUTE_IN_MILLIS) {
            time = getString(R.string.dialog_often_show_ads_minute);
        } else {
            // Example: a delay of 150,000 ms gives 150,000 / 60,000 = 2, so "2" is put into the
            // message.
            time = getString(R.string.dialog_often_show_ads_message,
                    String.valueOf(delay / DateUtils.MINUTE_IN_MILLIS));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_often_show_ads_title)
                .setMessage(time)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    /**
     * Both entry points share the same OK listener and differ only in the message text.
     */
    private void showGetCoinsDialog(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_get_money_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, littleCoinsOkListener)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    private void showGetCoinsMessage() {
        FlurryAgent.logEvent("show_get_coins_message");
        showGetCoinsDialog(R.string.dialog_get_money_message);
    }

    private void showLittleCoinsMessage() {
        FlurryAgent.logEvent("show_little_coins_message");
        showGetCoinsDialog(R.string.dialog_little_money_message);
    }

    /**
     * Reads the stored balance, adds the amount (a negative amount subtracts), saves the result
     * and refreshes the label.
     */
    public void addMoney(float inMoney) {
        Preferences.saveMoney(Preferences.getMoney() + inMoney);
        updateMoney();
    }

    public void alreadyPurchased() {
    }

    /**
     * Only checks the balance and never deducts it. An equal balance passes, and a short one opens
     * the "too few coins" dialog.
     */
    public boolean checkMoney(float inMoney) {
        boolean money = Preferences.getMoney() >= inMoney;
        if (!money) { showLittleCoinsMessage(); }
        return money;
    }

    @Override
    public void errorBillingNotSupported() {

    }

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Falls back to a fixed display name when not connected to Play Games.
     */
    public String getName() {
        // Пытаемся получить данные зареганного игрока, если такой есть
        String displayName;
        if (this.isGoogleApiSignedIn()) {
            Player currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
            displayName = currentPlayer.getDisplayName();

        } else {
            displayName = "Guardian";
        }
        return displayName;
    }

    @Override
    public Uri getPortraitUri() {
        Uri uri;
        if (this.isGoogleApiSignedIn()) {
            Player currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
            uri = currentPlayer.getIconImageUri();
        } else {
            uri = getUriToDrawable(this, R.drawable.unknown_icon);
        }
        return uri;
    }

    @Override
    public void incrementAchieve(int achieveId, int steps) {
        // Silently does nothing while signed out, so progress made offline is not counted.
        if (!this.isGoogleApiSignedIn()) { return; }
        Games.Achievements.increment(this.googleApiClient, this.getString(achieveId), steps);
    }

    /**
     * Looks views up by id, so it must run after the subclass sets its content view. The
     * remove-ads button stays hidden until purchasedList decides.
     */
    protected void initBaseViews() {
        moneyLabel = findViewById(R.id.label_money);
        buttonAddMoney = findViewById(R.id.button_add);
        progressBar = findViewById(R.id.progress_bar);
        buttonAchievements = findViewById(R.id.button_achievements);
        buttonVolumeEnabled = findViewById(R.id.button_volume_enabled);
        boolean isVolume = Preferences.isVolumeEnabled();
        buttonVolumeEnabled.setImageResource(isVolume ? R.drawable.icon_volume_up : R.drawable.icon_volume_off);
        buttonRemoveAds = findViewById(R.id.button_remove_ads);
        buttonRemoveAds.setVisibility(View.GONE);

        buttonAddMoney.setOnClickListener(this);
        buttonAchievements.setOnClickListener(this);
        buttonVolumeEnabled.setOnClickListener(this);
        buttonRemoveAds.setOnClickListener(this);
        this.updateMoney();
    }

    public boolean isGoogleApiSignedIn() {
        return this.googleApiClient != null && this.googleApiClient.isConnected();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The purchase helper sees every result before the sign-in branch runs.
        purchaseHelper.onResultActivity(requestCode, resultCode, intent);
        // результат входа в Google
        if (requestCode == RC_SIGN_IN) {
            this.mResolvingConnectionFailure = false;
            Log.i(TAG, "RC_SIGN_IN Result code " + resultCode);
            if (resultCode == RESULT_OK) {
                // Skips connect when a connection is already open or in progress.
                if (!this.googleApiClient.isConnecting() && !this.googleApiClient.isConnected()) {
                    this.googleApiClient.connect();
                }
            } else {
                BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_add:
                this.showGetCoinsMessage();
                break;
            case R.id.button_remove_ads:
                purchaseHelper.purchase(getString(R.string.product_disable_ads));
                break;
            case R.id.button_volume_enabled:
                boolean isVolume = !Preferences.isVolumeEnabled();
                Preferences.setVolumeEnabled(isVolume);
                buttonVolumeEnabled.setImageResource(isVolume ? R.drawable.icon_volume_up : R.drawable.icon_volume_off);
                break;
            case R.id.button_achievements:
                // если не подключены, то идем подключаться
                if (!this.isGoogleApiSignedIn()) {
                    // The client is built in onCreate, so this guard only matters if a click
                    // arrives before that.
                    if (googleApiClient != null) {
                        googleApiClient.connect();
                    }
                } else {// попробуем получить интент ачивок
                    Intent intent = Games.Achievements.getAchievementsIntent(this.googleApiClient);
                    // Uses the code that onActivityResult ignores, since the achievements screen
                    // returns nothing needed.
                    this.startActivityForResult(intent, RC_UNUSED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Once connected, getPortraitUri and getName take their signed-in branches, and the result
     * goes to the subclass hook.
     */
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        Player currentPlayer = Games.Players.getCurrentPlayer(this.googleApiClient);
        Log.i(TAG, "current user " + currentPlayer.getName());
        updateUserInfo(getPortraitUri(), getName());
    }

    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended(): connection to Google APIs");
        // Reconnects straight away on suspension.
        googleApiClient.connect();
    }

    /**
     * super.onCreate runs first and starts the GDPR check and ad setup. Then the purchase helper
     * is created with this activity as context and as both listeners.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.purchaseHelper = new PurchaseHelper(this, this, this);
        Log.i(TAG, "onCreate");
        // ini google api client
        this.googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.i(TAG, "onConnectionFailed(): connection to Google APIs" + "\n" + connectionResult.toString());
                        // Ignores further failures while a resolution started earlier is still
                        // pending.
                        if (mResolvingConnectionFailure) { return; }
                        // Stores whether a resolution was started, so it is cleared again when the
                        // RC_SIGN_IN result comes back.
                        mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(BaseMainActivity.this, googleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error));
                    }
                })
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
        // ини googleApi
        googleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        onDismissListener = null;
        littleCoinsOkListener = null;
        // Billing is stopped before super.onDestroy runs the base class cleanup.
        purchaseHelper.stop();
        // Disconnects only when a connection is open or being opened.
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    public void onError(int i, Exception e) {

    }

    protected void onResume() {
        // super.onResume reapplies fullscreen. The banner is resumed and shown only while the ads
        // preference is on.
        super.onResume();
        Log.i(TAG, "isShowAds " + Preferences.isShowAds());
        if (Preferences.isShowAds()) {
            Appodeal.onResume(this, Appodeal.BANNER);
            showBanner();
        }
    }

    public void onSuccess(Purchase purchase) {
    }


    public void purchasedList(List<String> list, Inventory.Product product) {
        // Ads are off exactly when the ad-removal product id appears as purchased in the
        // inventory.
        boolean disableAds = product.isPurchased(getString(R.string.product_disable_ads));
        Log.i(TAG, "Disable ADS " + disableAds);
        boolean showAds = !disableAds;
        // This preference is what showInterstitial and onResume read later.
        Preferences.setIsShowAds(showAds);
        if (showAds) {
            buttonRemoveAds.setVisibility(View.VISIBLE);
            this.showBanner();
        } else {
            buttonRemoveAds.setVisibility(View.GONE);
            this.hideBanner();
        }
    }

    /**
     * Empty hook that subclasses override to show the player's portrait and name after connecting.
     */
    protected void updateUserInfo(Uri portraitUri, String name) {
    }

    public void unlockAchieve(int achieveId) {
        // Silently does nothing while signed out.
        if (!this.isGoogleApiSignedIn()) { return; }
        Games.Achievements.unlock(googleApiClient, this.getString(achieveId));
    }

    public void updateMoney() {
        // Two decimals, so 125.5 becomes "125.50".
        String string = String.format("%.2f", Preferences.getMoney());
        // String.format uses the default locale, so some devices show a comma as the decimal
        // separator, for example "125,50".
        moneyLabel.setText(getString(R.string.label_money, string));
    }
}
