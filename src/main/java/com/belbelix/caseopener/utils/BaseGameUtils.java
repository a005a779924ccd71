package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.belbelix.caseopener.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Helpers for the Google Play Games sign-in: resolving a failed connection and explaining a failed
 * sign-in result.
 */
public class BaseGameUtils {
    private static final String TAG = "TAG_BaseGameUtils";

    /**
     * Starts the resolution of a failed connection; its result comes back to the activity with
     * requestCode. Returns true only when the resolution was started. Without a resolution the
     * fallback message is shown.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution intent is gone, so the client tries to connect again.
                client.connect();
                return false;
            }
        }
        Log.e(TAG, "Connection failed, error " + result.getErrorCode());
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /**
     * Shows why the sign-in activity failed; unknown codes show errorDescription.
     */
    public static void showActivityResultError(Activity activity, int requestCode,
                                               int actualResponseCode, int errorDescription) {
        Log.e(TAG, "Request " + requestCode + " failed with " + actualResponseCode);
        int messageId;
        if (actualResponseCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
            messageId = R.string.signin_failed;
        } else if (actualResponseCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
            messageId = R.string.app_misconfigured;
        } else if (actualResponseCode == GamesActivityResultCodes.RESULT_LICENSE_FAILED) {
            messageId = R.string.license_failed;
        } else {
            messageId = errorDescription;
        }
        showAlert(activity, activity.getString(messageId));
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
}
