/*
 * Shows media search results as a list that newInstance stores in the fragment arguments under
 * "searchMedia". onCreateView reads the list back: a non-empty list gets a MusicAdapter and hides
 * result_layout, while an empty list or missing arguments show result_layout. Each row shows the
 * media name, a rounded cover with a loading placeholder, and a video or music icon chosen by
 * type. Tapping a row with the network available copies the MediaEntity's fields into a new
 * MediaPub and hands it to MediaPlayManager, which then starts playback.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.d.d.a.d_2;
import com.qh.tesla.R;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.ArrayList;

import ralrono.th.greeandao.MediaEntity;

/**
 *   音乐/视频搜索结果
 *
 */

public class SearchMediaFragment extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MusicAdapter adapter;
    /**
     * Assigned once in onCreateView from the arguments and passed by reference to the adapter.
     */
    private ArrayList<MediaEntity> mediaList;
    private LinearLayout resultLayout;
    private RoundedCornersTransform cornerTransform;

    /**
     * The "searchMedia" key must match the one read in onCreateView.
     */
    public static SearchMediaFragment newInstance(ArrayList<MediaEntity> mediaList) {

        Bundle args = new Bundle();
        args.putSerializable("searchMedia", mediaList);
        SearchMediaFragment fragment = new SearchMediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One rounded-corner transform with radius 6 is created per fragment and shared by all
        // rows.
        cornerTransform = new RoundedCornersTransform(getContext(), 6);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.recylerview, container, false);
        recyclerView = (RecyclerView)contentView.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        resultLayout = (LinearLayout)contentView.findViewById(R.id.result_layout);
        if (getArguments() != null) {
            mediaList = (ArrayList<MediaEntity>)getArguments().getSerializable("searchMedia");
            // An empty list leaves result_layout visible and sets no adapter, so the RecyclerView
            // shows no rows.
            if (mediaList.size() > 0) {
                resultLayout.setVisibility(View.GONE);
                adapter = new MusicAdapter(mediaList);
                recyclerView.setAdapter(adapter);
            } else {
                resultLayout.setVisibility(View.VISIBLE);
            }
        } else {
            resultLayout.setVisibility(View.VISIBLE);
        }



        return contentView;
    }



    public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MediaEntity> mediaList;

        public MusicAdapter(ArrayList<MediaEntity> mediaList) {
            this.mediaList = mediaList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ListItemViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.search_result_media_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MediaEntity media = mediaList.get(position);
            ListItemViewHolder itemHolder = (ListItemViewHolder) holder;
            itemHolder.titleText.setText(media.getName());
            // The medialoading drawable is shown until the cover finishes loading, and the shared
            // transform rounds its corners.
            com.bumptech.glide.Glide.with(getActivity()).load(media.getPictureUrl()).transform(new d_2[]{cornerTransform})
                    .placeholder(R.drawable.medialoading)
                    .into(itemHolder.coverImage);
            // Type 0 selects the video icon, and any other type value selects the music icon.
            if (mediaList.get(position).getType() == 0) {
                itemHolder.typeIcon.setImageResource(R.drawable.icon_media_video);
            } else {
                itemHolder.typeIcon.setImageResource(R.drawable.icon_media_music);
            }
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return mediaList != null ? mediaList.size() : 0;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            TextView titleText;
            ImageView coverImage;
            ImageView typeIcon;

            ListItemViewHolder(View v) {
                super(v);
                titleText = (TextView)v.findViewById(R.id.search_media_title);
                coverImage = (ImageView)v.findViewById(R.id.search_media_img);
                typeIcon = (ImageView)v.findViewById(R.id.search_media_type);
                // A tap anywhere on the row runs playMedia.
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                playMedia();
            }

            private void playMedia() {
                // Offline, a tap shows a dismissable prompt and returns, so nothing is sent to the
                // player.
                if (!DeviceUtil.isNetworkAvailable()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("系统提示")
                            .setMessage("请打开网络连接")
                            .setPositiveButton("确定", new
                                    DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                    return;
                }

                // getAdapterPosition maps the tapped row to its entry in mediaList.
                MediaEntity mediaEntity = mediaList.get(this.getAdapterPosition());
                MediaPub mediaPub = new MediaPub();
                mediaPub.setId(mediaEntity.getMediaId());
                mediaPub.setMedPubId(mediaEntity.getMedPubId());
                // The vid value fills both dataPath and originUrl.
                mediaPub.setDataPath(mediaEntity.getVid());
                mediaPub.setCopyright(mediaEntity.getCopyright());
                mediaPub.setName(mediaEntity.getName());
                mediaPub.setDescription(mediaEntity.getDescription());
                mediaPub.setDuration(mediaEntity.getDuration());
                mediaPub.setAlbumId(mediaEntity.getAlbumId());
                mediaPub.setType(mediaEntity.getType());
                mediaPub.setPictureUrl(mediaEntity.getPictureUrl());
                mediaPub.setTimeUpdated(mediaEntity.getTimeUpdated());
                mediaPub.setOriginUrl(mediaEntity.getVid());
                // The album-level version and year-month of the entity become the MediaPub's
                // version and yearMonth.
                mediaPub.setVersion(mediaEntity.getAlbumVersion());
                mediaPub.setYearMonth(mediaEntity.getAlbumYearMonth());
                // The media is set on the manager before startPlayback is called on the instance
                // returned by getInstance.
                MediaPlayManager.getInstance(getActivity()).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(getActivity()).startPlayback();

            }



        }
    }
}
