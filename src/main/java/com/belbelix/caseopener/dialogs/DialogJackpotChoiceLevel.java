/*
 * Presents every PriceLevel as a single list in enum declaration order, with the current level
 * marked as checked. Tapping a row passes that level to the listener and closes the dialog. Cancel
 * closes it without a callback. The dialog is not cancelable, so one of these two actions is the
 * only way to close it.
 */
package com.belbelix.caseopener.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.BaseSimpleAdapter;
import com.belbelix.caseopener.model.types.PriceLevel;

public class DialogJackpotChoiceLevel extends AlertDialog {

    private View buttonCancel;
    private PriceLevel curLevel;
    private Listener listener;
    private ListView listPriceLevel;
    private PriceLevelAdapter adapter;

    public DialogJackpotChoiceLevel(Context context, PriceLevel curLevel, Listener listener) {
        super(context);
        // Back presses and outside touches cannot close the dialog, so the listener is called only
        // when a row is picked.
        setCancelable(false);
        this.curLevel = curLevel;
        this.listener = listener;
        setView(getView());
    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choice_price_level, null);

        buttonCancel = view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listPriceLevel = view.findViewById(R.id.price_levels);
        adapter = new PriceLevelAdapter(getContext());
        listPriceLevel.setAdapter(adapter);
        // The row index equals the ordinal because the adapter is filled from PriceLevel.values(),
        // which keeps declaration order.
        listPriceLevel.setItemChecked(curLevel.ordinal(), true);
        listPriceLevel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener must be non-null here; it comes from the constructor or from
                // setListener.
                listener.onPriceLevelSelected(adapter.getItem(position));
                dismiss();
            }
        });

        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fills each row from PriceLevel.values(), showing only the level's title.
     */
    private static class PriceLevelAdapter extends BaseSimpleAdapter<PriceLevel> {

        public PriceLevelAdapter(Context context) {
            super(context, R.layout.layout_item_price_level, PriceLevel.values());
        }

        @Override
        protected BaseHolder<PriceLevel> createHolder(View rootView) {
            return new Holder(rootView);
        }

        private static class Holder implements BaseHolder<PriceLevel> {

            TextView title;

            public Holder(View rootView) {
                title = rootView.findViewById(R.id.text);
            }

            @Override
            public void inject(PriceLevel value) {
                // titleId is passed to setText as a string resource id, so the title is localized.
                title.setText(value.titleId);
            }
        }
    }

    public interface Listener {
        void onPriceLevelSelected(PriceLevel level);
    }
}
