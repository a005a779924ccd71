package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Case;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of cases: the case icon from the assets folder cases/ and its name. Subclasses may change
 * the row layout, the holder and the binding.
 */
public class CasesAdapter extends ArrayAdapter<Case> {

    public CasesAdapter(Context context, List<Case> cases) {
        super(context, 0, cases);
    }

    /**
     * The row layout; it must hold the views Holder looks up.
     */
    protected int getLayoutId() {
        return R.layout.layout_case_item;
    }

    protected Holder createHolder(View rootView) {
        return new Holder(rootView);
    }

    protected void inject(Holder holder, int position) {
        Case aCase = getItem(position);
        Picasso.with(getContext()).load("file:///android_asset/cases/" + aCase.icon).into(holder.image);
        holder.title.setText(aCase.name);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // The holder is kept in the view's tag, so views are looked up once per row view.
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        inject(holder, position);
        return convertView;
    }

    public static class Holder {
        protected ImageView image;
        protected TextView title;

        protected Holder(View rootView) {
            image = rootView.findViewById(R.id.image);
            title = rootView.findViewById(R.id.text);
        }
    }
}
