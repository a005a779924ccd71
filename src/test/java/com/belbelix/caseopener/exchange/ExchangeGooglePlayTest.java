/*
 * Drives one full real-time trade through the exchange screen, with the test itself acting as the
 * rival on a second signed-in client. The rival signs in and registers for invitations, and the
 * screen's invite flow is answered by hand through onActivityResult. RivalRoom then joins the
 * room, records every message the app sends and replies through say. Each step idles the main
 * Looper so queued callbacks have run before the next assertion. The second half opens and leaves
 * the screen, lets the rival host a room, and checks that the inbox path accepts that invitation.
 */
package com.belbelix.caseopener.exchange;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogChoiceInventory;
import com.belbelix.caseopener.fragments.exchange.ChoiceExchangeTypeFragment;
import com.belbelix.caseopener.fragments.exchange.GooglePlayExchangeFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.views.BMessage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the rival is a second local player of the Games stand-in, played by this test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeGooglePlayTest extends ExchangeTestBase {
    /**
     * Second client the rival acts through; it is set only by rivalSignsIn, so every use of it
     * needs that call first.
     */
    private GoogleApiClient rivalClient;
    /**
     * Filled by the rival's invitation listener; the invite step expects exactly one entry here.
     */
    private final List<Invitation> invitations = new ArrayList<>();

    /** The rival's room: its callbacks and the messages it received. */
    private class RivalRoom implements RoomUpdateListener, RealTimeMessageReceivedListener {
        /**
         * Set only by onRoomConnected; say reads it, so the rival must be connected before it
         * speaks.
         */
        Room room;
        /**
         * Every message the app sent to this room, decoded in arrival order.
         */
        final List<BMessage> heard = new ArrayList<>();

        public void onJoinedRoom(int statusCode, Room room) {
        }

        public void onLeftRoom(int statusCode, String roomId) {
        }

        public void onRoomConnected(int statusCode, Room room) {
            this.room = room;
        }

        public void onRoomCreated(int statusCode, Room room) {
        }

        /**
         * Bytes are decoded with the platform default charset, the same one getBytes uses in say.
         */
        public void onRealTimeMessageReceived(RealTimeMessage message) {
            heard.add(gson.fromJson(new String(message.getMessageData()), BMessage.class));
        }

        /**
         * One object handles both room updates and messages, so a join or create built from this
         * config feeds both room and heard.
         */
        RoomConfig.Builder config() {
            return RoomConfig.builder(this).setMessageReceivedListener(this);
        }

        /**
         * Scans from the end, so the newest message with that command wins; with none received it
         * returns null, and the callers' getData then throws.
         */
        BMessage last(String command) {
            for (int i = heard.size() - 1; i >= 0; i--) {
                if (heard.get(i).getCommand().equals(command)) return heard.get(i);
            }
            return null;
        }

        void say(String command, String data) {
            // The recipient is the app's own player: its participant id is looked up in the
            // rival's room from the app client's current player id.
            String app = room.getParticipantId(Games.Players.getCurrentPlayerId(activity.getGoogleApiClient()));
            // Reliable send with no callback, addressed to that single participant.
            Games.RealTimeMultiplayer.sendReliableMessage(rivalClient, null,
                    gson.toJson(new BMessage(command, data)).getBytes(), room.getRoomId(), app);
            // Runs the delivery on the main Looper so the app has reacted before say returns.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Called first in the test, so the listener is registered before the app sends its invite.
     */
    private void rivalSignsIn() {
        rivalClient = new GoogleApiClient.Builder(activity).build();
        rivalClient.connect();
        // Lets the connect callbacks run before the Games calls below use the client.
        ShadowLooper.idleMainLooper();
        Games.Invitations.registerInvitationListener(rivalClient, new OnInvitationReceivedListener() {
            public void onInvitationReceived(Invitation invitation) {
                invitations.add(invitation);
            }

            public void onInvitationRemoved(String invitationId) {
            }
        });
    }

    /**
     * The steps depend on each other in order: connection, item offer, money, ready, trade, then
     * inbox.
     */
    @Test
    public void tradeOverGooglePlay() {
        rivalSignsIn();
        GooglePlayExchangeFragment fragment = (GooglePlayExchangeFragment) openExchange(R.id.button_google_play_services);
        View view = fragment.getView();
        View exchange = view.findViewById(R.id.exchange_view);

        // Invite: the select-players screen returns the rival, a room is created, the rival joins.
        view.findViewById(R.id.button_send_invite).performClick();
        // The invite button only starts the select-players screen; its result is fed back by hand
        // below.
        assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", shadowOf(activity).getNextStartedActivity().getAction());
        // The result lists one player id, the rival's.
        ArrayList<String> players = new ArrayList<>(Collections.singletonList(Games.Players.getCurrentPlayerId(rivalClient)));
        fragment.onActivityResult(GooglePlayExchangeFragment.RC_SELECT_PLAYERS, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", players));
        // One second of Looper time lets the room creation and the invitation delivery run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("com.google.android.gms.games.SHOW_WAITING_ROOM", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, invitations.size());
        RivalRoom rival = new RivalRoom();
        // Accepting the only invitation joins the rival to the app's room through RivalRoom's
        // callbacks.
        Games.RealTimeMultiplayer.join(rivalClient, rival.config().setInvitationIdToAccept(invitations.get(0).getInvitationId()).build());
        ShadowLooper.idleMainLooper();
        // The exchange view is already shown once the rival has joined, before the waiting-room
        // result.
        assertEquals(View.VISIBLE, exchange.getVisibility());
        // A waiting-room OK with no data makes the app send MESSAGE_CONNECT carrying the user
        // name.
        fragment.onActivityResult(GooglePlayExchangeFragment.RC_WAITING_ROOM, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(Preferences.getUserName(), rival.last("MESSAGE_CONNECT").getData());
        rival.say("MESSAGE_CONNECT_OK", "Rival");
        // The name in the rival's MESSAGE_CONNECT_OK reply is shown as the rival's name.
        assertEquals("Rival", text(exchange, R.id.text_rival));

        // With nothing stored, the item choice says so.
        DBHelper.getWrite().delete(mine);
        assertEquals(View.VISIBLE, new DialogChoiceInventory(activity).findViewById(R.id.text_empty_inventory).getVisibility());
        DBHelper.getWrite().put(mine);

        // Items and money both ways; a bad money value is refused, and so is a paste of too many
        // digits.
        offerMine(exchange);
        // Offering the own item reaches the rival as a one-item inventory message.
        assertEquals(1, BMessage.getInventories(rival.last("MESSAGE_INVENTORY"), gson).size());
        EditText editMoney = exchange.findViewById(R.id.edit_text_money);
        // Seven digits appended at once leave the field empty, so input of that length is refused
        // as a whole.
        editMoney.getText().append("1234567");
        assertEquals("", editMoney.getText().toString());
        // Calling onVisibilityChanged(false) is what sends the typed money here; 100 arrives
        // formatted as a float, 100.0.
        editMoney.setText("100");
        fragment.onVisibilityChanged(false);
        ShadowLooper.idleMainLooper();
        assertEquals("100.0", rival.last("MESSAGE_MONEY").getData());
        // The rival's item is the second gun type at price 20, so owns can find it after the
        // trade.
        Inventory theirs = new Inventory(gunTypes.get(1), GunState.FACTORY_NEW, 20f, true);
        rival.say("MESSAGE_INVENTORY", BMessage.createInventoryMessage(Collections.singletonList(theirs), gson).getData());
        rival.say("MESSAGE_MONEY", "50.0");
        // NaN sent after 50.0 leaves the rival's shown money at 50.0, so the bad value is ignored.
        rival.say("MESSAGE_MONEY", "NaN");
        assertEquals("50.0", text(exchange, R.id.text_money_rival));

        // Ready and Trade on both ends; Trade opens only once both are ready.
        exchange.findViewById(R.id.button_ready).performClick();
        assertFalse(exchange.findViewById(R.id.button_trade).isEnabled());
        rival.say("MESSAGE_READY", null);
        assertTrue(exchange.findViewById(R.id.button_trade).isEnabled());
        // The rival trading first changes nothing yet: the own item at price 10 is still owned.
        rival.say("MESSAGE_TRADE", null);
        assertTrue(owns(gunTypes.get(0), 10f));
        // The own Trade completes the swap and returns to the exchange-type choice.
        exchange.findViewById(R.id.button_trade).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof ChoiceExchangeTypeFragment);
        assertTrue(owns(gunTypes.get(1), 20f));
        assertNull(DBHelper.getRead().query(Inventory.class).byId(mine.id).get());
        // Balance is the start minus the 100 offered plus the rival's 50; a start of 1000 gives
        // 950.
        assertEquals(money - 100 + 50, Preferences.getMoney(), 0.001);

        // Inbox: an invitation the rival sent while the screen was closed is accepted from it. The
        // screen opened and left before that hears nothing of it.
        ((GooglePlayExchangeFragment) openExchange(R.id.button_google_play_services)).onBackPressed();
        ShadowLooper.idleMainLooper();
        RivalRoom host = new RivalRoom();
        // The rival now hosts and invites the app's player; host records what the app sends.
        Games.RealTimeMultiplayer.create(rivalClient, host.config().addPlayersToInvite(
                new ArrayList<>(Collections.singletonList(Games.Players.getCurrentPlayerId(activity.getGoogleApiClient())))).build());
        ShadowLooper.idleMainLooper();
        fragment = (GooglePlayExchangeFragment) openExchange(R.id.button_google_play_services);
        fragment.getView().findViewById(R.id.button_open_invite_box).performClick();
        // The inbox screen receives the pending invitations as a parcelable extra; exactly one is
        // expected.
        ArrayList<Invitation> inbox = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("invitations");
        assertEquals(1, inbox.size());
        // Returning the chosen invitation as the inbox result makes the app accept it and join.
        fragment.onActivityResult(GooglePlayExchangeFragment.RC_INVITATION_INBOX, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, inbox.get(0)));
        ShadowLooper.idleMainLooper();
        assertEquals(Preferences.getUserName(), host.last("MESSAGE_CONNECT").getData());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.exchange_view).getVisibility());
        // host.room is set only by onRoomConnected, so this shows the room connected on the host's
        // side.
        assertFalse(host.room == null);
    }
}
