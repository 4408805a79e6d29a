/*
 * Lists the media of one album and hands a tapped item to the shared MediaPlayManager for
 * playback. BaseActivity's startup first runs onLoadMore to find views and then onRefresh, which
 * reads the "title" and "albumId" extras and loads the list from MediaDbManager. When there is no
 * network, only downloaded media are loaded. A tap turns the MediaEntity into a MediaPub and
 * starts playback, and theme broadcasts recolour the top bar.
 */
package com.qh.tesla.ui;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.adapter.AlbumMediaAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;

import ralrono.th.greeandao.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class AlbumMediaActivity extends BaseActivity {
    private TextView title;
    private Button backBtn;
    private RecyclerView recyclerView;
    private AlbumMediaAdapter adapter;
    private RelativeLayout top;
    private ImageView ivVideoDisk;
    private int albumId;
    private List<MediaEntity> mediaList = new ArrayList<MediaEntity>();

    @Override
    public void onLoadMore() {
        top = (RelativeLayout) findViewById(R.id.album_media_top);
        title = (TextView) findViewById(R.id.album_media_title);
        backBtn = (Button) findViewById(R.id.album_media_back_btn);
        backBtn.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.album_recyclerView);
        ivVideoDisk = (ImageView) findViewById(R.id.album_media_disk);
        ivVideoDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The disk icon opens the player screen that MediaPlayManager manages, without
                // picking a new item.
                MediaPlayManager.getInstance(AlbumMediaActivity.this).openAudioActivity();
            }
        });
    }

    @Override
    public void onRefresh() {
        title.setText(getIntent().getStringExtra("title"));
        // A missing extra gives album 0.
        albumId = getIntent().getIntExtra("albumId", 0);
        // Offline, only media already downloaded for the album are listed, so every row can play
        // without the network.
        if (!DeviceUtil.isNetworkAvailable()) {
            mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(albumId);
        } else {
            mediaList = MediaDbManager.getInstance().getMediasByAlbum(albumId);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // The list is loaded once here; a later change in connectivity does not reload it.
        adapter = new AlbumMediaAdapter(this, mediaList, new AlbumMediaAdapter.AlbumItemClickListener() {
            @Override
            public void onItemClick(MediaEntity m) {
                MediaPub mediaPub = new MediaPub();
                mediaPub.setId(m.getMediaId());
                mediaPub.setMedPubId(m.getMedPubId());
                // The vid is used both as the data path and, below, as the origin URL.
                mediaPub.setDataPath(m.getVid());
                mediaPub.setCopyright(m.getCopyright());
                mediaPub.setName(m.getName());
                mediaPub.setDescription(m.getDescription());
                mediaPub.setDuration(m.getDuration());
                mediaPub.setAlbumId(m.getAlbumId());
                mediaPub.setType(m.getType());
                mediaPub.setPictureUrl(m.getPictureUrl());
                mediaPub.setTimeUpdated(m.getTimeUpdated());
                mediaPub.setOriginUrl(m.getVid());
                mediaPub.setYearMonth(m.getAlbumYearMonth());
                mediaPub.setVersion(m.getAlbumVersion());
                // The item is set on the manager before startPlayback, so playback uses this item.
                MediaPlayManager.getInstance(AlbumMediaActivity.this).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(AlbumMediaActivity.this).startPlayback();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_album_media;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_media_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onThemeChanged() {
        int colorId = AppContext.getInstance().getPrimaryColor();
        // A colour id of 0 leaves the layout's own top background in place.
        if (colorId != 0) {
            top.setBackgroundResource(colorId);
        }
        applyPrimaryColor(colorId);
    }

    @Override
    protected void onAudioChanged() {
        applyPrimaryColor(AppContext.getInstance().getPrimaryColor());
    }

    private void applyPrimaryColor(int colorId) {
    }

    /**
     * No request codes are replayed in this activity.
     */
    @Override
    protected void retryRequest(int CODE) {

    }
}
