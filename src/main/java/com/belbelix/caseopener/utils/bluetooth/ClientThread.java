/*
 * Opens the client side of an RFCOMM connection on a thread of its own. The constructor makes the
 * socket for ServerThread.SERVICE_UUID, and run connects it, has the CommunicatorService wrap it
 * and start reading, then posts WHAT_CONNECTED. cancel may be called from another thread at any
 * time, and communicator is volatile so that thread and getCommunicator see the value run sets.
 */
package com.belbelix.caseopener.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * Connects to the ServerThread of another device, starts the Communicator and sends WHAT_CONNECTED to
 * the handler once connected.
 */
public class ClientThread extends Thread {
    public static final int WHAT_CONNECTED = 1;
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private final CommunicatorService communicatorService;
    private final Handler handler;
    private final BluetoothSocket socket;
    private volatile Communicator communicator;

    public ClientThread(BluetoothDevice device, CommunicatorService communicatorService, Handler handler) {
        this.communicatorService = communicatorService;
        this.handler = handler;
        BluetoothSocket tmp = null;
        try {
            tmp = device.createRfcommSocketToServiceRecord(ServerThread.SERVICE_UUID);
        } catch (IOException e) {
            Log.e(TAG, "socket failed", e);
        }
        socket = tmp;
    }

    @Override
    public void run() {
        // If the socket could not be made, run ends with nothing done and the handler never gets
        // WHAT_CONNECTED.
        if (socket == null) return;
        // A running discovery slows the connection down.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        try {
            // connect blocks; cancel closing the socket from another thread ends it with the
            // IOException handled below.
            socket.connect();
        } catch (IOException e) {
            Log.i(TAG, "connect failed: " + e.getMessage());
            closeSocket();
            return;
        }
        // The communicator is set and started before WHAT_CONNECTED goes out, so the handler's
        // target can call getCommunicator and find it.
        communicator = communicatorService.createCommunicatorThread(socket);
        communicator.startCommunication();
        handler.obtainMessage(WHAT_CONNECTED).sendToTarget();
    }

    /**
     * Ends a connection in progress or closes the connected one.
     */
    public void cancel() {
        // Before the connection is made communicator is still null, so only the socket is closed.
        if (communicator != null) communicator.stopCommunication();
        closeSocket();
    }

    /**
     * Null until connected.
     */
    public Communicator getCommunicator() {
        return communicator;
    }

    private void closeSocket() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
