/*
 * Builds a list in which each row is one Recommend: a section label derived from its version text
 * and gift value, a "more" link, and a nested two-column grid of up to four of its media. The
 * outer adapter binds rows and gives each row's grid a fresh MediaItemAdapter holding the row
 * index, which reads the same recommends list through that index. Clicks on "more", thumbnails,
 * collect icons and download icons all go to the single OnRecommendListener set by setListener.
 * Collected and downloaded state are read from the AppContext and MediaDbManager singletons at
 * bind time.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.Recommend;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.ChildStageUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.GridSpacingItemDecoration;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.List;

public class OneRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Recommend> recommends;
    private Context context;
    private OnRecommendListener listener;
    private RoundedCornersTransform imageHelper;


    /**
     * The rounded-corner transform, built with argument 5, is created once and shared by every
     * thumbnail load in the nested grids.
     */
    public OneRecycleAdapter(List<Recommend> recommends, Context context) {
        this.recommends = recommends;
        this.context = context;
        this.imageHelper = new RoundedCornersTransform(context, 5);
    }

    public void setListener(OnRecommendListener listener) {
        this.listener = listener;
    }

    /**
     * Position pairs passed back give the recommend row index first and the media index within
     * that row second.
     */
    public interface OnRecommendListener {
        void onMediaClick(MediaPub mediaPub);

        void onCollectClick(MediaPub mediaPub, int position1, int position2);

        void onMoreClick(String name, int giftType);

        void onDownloadClick(MediaPub mediaPub, int recommPosition, int mediaPosition);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HolderType(LayoutInflater.from(parent.getContext()).inflate(R.layout.onerecycle_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HolderType) holder, position);
    }

    @Override
    public int getItemCount() {
        return recommends.size();
    }


    private void bindHolder(HolderType holder, int position) {
        // The label is chosen in three tiers: one exact version string, versions containing a
        // fixed marker, and all others. Within each tier, a gift value of 0 picks one suffix and
        // any other value picks the second.
        String version = recommends.get(position).getVersion();

        if ("游客".equals(version)) {
            if (recommends.get(position).getGift() == 0) {
                holder.serialText.setText("体验专区");
            } else {
                holder.serialText.setText("体验专区 增值专区");
            }
        } else if (version.contains("体验版")) {
            if (recommends.get(position).getGift() == 0) {
                // Drops the last three characters of the version before appending the fixed text,
                // so the version must be at least three characters long.
                holder.serialText.setText(version.substring(0, version.length() - 3) + "申领包" + "-商品专区");
            } else {
                holder.serialText.setText(version.substring(0, version.length() - 3) + "申领包" + "-增值专区");
            }
        } else {
            if (recommends.get(position).getGift() == 0) {
                if (version.contains("月龄")) {
                    // The first five characters of an age-based version are looked up in the three
                    // AppConstants range lists. The checks are separate ifs, so when a prefix
                    // occurs in more than one list, the last matching list sets the text.
                    if (AppConstants.ageRangeDescA.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版启蒙系列" + "-商品专区");
                    if (AppConstants.ageRangeDescB.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版进阶系列" + "-商品专区");
                    if (AppConstants.ageRangeDescC.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版挑战系列" + "-商品专区");
                } else {
                    holder.serialText.setText(version + "-商品专区");
                }
            } else {
                if (version.contains("月龄")) {
                    if (AppConstants.ageRangeDescA.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版启蒙系列" + "-增值专区");
                    if (AppConstants.ageRangeDescB.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版进阶系列" + "-增值专区");
                    if (AppConstants.ageRangeDescC.contains(version.substring(0, 5)))
                        holder.serialText.setText("宝宝版挑战系列" + "-增值专区");
                } else {
                    holder.serialText.setText(version + "-增值专区");
                }
            }
        }

        // A primary color of 0 means none is set, so the divider keeps its layout background; any
        // other value is used as a resource id.
        int primaryColor = AppContext.getInstance().getPrimaryColor();
        if (primaryColor != 0) {
            holder.divider.setBackgroundResource(primaryColor);
        }

        // version and position are captured from this bind, so the click reports the row the
        // holder shows now.
        holder.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Age-based versions without the marker are reported by a series name chosen with
                // PhoneUtils.isInStage against the three ChildStageUtil stage lists. If no list
                // matches, the version with its last two characters dropped is sent instead.
                if (version.contains("月龄") && !version.contains("体验版")) {
                    String stage = "";
                    if (PhoneUtils.isInStage(version, ChildStageUtil.stages7To12)) {
                        stage = "启蒙系列";
                    } else if (PhoneUtils.isInStage(version, ChildStageUtil.stages13To24)) {
                        stage = "进阶系列";
                    } else if (PhoneUtils.isInStage(version, ChildStageUtil.stages25To35)) {
                        stage = "挑战系列";
                    } else {
                        stage = version.substring(0, version.length() - 2);
                    }
                    listener.onMoreClick(stage, recommends.get(position).getGift());

                } else {
                    // Returns early if the list has shrunk since this holder was bound and the
                    // captured position is past its end.
                    if (position > recommends.size() - 1) {
                        return;
                    }
                    listener.onMoreClick(version, recommends.get(position).getGift());
                }

            }
        });
        // A new GridLayoutManager is set on each bind, replacing the one left from any earlier row
        // this holder showed.
        holder.recyclerView.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));

        ViewGroup.LayoutParams layoutParams = holder.recyclerView.getLayoutParams();

        // Rows needed are the media count divided by two, rounded up. For example, 3 media leave
        // remainder 1, giving 3 / 2 + 1 = 2 rows; 4 give 2 rows, 1 gives 1 row, and 0 gives 0 rows
        // and a zero-height grid.
        int i = recommends.get(position).getMediaPubs().size() % 2;
        int lineCount;

        if (i == 0) {
            lineCount = recommends.get(position).getMediaPubs().size() / 2;
        } else {
            lineCount = recommends.get(position).getMediaPubs().size() / 2 + 1;
        }

        // Capped at two rows because the nested adapter shows at most four items in two columns.
        if (lineCount > 2) {
            lineCount = 2;
        }

        // Row height uses integer division on the width in dp. At 360 dp, 360 / 32 = 11, times 10
        // is 110, plus 22 gives 132 dp; that is converted to pixels before the 16-pixel gap is
        // added, and two rows double the result.
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        // row height: converted item height plus a fixed pixel gap
        int height = DeviceUtil.dipToPxByDensity(screenWidthDp / 32 * 10 + 22) + 16;
        layoutParams.height = lineCount * height;
        holder.recyclerView.setLayoutParams(layoutParams);


        // A fresh inner adapter is made on each bind with this row index, so the grid shows the
        // media of the row now bound.
        holder.recyclerView.setAdapter(new MediaItemAdapter(position));
    }

    public class HolderType extends RecyclerView.ViewHolder {
        private TextView moreText;
        private TextView serialText;
        private RecyclerView recyclerView;
        private View divider;

        public HolderType(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.home_recommend_recyclerView);
            // The decoration is added once here; adding it on every bind would stack the 12 dp
            // spacing each time the holder is reused.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DeviceUtil.dipToPxByDensity(12), false));
            serialText = (TextView) itemView.findViewById(R.id.home_serial_txt);
            divider = (View) itemView.findViewById(R.id.home_view);
            moreText = (TextView) itemView.findViewById(R.id.home_recommend_item_more);
        }
    }


    /**
     * Holds one nested grid cell. The download icon's layout drawable is saved so a reused cell
     * can be restored to it after showing the downloaded image.
     */
    private class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        private ImageView typeIcon;
        private ImageView collectionIcon;
        private ImageView downloadIcon;
        private Drawable downloadDefault;
        private TextView nameText;

        public MediaViewHolder(final View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.item_media_thumb);
            typeIcon = (ImageView) itemView.findViewById(R.id.item_media_type);
            collectionIcon = (ImageView) itemView.findViewById(R.id.item_media_collection);
            downloadIcon = (ImageView) itemView.findViewById(R.id.item_media_download);
            downloadDefault = downloadIcon.getDrawable();
            nameText = (TextView) itemView.findViewById(R.id.item_media_name);
            //重置高度
            int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
            // Thumb size comes from the screen width in dp. At 360 dp, the thumb is (360 - 36) / 2
            // = 162 dp wide and 162 * 10 / 16 = 101 dp tall, and both are converted to pixels.
            int width = (screenWidthDp - 36) / 2;
            int height = width * 10 / 16;
            ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
            layoutParams.width = DeviceUtil.dipToPxByDensity(width);
            layoutParams.height = DeviceUtil.dipToPxByDensity(height);
            thumb.setLayoutParams(layoutParams);
        }
    }

    private class MediaItemAdapter extends RecyclerView.Adapter {

        /**
         * Index of the recommend row this grid belongs to. The position parameter of
         * onBindViewHolder shadows it and is the media index, which bindMedia receives as
         * ctgposition.
         */
        private int position;

        public MediaItemAdapter(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMediaHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMedia((MediaViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // At most four media are shown per row, matching the two-row cap in bindHolder.
            if (recommends.get(position).getMediaPubs().size() > 4)
                return 4;
            else
                return recommends.get(position).getMediaPubs().size();
        }

        public MediaViewHolder createMediaHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.onerecycle_item_type, parent, false));
        }

        public void bindMedia(MediaViewHolder holder, final int ctgposition) {
            List<MediaPub> mediaPubs = recommends.get(position).getMediaPubs();
            final MediaPub mediaPub = recommends.get(position).getMediaPubs().get(ctgposition);
            // Stamps the row's version and year-month onto the media object itself, so listeners
            // receive them with it; this changes the shared list entry.
            mediaPub.setVersion(recommends.get(position).getVersion());
            mediaPub.setYearMonth(recommends.get(position).getYearsMonth());
            if (mediaPub.getType() == 0)
                holder.typeIcon.setImageResource(R.drawable.icon_home_video);
            else
                holder.typeIcon.setImageResource(R.drawable.icon_home_audio);
            holder.nameText.setText(mediaPub.getName());

            // Click handlers are attached only when a listener is already set at bind time; a
            // listener set later takes effect on the next bind.
            if (listener != null) {
                holder.collectionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCollectClick(mediaPub, position, ctgposition);
                    }
                });
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMediaClick(mediaPub);
                    }
                });

                holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDownloadClick(mediaPub, position, ctgposition);
                    }
                });
            }

            if (AppContext.getInstance().getCollectedMedPubIds().contains(mediaPub.getMedPubId())) {
                holder.collectionIcon.setImageResource(R.drawable.btn_home_collection_higtlight);
            } else {
                holder.collectionIcon.setImageResource(R.drawable.btn_home_collection_normal_blue);
            }

            //判断是否已经下载
            if (MediaDbManager.getInstance().isDownloaded(mediaPub.getMedPubId())) {
                holder.downloadIcon.setImageResource(R.drawable.btn_home_downloaded_blue);
                // A downloaded item's icon is disabled. The else branch restores the saved
                // drawable and re-enables the icon, which reused holders need.
                holder.downloadIcon.setEnabled(false);
            } else {
                holder.downloadIcon.setImageDrawable(holder.downloadDefault);
                holder.downloadIcon.setEnabled(true);
            }

            // Glide shows the placeholder while loading and applies the shared rounded-corner
            // transform.
            Glide.with(context)
                    .load(mediaPub.getPictureUrl())
                    .placeholder(R.drawable.medialoading)
                    .transform(imageHelper)
                    .into(holder.thumb);
        }
    }


}
