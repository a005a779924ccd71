// Stand-in for the multiplayer constants of the game service, which is not served here.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    /**
     * Key of an Invitation in a connection hint and in the invitation inbox's result.
     */
    public static final String EXTRA_INVITATION = "invitation";

    private Multiplayer() {
    }
}
