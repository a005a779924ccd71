// Stand-in for the result codes of the game service's screens, which are not served here. Each
// lies above Activity.RESULT_FIRST_USER so none clashes with the platform's codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_SIGN_IN_FAILED = 10001;
    public static final int RESULT_LICENSE_FAILED = 10002;
    public static final int RESULT_APP_MISCONFIGURED = 10003;
    public static final int RESULT_LEFT_ROOM = 10004;

    private GamesActivityResultCodes() {
    }
}
