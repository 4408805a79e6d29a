/*
 * Shows album search results as a vertical list, reading the result list from the fragment
 * arguments that newInstance stores. onCreateView reads that list back: a non-empty list gets an
 * AlbumAdapter and hides result_layout, while missing arguments or an empty list show
 * result_layout and leave the list without an adapter. Each row shows the album name and
 * year-month, plus a rounded cover taken from the picture URL of the first media the database
 * returns for that album. Offline that is the downloaded media; online it is all of the album's
 * media. Tapping a row requires the network and then opens a HomePopup over the album's media at a
 * start index found from the album record.
 */
package com.qh.tesla.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.widget.HomePopup;

import java.util.ArrayList;
import java.util.List;

import ralrono.th.greeandao.TbAlbum;
import ralrono.th.greeandao.MediaEntity;

/**
 * 搜索合集列表
 *
 */

public class SearchAlbumFragment extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AlbumAdapter adapter;
    /**
     * Set once in onCreateView from the arguments, and the same list reference is handed to the
     * adapter.
     */
    private ArrayList<TbAlbum> albums;
    private LinearLayout resultLayout;
    /**
     * Assigned in onAttach and used by Glide and HomePopup, so binding rows and handling clicks
     * rely on the fragment being attached.
     */
    private Context context;
    /**
     * Built once in onCreate with radius 6 and reused for every cover load.
     */
    private RoundedCornersTransform cornerTransform;

    /**
     * Stores the list under "searchAlbum" as a Serializable, and onCreateView reads it back with
     * the same key, so the two keys must stay equal.
     */
    public static SearchAlbumFragment newInstance(ArrayList<TbAlbum> albums) {

        Bundle args = new Bundle();
        args.putSerializable("searchAlbum", albums);
        SearchAlbumFragment fragment = new SearchAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getContext() already returns the host here.
        cornerTransform = new RoundedCornersTransform(getContext(), 6);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.recylerview, container, false);
        recyclerView = (RecyclerView)contentView.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        resultLayout = (LinearLayout)contentView.findViewById(R.id.result_layout);
        if (getArguments() != null) {
            albums = (ArrayList<TbAlbum>) getArguments().getSerializable("searchAlbum");
            // An empty list keeps result_layout visible and sets no adapter, so the RecyclerView
            // shows no rows.
            if (albums.size() > 0) {
                resultLayout.setVisibility(View.GONE);
                adapter = new AlbumAdapter(albums);
                recyclerView.setAdapter(adapter);
            } else {
                resultLayout.setVisibility(View.VISIBLE);
            }
        } else {
            resultLayout.setVisibility(View.VISIBLE);
        }

        return contentView;
    }

    public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<TbAlbum> albums;

        public AlbumAdapter(ArrayList<TbAlbum> mediaPubs ) {
            this.albums = mediaPubs;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ListItemViewHolder holder = new ListItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_album_item, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // RecyclerView passes a position between 0 and getItemCount()-1, so albums.get cannot
            // go out of range here.
            TbAlbum album = albums.get(position);

            ListItemViewHolder itemHolder = (ListItemViewHolder) holder;
            itemHolder.nameText.setText(album.getName());
            itemHolder.dateText.setText(album.getYearsMonth());

                //获取albumId的视频
                List<MediaEntity> mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(album.getAid());
                // The query result is replaced by source: offline it holds only the album's
                // downloaded media, and online it holds every media of the album.
                if (!DeviceUtil.isNetworkAvailable()) {
                    mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(album.getAid());
                } else {
                    mediaList = MediaDbManager.getInstance().getMediasByAlbum(album.getAid());
                }

                // The cover URL stays empty when the chosen list has no media for this album.
                String coverUrl = "";
                if (mediaList.size() > 0) {
                    // The first media's picture becomes the album cover, so for a list of three
                    // media the picture of element 0 is shown.
                    coverUrl = mediaList.get(0).getPictureUrl();
                }

                com.bumptech.glide.Glide.with(context).load(coverUrl).transform(new d_2[]{cornerTransform} )
                .into(itemHolder.coverImage);


        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of throwing.
            return albums != null ? albums.size() : 0;
        }

        /**
         * The holder registers itself as the click listener of the whole row view in its
         * constructor.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            TextView nameText;
            TextView dateText;
            ImageView coverImage;
            LinearLayout itemLayout;
            TextView tagText;

            ListItemViewHolder(View v) {
                super(v);
                nameText = (TextView)v.findViewById(R.id.item_search_album_name_tv);
                coverImage = (ImageView)v.findViewById(R.id.item_search_album_img);
                dateText = (TextView)v.findViewById(R.id.item_search_album_date_tv);
                itemLayout = (LinearLayout)v.findViewById(R.id.item_ll);
                tagText = (TextView)v.findViewById(R.id.album_item_tag);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Offline, a tap only shows a dismissable prompt and returns before any database
                // lookup or popup.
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

                    // getAdapterPosition gives the row's current position in albums at the time of
                    // the tap.
                    TbAlbum album = albums.get(this.getAdapterPosition());
                    //获取albumId的视频
                    List<MediaEntity> mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(album.getAid());
                    // The popup list follows the same rule as the cover: downloaded media when
                    // offline, all album media otherwise.
                    if (!DeviceUtil.isNetworkAvailable()) {
                        mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(album.getAid());
                    } else {
                        mediaList = MediaDbManager.getInstance().getMediasByAlbum(album.getAid());
                    }

                // This list always comes from all of the album's media and is used only to search
                // for the start position.
                List<MediaEntity> onlineMediaList = MediaDbManager.getInstance().getMediasByAlbum(album.getAid());

                HomePopup homePopup = null;
                // index defaults to 0, so the popup starts at the first media whenever no start
                // media is found.
                int index = 0;
                //定位合集指定的起始视频
                if((album.getAid() < 10000000) && album.getAid() != 13 && album.getAid() != 2135 && album.getAid() != 2460){
                    TbAlbum albumInfo = MediaDbManager.getInstance().getAlbumById(album.getAid());
                    // A missing album record, or an albumMediaId that is null or 0, leaves index
                    // at 0.
                    if (albumInfo != null&&albumInfo.getAlbumMediaId()!=null && albumInfo.getAlbumMediaId().intValue() != 0) {
                        for (int i = 0; i < onlineMediaList.size(); i++) {
                            // index becomes the first position whose mediaId equals albumMediaId;
                            // for example, with ids [5, 9, 12] and albumMediaId 9, index is 1, and
                            // with no match it stays 0.
                            if (onlineMediaList.get(i).getMediaId() == albumInfo.getAlbumMediaId().intValue()) {
                                index = i;
                                break;
                            }
                        }
                    }
                }

                homePopup = new HomePopup(context, mediaList, index);
                // The popup is anchored to the tapped row view.
                homePopup.show(v);

            }
        }
    }
}
