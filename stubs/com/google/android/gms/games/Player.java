// Stand-in for a signed-in player of the game service, which is not served here. Local players
// have no portrait, so the icon Uri is null.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public String getName() {
        return displayName;
    }

    public String getPlayerId() {
        return playerId;
    }
}
