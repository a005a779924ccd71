/*
 * Base for ListView and GridView adapters that use the view-holder pattern. Subclasses supply a
 * layout and a createHolder factory, and getView reuses each row's holder to fill the row through
 * inject.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base Adapte class for future easy building new Adaters
 */

public abstract class BaseSimpleAdapter<T> extends ArrayAdapter<T> {
    private final int layout;
    /**
     * Only the List constructor sets this, so adapters built from an array get null from getItems.
     */
    private List<T> items;

    public BaseSimpleAdapter(Context context, int layout, T[] items) {
        super(context, 0, items);
        this.layout = layout;
    }

    public BaseSimpleAdapter(Context context, int layout, List<T> items) {
        super(context, 0, items);
        this.layout = layout;
        this.items = items;
    }

    protected abstract BaseHolder<T> createHolder(View v);

    public List<T> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder<T> holder;
        // A new row is inflated once and its holder is kept in the tag. A recycled row takes its
        // holder back, so findViewById runs only once per row view.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (BaseHolder)convertView.getTag();
        }

        holder.inject(getItem(position));

        return convertView;
    }


    public interface BaseHolder<T>{
        void inject(T item);
    }
}
