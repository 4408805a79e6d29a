/*
 * Splits a list of album media into pages of eight, each page a ViewPager view holding a
 * four-column RecyclerView grid. instantiateItem sizes the grid for one or two rows from the list
 * size and page index. It then gives the grid a MediaGridAdapter bound to that page, which maps
 * each cell to list index page * 8 + position. No pager state is saved or restored, and every page
 * is rebuilt on a data change.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qh.tesla.R;
import com.qh.tesla.bean.AlbumSerMedia;
import com.qh.tesla.util.DeviceUtil;

import java.util.List;

public class PageViewAdapter extends PagerAdapter {

    private List<AlbumSerMedia> albums;
    private Context context;
    private LayoutInflater inflater;
    private int pageSize;

    public PageViewAdapter(Context context, List<AlbumSerMedia> medias) {
        super();
        this.context = context;
        this.albums = medias;
        pageSize = 8;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Ceiling division: 20 albums give (20 + 7) / 8 = 3 pages, and an empty list gives 0.
        return (albums.size() + pageSize - 1) / pageSize;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.view_media_item, container, false);
        RecyclerView mediaGrid = (RecyclerView) view.findViewById(R.id.item_media_recyclerview);
        mediaGrid.setLayoutManager(new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false));

        ViewGroup.LayoutParams layoutParams = mediaGrid.getLayoutParams();

        int lineCount = 2;

        // Fewer than 5 items fit one row of four, and 5 to 7 items need two rows. For longer lists
        // only the last page can be short. With 20 albums, page 2 has end 24, 24 % 20 = 4 and 8 -
        // 4 = 4 items, so it gets one row; earlier pages keep the default of two.
        if (albums.size() < 5) { //1行
            lineCount = 1;
        } else if (albums.size() < 8) {
            lineCount = 2;
        } else {
            int end = (position + 1) * pageSize;

            if (end >= albums.size()) {
                int i = end % (albums.size());
                if (pageSize - i <= 4) {
                    lineCount = 1;
                } else {
                    lineCount = 2;
                }
            }
        }

        int screenWidth = DeviceUtil.getDisplayMetrics().widthPixels;//屏幕宽度

        // Each cell is taken as a square a quarter of the screen wide. The grid height is the rows
        // of that size plus the padding between rows and one margin; at 1080 pixels wide, two rows
        // give 540 pixels plus one padding and the margin.
        int imgW = screenWidth / 4;
        int padding = DeviceUtil.dipToPxByDensity(10);
        int margin = DeviceUtil.dipToPxByDensity(20);
        //重置高度
        int height = lineCount * imgW + (lineCount - 1) * padding + margin;
        layoutParams.height = height;
        mediaGrid.setLayoutParams(layoutParams);


        mediaGrid.setAdapter(new MediaGridAdapter(position));

        container.addView(view);
        return view;
    }

    private class MediaGridAdapter extends RecyclerView.Adapter {

        private int page;

        public MediaGridAdapter(int page) {
            this.page = page;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A list of eight or fewer items fits on a single page, shown whole.
            if (albums.size() <= pageSize) {
                return albums.size();
            }

            // On the last page, the remainder of end over the list size is the number of empty
            // cells. With 20 albums, page 2 has end 24 and remainder 4, so it holds 4 items; a
            // remainder of 0 means a full page. This relies on the last page's end exceeding the
            // list size by less than the size itself.
            int end = (page + 1) * pageSize;
            if (end >= albums.size()) {
                int i = end % (albums.size());
                if (i == 0) {
                    return pageSize;
                } else {
                    return pageSize - i;
                }
            }
            return 8;
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_recycle_item, parent, false));
        }

        public void bindItem(final ItemViewHolder holder, final int position) {
            // Converts the in-page position to a list index; for example, page 2, cell 3 reads
            // album 19.
            AlbumSerMedia media = albums.get(position + page * pageSize);
            holder.name.setText(media.getName());

            Glide.with(context)
                    .load(media.getPictureUrl())
                    .placeholder(R.drawable.medialoading)
                    .into(holder.image);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private ImageView image;

            public ItemViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.media_item_img);
                name = (TextView) itemView.findViewById(R.id.media_item_tv);
            }

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and recreate every page on notifyDataSetChanged,
        // so row counts and grids are recomputed from the current list.
        return POSITION_NONE;
    }

    /**
     * State is neither saved nor restored, and pages are rebuilt from albums.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }


}
