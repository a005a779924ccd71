/*
 * Drives a Bluetooth trade end to end: the app is operated by clicks, while Rival plays the other
 * phone on a shadow socket, feeding JSON into the app's input and parsing what the app writes.
 * connect finds and taps a shadow device, answers the handshake on one socket and the exchange
 * screen's handshake on a second, and bothReady completes the ready exchange. The two tests then
 * either finish a trade or cut the pipes mid-trade, and check inventory and balance afterwards.
 */
package com.belbelix.caseopener.exchange;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.fragments.exchange.BluetoothConnectFragment;
import com.belbelix.caseopener.fragments.exchange.BluetoothExchangeFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.bluetooth.ServerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9 and the message rules. One end is the app, driven by clicks; the rival is this test,
 * speaking the JSON protocol over the streams of the shadow socket the app connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeBluetoothTest extends ExchangeTestBase {
    /**
     * Set by connect; rivalSocket opens its sockets on it, so connect must run first.
     */
    private BluetoothDevice device;

    /** The rival's end of one socket. PINGs from the app are answered with PONG. */
    private class Rival {
        /**
         * toApp feeds the app's socket input and fromApp yields what the app writes; appIn is the
         * app-side input, used to see when a write has been consumed. pending holds bytes that do
         * not yet form a whole object, and heard holds parsed messages other than PING.
         */
        final PipedOutputStream toApp;
        final PipedInputStream fromApp;
        final InputStream appIn;
        final StringBuilder pending = new StringBuilder();
        final List<BMessage> heard = new ArrayList<>();

        Rival(BluetoothSocket socket) throws Exception {
            ShadowBluetoothSocket shadow = shadowOf(socket);
            toApp = shadow.getInputStreamFeeder();
            fromApp = shadow.getOutputStreamSink();
            appIn = socket.getInputStream();
        }

        /** Writes one read's worth and waits until the app has read it. */
        void say(String json) throws Exception {
            // Waiting until the app has nothing left to read keeps each call a separate read,
            // which the split-message checks depend on.
            toApp.write(json.getBytes());
            toApp.flush();
            waitFor(() -> appIn.available() == 0, 5000);
        }

        void say(String command, String data) throws Exception {
            say(gson.toJson(new BMessage(command, data)));
        }

        /** Splits what the app wrote into JSON objects (strings may hold braces). */
        private void read() throws Exception {
            while (fromApp.available() > 0) pending.append((char) fromApp.read());
            // Depth counts braces only outside strings, and a backslash inside a string skips the
            // next character, so an escaped quote does not end it. Example: {"data":"}"}{"co
            // parses the first object at its last brace and leaves {"co pending, whose depth stays
            // above 0 until more bytes come.
            int depth = 0;
            boolean inString = false;
            for (int i = 0; i < pending.length(); i++) {
                char c = pending.charAt(i);
                if (inString) {
                    if (c == '\\') i++;
                    else if (c == '"') inString = false;
                } else if (c == '"') inString = true;
                else if (c == '{') depth++;
                else if (c == '}' && --depth == 0) {
                    BMessage m = gson.fromJson(pending.substring(0, i + 1), BMessage.class);
                    pending.delete(0, i + 1);
                    // The scan restarts at the front of the shortened buffer, where depth is
                    // already 0.
                    i = -1;
                    // PINGs are answered at once and never stored in heard.
                    if (BaseBluetoothFragment.MESSAGE_PING.equals(m.getCommand())) {
                        say(BaseBluetoothFragment.MESSAGE_PONG, null);
                    } else heard.add(m);
                }
            }
        }

        BMessage hear(String command) throws Exception {
            // A one-slot array lets the lambda hand back its match. Each poll reads new bytes,
            // keeps the last heard message with the command and removes only that one; with no
            // match, remove(null) changes nothing. Polling stops on a match or at the 10000 limit.
            BMessage[] found = new BMessage[1];
            waitFor(() -> {
                read();
                for (BMessage m : heard) {
                    if (m.getCommand().equals(command)) found[0] = m;
                }
                heard.remove(found[0]);
                return found[0] != null;
            }, 10000);
            return found[0];
        }
    }

    private Rival rivalSocket() throws Exception {
        return new Rival(device.createRfcommSocketToServiceRecord(ServerThread.SERVICE_UUID));
    }

    /** Search finds the rival's phone; tapping it connects, then the exchange screen connects. */
    private Rival connect() throws Exception {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Rival phone");
        View connectView = openExchange(R.id.button_bluetooth).getView();
        connectView.findViewById(R.id.button_search).performClick();
        // The found device and the end of discovery are broadcast to the activity as the system
        // would send them; idling then lets the host list fill.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        ListView hosts = (ListView) connectView.findViewById(R.id.list_host);
        View row = hosts.getAdapter().getView(0, null, hosts);
        assertEquals("Rival phone", text(row, R.id.text));

        // The probe exists before the tap, and the second Rival exists before the probe's
        // CONNECT_OK, so each connection the app opens finds a Rival already holding its streams.
        Rival probe = rivalSocket();
        hosts.performItemClick(row, 0, 0);
        assertNotNull(probe.hear("MESSAGE_CONNECT"));
        // The shadow device hands out one socket; the exchange screen's new connection gets another.
        ShadowBluetoothDevice.reset();
        Rival rival = rivalSocket();
        probe.say("MESSAGE_CONNECT_OK", null);
        waitFor(() -> current() instanceof BluetoothExchangeFragment, 5000);

        // The exchange screen's CONNECT carries the stored user name; the data of the reply
        // becomes the rival's name on screen.
        assertEquals(Preferences.getUserName(), rival.hear("MESSAGE_CONNECT").getData());
        rival.say("MESSAGE_CONNECT_OK", "Rival");
        waitFor(() -> "Rival".equals(text(current().getView(), R.id.text_rival)), 5000);
        return rival;
    }

    /** Both press Ready: the app's READY is answered, the rival's READY gets READY_OK. */
    private void bothReady(Rival rival, View view) throws Exception {
        // Both directions must complete: the app's READY gets READY_OK, and the rival's READY must
        // be answered with READY_OK before trade is enabled.
        view.findViewById(R.id.button_ready).performClick();
        rival.hear("MESSAGE_READY");
        rival.say("MESSAGE_READY_OK", null);
        rival.say("MESSAGE_READY", null);
        rival.hear("MESSAGE_READY_OK");
        assertTrue(view.findViewById(R.id.button_trade).isEnabled());
    }

    /**
     * Job 9, with a bad money value refused (the offer drops to 0), an item list split over three
     * reads and a broken read that the next message gets past.
     */
    @Test
    public void tradeOverBluetooth() throws Exception {
        Rival rival = connect();
        BluetoothExchangeFragment fragment = (BluetoothExchangeFragment) current();
        View view = fragment.getView();

        offerMine(view);
        List<Inventory> offered = BMessage.getInventories(rival.hear("MESSAGE_INVENTORY"), gson);
        assertEquals(1, offered.size());
        assertEquals(gunTypes.get(0).id, offered.get(0).getType().id);
        // Closing the keyboard is what sends the money, and 100 goes out as the text 100.0.
        view.<android.widget.EditText>findViewById(R.id.edit_text_money).setText("100");
        fragment.onVisibilityChanged(false); // the keyboard closes
        assertEquals("100.0", rival.hear("MESSAGE_MONEY").getData());

        Inventory theirs = new Inventory(gunTypes.get(1), GunState.FACTORY_NEW, 20f, true);
        String items = gson.toJson(BMessage.createInventoryMessage(Collections.singletonList(theirs), gson));
        // The item message is cut at length/3 and 2*length/3; for 300 characters that gives 0-100,
        // 100-200 and 200-300, and the last piece takes any remainder. Each say is a separate
        // read, so the app must join the pieces.
        int third = items.length() / 3;
        rival.say(items.substring(0, third));
        rival.say(items.substring(third, 2 * third));
        rival.say(items.substring(2 * third));
        waitFor(() -> count(view, R.id.rival_items) == 1, 5000);
        // A read that starts with a closing brace must not block later messages: 50.0 still shows,
        // -1000 shows as 0.0, and 30.0 then replaces it.
        rival.say("}broken");
        rival.say("MESSAGE_MONEY", "50.0");
        waitFor(() -> "50.0".equals(text(view, R.id.text_money_rival)), 5000);
        rival.say("MESSAGE_MONEY", "-1000");
        waitFor(() -> "0.0".equals(text(view, R.id.text_money_rival)), 5000);
        rival.say("MESSAGE_MONEY", "30.0");
        waitFor(() -> "30.0".equals(text(view, R.id.text_money_rival)), 5000);

        bothReady(rival, view);
        view.findViewById(R.id.button_trade).performClick();
        rival.hear("MESSAGE_TRADE");
        rival.say("MESSAGE_TRADE", null);

        waitFor(() -> current() instanceof BluetoothConnectFragment, 5000);
        assertTrue(owns(gunTypes.get(1), 20f));
        assertTrue(DBHelper.getRead().query(Inventory.class).byId(mine.id).get() == null);
        // The balance loses the 100 offered and gains the rival's last value of 30; from 250 it
        // would end at 180.
        assertEquals(money - 100 + 30, Preferences.getMoney(), 0.001);
    }

    /** A connection broken after Trade, with the rival's TRADE never coming, changes nothing. */
    @Test
    public void brokenConnectionKeepsInventory() throws Exception {
        Rival rival = connect();
        View view = current().getView();
        offerMine(view);
        rival.hear("MESSAGE_INVENTORY");
        bothReady(rival, view);
        view.findViewById(R.id.button_trade).performClick();
        rival.hear("MESSAGE_TRADE");
        // Closing both pipes after the app's TRADE ends the link before the rival's TRADE is ever
        // sent.
        rival.toApp.close();
        rival.fromApp.close();

        // The next PING gets no PONG: the screen gives up and goes back.
        waitFor(() -> current() instanceof BluetoothConnectFragment, 20000);
        // After the screen goes back, the offered item, the rival's item and the balance are all
        // as they were before the trade.
        assertTrue(DBHelper.getRead().query(Inventory.class).byId(mine.id).get() != null);
        assertFalse(owns(gunTypes.get(1), 20f));
        assertEquals(money, Preferences.getMoney(), 0.001);
    }
}
