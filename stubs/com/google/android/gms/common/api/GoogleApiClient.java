// Stand-in for the client of the Google sign-in and game service, which is not served here. No
// server, no network: connect() signs in a local player and calls onConnected on the main Looper.
// Each built client is its own local player (ids "player1", "player2", ... in build order; read
// one back with Games.Players.getCurrentPlayerId), so two clients in one process are two players.
// A hint the service leaves for a player (addConnectionHint) comes with that player's next
// onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private static final Map<String, Bundle> connectionHints = new HashMap<>();
    private static int playerCount = 0;

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player;
    private boolean connecting = false;
    private boolean connected = false;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
        playerCount++;
        player = new Player("player" + playerCount, "Player " + playerCount);
    }

    /**
     * Leaves a hint for the next onConnected of the player with that id (stand-in member).
     */
    public static void addConnectionHint(String playerId, Bundle hint) {
        connectionHints.put(playerId, hint);
    }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                Bundle hint = connectionHints.remove(player.getPlayerId());
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(hint);
                }
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
    }

    /**
     * The local player this client signs in (stand-in member).
     */
    public Player getPlayer() {
        return player;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The local sign-in never fails, so the listener is not called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * There is one local service; the API and scope names are accepted as given.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }
}
