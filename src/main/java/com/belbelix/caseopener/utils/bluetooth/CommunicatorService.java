package com.belbelix.caseopener.utils.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Makes the Communicator for a socket that ClientThread or ServerThread has just connected.
 */
public interface CommunicatorService {
    Communicator createCommunicatorThread(BluetoothSocket socket);
}
