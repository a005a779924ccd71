/*
 * Base for the app's fragments: it keeps the attached BaseMainActivity as parent from onAttach to
 * onDetach and reaches the activity for permissions, the Google API client and achievements. It
 * wraps receiver registration so failures are only printed, styles buttons as enabled or greyed
 * out, and sells an inventory item through a confirmation dialog that credits money, advances the
 * sell achievements and deletes the item. A global layout listener guesses keyboard visibility
 * from how much of the window is hidden. Each dialog dismissal restores full screen mode through
 * Utils.fullScreenCall.
 */
package com.belbelix.caseopener.fragments.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.BaseMainActivity;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseFragment extends Fragment {
    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    public final String TAG = "TAG_" + getClass().getSimpleName();
    /**
     * Null before onAttach, after onDetach, or when the activity is not a BaseMainActivity;
     * getGoogleApiClient and sell use it without checking.
     */
    private BaseMainActivity parent;
    private KeyboardLayoutObserver keyboardLayoutObserver;

    protected DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Utils.fullScreenCall(getActivity());
        }
    };

    public boolean checkPermission(String permission) {
        return Utils.checkPermission(permission, getActivity());
    }

    protected GoogleApiClient getGoogleApiClient() {
        return parent.getGoogleApiClient();
    }

    protected BaseMainActivity getParent() {
        return parent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseMainActivity) parent = (BaseMainActivity) activity;
    }

    public boolean onBackPressed() {
        if (parent instanceof MainMenuActivity)
            ((MainMenuActivity)parent).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_MENU);
        return false;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    public void onGoogleApiConnected(Bundle bundle) {

    }

    /**
     * Any failure, such as no attached activity, is only printed, so callers cannot tell whether
     * registration worked.
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            getActivity().registerReceiver(receiver, filter);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    protected void removeKeyboardListener(View view) {
        // Removes only the listener most recently set; before JELLY_BEAN nothing is removed.
        if (keyboardLayoutObserver == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(keyboardLayoutObserver);
        }

    }

    protected void sell(Inventory selectedItem) {
        // Credits the player before updating the stored sell-only total that drives achievements.
        getParent().addMoney(selectedItem.price);
        float oldMoney = Preferences.getOnlySellMoney();
        float newMoney = Preferences.incrementGetOnlySellMoney(selectedItem.price);
        // The achievement amount is the number of whole units the stored total crossed. For
        // example, totals 10.4 and 13.3 give 3, and 0.6 and 1.2 give 1.
        int money = (int) newMoney - (int) oldMoney;
        if (money > 0) {
            getParent().incrementAchieve(R.string.achievement_newbie, money);
            getParent().incrementAchieve(R.string.achievement_expirienced, money);
            getParent().incrementAchieve(R.string.achievement_dealer, money);
            getParent().incrementAchieve(R.string.achievement_lord_of_war, money);
        }
        // The item is deleted from the database only after money and achievements are updated.
        DBHelper.getWrite().delete(selectedItem);
        LogHelper.LogAction("SELL_GUN");
    }

    protected void setButtonState(TextView textView, boolean enabled) {
        if (enabled) {
            // Enabling clears the grey filter set when disabling, which multiplies the background
            // by grey.
            textView.getBackground().setColorFilter(null);
            textView.setEnabled(true);
            textView.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            textView.setEnabled(false);
            textView.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            textView.setTextColor(Color.GRAY);
        }
    }

    protected void setKeyboardVisibilityListener(View view, OnKeyboardVisibilityListener keyboardVisibilityListener) {
        // Kept in a field so removeKeyboardListener can find it later.
        keyboardLayoutObserver = new KeyboardLayoutObserver(view, keyboardVisibilityListener);
        view.getViewTreeObserver().
                addOnGlobalLayoutListener(keyboardLayoutObserver);
    }

    protected void showSellDialog(final Inventory selectedItem, final OnSellListener listener) {
        // A null item shows no dialog and calls no listener.
        if (selectedItem == null) return;
        String gunName = selectedItem.getType().name;
        // A price of 3.5 becomes "3.50".
        String cost = String.format("%.2f", selectedItem.price);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_sell_title)
                .setMessage(getString(R.string.dialog_sell_description, gunName, cost))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs whenever the dialog closes, after OK as well as cancel, so onDismiss
                    // follows onSell on a sale.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Utils.fullScreenCall(getActivity());
                        if (listener != null) listener.onDismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sell(selectedItem);
                        if (listener != null) listener.onSell();
                    }
                }).show();
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public interface OnSellListener {
        void onDismiss();

        void onSell();
    }

    private class KeyboardLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * With density 2, the 100 dp base becomes 200 px, or 296 px from Lollipop on where 48 dp
         * are added.
         */
        private final int defaultKeyboardHeightDP = 100;
        private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
        private final Rect rect = new Rect();
        private final View parentView;
        private boolean alreadyOpen;
        private final OnKeyboardVisibilityListener listener;

        public KeyboardLayoutObserver(View parentView, OnKeyboardVisibilityListener listener) {
            this.parentView = parentView;
            this.listener = listener;
        }

        @Override
        public void onGlobalLayout() {
            int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    EstimatedKeyboardDP,
                    parentView.getResources().getDisplayMetrics());
            parentView.getWindowVisibleDisplayFrame(rect);
            // Example: root height 1920 px and visible frame 1200 px hide 720 px, which is at
            // least 296 px, so the keyboard counts as shown.
            boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top)
                    >= estimatedKeyboardHeight;

            // Only changes are reported; since alreadyOpen starts false, a first layout with the
            // keyboard hidden reports nothing.
            if (isShown == alreadyOpen) {
                Log.i("Keyboard state", "Ignoring global layout change...");
                return;
            }
            alreadyOpen = isShown;
            listener.onVisibilityChanged(isShown);
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
