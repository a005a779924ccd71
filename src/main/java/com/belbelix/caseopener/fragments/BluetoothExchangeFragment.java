/*
 * Runs a two-sided trade of inventory items and money over a Bluetooth link, keeping each side's
 * state in step through BMessage commands. The client, given a device argument, connects and sends
 * MESSAGE_CONNECT with its user name. The host replies MESSAGE_CONNECT_OK with its own name, and
 * both start ping-pong. Each side sends its full item list (MESSAGE_INVENTORY) and its money offer
 * (MESSAGE_MONEY) as they change. It then moves from ADDING to READY to TRADE through the buttons.
 * When both sides reach TRADE, checkFinish moves money and items in local storage and returns to
 * BluetoothConnectFragment.
 */
package com.belbelix.caseopener.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogChoiceInventory;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.model.views.InventoryView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothExchangeFragment extends BaseBluetoothFragment implements
        View.OnClickListener, DialogChoiceInventory.OnChoiceInventoryListener, BaseFragment.OnKeyboardVisibilityListener {

    /**
     * Each side's trade progress, in order ADDING, READY, TRADE. The local value drives which
     * controls are enabled, and the rival's value is shown in textStatus through titleStrId.
     */
    private enum TradeState {

        ADDING(R.string.bluetooth_trade_state_adding), READY(R.string.bluetooth_trade_state_ready),
        TRADE(R.string.bluetooth_trade_state_trade);

        public final int titleStrId;

        TradeState(int titleStrId) {
            this.titleStrId = titleStrId;
        }

    }

    public static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;
        public DecimalDigitsInputFilter(int digits, int digitsAfterZero) {
            // The first alternative allows up to digits digits, then an optional dot with up to
            // digitsAfterZero digits; the empty middle alternative and the lone dot also match.
            // With (5, 2), "12345.67", "" and "." match, but "123456" and "1.234" fail.
            mPattern= Pattern.compile("[0-9]{0," + digits + "}+((\\.[0-9]{0," +
                    digitsAfterZero + "})?)||(\\.)?");
        }

        // Rejects a typed or pasted input when the text it would leave does not fit the digit
        // pattern. setText passes no field, and the amount set back is taken as it is.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!(dest instanceof Editable)) return null;
            // Builds the text the field would hold after the edit: the part before dstart, then
            // the inserted source range, then the part after dend. With "12.3" and "4" typed at
            // the end this gives "12.34", which matches; a further "5" would give "12.345", which
            // fails.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            // Returning an empty string drops the inserted text. Returning null keeps it
            // unchanged.
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    private static final String KEY_DEVICE = "KEY_DEVICE";

    private final Gson gson = new Gson();

    private GridView thisItems;

    private GridView rivalItems;

    private TextView buttonAdd;

    private TextView buttonTrade;

    private TextView buttonReady;

    private EditText editMoney;

    private InventoryAdapter thisAdapter;

    private InventoryAdapter rivalAdapter;

    private TextView textStatus;

    private TextView textRivalName;

    private TextView textMoneyRival;

    private DialogChoiceInventory choiceInventoryDialog;

    private TradeState currentTradeState;

    private TradeState rivalTradeState = TradeState.ADDING;

    /**
     * Read once when the fragment is constructed, and used as the upper clamp for the local money
     * offer.
     */
    private final float maxMoney = Preferences.getMoney();

    private float moneyThis = 0;

    private float moneyRival = 0;

    private boolean isConnected = false;

    private void checkFinish() {
        // Runs after the local TRADE click and after the rival's MESSAGE_TRADE, so whichever event
        // comes second completes the trade. The balance becomes balance + moneyRival − moneyThis;
        // rival items are stored and own offered items deleted.
        if (rivalTradeState == TradeState.TRADE && currentTradeState == TradeState.TRADE) {
            Preferences.saveMoney(Preferences.getMoney() + moneyRival - moneyThis);
            DBHelper.getWrite().put(rivalAdapter.getItems());
            DBHelper.deleteInventories(thisAdapter.getItems());
            // Swaps back to the connect screen before the success dialog is shown.
            onBackPressed();
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bluetooth_exchange_success_title)
                    .setMessage(R.string.bluetooth_exchange_success_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }

    private BMessage createInventoryMessage(List<Inventory> inventories) {
        String json = gson.toJson(InventoryView.toView(inventories));
        return new BMessage("MESSAGE_INVENTORY", json);
    }

    private List<Inventory> getInventories(BMessage message) {
        List<Inventory> inventories = new ArrayList<>();
        if (message != null && message.getData() != null) {
            Type type = new TypeToken<List<InventoryView>>() {}.getType();
            inventories = InventoryView.fromViews(gson.<List<InventoryView>>fromJson(message.getData(), type));
        }
        return inventories;
    }

    public static BluetoothExchangeFragment newInstance() {
        return new BluetoothExchangeFragment();
    }

    public static BluetoothExchangeFragment newInstance(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        // Only the client path carries a device. With no arguments, onViewCreated skips connect()
        // and the fragment waits for MESSAGE_CONNECT through the server thread.
        bundle.putParcelable(KEY_DEVICE, device);
        BluetoothExchangeFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * READY and TRADE lock every button and the money field. The trade button is only re-enabled
     * from receivedMessage, once both sides are READY.
     */
    private void setTradeState(TradeState state) {
        currentTradeState = state;
        switch (state) {
            case ADDING:
                setButtonState(buttonAdd, true);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, true);
                editMoney.setEnabled(true);
                break;
            case READY:
                setButtonState(buttonAdd, false);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, false);
                editMoney.setEnabled(false);
                break;
            case TRADE:
                setButtonState(buttonAdd, false);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, false);
                editMoney.setEnabled(false);
                break;
        }
    }

    @Override
    protected void clientThreadConnected() {
        // Setting isConnected stops the 5-second timeout in onViewCreated from leaving the screen.
        // The user name sent as data becomes the rival name on the host.
        isConnected = true;
        setCommunicator(getClientThread().getCommunicator());
        sendMessage(new BMessage("MESSAGE_CONNECT", Preferences.getUserName()));
    }

    @Override
    protected void discoveredDevicesChanged() {

    }

    @Override
    protected void failSendMessage(BMessage message, String waitResponse) {
        super.failSendMessage(message, waitResponse);
        Toast.makeText(getActivity(), R.string.bluetooth_exchange_dialog_fail, Toast.LENGTH_LONG).show();
        // Any failed send ends the exchange and returns to the connect screen.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // Always replaces this fragment with a new connect screen and reports the back press as
        // handled.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new BluetoothConnectFragment())
                .commit();
        return true;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                if (choiceInventoryDialog == null) {
                    choiceInventoryDialog = new DialogChoiceInventory(getActivity());
                    choiceInventoryDialog.setListener(this);
                }
                choiceInventoryDialog.show();
                break;
            case R.id.button_trade:
                setTradeState(TradeState.TRADE);
                // The waiting dialog is shown only when the rival has not yet traded; otherwise
                // checkFinish completes at once.
                if (rivalTradeState != TradeState.TRADE) {
                    setProgress(true, R.string.bluetooth_exchange_dialog_trading,
                            R.string.bluetooth_exchange_dialog_response_waiting);
                }
                sendMessage(new BMessage("MESSAGE_TRADE", null));
                checkFinish();
                break;
            case R.id.button_ready:
                setTradeState(TradeState.READY);
                // The progress dialog stays until the rival's reply arrives, since receivedMessage
                // dismisses it on any message.
                sendMessage(new BMessage("MESSAGE_READY", null));
                setProgress(true, R.string.bluetooth_exchange_dialog_wait,
                        R.string.bluetooth_exchange_dialog_response_waiting);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_exchange, container, false);
    }

    @Override
    public void onDestroyView() {
        if (choiceInventoryDialog != null) {
            // Detaches the dialog's listener so that a later selection does not call onSelected on
            // a fragment without a view.
            choiceInventoryDialog.setListener(null);
            choiceInventoryDialog = null;
        }
        removeKeyboardListener(getView());
        super.onDestroyView();
    }

    @Override
    public void onSelected(List<Inventory> inventories, boolean changed) {
        // An unchanged selection sends nothing. A change replaces the whole local list and sends
        // the full list, which the rival uses to replace its rival list.
        if (changed) {
            Log.d(TAG, "changed list");
            thisAdapter.clear();
            thisAdapter.addAll(inventories);
            sendMessage(BMessage.createInventoryMessage(inventories, gson));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thisAdapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());
        thisItems = view.findViewById(R.id.this_items);
        thisItems.setAdapter(thisAdapter);

        rivalAdapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());
        rivalItems = view.findViewById(R.id.rival_items);
        rivalItems.setAdapter(rivalAdapter);

        thisAdapter.setShowPrice(true);
        rivalAdapter.setShowPrice(true);

        buttonAdd = view.findViewById(R.id.button_add);
        buttonTrade = view.findViewById(R.id.button_trade);
        buttonReady = view.findViewById(R.id.button_ready);
        textStatus = view.findViewById(R.id.text_status);
        textRivalName = view.findViewById(R.id.text_rival);
        textMoneyRival = view.findViewById(R.id.text_money_rival);
        editMoney = view.findViewById(R.id.edit_text_money);
        // Allows at most 5 integer digits and 2 decimals in the money offer.
        editMoney.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, 2)});
        setKeyboardVisibilityListener(view, this);

        buttonAdd.setOnClickListener(this);
        buttonTrade.setOnClickListener(this);
        buttonReady.setOnClickListener(this);

        setProgress(true, R.string.bluetooth_exchange_dialog_connecting, R.string.bluetooth_exchange_dialog_wait);

        if (getArguments() != null) {
            // Client side: reconnects to the device chosen on the connect screen.
            connect(getArguments().<BluetoothDevice>getParcelable(KEY_DEVICE));
        }

        // After 5 seconds, if neither clientThreadConnected nor an incoming MESSAGE_CONNECT has
        // set isConnected, it goes back to the connect screen.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! isConnected) {
                    onBackPressed();
                }
            }
        }, 5000);
        textStatus.setText(rivalTradeState.titleStrId);
        setTradeState(TradeState.ADDING);
    }

    @Override
    public void onVisibilityChanged(boolean keyboardVisible) {
        if (! keyboardVisible) {
            String moneyStr = editMoney.getText().toString();
            // An emptied field is reset to "0.0", and no message is sent.
            if (moneyStr.isEmpty()) {
                editMoney.setText(Float.toString(0));
            } else {
                float money;
                try {
                    money = Float.parseFloat(moneyStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    editMoney.setText(Float.toString(0));
                    return;
                }
                // Clamps the typed amount to the range 0..maxMoney, writes it back and sends it.
                // With maxMoney 100, typing "250" sets moneyThis to 100, shows "100.0" and sends
                // "100.0". A value equal to the current offer sends nothing.
                if (money != moneyThis) {
                    if (money < 0) {
                        moneyThis = 0;
                    } else if (money > maxMoney) {
                        moneyThis = maxMoney;
                    } else {
                        moneyThis = money;
                    }
                    editMoney.setText(Float.toString(moneyThis));
                    sendMessage(new BMessage("MESSAGE_MONEY", Float.toString(moneyThis)));
                }
            }
        }
    }

    @Override
    public void receivedMessage(BMessage message) {
        super.receivedMessage(message);
        dismissProgress();
        switch (message.getCommand()) {
            case "MESSAGE_CONNECT":
                isConnected = true;
                setCommunicator(getServerThread().getCommunicator());
                textRivalName.setText(message.getData());
                sendMessage(new BMessage("MESSAGE_CONNECT_OK", Preferences.getUserName()));
                startPingPong();
                break;
            case "MESSAGE_CONNECT_OK":
                textRivalName.setText(message.getData());
                startPingPong();
                break;
            case "MESSAGE_INVENTORY":
                rivalAdapter.clear();
                rivalAdapter.addAll(BMessage.getInventories(message, gson));
                break;
            case "MESSAGE_MONEY": {
                String moneyData = message.getData();
                float money;
                try {
                    // A missing or unparsable amount becomes NaN so that the check below rejects
                    // it.
                    money = moneyData == null ? Float.NaN : Float.parseFloat(moneyData);
                } catch (NumberFormatException e) {
                    money = Float.NaN;
                }
                // Only finite, non-negative amounts replace moneyRival. Others, such as "-5", are
                // ignored and the previous offer stays.
                if (!Float.isNaN(money) && !Float.isInfinite(money) && money >= 0) {
                    textMoneyRival.setText(moneyData);
                    moneyRival = money;
                }
                break;
            }
            case "MESSAGE_READY":
                // Whichever side presses ready second triggers the unlock. Its MESSAGE_READY
                // reaches a side already READY, which enables trade here and replies
                // MESSAGE_READY_OK. The reply then enables trade on the sender through the branch
                // below.
                rivalTradeState = TradeState.READY;
                if (currentTradeState == TradeState.READY) {
                    setButtonState(buttonTrade, true);
                }
                textStatus.setText(rivalTradeState.titleStrId);
                sendMessage(new BMessage("MESSAGE_READY_OK", null));
                break;
            case "MESSAGE_READY_OK":
                // Enables trade only when both sides are READY, so a reply to a side that is still
                // ADDING unlocks nothing.
                if (currentTradeState == TradeState.READY && rivalTradeState == TradeState.READY) {
                    setButtonState(buttonTrade, true);
                }
                dismissProgress();
                break;
            case "MESSAGE_TRADE":
                // Records the rival's commitment; checkFinish completes the trade only if this
                // side has already pressed trade.
                rivalTradeState = TradeState.TRADE;
                textStatus.setText(rivalTradeState.titleStrId);
                checkFinish();
                break;
        }
    }
}
