package com.belbelix.caseopener.utils.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the socket on its own thread and passes each read, as text, to the listener. A read is
 * not a whole message: the listener joins a message that arrives in two reads.
 */
public class CommunicatorImpl extends Thread implements Communicator {
    private static final int BUFFER_SIZE = 4096;
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private final BluetoothSocket socket;
    private final CommunicationListener listener;

    public CommunicatorImpl(BluetoothSocket socket, CommunicationListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream inputStream = socket.getInputStream();
            int count;
            // Ends when the socket is closed or the stream ends.
            while ((count = inputStream.read(buffer)) > 0) {
                listener.onMessage(new String(buffer, 0, count));
            }
        } catch (IOException e) {
            Log.i(TAG, "communication ended: " + e.getMessage());
        }
    }

    @Override
    public void startCommunication() {
        start();
    }

    @Override
    public void stopCommunication() {
        // The interrupt also ends a read that closing the socket does not wake.
        interrupt();
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    @Override
    public void write(String message) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(message.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    public interface CommunicationListener {
        /**
         * Called on the reading thread with the text of one read.
         */
        void onMessage(String message);
    }
}
