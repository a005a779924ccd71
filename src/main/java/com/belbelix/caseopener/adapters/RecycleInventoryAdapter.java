package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows Inventory items and tracks one selected position. The reported count can exceed the list
 * size, and then items repeat from the start.
 */
public class RecycleInventoryAdapter extends RecyclerView.Adapter<RecycleInventoryAdapter.Holder> {
    private int layoutResId = R.layout.layout_simple_gun_item;
    private List<Inventory> guns;
    /**
     * Count reported to RecyclerView. The constructor and updateInventory(list, len) may set it
     * above guns.size(); add, remove, clear and updateInventory(list) reset it to the list size.
     */
    private int length;
    private OnItemClickListener listener;
    private boolean isSelectableEnabled = true;
    private int selectedPosition = -1; //if (selectedPosition < 0) nothing selected

    public RecycleInventoryAdapter(List<Inventory> guns){
        this(guns, guns.size(), R.layout.layout_simple_gun_item);
    }

    public RecycleInventoryAdapter(List<Inventory> gunsList, int length, int layoutResId){
        // The list is kept as given, so add, remove, clear and updateInventory change the caller's
        // list too.
        guns = gunsList;
        this.length = length;
        this.layoutResId = layoutResId;
    }

    /**
     * Add Inventory to his list
     * @param inventory to be added
     */
    public void add(Inventory inventory){
        guns.add(inventory);
        length = guns.size();
        // Only the new last position is notified.
        notifyItemInserted(guns.size() - 1);
    }

    /**
     * clear Inventory list
     */
    public void clear(){
        guns.clear();
        length = guns.size();
        notifyDataSetChanged();
    }

    /**
     * Return actual list of Inventory items
     * @return list of Inventory
     */
    public List<Inventory> getGuns() {
        return guns;
    }

    /**
     * @param pos to take item from
     * @return  Inventory as a pos in list
     */
    public Inventory getItem(int pos){
        return guns.get(pos);
    }

    @Override
    public int getItemCount() {
        // An empty list has no rows to repeat, whatever the count.
        return guns.isEmpty() ? 0 : length;
    }

    /**
     * Get selected Inventory  if selected
     * @return selected Inventory or null
     */
    public Inventory getSelectedItem(){
        // Returns null while selectedPosition is negative.
        return selectedPosition >= 0 ? getItem(selectedPosition) : null;
    }

    /**
     *
     * @return position of selected item
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Wraps the position into the list range when the count exceeds the list size: with 5
        // items, position 12 binds item 2.
        int size = guns.size();
        while(position >= size){
            position -= size;
        }
        // The highlight compares the wrapped index with selectedPosition.
        holder.inject(guns.get(position), position == selectedPosition);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    /**
     * release references, like link to listener
     */
    public void release(){
        // Clicks still change the selection afterwards, but no listener is called.
        listener = null;
    }

    /**
     * Remove Inventory item from list
     * @param pos position to remove
     * @return removed Inventory or null if was problem with has item from this pos
     */
    public Inventory remove(int pos){
        // Out-of-range positions return null and leave the list and count unchanged.
        if (pos < 0 || pos >= guns.size())
            return null;

        Inventory inventory = guns.remove(pos);
        length = guns.size();
        notifyItemRemoved(pos);
        return inventory;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Set OnItemClickListener object
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        isSelectableEnabled = selectable;
    }

    /**
     * Set selected item to this pos, if not valid value and was selected, then previous item will not be  selected
     */
    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        // A full refresh rebinds both the old and the new selected row. Any value is accepted; a
        // negative one clears the selection.
        notifyDataSetChanged();
    }

    /**
     * Update all list of Inventory. Also change items length
     * @param inventories to replase last
     */
    public void updateInventory(List<Inventory> inventories){
        guns.clear();
        guns.addAll(inventories);
        // The count follows the new list size, which ends any repetition.
        length = inventories.size();
        notifyDataSetChanged();
    }

    /**
     * Update all list of Inventory, length == len
     * @param inventories new list of Inventory, length could be changed
     * @param len items length - how many times show items
     */
    public void updateInventory(List<Inventory> inventories, int len){
        guns.clear();
        guns.addAll(inventories);
        // len may exceed the list size; positions past the end wrap to the start.
        length = len;
        notifyDataSetChanged();
    }

    //===============================================
    //Holder==========================================

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView title;
        View statTrack;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.text);
            statTrack = itemView.findViewById(R.id.stattrack);
            itemView.setOnClickListener(this);
        }

        void inject(Inventory inventory, boolean isSelected){
            if (inventory == null)
                return;

            Picasso.with(itemView.getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(image);
            title.setText(inventory.getType().name.replace(" | ", "\n"));
            if (inventory.getType().quality == GunQuality.WHITE){
                title.setBackgroundResource(inventory.getType().quality.color2);
            }else{
                title.setBackgroundResource(inventory.getType().quality.color1);
            }
            statTrack.setVisibility(inventory.isStatTrack ? View.VISIBLE : View.GONE);
            // The highlight shows only if the row is selected and selection is enabled.
            // setSelectable does not refresh rows itself.
            if (isSelected && isSelectableEnabled)
                itemView.setBackgroundResource(R.drawable.selected_item_background);
            else
                itemView.setBackgroundResource(R.drawable.background_shadow);
        }

        @Override
        public void onClick(View v) {
            // A repeated row selects its item's index in the list, as onBindViewHolder wraps it.
            int pos = getAdapterPosition() % guns.size();
            // Clicking the already selected row does nothing. The listener fires only on a change,
            // after the rows are refreshed.
            if (pos != selectedPosition){
                setSelectedPosition(pos);

                if (listener != null){
                    listener.onClicked(pos);
                }
            }
        }

    }

    public interface OnItemClickListener{
        void onClicked(int pos);
    }
}
