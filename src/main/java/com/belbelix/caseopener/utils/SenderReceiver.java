package com.belbelix.caseopener.utils;

import com.belbelix.caseopener.model.views.BMessage;

/**
 * One end of an exchange: sends protocol messages to the rival and handles the ones it receives.
 */
public interface SenderReceiver {
    void sendMessage(BMessage message);

    void receivedMessage(BMessage message);
}
