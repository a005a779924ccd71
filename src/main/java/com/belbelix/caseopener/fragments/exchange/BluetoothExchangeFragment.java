/*
 * Runs one Bluetooth trade: each side offers items and money, marks itself ready, then confirms,
 * and the trade is applied locally once both sides confirm. It repeats the connect handshake, this
 * time with user names in the payload. A device argument makes this side connect as client, while
 * no argument leaves it waiting as host. A 5 second timer goes back if no connection was made.
 * Each local change is sent as a message, and incoming messages update the rival's half of
 * ExchangeView, with states moving ADDING, READY, TRADE in currentTradeState and rivalTradeState.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ExchangeView;
import com.belbelix.caseopener.views.ExchangeView.TradeState;
import com.google.gson.Gson;

import java.util.List;

public class BluetoothExchangeFragment extends BaseBluetoothFragment implements
        BaseFragment.OnKeyboardVisibilityListener, ExchangeView.OnExchangeViewListener {
    private static final String KEY_DEVICE = "KEY_DEVICE";
    private final Gson gson = new Gson();
    private ExchangeView exchangeView;
    private TradeState currentTradeState;
    private TradeState rivalTradeState = TradeState.ADDING;
    /**
     * Balance read once when the fragment is created; it caps the amount this side can offer.
     */
    private final float maxMoney = Preferences.getMoney();
    /**
     * Own and rival offered amounts, applied to the balance in checkFinish.
     */
    private float moneyThis = 0;
    private float moneyRival = 0;
    /**
     * Set when either side of the handshake starts; the timeout in onViewCreated checks it.
     */
    private boolean isConnected = false;

    public static BluetoothExchangeFragment newInstance() {
        return new BluetoothExchangeFragment();
    }

    public static BluetoothExchangeFragment newInstance(BluetoothDevice device) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_DEVICE, device);
        BluetoothExchangeFragment fragment = newInstance();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        exchangeView = new ExchangeView(inflater.getContext());
        return exchangeView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setKeyboardVisibilityListener(view, this);

        setProgress(true, R.string.bluetooth_exchange_dialog_connecting, R.string.bluetooth_exchange_dialog_wait);
        // Only the client gets a device argument and connects; the host waits for MESSAGE_CONNECT.
        if (getArguments() != null) {
            BluetoothDevice device = getArguments().getParcelable(KEY_DEVICE);
            connect(device);
        }

        // If nothing has connected after 5000 ms, the fragment goes back to the connect screen.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected) {
                    onBackPressed();
                }
            }
        }, 5000);

        exchangeView.setListener(this);
        exchangeView.setRivalTradeState(rivalTradeState);

        currentTradeState = TradeState.ADDING;
        exchangeView.setTradeState(currentTradeState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroyView() {
        // Clears and drops the view before the base teardown, while getView still returns the view
        // for removeKeyboardListener.
        exchangeView.clearView();
        exchangeView = null;
        removeKeyboardListener(getView());
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new BluetoothConnectFragment())
                .commit();

        return true;
    }

    @Override
    protected void clientThreadConnected() {
        isConnected = true;
        setCommunicator(getClientThread().getCommunicator());
        // The client sends its user name, which the host shows as the rival name.
        sendMessage(new BMessage("MESSAGE_CONNECT", Preferences.getUserName()));
    }

    @Override
    protected void discoveredDevicesChanged() {
    }

    @Override
    protected void failSendMessage(BMessage message, String waitResponse) {
        super.failSendMessage(message, waitResponse);

        Toast.makeText(getActivity(), R.string.bluetooth_exchange_dialog_fail, Toast.LENGTH_LONG).show();
        // Any failed send aborts the exchange and returns to the connect screen.
        onBackPressed();
    }

    @Override
    public void receivedMessage(BMessage msg) {
        super.receivedMessage(msg);

        dismissProgress();
        switch (msg.getCommand()) {

            case "MESSAGE_CONNECT":
                isConnected = true;
                setCommunicator(getServerThread().getCommunicator());
                exchangeView.setRivalName(msg.getData());
                sendMessage(new BMessage("MESSAGE_CONNECT_OK", Preferences.getUserName()));
                startPingPong();
                break;
            case "MESSAGE_CONNECT_OK":
                exchangeView.setRivalName(msg.getData());
                startPingPong();
                break;

            // The trade button is enabled only when both sides are READY. The acknowledgement lets
            // the sender check the same condition on its side.
            case "MESSAGE_READY":
                rivalTradeState = TradeState.READY;

                if (currentTradeState == TradeState.READY) {
                    exchangeView.setButtonTradeState(true);
                }

                exchangeView.setRivalTradeState(rivalTradeState);
                sendMessage(new BMessage("MESSAGE_READY_OK", null));
                break;
            case "MESSAGE_READY_OK":
                if (currentTradeState == TradeState.READY && rivalTradeState == TradeState.READY) {
                    exchangeView.setButtonTradeState(true);
                }
                dismissProgress();
                break;
            // If this side has already confirmed, checkFinish completes the trade now.
            case "MESSAGE_TRADE":
                rivalTradeState = TradeState.TRADE;

                exchangeView.setRivalTradeState(rivalTradeState);

                checkFinish();
                break;
            case "MESSAGE_INVENTORY":
                exchangeView.setRivalInventory(BMessage.getInventories(msg, gson));
                break;
            case "MESSAGE_MONEY":
                // The text goes through parseMoney, so malformed values count as zero.
                moneyRival = parseMoney(msg.getData());
                exchangeView.setRivalMoney(Float.toString(moneyRival));
                break;
        }
    }

    /**
     * Turns the rival's money text into a finite, non-negative float, using 0 for null,
     * unparsable, NaN, infinite or negative input; e.g. "12.5" gives 12.5, while "-3" and "abc"
     * give 0.
     */
    private static float parseMoney(String data) {
        if (data == null) {
            return 0;
        }
        try {
            float value = Float.parseFloat(data);
            if (Float.isNaN(value) || Float.isInfinite(value) || value < 0) {
                return 0;
            }
            return value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onVisibilityChanged(boolean isShow) {
        // The amount is only sent when the keyboard closes, not while it is being typed.
        if (isShow) return;

        float money = exchangeView.getEditMoney();
        // An unchanged amount sends nothing.
        if (money == moneyThis) {
            return;
        }

        // Clamps to [0, maxMoney] and writes the clamped value back into the field; e.g. with a
        // balance of 100, typing 150 offers 100 and typing -5 offers 0.
        if (money < 0) {
            moneyThis = 0;
        } else if (money > maxMoney) {
            moneyThis = maxMoney;
        } else moneyThis = money;
        exchangeView.setEditMoney(moneyThis);
        sendMessage(new BMessage("MESSAGE_MONEY", Float.toString(moneyThis)));
    }

    @Override
    public void onReady() {
        currentTradeState = TradeState.READY;

        sendMessage(new BMessage("MESSAGE_READY", null));

        // This dialog waits for the rival's MESSAGE_READY_OK, which hides it.
        setProgress(true, R.string.bluetooth_exchange_dialog_wait, R.string.bluetooth_exchange_dialog_response_waiting);
    }

    @Override
    public void onSelected(List<Inventory> list, boolean isNew) {
        if (isNew) {
            exchangeView.setThisInventory(list);
            sendMessage(BMessage.createInventoryMessage(list, gson));
        }
    }

    @Override
    public void onTrade() {
        currentTradeState = TradeState.TRADE;
        // No waiting dialog if the rival has already confirmed, because checkFinish below then
        // completes the trade at once.
        if (rivalTradeState != TradeState.TRADE) {
            setProgress(true, R.string.bluetooth_exchange_dialog_trading, R.string.bluetooth_exchange_dialog_response_waiting);
        }

        sendMessage(new BMessage("MESSAGE_TRADE", null));

        checkFinish();
    }

    /**
     * Applies the trade once both states are TRADE; each device runs this by itself when it sees
     * both states.
     */
    private void checkFinish() {
        if (rivalTradeState == TradeState.TRADE && currentTradeState == TradeState.TRADE) {
            // Adds the rival's money and subtracts this side's, e.g. a balance of 100, offering 30
            // and receiving 20, gives 90.
            Preferences.saveMoney(Preferences.getMoney() + moneyRival - moneyThis);

            // Stores the rival's items and deletes the ones this side offered.
            DBHelper.getWrite()
                    .put(exchangeView.getRivalInventory());
            DBHelper.deleteInventories(exchangeView.getThisInventory());

            // Goes back to the connect screen, then shows the success dialog with the base's
            // onDismissListener.
            onBackPressed();

            LogHelper.LogAction("EXCHANGE_BLUETOOTH");
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bluetooth_exchange_success_title)
                    .setMessage(R.string.bluetooth_exchange_success_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }
}
