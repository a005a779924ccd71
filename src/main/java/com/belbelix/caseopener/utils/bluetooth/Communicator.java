package com.belbelix.caseopener.utils.bluetooth;

/**
 * Text channel over one connected Bluetooth socket.
 */
public interface Communicator {
    /**
     * Starts reading the socket in the background.
     */
    void startCommunication();

    void write(String message);

    /**
     * Ends reading and closes the socket.
     */
    void stopCommunication();
}
