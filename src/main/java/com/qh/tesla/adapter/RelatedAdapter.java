/*
 * Lists versions in a RecyclerView, labelling each row with its version name plus an age range for
 * known names. A check icon marks the row matching the initial or the user-selected version, and
 * every row gets a background drawable chosen from the app's primary color. Tapping a checked row
 * reports null to the listener, and tapping any other row reports that row's VersionBean.
 * clearSelection and updateBgResource change shared state and refresh every row; the initial
 * version stays checked after clearSelection.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.VersionBean;
import com.qh.tesla.util.DeviceUtil;

import java.util.List;

public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.ViewHolder> {
    private Context context;
    private List<VersionBean> versions;
    private VersionSelectListener listener;
    private String initialVersion; //初始版本，与之相同的条目显示勾选标记，点选时回调null
    private String selectedVersion; //用户选择的版本，与之相同的条目也显示勾选标记，点选时回调null
    /**
     * Drawable id applied to every row's container; it starts at 0 until the constructor runs
     * updateBgResource.
     */
    private int bgResource;

    public RelatedAdapter(Context context, List<VersionBean> versions, VersionSelectListener listener, String initialVersion, String selectedVersion) {
        this.context = context;
        this.versions = versions;
        this.listener = listener;
        this.initialVersion = initialVersion;
        this.selectedVersion = selectedVersion;
        // Called here so bgResource holds a real drawable before the first bind.
        updateBgResource();
    }

    public interface VersionSelectListener {
        void onVersionSelected(VersionBean version);
    }

    /**
     * 清除用户选择的版本。
     */
    public void clearSelection() {
        // Only the user's choice is dropped; initialVersion is untouched, so its row keeps the
        // check mark.
        selectedVersion = "";
        notifyDataSetChanged();
    }

    public void updateBgResource() {
        // Ids 0 and colorPrimary give blue, and any id not matched below also stays blue because
        // currentBg starts as blue_bg.
        int colorId = AppContext.getInstance().getPrimaryColor();
        int currentBg = R.drawable.blue_bg;
        if (colorId == R.color.colorPrimary || colorId == 0) {
            currentBg = R.drawable.blue_bg;
        } else if (colorId == R.color.yellow) {
            currentBg = R.drawable.yellow_bg;
        } else if (colorId == R.color.pink) {
            currentBg = R.drawable.pink_bg;
        } else if (colorId == R.color.orange) {
            currentBg = R.drawable.orange_bg;
        } else if (colorId == R.color.green) {
            currentBg = R.drawable.green_bg;
        }
        // Rows are rebound only when the drawable actually changes, so repeated calls under the
        // same theme cost nothing.
        if (currentBg != bgResource) {
            bgResource = currentBg;
            notifyDataSetChanged();
        }
    }

    @Override
    public RelatedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_item, parent, false);

        LinearLayout root = (LinearLayout) itemView.findViewById(R.id.ll_total);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
        // Row height scales with screen width: 1080 px wide gives 144 px and 720 px gives 96 px.
        // Multiplying before dividing keeps integer precision, since 144 / 1080 alone is 0.
        layoutParams.height = DeviceUtil.getScreenWidth(AppContext.getInstance()) * 144 / 1080;
        root.setLayoutParams(layoutParams);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RelatedAdapter.ViewHolder holder, final int position) {
        holder.container.setBackgroundResource(bgResource);
        // Only the displayed text gets the age suffix; the check test and the listener below use
        // the raw getVersionStr value.
        String versionStr = versions.get(position).getVersionStr();
        if ("幼幼版".equals(versionStr)) {
            versionStr = "幼幼版(2-3岁)";
        } else if ("快乐版".equals(versionStr)) {
            versionStr = "快乐版(3-4岁)";
        } else if ("成长版".equals(versionStr)) {
            versionStr = "成长版(4-5岁)";
        } else if ("学习版".equals(versionStr)) {
            versionStr = "学习版(5-6岁)";
        } else if ("彩虹版".equals(versionStr)) {
            versionStr = "彩虹版(6-7岁)";
        } else if ("星空版".equals(versionStr)) {
            versionStr = "星空版(7-8岁)";
        }
        holder.versionText.setText(versionStr);

        // A row is checked when its raw version string equals selectedVersion or initialVersion; a
        // null value on either side is skipped.
        if ((selectedVersion != null && selectedVersion.equals(versions.get(position).getVersionStr()))
                || (initialVersion != null && initialVersion.equals(versions.get(position).getVersionStr()))) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
            // Each bind sets a fresh click listener, replacing the one left from the holder's
            // previous position when holders are recycled.
            holder.versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVersionSelected(null);
                    }
                }
            });
        } else {
            holder.checkedIcon.setVisibility(View.INVISIBLE);
            holder.versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the bean at the position captured when this row was bound.
                        listener.onVersionSelected(versions.get(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // versions must not be null here; there is no null guard.
        return versions.size();
    }

    /**
     * Holds the container, label and check icon, each looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView versionText;
        private ImageView checkedIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_total);
            versionText = ((TextView) itemView.findViewById(R.id.item_related_tv));
            checkedIcon = (ImageView) itemView.findViewById(R.id.iv_checked);
        }
    }

}
