/*
 * Runs a two-player exchange of inventory items and money over Google Play Games real-time
 * multiplayer. A player either invites one opponent or accepts an invitation from the inbox, from
 * the fragment arguments or from the invitation listener. The room callbacks record the room and
 * participant ids, and startGame then sends the user name. From then on every message is a
 * BMessage serialized to JSON, sent reliably to each other joined participant and dispatched by
 * command in receivedMessage. Each side moves from ADDING to READY to TRADE. Once both reach
 * TRADE, checkFinish settles the deal locally and returns to the exchange-type choice screen.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.BaseRoomStatusUpdateListener;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.SenderReceiver;
import com.belbelix.caseopener.views.ExchangeView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayExchangeFragment extends BaseFragment
        implements View.OnClickListener, RoomUpdateListener, RealTimeMessageReceivedListener,
        ExchangeView.OnExchangeViewListener, BaseFragment.OnKeyboardVisibilityListener,
        SenderReceiver, OnInvitationReceivedListener {
    /**
     * Request codes that let onActivityResult tell apart the player picker, the waiting room and
     * the invitation inbox.
     */
    public static final int RC_SELECT_PLAYERS = 10000;
    public static final int RC_WAITING_ROOM = 10001;
    public static final int RC_INVITATION_INBOX = 10002;

    private final Gson gson = new Gson();
    private View buttonsPanel;
    private ExchangeView exchangeView;
    /**
     * Filled in onJoinedRoom and onRoomConnected; sendMessage iterates it, so messages can only go
     * out after one of those callbacks has run.
     */
    private ArrayList<Participant> participants = null;
    /**
     * Starts as ADDING in onViewCreated; only onReady and onTrade advance it.
     */
    private ExchangeView.TradeState currentTradeState;
    /**
     * Changed only by MESSAGE_READY and MESSAGE_TRADE from the opponent.
     */
    private ExchangeView.TradeState rivalTradeState = ExchangeView.TradeState.ADDING;
    /**
     * Read once when the fragment is constructed and used as the upper bound for the amount this
     * player may offer.
     */
    private final float maxMoney = Preferences.getMoney();
    /**
     * Amount this player offers, always clamped to the range 0 to maxMoney.
     */
    private float moneyThis = 0;
    /**
     * Last valid amount the opponent announced; invalid announcements leave it unchanged.
     */
    private float moneyRival = 0;
    /**
     * A null roomId means there is no room to leave; myId is this player's participant id, set in
     * onRoomConnected.
     */
    private String roomId, myId;
    /**
     * Set only in startGame, so losing connectivity before the exchange begins does not close the
     * screen.
     */
    private boolean isGameStarted = false;
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every other broadcast action.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Log.i(TAG, "isNoConnectivity " + isNoConnectivity);
            if (isNoConnectivity && isGameStarted) {
                onBackPressed();
            }
        }
    };

    /**
     * Settles the deal only when both states are TRADE, and is called from both onTrade and
     * MESSAGE_TRADE, so whichever TRADE arrives second triggers it. Each device applies its own
     * side. For example, with 500 saved, moneyThis 100 and moneyRival 30, the saved money becomes
     * 430. The opponent's offered items are stored and this player's offered items are deleted.
     */
    private void checkFinish() {
        if (rivalTradeState == ExchangeView.TradeState.TRADE &&
                currentTradeState == ExchangeView.TradeState.TRADE) {
            Preferences.saveMoney(Preferences.getMoney() + moneyRival - moneyThis);
            DBHelper.getWrite().put(exchangeView.getRivalInventory());
            DBHelper.deleteInventories(exchangeView.getThisInventory());
            // Leaves the room and queues the return to the choice screen before the success dialog
            // is shown.
            onBackPressed();

            LogHelper.LogAction("EXCHANGE_GOOGLE_PLAY");

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bluetooth_exchange_success_title)
                    .setMessage(R.string.bluetooth_exchange_success_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }

    /**
     * Builds a room from the player picker result. Auto-match criteria are added only when the
     * minimum is above zero, so an explicit invitee alone creates no auto-match request. The
     * creation result arrives in onRoomCreated.
     */
    private void handleSelectPlayers(Intent data) {
        final ArrayList<String> invitees =
                data.getStringArrayListExtra("players");
        final int minAutoMatchPlayers =
                data.getIntExtra("min_automatch_players", 0);
        final int maxAutoMatchPlayers =
                data.getIntExtra("max_automatch_players", 0);

        Bundle autoMatchCriteria = null;

        if (minAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers, maxAutoMatchPlayers, 0);
        }

        RoomConfig.Builder rtmConfigBuilder = makeBasicRoomConfigBuilder();
        rtmConfigBuilder.addPlayersToInvite(invitees);
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        RoomConfig roomConfig = rtmConfigBuilder.build();
        Games.RealTimeMultiplayer.create(getGoogleApiClient(), roomConfig);
    }

    public static GooglePlayExchangeFragment newInstance(Bundle args) {
        GooglePlayExchangeFragment f = new GooglePlayExchangeFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * A null invitation does nothing; the result of the join arrives in onJoinedRoom.
     */
    private void startGameByInvite(Invitation invitation) {
        if (invitation == null) return;
        RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
        builder.setInvitationIdToAccept(invitation.getInvitationId());
        Games.RealTimeMultiplayer.join(getGoogleApiClient(), builder.build());
    }

    public void leaveRoom() {
        if (roomId != null) {
            // Clearing roomId afterwards makes repeated calls harmless, for example onBackPressed
            // followed by onStop.
            Games.RealTimeMultiplayer.leave(getGoogleApiClient(), this, roomId);
            roomId = null;
        }
    }

    /**
     * Shared by creating, joining and accepting rooms. This fragment receives room updates and
     * messages. The status listener swaps the invite buttons for the exchange view once connected,
     * and goes back when disconnected.
     */
    protected RoomConfig.Builder makeBasicRoomConfigBuilder() {
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(new BaseRoomStatusUpdateListener(true) {

                    @Override
                    public void onConnectedToRoom(Room room) {
                        super.onConnectedToRoom(room);
                        buttonsPanel.setVisibility(View.GONE);
                        exchangeView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDisconnectedFromRoom(Room room) {
                        super.onDisconnectedFromRoom(room);
                        onBackPressed();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, requestCode + " " + resultCode);

        switch (requestCode) {
            case RC_SELECT_PLAYERS:
                if (data != null) {
                    // Room creation runs one second after the picker returns, using the same data;
                    // a result without data creates nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleSelectPlayers(data);
                        }
                    }, 1000);
                }
                break;
            case RC_WAITING_ROOM:
                // Only the room creator goes through the waiting room, so an OK result starts its
                // game. Leaving or cancelling returns to the choice screen, and any other code is
                // ignored.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Starting game (waiting room returned OK).");
                    startGame();
                } else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                    onBackPressed();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onBackPressed();
                }
                break;
            case RC_INVITATION_INBOX:
                if (data == null) {
                    break;
                }

                // The invitation chosen in the inbox is accepted with the same base configuration
                // as a direct invite.
                Bundle extras = data.getExtras();
                Invitation invite = extras.getParcelable(Multiplayer.EXTRA_INVITATION);

                RoomConfig roomConfig = makeBasicRoomConfigBuilder()
                        .setInvitationIdToAccept(invite.getInvitationId())
                        .build();
                Games.RealTimeMultiplayer.join(getGoogleApiClient(), roomConfig);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always leaves any room and replaces this screen with ChoiceExchangeTypeFragment;
        // returning true marks the back press as handled.
        super.onBackPressed();
        leaveRoom();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new ChoiceExchangeTypeFragment())
                .commit();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_send_invite:
                // The picker is limited to exactly one opponent: minimum 1, maximum 1.
                Intent intent = Games.RealTimeMultiplayer
                        .getSelectOpponentsIntent(getGoogleApiClient(), 1, 1);
                startActivityForResult(intent, RC_SELECT_PLAYERS);
                break;
            case R.id.button_open_invite_box:
                Intent intentInvitationInbox = Games.Invitations
                        .getInvitationInboxIntent(getGoogleApiClient());
                startActivityForResult(intentInvitationInbox, RC_INVITATION_INBOX);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_play_exchange, container, false);
    }

    @Override
    public void onDestroyView() {
        // Registered in onViewCreated; a screen left before a game started still holds it.
        Games.Invitations.unregisterInvitationListener(getGoogleApiClient());
        exchangeView.clearView();
        exchangeView = null;
        removeKeyboardListener(getView());
        super.onDestroyView();
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        startGameByInvite(invitation);

        // An incoming invitation is joined immediately without a prompt; the listener is then
        // removed so that a second invitation is not joined as well.
        Games.Invitations.unregisterInvitationListener(getGoogleApiClient());
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        // A failed join only shows a toast and leaves roomId and participants unset.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error onJoinedRoom " + statusCode);
            Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, "onJoinedRoom " + statusCode + " " + (room != null ? room.getCreatorId() : ""));
        // Stored here so the participant list exists early; onRoomConnected replaces it with the
        // connected room's list.
        participants = room.getParticipants();
        roomId = room.getRoomId();
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        Log.i(TAG, "onLeftRoom " + statusCode + " " + roomId);
    }

    @Override
    public void onReady() {
        // The trade button is enabled only when both sides are READY; the matching check in
        // MESSAGE_READY covers the case where the opponent becomes ready last.
        currentTradeState = ExchangeView.TradeState.READY;
        sendMessage(new BMessage("MESSAGE_READY", null));
        if (rivalTradeState == ExchangeView.TradeState.READY) exchangeView.setButtonTradeState(true);
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
        // Decoded with the platform default charset, which matches getBytes in sendMessage.
        String json = new String(realTimeMessage.getMessageData());
        BMessage message = gson.fromJson(json, BMessage.class);
        receivedMessage(message);
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error onJoinedRoom " + statusCode);
            Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
            return;
        }

        participants = room.getParticipants();

        // Maps the signed-in player to a participant id in this room; sendMessage uses it to skip
        // sending to itself.
        myId = room.getParticipantId(Games.Players.getCurrentPlayerId(getGoogleApiClient()));
        // Keeps a roomId already set by onJoinedRoom or onRoomCreated.
        if (roomId == null) {
            roomId = room.getRoomId();
        }

        Log.d(TAG, "Room ID: " + roomId);
        Log.d(TAG, "My ID " + myId);
        Log.d(TAG, "<< CONNECTED TO ROOM>>");
        // A player who joined by invitation starts once connected, with its own id known; the
        // creator starts when the waiting room returns.
        if (!myId.equals(room.getCreatorId())) startGame();
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error onRoomCreated " + statusCode);
            Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (room != null) {
            roomId = room.getRoomId();
        }

        // Opens the waiting room with a minimum of 2 participants; its result returns under
        // RC_WAITING_ROOM.
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(getGoogleApiClient(), room, 2);

        startActivityForResult(i, RC_WAITING_ROOM);
    }

    @Override
    public void onSelected(List<Inventory> inventories, boolean isNew) {
        // Only a new selection replaces this side's inventory and is broadcast as
        // MESSAGE_INVENTORY.
        if (isNew) {
            exchangeView.setThisInventory(inventories);
            sendMessage(BMessage.createInventoryMessage(inventories, gson));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onStop, so connectivity is watched only while the
        // screen is started.
        getActivity().registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Stopping the screen ends the exchange by leaving the room; the catch covers
        // unregistering a receiver that is no longer registered.
        leaveRoom();
        try {
            getActivity().unregisterReceiver(connectionReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onTrade() {
        // Marks this side as TRADE, tells the opponent, then checks whether the opponent already
        // traded.
        currentTradeState = ExchangeView.TradeState.TRADE;
        sendMessage(new BMessage("MESSAGE_TRADE", null));
        checkFinish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonsPanel = view.findViewById(R.id.init_buttons_panel);
        exchangeView = view.findViewById(R.id.exchange_view);
        exchangeView.setListener(this);

        view.findViewById(R.id.button_send_invite).setOnClickListener(this);
        view.findViewById(R.id.button_open_invite_box).setOnClickListener(this);

        // Arguments carrying an invitation join directly; otherwise the screen listens for
        // incoming invitations.
        if (getArguments() != null) {
            startGameByInvite(getArguments().<Invitation>getParcelable(Multiplayer.EXTRA_INVITATION));
        } else {
            Games.Invitations
                    .registerInvitationListener(getGoogleApiClient(), this);
        }

        // Both sides are shown in ADDING before any room exists.
        exchangeView.setRivalTradeState(rivalTradeState);
        currentTradeState = ExchangeView.TradeState.ADDING;
        exchangeView.setTradeState(currentTradeState);

        setKeyboardVisibilityListener(view, this);
    }

    @Override
    public void onVisibilityChanged(boolean isOpen) {
        // The amount is applied only when the keyboard closes, and an unchanged amount sends
        // nothing. With maxMoney 250, typing 300 gives 250, typing -5 gives 0, and typing 120
        // gives 120; the clamped value is written back to the field and sent.
        if (isOpen) return;

        float money = exchangeView.getEditMoney();
        if (money == moneyThis) {
            return;
        }

        if (money < 0) {
            moneyThis = 0;
        } else if (money > maxMoney) {
            moneyThis = maxMoney;
        } else {
            moneyThis = money;
        }

        exchangeView.setEditMoney(moneyThis);
        sendMessage(new BMessage("MESSAGE_MONEY", Float.toString(moneyThis)));
    }

    @Override
    public void receivedMessage(BMessage message) {
        // Unknown commands are ignored. MESSAGE_CONNECT is answered with MESSAGE_CONNECT_OK, which
        // itself gets no reply, so both players learn each other's name without a message loop.
        switch (message.getCommand()) {
            case "MESSAGE_CONNECT":
                exchangeView.setRivalName(message.getData());
                sendMessage(new BMessage("MESSAGE_CONNECT_OK", Preferences.getUserName()));
                break;
            case "MESSAGE_CONNECT_OK":
                exchangeView.setRivalName(message.getData());
                break;
            case "MESSAGE_INVENTORY":
                exchangeView.setRivalInventory(BMessage.getInventories(message, gson));
                break;
            case "MESSAGE_MONEY":
                // parseMoney returns -1 for missing, unparsable, NaN or infinite data. A negative
                // result, including a real negative amount such as "-3", is ignored and keeps the
                // previous moneyRival.
                float rivalMoney = parseMoney(message.getData());
                if (rivalMoney < 0) {
                    break;
                }
                exchangeView.setRivalMoney(message.getData());
                moneyRival = rivalMoney;
                break;
            case "MESSAGE_READY":
                rivalTradeState = ExchangeView.TradeState.READY;
                if (currentTradeState == ExchangeView.TradeState.READY) {
                    exchangeView.setButtonTradeState(true);
                }
                exchangeView.setRivalTradeState(rivalTradeState);
                break;
            case "MESSAGE_TRADE":
                rivalTradeState = ExchangeView.TradeState.TRADE;
                exchangeView.setRivalTradeState(rivalTradeState);
                checkFinish();
                break;
        }
    }

    /**
     * Uses -1 as the rejection value, since callers accept only amounts of zero or more; for
     * example "abc" and "Infinity" both give -1.
     */
    private static float parseMoney(String data) {
        if (data == null) return -1;
        try {
            float value = Float.parseFloat(data);
            return Float.isNaN(value) || Float.isInfinite(value) ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void sendMessage(BMessage message) {
        String json = gson.toJson(message);
        byte[] messageData = json.getBytes();

        // Sends to every participant except this player, and only to those currently joined; with
        // one opponent this is a single message.
        for (Participant p : participants) {
            if (!p.getParticipantId().equals(myId) && p.getStatus() == Participant.STATUS_JOINED) {
                Games.RealTimeMultiplayer.sendReliableMessage(getGoogleApiClient(), null, messageData,
                        roomId, p.getParticipantId());
            }
        }
    }

    /**
     * Marks the game as started, which lets connectivity loss close the screen. It stops listening
     * for invitations, then sends the user name, which triggers the name handshake.
     */
    public void startGame() {
        isGameStarted = true;

        Games.Invitations.unregisterInvitationListener(getGoogleApiClient());

        BMessage bMessage = new BMessage("MESSAGE_CONNECT", Preferences.getUserName());
        sendMessage(bMessage);
        Log.i(TAG, "Send UserName " + Preferences.getUserName());
    }
}
