package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.Inventory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One message of the exchange protocol, sent as JSON: a command name and an optional text
 * payload (a player name, a money amount or a JSON list of items).
 */
public class BMessage {
    private String command;
    private String data;

    public BMessage(String command, String data) {
        this.command = command;
        this.data = data;
    }

    /**
     * The offered items travel as a JSON list of InventoryView in the data field.
     */
    public static BMessage createInventoryMessage(List<Inventory> inventories, Gson gson) {
        String json = gson.toJson(InventoryView.toView(inventories));
        return new BMessage("MESSAGE_INVENTORY", json);
    }

    /**
     * Reads the items of a MESSAGE_INVENTORY message. A missing message or payload gives an empty
     * list.
     */
    public static List<Inventory> getInventories(BMessage message, Gson gson) {
        List<Inventory> inventories = new ArrayList<>();
        if (message != null && message.getData() != null) {
            Type type = new TypeToken<List<InventoryView>>() {}.getType();
            inventories = InventoryView.fromViews(gson.<List<InventoryView>>fromJson(message.getData(), type));
        }
        return inventories;
    }

    public String getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }
}
