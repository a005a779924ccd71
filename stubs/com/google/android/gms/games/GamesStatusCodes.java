// Stand-in for the status codes of the game service, which is not served here.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /**
     * A join named no open invitation of the joining player.
     */
    public static final int STATUS_INVITATION_NOT_FOUND = 1;

    private GamesStatusCodes() {
    }
}
