// Stand-in for a real-time room of the game service (not served here): a snapshot of the room
// when a callback was made.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
    private final String roomId;
    private final String creatorId;
    private final ArrayList<Participant> participants;

    public Room(String roomId, String creatorId, ArrayList<Participant> participants) {
        this.roomId = roomId;
        this.creatorId = creatorId;
        this.participants = participants;
    }

    public String getCreatorId() {
        return creatorId;
    }

    /**
     * The participant id of the player with that id, or null when the player is not in the room.
     */
    public String getParticipantId(String playerId) {
        for (Participant p : participants) {
            if (p.getPlayerId().equals(playerId)) return p.getParticipantId();
        }
        return null;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    public String getRoomId() {
        return roomId;
    }
}
