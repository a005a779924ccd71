/*
 * RecyclerView adapter that shows a list of gun types, optionally repeated. length sets the row
 * count and can exceed the list size, and each row is bound to the gun at its position wrapped
 * back into the list. A click on a row is reported to the listener with that row's adapter
 * position.
 */
package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecyclerGunsAdapter extends RecyclerView.Adapter<RecyclerGunsAdapter.Holder> {
    private List<GunType> guns;
    /**
     * This is the number of rows shown. The one-argument constructor and addGun set it to the list
     * size.
     */
    private int length;
    private OnGunClickListener listener;

    public RecyclerGunsAdapter(List<GunType> guns){
        this(guns, guns.size());
    }

    public RecyclerGunsAdapter(List<GunType> guns, int length){
        this.guns = guns;
        this.length = length;
    }

    /**
     * Add gun to his list
     * @param type to be added
     */
    public void addGun(GunType type){
        guns.add(type);
        // Adding a gun resets length to the list size, which ends any repetition set in the
        // constructor.
        length = guns.size();
        notifyItemInserted(guns.size() - 1);
    }

    @Override
    public int getItemCount() {
        return length;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int size = guns.size();
        // Subtracting the size maps a repeated row back into the list. With 3 guns, position 7
        // becomes 4 and then 1.
        while(position >= size){
            position -= size;
        }
        holder.inject(guns.get(position));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_gun_item, parent, false));
    }

    /**
     * release references, like link to listener
     */
    public void release(){
        this.listener = null;
    }

    /**
     * Set OnGunClickListener object
     */
    public void setOnGunClickListener(OnGunClickListener l){
        this.listener = l;
    }

    //===============================================
    //Holder==========================================

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView title;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        void inject(GunType type){
            Picasso.with(itemView.getContext()).load("file:///android_asset/guns/" + type.image).into(image);
            title.setText(type.name.replace(" | ", "\n"));
            // WHITE quality takes its color2 background, and every other quality takes color1.
            if (type.quality == GunQuality.WHITE){
                title.setBackgroundResource(type.quality.color2);
            }else{
                title.setBackgroundResource(type.quality.color1);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is passed unwrapped, so with repeated rows it can be at or past
            // guns.size(). After release, a click does nothing.
            if (listener != null)
                listener.onClickToPos(getAdapterPosition());
        }
    }

    public interface OnGunClickListener{
        void onClickToPos(int pos);
    }

}
