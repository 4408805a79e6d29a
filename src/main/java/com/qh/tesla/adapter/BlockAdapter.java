/*
 * Shows a row of block buttons, one per name in the names list, each drawn with a checked or
 * unchecked image depending on whether its name equals selectedName. Each known name maps to its
 * own pair of drawables; a selected name outside that set gets an experience image chosen from the
 * app-wide age selection, and an unselected one falls back to the child drawable. A tap reports
 * the row's name to the listener when one is set. The names list starts empty, so a new adapter
 * shows no rows.
 */
package com.qh.tesla.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.ViewHolder> {

    public interface BlockSelectListener {
        void onBlockSelected(String blockName);
    }

    /**
     * May stay null; rows are then bound without a click handler.
     */
    private BlockSelectListener itemClickListener;

    public BlockAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_item,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // selectedName must not be null since equals is called on it. For example, when
        // selectedName is "星空版" that row gets btn_star_checked, while a "星空版" row that is not
        // selected gets btn_star.
        if (selectedName.equals(names.get(position))) {
            // Names are matched by exact string equality, so a name with any other spelling or
            // spacing falls through to the last branch.
            if (names.get(position).equals("成长版")) {
                holder.imageView.setImageResource(R.drawable.btn_growup_checked);
            } else if (names.get(position).equals("彩虹版")) {
                holder.imageView.setImageResource(R.drawable.btn_rainbow_check);
            } else if (names.get(position).equals("进阶系列")) {
                holder.imageView.setImageResource(R.drawable.btn_jingjie_checked);
            } else if (names.get(position).equals("快乐版")) {
                holder.imageView.setImageResource(R.drawable.btn_happy_checked);
            } else if (names.get(position).equals("启蒙系列")) {
                holder.imageView.setImageResource(R.drawable.btn_qimeng_checked);
            } else if (names.get(position).equals("挑战系列")) {
                holder.imageView.setImageResource(R.drawable.btn_chanllege_checked);
            } else if (names.get(position).equals("星空版")) {
                holder.imageView.setImageResource(R.drawable.btn_star_checked);
            } else if (names.get(position).equals("学习版")) {
                holder.imageView.setImageResource(R.drawable.btn_study_checked);
            } else if (names.get(position).equals("幼幼版")) {
                holder.imageView.setImageResource(R.drawable.btn_child_checked);
            }else if (names.get(position).equals("体验专区")) {
                AppContext.getInstance().getPrimaryColor();
                holder.imageView.setImageResource(R.drawable.btn_tourist_checked_blue);
            } else {
                // Any other selected name gets its image from bindExperienceImage; if no age is
                // selected or its label matches no case, no image is set and a recycled view keeps
                // its old drawable.
                bindExperienceImage(holder, true);
            }
        } else {
            if (names.get(position).equals("成长版")) {
                holder.imageView.setImageResource(R.drawable.btn_growup);
            } else if (names.get(position).equals("彩虹版")) {
                holder.imageView.setImageResource(R.drawable.btn_rainbow);
            } else if (names.get(position).equals("进阶系列")) {
                holder.imageView.setImageResource(R.drawable.btn_advanced_highlight);
            } else if (names.get(position).equals("快乐版")) {
                holder.imageView.setImageResource(R.drawable.btn_happy);
            } else if (names.get(position).equals("启蒙系列")) {
                holder.imageView.setImageResource(R.drawable.btn_qimeng);
            } else if (names.get(position).equals("挑战系列")) {
                holder.imageView.setImageResource(R.drawable.btn_challenge);
            } else if (names.get(position).equals("星空版")) {
                holder.imageView.setImageResource(R.drawable.btn_star);
            } else if (names.get(position).equals("学习版")) {
                holder.imageView.setImageResource(R.drawable.btn_study);
            } else if (names.get(position).equals("幼幼版")) {
                holder.imageView.setImageResource(R.drawable.btn_child);
            } else if (names.get(position).equals("体验专区")) {
                AppContext.getInstance().getPrimaryColor();
                // The unselected experience-zone row has its image cleared rather than given an
                // unchecked drawable.
                holder.imageView.setImageDrawable(null);
            } else {
                // Unknown names that are not selected reuse the child drawable, unlike the
                // selected case, which looks up the age selection.
                holder.imageView.setImageResource(R.drawable.btn_child);
            }
        }

        // Rows get a tap handler only when a listener is set.
        if (itemClickListener != null) {
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the name at the position captured at bind time.
                    itemClickListener.onBlockSelected(names.get(position));
                }
            });
        }
    }

    /**
     * Picks one of nine drawable pairs by matching the age label of AppContext's age selection,
     * with isChecked choosing the checked or the normal image. For example, label "3-4岁体验版" with
     * isChecked true gives btn_experience_checked5. Within this class it is only called with true.
     */
    private void bindExperienceImage(final ViewHolder holder, boolean isChecked) {
        if (AppContext.getInstance().getAgeSelect() != null) {
            // A switch on a String throws NullPointerException if getAge returns null, and a label
            // that matches no case sets nothing.
            switch (AppContext.getInstance().getAgeSelect().getAge()) {
                case "7-12月龄体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked1);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal1);
                    }
                    break;
                case "13-24月龄体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked2);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal2);
                    }
                    break;
                case "25-35月龄体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked3);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal3);
                    }
                    break;
                case "2-3岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked4);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal4);
                    }
                    break;
                case "3-4岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked5);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal5);
                    }
                    break;
                case "4-5岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked6);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal6);
                    }
                    break;
                case "5-6岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked7);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal7);
                    }
                    break;
                case "6-7岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked8);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal8);
                    }
                    break;
                case "7-8岁体验版":
                    if (isChecked) {
                        holder.imageView.setImageResource(R.drawable.btn_experience_checked9);
                    } else {
                        holder.imageView.setImageResource(R.drawable.btn_experience_normal9);
                    }
                    break;
            }
        }
    }


    @Override
    public int getItemCount() {
        // One row per entry in names.
        return this.names.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.item_block_iv);
        }
    }

    /**
     * Row order and count come from this list; it starts empty.
     */
    private List<String> names = new ArrayList<String>();
    /**
     * Compared with each row name to decide which row is drawn checked.
     */
    private String selectedName = "";
}
