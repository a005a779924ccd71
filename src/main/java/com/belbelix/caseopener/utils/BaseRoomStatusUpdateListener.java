/*
 * Gives every RoomStatusUpdateListener callback a default body that does nothing beyond an
 * optional info log, so subclasses override only the room events they need. Logging is off unless
 * the constructor that takes a flag is given true, and each callback logs under the same TAG.
 */
package com.belbelix.caseopener.utils;

import android.util.Log;

import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;

import java.util.List;

public abstract class BaseRoomStatusUpdateListener implements RoomStatusUpdateListener {
    /**
     * An instance field, so each listener carries its own copy of the tag rather than sharing a
     * static constant.
     */
    public final String TAG = "TAG_RoomStatusListener";
    /**
     * Set once in the constructor and read by every callback. When false, all of them do nothing.
     */
    private boolean isLogEnabled = false;

    public BaseRoomStatusUpdateListener() {
    }

    public BaseRoomStatusUpdateListener(boolean log) {
        this.isLogEnabled = log;
    }

    /**
     * A subclass that overrides a callback skips this log unless it calls super.
     */
    @Override
    public void onConnectedToRoom(Room room) {
        if (isLogEnabled)
            Log.i(TAG, "onConnectedToRoom");
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        if (isLogEnabled)
            Log.i(TAG, "onDisconnectedFromRoom");
    }

    @Override
    public void onP2PConnected(String participantId) {
        // The only callback whose log line includes its argument; the others log just the event
        // name.
        if (isLogEnabled)
            Log.i(TAG, "onP2PConnected " + participantId);
    }

    @Override
    public void onP2PDisconnected(String participant) {
        if (isLogEnabled)
            Log.i(TAG, "onP2PDisconnected");
    }

    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
        if (isLogEnabled)
            Log.i(TAG, "onPeerDeclined");
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        if (isLogEnabled)
            Log.i(TAG, "onPeerInvitedToRoom");
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
        if (isLogEnabled)
            Log.i(TAG, "onPeerJoined");
    }

    @Override
    public void onPeerLeft(Room room, List<String> participantIds) {
        if (isLogEnabled)
            Log.i(TAG, "onPeerLeft");
    }

    @Override
    public void onPeersConnected(Room room, List<String> peers) {
        if (isLogEnabled)
            Log.i(TAG, "onPeersConnected");
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
        if (isLogEnabled)
            Log.i(TAG, "onPeersDisconnected");
    }

    @Override
    public void onRoomAutoMatching(Room room) {
        if (isLogEnabled)
            Log.i(TAG, "onRoomAutoMatching");
    }

    @Override
    public void onRoomConnecting(Room room) {
        if (isLogEnabled)
            Log.i(TAG, "onRoomConnecting");
    }
}
