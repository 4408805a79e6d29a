/*
 * Shows one page of album media as a two-column grid, with pull-to-refresh and a no-network
 * placeholder. onCreate reads the type argument set by newInstance, and onLazyLoad uses it to
 * choose one of two album requests. The shared requestCallback ends the refresh and either reports
 * the error or hands the body to parseAlbums. parseAlbums stores the albums through
 * MediaDbManager, sorts them, and binds the first sorted album's media to a new grid adapter. A
 * grid tap asks a signed-out user to log in; otherwise it plays the item online, or offline only
 * when a downloaded entity matches its data path.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.HomeExperienceAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.AlbumComparator;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.ToastUtils;
import ralrono.th.greeandao.MediaEntity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 主界面的示例
 */
public class HomeNewPagerFragment extends BaseFragment {

    private View rootView;
    
    private RecyclerView recyclerView;
    
    private TextView noNetView;
    
    private SmartRefreshLayout refreshLayout;
    
    /**
     * type selects the request in onLazyLoad and is also written as the version of every MediaPub
     * built here.
     */
    private String type = "";
    
    /**
     * albumList keeps the parsed order; sortedAlbums holds the same albums sorted by
     * AlbumComparator and is what the grid and the tap handler index into.
     */
    private List<AlbumXMedias> albumList = new ArrayList<>();
    
    private List<AlbumXMedias> sortedAlbums = new ArrayList<>();
    
