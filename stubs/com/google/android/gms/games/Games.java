// Stand-in for the Google Play game service, which is not served here. No server, no network:
// everything lives in this process and callbacks are posted to the main Looper.
// - Achievements: increments and unlocks are kept in memory per player; read them back with
//   Achievements.getSteps / isUnlocked (stand-in members).
// - RealTimeMultiplayer: rooms of the local players. create/join/leave answer through the
//   listeners of the RoomConfig; sendReliableMessage hands the data to the other participant.
//   A room is connected once every invited player has joined; auto-match criteria find no one.
// - Invitations: an invitation goes to each invited player's registered listener; a player with
//   none gets it as the hint of the next sign-in (Multiplayer.EXTRA_INVITATION). Until accepted
//   or its room is gone, it is listed in the inbox intent (extra "invitations").
// The screens (achievements, select opponents, waiting room, inbox) are plain Intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
    /**
     * Both are plain strings in this stub; the Play services library uses an Api object for API
     * and a scope value for the scope.
     */
    public static final String API = "games";
    public static final String SCOPE_GAMES = "games";

    private Games() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.getPlayer();
        }

        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayer().getPlayerId();
        }
    }

    public static final class Achievements {
        private static final Map<String, Integer> steps = new HashMap<>();
        private static final Set<String> unlocked = new HashSet<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        /**
         * Steps made so far by the client's player (stand-in member).
         */
        public static int getSteps(GoogleApiClient client, String id) {
            Integer made = steps.get(key(client, id));
            return made == null ? 0 : made;
        }

        /**
         * Steps only add up here, with no total and no unlock, unlike the Play Games service,
         * where an incremental achievement unlocks once its total steps are reached.
         */
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            steps.put(key(client, id), getSteps(client, id) + numSteps);
        }

        /**
         * Whether the client's player has unlocked it (stand-in member).
         */
        public static boolean isUnlocked(GoogleApiClient client, String id) {
            return unlocked.contains(key(client, id));
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(key(client, id));
        }

        private static String key(GoogleApiClient client, String id) {
            return Players.getCurrentPlayerId(client) + "/" + id;
        }
    }

    public static final class Invitations {
        private static final Map<GoogleApiClient, OnInvitationReceivedListener> listeners =
                new LinkedHashMap<>();
        /**
         * Open invitations: invitation id to the invited player's id.
         */
        private static final Map<String, String> invitees = new LinkedHashMap<>();

        /**
         * The inbox lists the player's open invitations.
         */
        public static Intent getInvitationInboxIntent(GoogleApiClient client) {
            ArrayList<Invitation> open = new ArrayList<>();
            for (Map.Entry<String, String> e : invitees.entrySet()) {
                if (e.getValue().equals(Players.getCurrentPlayerId(client))) {
                    open.add(new Invitation(e.getKey()));
                }
            }
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS")
                    .putParcelableArrayListExtra("invitations", open);
        }

        public static void registerInvitationListener(GoogleApiClient client,
                                                      OnInvitationReceivedListener listener) {
            listeners.put(client, listener);
        }

        public static void unregisterInvitationListener(GoogleApiClient client) {
            listeners.remove(client);
        }

        private static void send(String invitationId, String playerId) {
            invitees.put(invitationId, playerId);
            final Invitation invitation = new Invitation(invitationId);
            boolean delivered = false;
            for (Map.Entry<GoogleApiClient, OnInvitationReceivedListener> e : listeners.entrySet()) {
                if (e.getKey().isConnected()
                        && Players.getCurrentPlayerId(e.getKey()).equals(playerId)) {
                    final OnInvitationReceivedListener listener = e.getValue();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInvitationReceived(invitation);
                        }
                    });
                    delivered = true;
                }
            }
            if (!delivered) {
                Bundle hint = new Bundle();
                hint.putParcelable(Multiplayer.EXTRA_INVITATION, invitation);
                GoogleApiClient.addConnectionHint(playerId, hint);
            }
        }
    }

    public static final class RealTimeMultiplayer {
        private static final Map<String, RoomState> rooms = new HashMap<>();
        private static final Map<String, RoomState> roomsByInvitation = new HashMap<>();
        private static int roomCount = 0;
        private static int invitationCount = 0;
        private static int tokenCount = 0;

        public static void create(GoogleApiClient client, RoomConfig config) {
            final RoomState room = new RoomState("room" + ++roomCount);
            rooms.put(room.roomId, room);
            Member creator = room.add(Players.getCurrentPlayerId(client), Participant.STATUS_JOINED);
            creator.config = config;
            room.creatorId = creator.participantId;
            final Room snapshot = room.snapshot();
            onRoomCreated(config, snapshot);
            if (config.getAutoMatchCriteria() != null) {
                final RoomStatusUpdateListener status = config.getRoomStatusUpdateListener();
                if (status != null) post(new Runnable() {
                    @Override
                    public void run() {
                        status.onRoomAutoMatching(snapshot);
                    }
                });
            }
            for (String playerId : config.getInvitedPlayerIds()) {
                room.add(playerId, Participant.STATUS_INVITED);
                String invitationId = "invitation" + ++invitationCount;
                roomsByInvitation.put(invitationId, room);
                Invitations.send(invitationId, playerId);
            }
        }

        /**
         * minPlayers and maxPlayers are ignored in this stub; the real intent opens a player
         * picker bounded by them.
         */
        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers,
                                                      int maxPlayers) {
            return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
        }

        /**
         * The room and minParticipantsToStart are ignored here; the real intent shows the waiting
         * room of that room and uses the minimum to decide when play may start.
         */
        public static Intent getWaitingRoomIntent(GoogleApiClient client, Room room,
                                                  int minParticipantsToStart) {
            return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM");
        }

        /**
         * Accepts the invitation the config names. Once every invited player has joined, each
         * participant is told the room is connected.
         */
        public static void join(GoogleApiClient client, final RoomConfig config) {
            String invitationId = config.getInvitationId();
            String playerId = Players.getCurrentPlayerId(client);
            RoomState room = roomsByInvitation.get(invitationId);
            Member member = room == null ? null : room.byPlayer(playerId);
            if (member == null || member.status != Participant.STATUS_INVITED
                    || !playerId.equals(Invitations.invitees.get(invitationId))) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        config.getRoomUpdateListener().onJoinedRoom(
                                GamesStatusCodes.STATUS_INVITATION_NOT_FOUND, null);
                    }
                });
                return;
            }
            roomsByInvitation.remove(invitationId);
            Invitations.invitees.remove(invitationId);
            member.status = Participant.STATUS_JOINED;
            member.config = config;
            final Room snapshot = room.snapshot();
            post(new Runnable() {
                @Override
                public void run() {
                    config.getRoomUpdateListener().onJoinedRoom(GamesStatusCodes.STATUS_OK, snapshot);
                }
            });
            final List<String> joined = Collections.singletonList(member.participantId);
            boolean connected = true;
            for (Member m : room.members) {
                if (m.status == Participant.STATUS_INVITED) connected = false;
                if (m == member || m.status != Participant.STATUS_JOINED) continue;
                final RoomStatusUpdateListener status = m.config.getRoomStatusUpdateListener();
                if (status != null) post(new Runnable() {
                    @Override
                    public void run() {
                        status.onPeerJoined(snapshot, joined);
                    }
                });
            }
            if (!connected) return;
            for (Member m : room.members) {
                if (m.status != Participant.STATUS_JOINED) continue;
                final RoomConfig joinedConfig = m.config;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (joinedConfig.getRoomStatusUpdateListener() != null) {
                            joinedConfig.getRoomStatusUpdateListener().onConnectedToRoom(snapshot);
                        }
                        joinedConfig.getRoomUpdateListener().onRoomConnected(
                                GamesStatusCodes.STATUS_OK, snapshot);
                    }
                });
            }
        }

        /**
         * The others still in the room are told the player left; an empty room is closed.
         */
        public static void leave(GoogleApiClient client, final RoomUpdateListener listener,
                                 final String roomId) {
            RoomState room = rooms.get(roomId);
            Member member = room == null ? null : room.byPlayer(Players.getCurrentPlayerId(client));
            if (member != null && member.status == Participant.STATUS_JOINED) {
                member.status = Participant.STATUS_LEFT;
                final Room snapshot = room.snapshot();
                final List<String> left = Collections.singletonList(member.participantId);
                boolean empty = true;
                for (Member m : room.members) {
                    if (m.status != Participant.STATUS_JOINED) continue;
                    empty = false;
                    final RoomStatusUpdateListener status = m.config.getRoomStatusUpdateListener();
                    if (status != null) post(new Runnable() {
                        @Override
                        public void run() {
                            status.onPeerLeft(snapshot, left);
                        }
                    });
                }
                if (empty) {
                    rooms.remove(roomId);
                    roomsByInvitation.values().removeAll(Collections.singleton(room));
                    Invitations.invitees.keySet().retainAll(roomsByInvitation.keySet());
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
                }
            });
        }

        /**
         * Hands the data to the recipient's message listener. Returns the token of the message, or
         * -1 when the recipient is not another joined participant of that room.
         */
        public static int sendReliableMessage(GoogleApiClient client,
                                              final ReliableMessageSentCallback callback,
                                              byte[] messageData, String roomId,
                                              final String recipientParticipantId) {
            RoomState room = rooms.get(roomId);
            if (room == null) return -1;
            Member sender = room.byPlayer(Players.getCurrentPlayerId(client));
            Member recipient = room.byParticipant(recipientParticipantId);
            if (sender == null || sender.status != Participant.STATUS_JOINED || recipient == null
                    || recipient == sender || recipient.status != Participant.STATUS_JOINED) {
                return -1;
            }
            final RealTimeMessageReceivedListener listener =
                    recipient.config.getMessageReceivedListener();
            final RealTimeMessage message =
                    new RealTimeMessage(sender.participantId, messageData.clone());
            final int token = ++tokenCount;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRealTimeMessageReceived(message);
                    if (callback != null) {
                        callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token,
                                recipientParticipantId);
                    }
                }
            });
            return token;
        }

        private static void onRoomCreated(final RoomConfig config, final Room snapshot) {
            post(new Runnable() {
                @Override
                public void run() {
                    config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, snapshot);
                }
            });
        }

        public interface ReliableMessageSentCallback {
            void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
        }

        private static class Member {
            String participantId;
            String playerId;
            int status;
            RoomConfig config;
        }

        private static class RoomState {
            final String roomId;
            final List<Member> members = new ArrayList<>();
            String creatorId;

            RoomState(String roomId) {
                this.roomId = roomId;
            }

            Member add(String playerId, int status) {
                Member m = new Member();
                m.participantId = roomId + "/" + playerId;
                m.playerId = playerId;
                m.status = status;
                members.add(m);
                return m;
            }

            Member byParticipant(String participantId) {
                for (Member m : members) {
                    if (m.participantId.equals(participantId)) return m;
                }
                return null;
            }

            Member byPlayer(String playerId) {
                for (Member m : members) {
                    if (m.playerId.equals(playerId)) return m;
                }
                return null;
            }

            Room snapshot() {
                ArrayList<Participant> participants = new ArrayList<>();
                for (Member m : members) {
                    participants.add(new Participant(m.participantId, m.playerId, m.status));
                }
                return new Room(roomId, creatorId, participants);
            }
        }
    }
}
