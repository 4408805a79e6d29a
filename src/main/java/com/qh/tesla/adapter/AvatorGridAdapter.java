/*
 * Shows six avatar check boxes whose backgrounds switch between a plain and a checked drawable
 * depending on whether the row's position equals the selected index. A tap reports the position to
 * the listener but does not move the highlight; that happens only when setSelectedIndex stores a
 * new index and redraws every row. The listener must be set before the first tap, because the
 * click handler calls it without a null check.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.qh.tesla.R;

public class AvatorGridAdapter extends RecyclerView.Adapter<AvatorGridAdapter.ItemViewHolder> {

    public static class ItemViewHolder extends RecyclerView.ViewHolder  {
        private CheckBox avatarCheckBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarCheckBox = (CheckBox) itemView.findViewById(R.id.item_avatar);
        }

    }

    public interface AvatarSelectListener{
        void  onAvatarSelected (int position);
    }

    private Context context;
    /**
     * Defaults to 0, so the first avatar shows as checked until setSelectedIndex is called.
     */
    private int selectedIndex;


    public AvatorGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.avator_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // The listener is read when the tap happens, so setting it after binding still works, but
        // a tap while it is null throws NullPointerException.
        holder.avatarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onAvatarSelected(position);
            }
        });

        // With selectedIndex 2, position 2 gets headphoto3_check and positions 0, 1, 3, 4 and 5
        // get their plain drawables.
        if (selectedIndex == position) {
            switch (position) {
                case 0:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto1_check);
                    break;
                case 1:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto2_check);
                    break;
                case 2:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto3_check);
                    break;
                case 3:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto4_check);
                    break;
                case 4:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto5_check);
                    break;
                case 5:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto6_check);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto1);
                    break;
                case 1:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto2);
                    break;
                case 2:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto3);
                    break;
                case 3:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto4);
                    break;
                case 4:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto5);
                    break;
                case 5:
                    holder.avatarCheckBox.setBackgroundResource(R.drawable.headphoto6);
                    break;
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds all rows so both the old and the new selection redraw; an index
     * outside 0 to 5 leaves all six plain.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    private AvatarSelectListener itemClickListener;

    public void setItemClickListener(AvatarSelectListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Fixed at six to match the six cases handled in onBindViewHolder.
        return 6;
    }
}
