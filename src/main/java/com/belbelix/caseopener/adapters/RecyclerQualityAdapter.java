/*
 * RecyclerView adapter for picking one gun quality. It shows a prefix of the GunQuality constants
 * as icons and highlights the one at selectedItem. A click on another row moves the selection and
 * notifies the listener. The selection is a position in values, and setSelectedItem rebinds every
 * row so the old highlight is cleared.
 */
package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

public class RecyclerQualityAdapter extends RecyclerView.Adapter<RecyclerQualityAdapter.Holder> {
    private GunQuality[] values;
    /**
     * Both constructors overwrite this start value with startSelected.
     */
    private int selectedItem = 2;
    private OnItemClickListener listener;

    public RecyclerQualityAdapter(int startSelected){
        this.selectedItem = startSelected;
        // This keeps the constants in declaration order without the last two, so with seven
        // constants, positions 0 to 4 are shown.
        this.values = Arrays.copyOf(GunQuality.values(), GunQuality.values().length - 2);
    }

    public RecyclerQualityAdapter(int startSelected,int truncateLength){
        this.selectedItem = startSelected;
        // truncateLength counts the constants dropped from the end. A value larger than the number
        // of constants makes copyOf throw NegativeArraySizeException.
        this.values = Arrays.copyOf(GunQuality.values(), GunQuality.values().length - truncateLength);
    }




    @Override
    public int getItemCount() {
        return values.length;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.inject(values[position], position == selectedItem);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quality_item, parent, false));
    }

    /**
     * release references, like link to listener
     */
    public void release(){
        listener = null;
    }

    /**
     * Set OnItemClickListener object
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Set selected item to this position
     * @param selectedItem
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    //===============================================
    //Holder==========================================

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        void inject(GunQuality type, boolean isSelected){
            // Resource 0 clears the background, so a recycled row loses any earlier highlight.
            itemView.setBackgroundResource(isSelected ? R.drawable.selected_item_background : 0);
            // Icons are scaled to fit within 150 by 150 pixels without cropping.
            Picasso.with(itemView.getContext()).load("file:///android_asset/qualities/" + type.icon)
                    .resize(150,150)
                    .centerInside()
                    .into(image);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // Clicking the already-selected row does nothing and fires no callback. Otherwise the
            // selection changes before the listener runs, so getSelectedItem already returns pos
            // inside onClicked.
            if (pos != selectedItem){
                setSelectedItem(pos);
                if (listener != null)
                    listener.onClicked(pos);
            }
        }
    }

    public interface OnItemClickListener{
        void onClicked(int pos);
    }
}
