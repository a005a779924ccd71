/*
 * Compound view for a trade screen. Two grids list this user's and the rival's items with prices,
 * an edit field takes a money amount, and three buttons add items, mark ready or trade. Add opens
 * a choice dialog, created once and reused, whose selection is passed on to the listener. Ready
 * and Trade first lock the controls through setTradeState and then notify the listener. The
 * rival's items, money, name and status come in through setters, and clearView cuts off the
 * listener and the dialog.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.dialogs.DialogChoiceInventory;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExchangeView extends RelativeLayout implements View.OnClickListener, DialogChoiceInventory.OnChoiceInventoryListener {
    /**
     * Both adapters start with empty lists; the set methods replace their contents.
     */
    private InventoryAdapter thisAdapter, rivalAdapter;

    private GridView thisItems, rivalItems;
    private TextView buttonAdd, buttonReady, buttonTrade;
    private TextView textStatus, textRivalName, textMoneyRival;
    private EditText editMoney;

    private DialogChoiceInventory choiceInventoryDialog;

    private OnExchangeViewListener listener;


    public ExchangeView(Context context) {
        super(context);
        init(context);
    }

    public ExchangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExchangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fragment_bluetooth_exchange, this, true);
        thisAdapter = new InventoryAdapter(context, new ArrayList<Inventory>());
        thisItems = findViewById(R.id.this_items);
        thisItems.setAdapter(thisAdapter);
        rivalAdapter = new InventoryAdapter(context, new ArrayList<Inventory>());
        rivalItems = findViewById(R.id.rival_items);
        rivalItems.setAdapter(rivalAdapter);
        thisAdapter.setShowPrice(true);
        rivalAdapter.setShowPrice(true);
        buttonAdd = findViewById(R.id.button_add);
        buttonTrade = findViewById(R.id.button_trade);
        buttonReady = findViewById(R.id.button_ready);
        textStatus = findViewById(R.id.text_status);
        textRivalName = findViewById(R.id.text_rival);

        textMoneyRival = findViewById(R.id.text_money_rival);

        editMoney = findViewById(R.id.edit_text_money);
        // Limits typed input to at most 5 digits before the point and 2 after it.
        editMoney.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        buttonAdd.setOnClickListener(this);
        buttonTrade.setOnClickListener(this);
        buttonReady.setOnClickListener(this);

    }


    /**
     * Drops the listener and detaches the dialog, so later clicks and selections reach no old
     * listener; the next Add builds a new dialog.
     */
    public void clearView() {
        listener = null;
        if (choiceInventoryDialog != null) {
            choiceInventoryDialog.setListener(null);
            choiceInventoryDialog = null;
        }
    }

    /**
     * Returns the typed amount. Empty or unparseable text, such as a lone "." that the filter lets
     * through, resets the field to "0.0" and returns 0.
     */
    public float getEditMoney() {
        String text = editMoney.getText().toString();
        if (text.isEmpty()) {
            editMoney.setText(Float.toString(0));
        } else {
            try {
                return Float.parseFloat(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                editMoney.setText(Float.toString(0));
            }
        }

        return 0;
    }

    public List<Inventory> getRivalInventory() {
        return rivalAdapter.getItems();
    }

    public List<Inventory> getThisInventory() {
        return thisAdapter.getItems();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                // The dialog is created on first use and kept for later Add clicks.
                if (choiceInventoryDialog == null) {
                    choiceInventoryDialog = new DialogChoiceInventory(getContext());
                    choiceInventoryDialog.setListener(this);
                }

                choiceInventoryDialog.show();

                break;
            case R.id.button_ready:
                // The state changes before the listener runs, so the controls are already locked
                // when it is called.
                setTradeState(TradeState.READY);
                if (listener != null) listener.onReady();
                break;
            case R.id.button_trade:
                setTradeState(TradeState.TRADE);
                if (listener != null) listener.onTrade();
                break;


        }
    }

    @Override
    public void onSelected(List<Inventory> items, boolean isNew) {
        if (listener != null) {
            listener.onSelected(items, isNew);
        }
    }

    /**
     * Disabling multiplies the background by gray and greys the text; enabling clears the filter
     * and restores the main text color.
     */
    protected void setButtonState(TextView button, boolean enable) {
        if (enable) {
            button.getBackground().setColorFilter(null);
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            button.setEnabled(false);
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setTextColor(Color.GRAY);
        }
    }

    public void setButtonTradeState(boolean enable) {
        setButtonState(buttonTrade, enable);
    }

    public void setEditMoney(float money) {
        editMoney.setText(Float.toString(money));
    }

    public void setListener(OnExchangeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rival grid's items with the given list.
     */
    public void setRivalInventory(List<Inventory> inventory) {
        rivalAdapter.clear();
        rivalAdapter.addAll(inventory);
    }

    public void setRivalMoney(String money) {
        textMoneyRival.setText(money);
    }

    public void setRivalName(String rivalName) {
        textRivalName.setText(rivalName);
    }

    /**
     * Only shows the state's title in the status line; no button changes.
     */
    public void setRivalTradeState(TradeState state) {
        textStatus.setText(state.titleStrId);
    }

    public void setThisInventory(List<Inventory> inventory) {
        thisAdapter.clear();
        thisAdapter.addAll(inventory);
    }

    /**
     * ADDING enables Add, Ready and the money field but not Trade; READY and TRADE lock all three
     * buttons and the field. Trade is enabled only through setButtonTradeState.
     */
    public void setTradeState(TradeState state) {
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


    /**
     * Each state carries the string resource shown as the rival's status.
     */
    public enum TradeState {
        ADDING(R.string.bluetooth_trade_state_adding),
        READY(R.string.bluetooth_trade_state_ready),
        TRADE(R.string.bluetooth_trade_state_trade),;
        public final int titleStrId;

        TradeState(int titleStrId) {
            this.titleStrId = titleStrId;
        }
    }

    /**
     * Also receives onSelected from the choice dialog through inheritance.
     */
    public interface OnExchangeViewListener extends DialogChoiceInventory.OnChoiceInventoryListener {
        void onTrade();

        void onReady();
    }

    public static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // The whole text must be up to digitsBeforeZero digits with an optional point and up
            // to digitsAfterZero digits, or an empty string, or a lone point. With 5 and 2,
            // "12345.67" and ".5" pass, while "123456" and "1.234" do not.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Returning "" rejects the typed input and null accepts it unchanged. A typed or pasted
            // edit is tested as it would leave the field; setText passes no field, and the
            // amount the app sets back is taken as it is.
            if (!(dest instanceof Editable)) return null;
            // Builds the text the edit would leave: what precedes the replaced range, then the new
            // characters, then the rest. Field "12.3" with "4" typed at the end gives "12.34" and
            // passes; a further "5" gives "12.345", so that key is dropped.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            if (!matcher.matches())
                return "";
            return null;
        }
    }


}
