/*
 * Base for fragments that exchange BMessage objects with another device over Bluetooth. onStart
 * starts a ServerThread, first turning the adapter on and waiting for the STATE_ON broadcast if it
 * is off; discoverDevices gathers nearby devices through broadcast receivers, and connect opens a
 * ClientThread to one of them. Both threads get communicatorService, which wraps each socket in a
 * CommunicatorImpl whose listener posts incoming text to the UI handler, parses it with Gson and
 * hands it to receivedMessage. Outgoing messages are serialized and written on an AsyncTask
 * through the communicator a subclass supplies with setCommunicator. A send that names a reply
 * command waits WAIT_RESPONSE_TIME for it and calls failSendMessage if it does not come;
 * startPingPong repeats this with pings.
 */
package com.belbelix.caseopener.fragments.base;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.SenderReceiver;
import com.belbelix.caseopener.utils.bluetooth.ClientThread;
import com.belbelix.caseopener.utils.bluetooth.Communicator;
import com.belbelix.caseopener.utils.bluetooth.CommunicatorImpl;
import com.belbelix.caseopener.utils.bluetooth.CommunicatorService;
import com.belbelix.caseopener.utils.bluetooth.ServerThread;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseBluetoothFragment extends BaseFragment implements SenderReceiver {

    public static final String MESSAGE_PONG = "MESSAGE_PONG", MESSAGE_PING = "MESSAGE_PING";
    /**
     * Milliseconds a message sent with a reply command waits before failSendMessage runs.
     */
    public static final int WAIT_RESPONSE_TIME = 5000;
    /**
     * Milliseconds between pings once startPingPong runs; the first ping comes after 2000 ms.
     */
    public static final int PING_DURATION = 10000;

    private List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private ProgressDialog progressDialog;
    private BroadcastReceiver discoverDevicesReceiver, discoveryFinishedReceiver, bluetoothStateReceiver;
    private Handler handler;
    private final Gson gson = new Gson();
    private ServerThread serverThread;
    private ClientThread clientThread;
    private Communicator communicator;

    private Timer timer;
    /**
     * Reply commands still awaited. The same command can appear more than once, and each arrival
     * or timeout removes a single entry.
     */
    private final List<String> waitResponseList = new ArrayList<>();
    /**
     * Used by both the server and the client thread, so every socket, incoming or outgoing, feeds
     * the same parsing and receivedMessage path.
     */
    private final CommunicatorService communicatorService = new CommunicatorService() {
        @Override
        public Communicator createCommunicatorThread(BluetoothSocket socket) {
            return new CommunicatorImpl(socket, new CommunicatorImpl.CommunicationListener() {
                // A chunk that fails to parse is kept here and prefixed to the next one, so JSON
                // split across several reads can still parse.
                private String prevMessage;

                @Override
                public void onMessage(final String message) {
                    Log.i(TAG, "bluetooth message:" + message);
                    // onMessage runs on the communicator's thread; posting moves parsing,
                    // prevMessage and receivedMessage onto the handler's thread. Once
                    // onDestroyView has cleared the handler, incoming messages are dropped.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // join with the unparsed part saved from the previous message
                                String messageToParse = message;
                                if (prevMessage != null) messageToParse = prevMessage + messageToParse;
                                BMessage msg = null;
                                try {
                                    msg = gson.fromJson(messageToParse, BMessage.class);
                                    prevMessage = null;
                                } catch (JsonSyntaxException e) {
                                    if (prevMessage != null) {
                                        // A read that is a whole message by itself ends a saved
                                        // part that never finished.
                                        try {
                                            msg = gson.fromJson(message, BMessage.class);
                                        } catch (JsonSyntaxException e2) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Example: reads {"command":"A and then "} make the first
                                    // parse fail and be saved; the joined text then parses and
                                    // prevMessage is cleared. If neither the joined text nor the
                                    // new read parses, the joined text is kept and grows with the
                                    // next read.
                                    prevMessage = msg != null ? null : messageToParse;
                                    if (msg == null) Log.d(TAG, "save cur message");
                                }
                                if (msg != null) receivedMessage(msg);
                            }
                        });
                    }
                }
            });
        }
    };

    protected abstract void clientThreadConnected();

    protected void connect(BluetoothDevice device) {
        // Cancels any earlier attempt, so at most one client thread is kept.
        if (clientThread != null) {
            clientThread.cancel();
        }
        // ClientThread reports a connection through this handler, and HandlerCallback turns
        // WHAT_CONNECTED into clientThreadConnected().
        clientThread = new ClientThread(device, communicatorService, handler);
        clientThread.start();
        Log.i(TAG, "connect to " + device.getName());
    }

    protected void discoverDevices() {
        // Empties the list and tells the subclass first, so old results vanish before the new
        // search.
        discoveredDevices.clear();
        discoveredDevicesChanged();
        if (discoverDevicesReceiver == null) {
            discoverDevicesReceiver = new DiscoverReceiver();
        }
        if (discoveryFinishedReceiver == null) {
            discoveryFinishedReceiver = new DiscoveryFinishReceiver();
        }
        // Receivers are registered again on each call and removed in onPause; unregisterReceiver
        // only prints the error if one was already removed.
        registerReceiver(discoverDevicesReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(discoveryFinishedReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        setProgress(true, R.string.bluetooth_exchange_dialog_search, R.string.bluetooth_exchange_dialog_wait);
        bluetoothAdapter.startDiscovery();
    }

    protected abstract void discoveredDevicesChanged();

    protected void dismissProgress() {
        // Hiding ignores the title and message, so empty strings serve.
        setProgress(false, "", "");
    }

    /**
     * Called on the handler thread when an awaited reply does not arrive in time; this base only
     * logs and hides the progress dialog, and subclasses can override it.
     */
    protected void failSendMessage(BMessage message, String waitResponse) {
        Log.e(TAG, "fail of sending message: " + message.getCommand() + " with response " + waitResponse);
        dismissProgress();
    }

    protected ClientThread getClientThread() {
        return clientThread;
    }

    protected List<BluetoothDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected ServerThread getServerThread() {
        return serverThread;
    }

    /**
     * Asks the system to make this device discoverable for the given number of seconds; the
     * ServerThread started in onStart is what accepts incoming connections.
     */
    protected void host(int seconds) {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
        startActivity(discoverableIntent);
    }

    @Override
    public void onDestroyView() {
        // Stops pings and drops pending runnables, including reply timeouts, so failSendMessage
        // cannot fire after the view is gone. A null handler makes onMessage, postDelayed and
        // PingTimerTask skip their work.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops any running search and removes both discovery receivers; discoverDevices registers
        // them again.
        bluetoothAdapter.cancelDiscovery();
        if (discoverDevicesReceiver != null) {
            unregisterReceiver(discoverDevicesReceiver);
            discoverDevicesReceiver = null;
        }
        if (discoveryFinishedReceiver != null) {
            unregisterReceiver(discoveryFinishedReceiver);
            discoveryFinishedReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the list without calling discoveredDevicesChanged, so the subclass's view of it
        // is not told.
        discoveredDevices.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() does not finish at once, so the server thread is started by
        // BluetoothStateChangedReceiver when STATE_ON arrives.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothStateReceiver = new BluetoothStateChangedReceiver();
            registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothAdapter.enable();
        } else {
            serverThread = new ServerThread(communicatorService);
            serverThread.start();
        }
    }

    @Override
    public void onStop() {
        // Both threads are cancelled here and the server thread is recreated in onStart, so no
        // sockets stay open while stopped. onStart also registers a new state receiver.
        if (bluetoothStateReceiver != null) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The Handler is bound to the thread running onViewCreated, which is where posted messages
        // and HandlerCallback run.
        handler = new Handler(new HandlerCallback());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns false, scheduling nothing, when the view is already destroyed.
     */
    protected boolean postDelayed(Runnable runnable, long delayedMillis) {
        if (handler == null) return false;
        handler.postDelayed(runnable, delayedMillis);
        return true;
    }

    @Override
    public void receivedMessage(final BMessage message) {
        String command = message.getCommand();
        // Clears one awaited entry for the incoming command, so a pending timeout finds it gone
        // and stays silent. Pings are answered with a pong automatically.
        if (waitResponseList.contains(command)) {
            waitResponseList.remove(command);
        }
        if (MESSAGE_PING.equals(command)) sendMessage(new BMessage(MESSAGE_PONG, null));
    }

    @Override
    public void sendMessage(BMessage message) {
        // Any exception while writing, a missing communicator included, is only printed inside
        // WriteTask, so callers are not told.
        new WriteTask(communicator).execute(message);
    }

    /**
     * Example: sendMessage(ping, MESSAGE_PONG) adds MESSAGE_PONG; a pong within 5000 ms removes it
     * in receivedMessage, otherwise the timeout removes it and calls failSendMessage.
     */
    protected void sendMessage(final BMessage message, final String waitResponse) {
        new WriteTask(communicator).execute(message);
        waitResponseList.add(waitResponse);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitResponseList.contains(waitResponse)) {
                    waitResponseList.remove(waitResponse);
                    failSendMessage(message, waitResponse);
                }
            }
        }, WAIT_RESPONSE_TIME);
    }

    protected void setCommunicator(Communicator communicator) {
        this.communicator = communicator;
    }

    protected void setProgress(boolean isVisible, int titleId, int messageId) {
        setProgress(isVisible, getString(titleId), getString(messageId));
    }

    /**
     * One dialog is created and reused; hiding only dismisses it and keeps the instance for the
     * next show.
     */
    protected void setProgress(boolean isVisible, CharSequence title, CharSequence msg) {
        if (isVisible) {
            if (progressDialog == null) progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    protected void startPingPong() {
        timer = new Timer();
        // Pings start after 2000 ms and repeat every PING_DURATION on the timer's own thread until
        // onDestroyView cancels the timer.
        timer.schedule(new PingTimerTask(), 2000, PING_DURATION);
    }

    private class BluetoothStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON acts: it starts the server thread and unregisters this receiver, and
            // other states are ignored. onStop may unregister it again, and that error is caught
            // and printed.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                Log.i(TAG, "bluetooth enabled");
                serverThread = new ServerThread(communicatorService);
                serverThread.start();
                try {
                    unregisterReceiver(this);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    private class DiscoveryFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any finish hides the progress dialog and removes only this receiver; the found
            // receiver stays until onPause.
            setProgress(false, null, null);
            Toast.makeText(context, R.string.bluetooth_exchange_dialog_search_finished, Toast.LENGTH_LONG).show();
            unregisterReceiver(discoveryFinishedReceiver);
        }
    }

    private class DiscoverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Skips repeated ACTION_FOUND broadcasts for a device already in the list, so the
                // subclass is told only of new devices.
                if (!discoveredDevices.contains(device)) {
                    Log.i(TAG, "receive " + device.getName());
                    discoveredDevices.add(device);
                    discoveredDevicesChanged();
                }
            }
        }
    }

    /**
     * Static, so the task holds no fragment reference; it writes through the communicator it was
     * given when created.
     */
    private static class WriteTask extends AsyncTask<BMessage, Void, Void> {
        final String TAG = getClass().getSimpleName();
        final Communicator communicator;

        private WriteTask(Communicator communicator) {
            this.communicator = communicator;
        }

        @Override
        protected Void doInBackground(BMessage... params) {
            try {
                // Only the first message passed to execute is written.
                String objectMessage = new Gson().toJson(params[0]);
                Log.i(TAG, params[0].getCommand());
                communicator.write(objectMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "sent message");
        }
    }

    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Any message other than WHAT_CONNECTED returns false and is left to the Handler's own
            // handling.
            if (message.what != ClientThread.WHAT_CONNECTED) return false;
            clientThreadConnected();
            return true;
        }
    }

    private class PingTimerTask extends TimerTask {
        private void onUi() {
            sendMessage(new BMessage(MESSAGE_PING, null), MESSAGE_PONG);
        }

        @Override
        public void run() {
            // run is on the Timer thread, so the send is posted to the handler's thread; after
            // onDestroyView no ping is sent.
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUi();
                }
            });
        }
    }

}
