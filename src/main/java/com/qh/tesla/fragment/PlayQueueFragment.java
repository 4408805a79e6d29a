/*
 * Shows an album's media list as a full-width dialog anchored to the bottom and sized to 60% of
 * the screen height. The album, the current item's path and the starting loop flag come from the
 * arguments list, vid and loop. The item whose data path equals vid is drawn in the highlight
 * colour, and downloaded items show an extra label. Tapping the loop icon flips the flag and
 * reports it through the optional QueueListener; tapping a row reports its position the same way
 * and closes the dialog.
 */
package com.qh.tesla.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.bean.AlbumSer;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.TimeUtil;
import com.qh.tesla.widget.DividerItemDecoration;

import java.util.ArrayList;

/**
 * Uses the activity field inherited from AttachDialogFragment as context for the layout manager,
 * inflater and window sizing.
 */
public class PlayQueueFragment extends AttachDialogFragment {

    private TextView titleView;
    private TextView dateView;
    private TextView tagView;
    private TextView dismissView;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private QueueListener queueListener;

    private ArrayList<MediaPub> mediaList = new ArrayList<MediaPub>();
    private int index = 0;
    private AlbumSer album;
    private LinearLayoutManager layoutManager;
    private ImageView loopImageView;
    private TextView loopTextView;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Mirrors the loop icon: true shows the single-loop icon and false the all-loop one. It is set
     * from the arguments in onCreateView.
     */
    private boolean loop = false;
    /**
     * Path taken from the vid argument and compared with each item's data path to choose the
     * highlight.
     */
    private String currentPath;
    private MediaPub currentMedia;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen dialog style; onStart then shrinks the window to 60% of the screen height.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen);
    }

    public void setQueueListener(QueueListener listener) {
        queueListener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title and pins the window to the bottom centre before the content is
        // inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View view = inflater.inflate(R.layout.fragment_queue, container);

        titleView = (TextView) view.findViewById(R.id.playlist_title);
        dateView = (TextView) view.findViewById(R.id.playlist_date);
        dismissView = (TextView) view.findViewById(R.id.playlist_dismiss);
        dismissView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.play_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        loopTextView = (TextView) view.findViewById(R.id.playlist_loop_tv);
        loopImageView = (ImageView) view.findViewById(R.id.playlist_loop);
        loopImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the icon for the new state before flipping the flag; when loop was false,
                // the single-loop icon is set and loop becomes true.
                if (loop) {
                    loopTextView.setText("");
                    loopImageView.setImageResource(R.drawable.icon_music_all_loop);
                } else {
                    loopImageView.setImageResource(R.drawable.icon_music_single_loop);
                    loopTextView.setText("");
                }
                loop = !loop;
                if (queueListener != null) {
                    queueListener.onLoopChanged(loop);
                }
            }
        });

        tagView = (TextView) view.findViewById(R.id.playlist_tag);
        // The caller must supply a serializable AlbumSer under list and a path under vid; loop
        // defaults to false when absent.
        album = (AlbumSer) getArguments().getSerializable("list");
        currentPath = getArguments().getString("vid");
        loop = getArguments().getBoolean("loop");
        if (loop) {
            loopTextView.setText("");
            loopImageView.setImageResource(R.drawable.icon_music_single_loop);
        } else {
            loopTextView.setText("");
            loopImageView.setImageResource(R.drawable.icon_music_all_loop);
        }

        // Copies the album's medias into the list; the adapter, title and date are set only when
        // the list is non-empty.
        mediaList.addAll(album.getMedias());
        if (mediaList != null && mediaList.size() > 0) {
            adapter = new PlaylistAdapter(mediaList);
            recyclerView.setAdapter(adapter);
            itemDecoration = new DividerItemDecoration(activity, 1);

            titleView.setText(album.getName());
            // Needs at least six characters: yearsMonth is split after four, for example 201905
            // into 2019 and 05, and the parts are joined for display.
            if (!TextUtils.isEmpty(album.getYearsMonth()) && album.getYearsMonth().length() >= 6) {
                dateView.setText(album.getYearsMonth().substring(0, 4) + "" + album.getYearsMonth().substring(4) + "");
            } else {
                dateView.setText("");
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Full width and 60% of the display height, so a 1920 px display gives 1152 px; outside
        // touches dismiss the dialog.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6));
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Holds the list passed in, which is the fragment's own mediaList, by reference.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MediaPub> items = new ArrayList<MediaPub>();

        public PlaylistAdapter(ArrayList<MediaPub> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.fragment_playqueue_item, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Also records the bound item in the fragment's currentMedia field.
            currentMedia = items.get(position);

            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.nameView.setText(items.get(position).getName());
            viewHolder.timeView.setText(TimeUtil.formatClock(items.get(position).getDuration()));

            // The extra label is shown only for items MediaDbManager reports as downloaded by
            // getMedPubId.
            if (MediaDbManager.getInstance().isDownloaded(currentMedia.getMedPubId())) {
                viewHolder.artistView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.artistView.setVisibility(View.GONE);
            }

            // currentPath is the receiver of equals, so the vid argument must be present.
            if (currentPath.equals(currentMedia.getDataPath())) {
                viewHolder.nameView.setTextColor(getActivity().getResources().getColor(R.color.tv_shadow_select));
            } else {
                viewHolder.nameView.setTextColor(getActivity().getResources().getColor(R.color.text_color_new));
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameView;
            TextView timeView;
            TextView artistView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.play_list_musicname);
                artistView = (TextView) itemView.findViewById(R.id.play_list_artist);
                timeView = (TextView) itemView.findViewById(R.id.play_list_time);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The adapter position is passed on as it is, and the dialog then closes whether
                // or not a listener is set.
                int position = getAdapterPosition();
                if (queueListener != null) {
                    queueListener.onItemClick(position);
                }
                dismiss();
            }
        }
    }

    /**
     * Set with setQueueListener; both calls are skipped when no listener is set.
     */
    public interface QueueListener {

        void onLoopChanged(boolean loop);

        void onItemClick(int position);
    }

}
