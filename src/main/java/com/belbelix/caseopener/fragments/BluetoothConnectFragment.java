/*
 * Lists discovered Bluetooth devices and sets up a two-device link before an exchange screen
 * opens. Pressing search or host, which both need location permission and a server thread, starts
 * discovery or hosting. Tapping a listed device connects to it as a client; once the client thread
 * reports a connection, it sends MESSAGE_CONNECT and waits for MESSAGE_CONNECT_OK. The host
 * answers from receivedMessage with the server thread's communicator, and then both sides swap in
 * BluetoothExchangeFragment. Only the client passes the chosen device to that fragment.
 */
package com.belbelix.caseopener.fragments;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.model.views.BMessage;

public class BluetoothConnectFragment extends BaseBluetoothFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Number handed to host() when the host button is pressed.
     */
    private static final int DISCOVERABLE_DURATION = 300;

    private View buttonInstruction;

    private View textInstruction;

    private ListView listHost;

    private ArrayAdapter<BluetoothDevice> listAdapter;

    private BluetoothDevice connectDevice;

    /**
     * Replaces this fragment in R.id.container. When the parent is MainMenuActivity, its menu
     * button is first switched to the back state.
     */
    private void changeFragment(Fragment fragment) {
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void clientThreadConnected() {
        Log.i(TAG, "clientThreadConnected");
        // Waits 500 ms before reading the client thread's communicator. If it is still null, only
        // an error is logged and no handshake is sent. Otherwise it sends MESSAGE_CONNECT and
        // names MESSAGE_CONNECT_OK as the reply to wait for.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getClientThread().getCommunicator() == null) {
                    Log.e(TAG, "communicator is null");
                } else {
                    setCommunicator(getClientThread().getCommunicator());
                    sendMessage(new BMessage("MESSAGE_CONNECT", null), "MESSAGE_CONNECT_OK");
                }
            }
        }, 500);
    }

    @Override
    protected void discoveredDevicesChanged() {
        // The adapter wraps the list from getDiscoveredDevices() directly, so a redraw is all it
        // needs to show added devices.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void failSendMessage(BMessage message, String waitResponse) {
        super.failSendMessage(message, waitResponse);
        Toast.makeText(getActivity(), R.string.bluetooth_exchange_dialog_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // The instruction shows and hides without Bluetooth or its permission.
        boolean isInstruction = v.getId() == R.id.button_instruction || v.getId() == R.id.text_instruction;
        // Search and host stop here without permission or a server thread. A null server thread is
        // taken to mean Bluetooth is off, and the user is asked to enable it.
        if (!isInstruction && ! checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        if (!isInstruction && getServerThread() == null) {
            Toast.makeText(getActivity(), R.string.bluetooth_enable_dialog_message, Toast.LENGTH_LONG).show();
            return;
        }
        switch (v.getId()) {
            case R.id.button_instruction:
                buttonInstruction.setVisibility(View.GONE);
                textInstruction.setVisibility(View.VISIBLE);
                break;
            case R.id.text_instruction:
                buttonInstruction.setVisibility(View.VISIBLE);
                textInstruction.setVisibility(View.GONE);
                break;
            case R.id.button_search:
                discoverDevices();
                break;
            case R.id.button_host:
                this.host(DISCOVERABLE_DURATION);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_connect, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the tapped device so that the MESSAGE_CONNECT_OK branch can hand it on to the
        // exchange screen.
        connectDevice = listAdapter.getItem(position);
        connect(connectDevice);
        setProgress(true, R.string.bluetooth_exchange_dialog_connecting, R.string.bluetooth_exchange_dialog_wait);
    }

    @Override
    public void onResume() {
        super.onResume();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.button_host).setOnClickListener(this);
        buttonInstruction = view.findViewById(R.id.button_instruction);
        textInstruction = view.findViewById(R.id.text_instruction);
        buttonInstruction.setOnClickListener(this);
        textInstruction.setOnClickListener(this);

        listHost = view.findViewById(R.id.list_host);
        // The row layout's R.id.text view is filled by the base adapter and then overwritten in
        // getView.
        listAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), R.layout.layout_simple_list_item, R.id.text, getDiscoveredDevices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                TextView textName = view.findViewById(R.id.text);
                // Shows the device name rather than the adapter's default toString text.
                textName.setText(device.getName());
                return view;
            }
        };
        listHost.setAdapter(listAdapter);
        listHost.setOnItemClickListener(this);
    }

    @Override
    public void receivedMessage(BMessage message) {
        super.receivedMessage(message);
        // Any incoming message ends the connecting progress dialog, whichever branch follows.
        setProgress(false, null, null);
        switch (message.getCommand()) {
            case "MESSAGE_CONNECT":
                // Host side: it switches to the server thread's communicator, confirms, and opens
                // the exchange screen with no device. That screen then waits for the client to
                // connect again.
                setCommunicator(getServerThread().getCommunicator());
                sendMessage(new BMessage("MESSAGE_CONNECT_OK", null));
                changeFragment(BluetoothExchangeFragment.newInstance());
                break;
            case "MESSAGE_CONNECT_OK":
                changeFragment(BluetoothExchangeFragment.newInstance(connectDevice));
                break;
        }
    }
}
