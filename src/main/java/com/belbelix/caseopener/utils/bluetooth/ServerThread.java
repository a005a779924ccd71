package com.belbelix.caseopener.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens for one incoming RFCOMM connection and starts its Communicator.
 */
public class ServerThread extends Thread {
    /**
     * The RFCOMM service both ends use: ServerThread listens on it, ClientThread connects to it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("5ace54e0-3b27-441a-acd9-a0ec66d14a1a");
    private static final String SERVICE_NAME = "exchange";
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private final CommunicatorService communicatorService;
    private final BluetoothServerSocket serverSocket;
    private volatile Communicator communicator;

    public ServerThread(CommunicatorService communicatorService) {
        this.communicatorService = communicatorService;
        BluetoothServerSocket socket = null;
        try {
            socket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
        }
        serverSocket = socket;
    }

    @Override
    public void run() {
        if (serverSocket == null) return;
        try {
            BluetoothSocket socket = serverSocket.accept();
            // Set before reading starts, so the communicator exists when the first message is
            // handled.
            communicator = communicatorService.createCommunicatorThread(socket);
            communicator.startCommunication();
            Log.i(TAG, "accepted");
        } catch (IOException e) {
            Log.i(TAG, "accept ended: " + e.getMessage());
        }
        closeServerSocket();
    }

    /**
     * Stops listening and closes the accepted connection, if any.
     */
    public void cancel() {
        // The interrupt also ends an accept that closing the socket does not wake.
        interrupt();
        closeServerSocket();
        if (communicator != null) communicator.stopCommunication();
    }

    /**
     * Null until a connection has been accepted.
     */
    public Communicator getCommunicator() {
        return communicator;
    }

    private void closeServerSocket() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