    /**
     * One handler serves every request of this fragment; both paths end the refresh spinner first,
     * and failures go to handleError with request code 1.
     */
    private TextHttpResponseHandler requestCallback = new  TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            Log.d("HomeNewPagerFragment", "onFailure: "+responseBody);
            refreshLayout.finishRefresh();
            handleError(statusCode, responseBody, 1);
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            refreshLayout.finishRefresh();
            parseAlbums(responseString);
        }
    };
    
    /**
     * The type travels in the arguments bundle because the system restores arguments when it
     * re-creates a fragment through its no-arg constructor; onCreate reads it back.
     */
    public static HomeNewPagerFragment newInstance(String type) {
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        HomeNewPagerFragment fagment = new HomeNewPagerFragment();
        fagment.setArguments(arguments);
        return fagment;
    }
    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // getArguments() is non-null only for instances created through newInstance; the ""
        // default matches neither type in onLazyLoad, so nothing is requested.
        type = getArguments().getString("type", "");
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle bundle) {
        // The view is cached, so the first load and network check run only on first creation, not
        // on later onCreateView calls.
        if (null == rootView) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_pager_new, null);
            onViewSetup(rootView);
            
            // Without a network the refreshable grid is hidden and the placeholder shown; tapping
            // the placeholder repeats this same check.
            if (DeviceUtil.isNetworkAvailable()) {
                onLazyLoad();
                noNetView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                noNetView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        }
        
        return rootView;
    }
    
    @Override
    public void onViewSetup(View rootView) {
        noNetView = (TextView)rootView.findViewById(R.id.tv_home_no_net);
        noNetView.setVisibility(View.GONE);

        noNetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    noNetView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    noNetView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });

        recyclerView = (RecyclerView)rootView.findViewById(R.id.home_new_recyclerview);
        refreshLayout = (SmartRefreshLayout)rootView.findViewById(R.id.refresh_home);
        refreshLayout.setEnableRefresh(true);
        // Pull-to-refresh repeats the network check and load; when a request is sent,
        // requestCallback ends the spinner on its reply.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    noNetView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    noNetView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Copies media mediaIndex of album albumIndex into a MediaPub for the player: both originUrl
     * and dataPath take the media's data path, album id and year-month come from the album, and
     * version is this page's type. Both indexes must be in range, or get throws.
     */
    private MediaPub createMediaPub(List<AlbumXMedias> albumXMediasList, int albumIndex, int mediaIndex) {
        Media media = albumXMediasList.get(albumIndex).getMedias().get(mediaIndex);
        MediaPub mediaPublish = new MediaPub();
        mediaPublish.setId(media.getId());
        mediaPublish.setName(media.getName());
        mediaPublish.setDescription(media.getDescription());
        mediaPublish.setDuration(media.getDuration());
        mediaPublish.setOriginUrl(media.getDataPath());
        mediaPublish.setAlbumId(albumXMediasList.get(albumIndex).getId());
        mediaPublish.setMedPubId(media.getMedPubId());
        mediaPublish.setDataPath(media.getDataPath());
        mediaPublish.setType(media.getType());
        mediaPublish.setPictureUrl(media.getPictureUrl());
        mediaPublish.setYearMonth(albumXMediasList.get(albumIndex).getYearsMonth());
        mediaPublish.setCopyright(media.getCopyright());
        mediaPublish.setVersion(type);
        return mediaPublish;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks a signed-out user to log in: the positive button opens the login screen through
     * LoginNavigator, the negative one only closes. setCancelable(false) on the created dialog
     * overrides the builder's true, so back presses and outside taps do not close it.
     */
    private void cancelPendingTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.load_hint);
        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginNavigator.startLoginActivity(getActivity());
                dialog.dismiss();
            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onLazyLoad() {
        // Only these two type values send a request; any other type sends nothing and the grid
        // stays empty.
        if ("体验专区".equals(type)) {
            ApiRequests.getTouristAlbums(requestCallback);
        } else if ("可爱巧虎岛".equals(type)) {
            ApiRequests.getTouristIslandAlbums(requestCallback);
        }
    }
    
    /**
     * Returns early when the body does not parse into AlbumPublish, leaving the previous grid and
     * sortedAlbums as they were.
     */
    private void parseAlbums(String response) {
        AlbumPublish albumPublish = JsonUtil.fromJson(response, AlbumPublish.class);
        if (albumPublish == null) {
            return;
        }
        // Cleared only once the body parses, so the list stays in step with the grid shown.
        sortedAlbums.clear();
        // The album array is read again from the raw map under "albumXMedias" and re-parsed from
        // its string form into AlbumXMedias.
        Map<String, Object> map = JsonUtil.parseMap(response);
        Object yearInfos = map.get("albumXMedias");
        albumList = JsonUtil.parseArray(yearInfos.toString(), AlbumXMedias.class);
        sortedAlbums.addAll(albumList);
        
        // Sorting affects only display and playback; the storage calls below walk albumList in its
        // parsed order.
        Collections.sort(sortedAlbums, new AlbumComparator());
        
        // The whole publish is stored with the raw response, then each album's media list is saved
        // with the publish's cbs number and that album's year-month.
        MediaDbManager.getInstance().syncAlbumPublish(albumPublish,response);

        for (AlbumXMedias item : albumList) {
            MediaDbManager.getInstance().saveMedias(item.getMedias(), albumPublish.getCbsNumber(), item.getYearsMonth());
        }

        // Only the first album after sorting is shown. An empty album list shows an empty grid.
        HomeExperienceAdapter homeExperienceAdapter = new HomeExperienceAdapter(
                sortedAlbums.isEmpty() ? new ArrayList<Media>() : sortedAlbums.get(0).getMedias());
        homeExperienceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored while a refresh is in progress, since a new response may be
                // about to replace sortedAlbums.
                if (refreshLayout.getState() == RefreshState.Refreshing) {
                    // 当数据还在刷新的时候直接返回
                    return;
                }

                if (!AppContext.getInstance().isLoggedIn()) {
                    cancelPendingTask();
                    return;
                }
                // position indexes the first sorted album's media list, the same list the adapter
                // was given.
                AlbumXMedias albumXMedias = sortedAlbums.get(0);
                if (DeviceUtil.isNetworkAvailable()) {
                    MediaPlayManager.getInstance(getActivity())
                            .setMediaPub(createMediaPub(sortedAlbums, 0, position));
                    MediaPlayManager.getInstance(getActivity()).startPlayback();
                } else {
                    // Offline, the code scans every downloaded entity and plays when its vid
                    // equals the item's data path; each match sets the MediaPub and starts
                    // playback, and the toast appears only when nothing matched.
                    boolean isFindMediaThatCanPlay = false;
                    for (MediaEntity entity : MediaDbManager.getInstance().getDownloadedMedias()) {
                        if (albumXMedias.getMedias().get(position).getDataPath().equals(entity.getVid())) {
                            MediaPlayManager.getInstance(getActivity())
                                    .setMediaPub(createMediaPub(sortedAlbums, 0, position));
                            MediaPlayManager.getInstance(getActivity()).startPlayback();
                            isFindMediaThatCanPlay = true;
                        }
                    }
                    if (!isFindMediaThatCanPlay) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.no_net_tag));
                    }
                }
            }
        });
        // Each successful parse installs a new two-column layout manager and adapter rather than
        // updating the old ones.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(homeExperienceAdapter);
    }

    /**
     * A retry re-sends the request for this page's type.
     */
    @Override
    protected void onRetry(int requestCode) {
        onLazyLoad();
    }
}
