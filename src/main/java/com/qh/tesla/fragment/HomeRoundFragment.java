/*
 * Shows the content rounds as a horizontal strip above a vertical list of month sections, with
 * pull-to-refresh. onLazyLoad resets the round cursor and the month buffer, increments
 * loadGeneration and fetches the round list. On success it binds the strip and starts a chain in
 * cancelPendingTask that fetches one round's albums at a time. contentCallback parses each reply
 * into monthContents through parseContent, then either advances index and fetches the next round
 * or, after the last one, publishes monthContents to the list adapter. Round replies from an older
 * generation are dropped, so an overlapping refresh cannot mix its sections into the current
 * chain.
 */
package com.qh.tesla.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.HomeRoundAdapter;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HomeMainContentBean;
import com.qh.tesla.bean.HomeRoundBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.AlbumComparator;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.widget.LinearLayoutManagerWithSmoothScroller;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeRoundFragment extends BaseFragment {

    private View rootView;
    private TextView noNetView;
    private RecyclerView topRecycler;
    private RecyclerView contentRecycler;
    private SmartRefreshLayout refreshLayout;
    private TopAdapter topAdapter;
    private HomeRoundAdapter contentAdapter;
    /**
     * Round list from the server; its order sets the fetch order, and its names label both the
     * strip items and the sections.
     */
    private List<HomeRoundBean> roundList = new ArrayList<>();
    private List<Boolean> flags = new ArrayList<>();
    private List<AlbumXMedias> albums = new ArrayList<>();
    private List<AlbumXMedias> sortedAlbums = new ArrayList<>();
    /**
     * contents backs the list adapter and the strip's scroll search; monthContents collects
     * sections during a chain and is copied into contents only after the last round, so the list
     * never shows half a chain.
     */
    private List<HomeMainContentBean> contents = new ArrayList<>();
    private List<HomeMainContentBean> monthContents = new ArrayList<>();
    /**
     * Position in roundList of the round now being fetched, shared by cancelPendingTask,
     * contentCallback and parseContent, which names each section after roundList.get(index).
     */
    int index = 0;
    /**
     * Counts loads. Responses that belong to an earlier load are dropped.
     */
    private int loadGeneration = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle bundle) {
        // The view is cached, so setup and the first load happen only once per fragment instance.
        if (null == rootView) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_main_body, null);
            onViewSetup(rootView);
            if (DeviceUtil.isNetworkAvailable()) {
                onLazyLoad();
                topRecycler.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
            } else {
                topRecycler.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.VISIBLE);
            }

        }

        return rootView;
    }

    @Override
    public void onViewSetup(View rootView) {
        noNetView = (TextView) rootView.findViewById(R.id.tv_home_no_net);
        noNetView.setVisibility(View.GONE);

        noNetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    topRecycler.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    noNetView.setVisibility(View.GONE);
                } else {
                    topRecycler.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    noNetView.setVisibility(View.VISIBLE);
                }
            }
        });

        topRecycler = (RecyclerView) rootView.findViewById(R.id.rv_main_top);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh_home_main);
        refreshLayout.setEnableRefresh(true);
        // With a network, finishRefresh(3000) ends the spinner after at most 3 seconds, and
        // contentCallback can end it sooner; offline it ends after 1 second and the placeholder is
        // shown.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    refreshLayout.finishRefresh(3000);
                    topRecycler.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    noNetView.setVisibility(View.GONE);
                } else {
                    refreshLayout.finishRefresh(1000);
                    topRecycler.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    noNetView.setVisibility(View.VISIBLE);
                }


            }
        });
        contentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_main_content);

        topRecycler.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false));
        contentRecycler.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext(), OrientationHelper.VERTICAL));
        // The list adapter starts empty and also receives the refresh layout.
        contentAdapter=new HomeRoundAdapter(new ArrayList<>(),refreshLayout);
        contentRecycler.setAdapter(contentAdapter);
    }

    @Override
    public void onLazyLoad() {
        // Resets come before the new generation is taken. Example: a chain of generation 1 is at
        // index 2 when a refresh sets index to 0 and generation to 2; generation 1's reply for
        // round 2 then fails the check in cancelPendingTask and is dropped.
        index = 0;
        monthContents.clear();
        final int generation = ++loadGeneration;
        ApiRequests.getHistoryVersionRound(new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Log.e("HomeRoundFragment", "onFailure: " + responseBody);
                refreshLayout.finishRefresh();
                handleError(statusCode, responseBody, 1);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("HomeRoundFragment", "onSuccess: " + responseString);
                // Only success checks the generation here; a failure ends the refresh and reports
                // through handleError whatever load it belongs to.
                if (generation != loadGeneration) {
                    return;
                }
                // The reply is a top-level JSON array of rounds, parsed with fastjson.
                roundList=JSONArray.parseArray(responseString,HomeRoundBean.class);
                topAdapter = new TopAdapter(roundList);
                topRecycler.setAdapter(topAdapter);

                topAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                        // Scrolls to the first section carrying the tapped round's name; sections
                        // are appended round by round, so that is the round's first month.
                        for (int i = 0; i <contents.size() ; i++) {
                            if (contents.get(i).getName().equals(roundList.get(position).getName())){
                                contentRecycler.smoothScrollToPosition(i);
                                break;
                            }
                        }


                    }
                });
                // Starts the per-round chain at index 0, reset in onLazyLoad.
                cancelPendingTask();
            }
        });


    }

    /**
     * Sends the request for round index, capturing the generation current at send time so
     * contentCallback runs only if no newer load has started.
     */
    private void cancelPendingTask() {
        if (roundList != null && roundList.size() > index) {
            final int generation = loadGeneration;
            ApiRequests.getAlbumsRound(roundList.get(index).getName(), new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    if (generation == loadGeneration) {
                        contentCallback.onFailure(statusCode, headers, responseBody, error);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (generation == loadGeneration) {
                        contentCallback.onSuccess(statusCode, headers, responseString);
                    }
                }
            });
        } else {
            // With no rounds to fetch (null list or index past the end), the strip and list are
            // hidden and the placeholder shown, as when offline.
            if (refreshLayout.g()) {
                refreshLayout.finishRefresh(1000);
            }
            topRecycler.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            noNetView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shared by every round request and reached only through the generation check. A failure ends
     * the refresh without advancing index, so no further rounds are fetched.
     */
    private TextHttpResponseHandler contentCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            refreshLayout.finishRefresh();
            handleError(statusCode, responseBody, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            parseContent(responseString);
            // Example with 3 rounds: index 0 and 1 advance and fetch again; at index 2 (size - 1)
            // the collected sections are published and the refresh ends.
            if (index >= roundList.size() - 1) {
                contents.clear();
                contents.addAll(monthContents);
                contentAdapter.setNewData(contents);
                refreshLayout.finishRefresh();
            } else {
                index++;
                cancelPendingTask();
            }
        }
    };

    /**
     * Turns one round's reply into month sections. Albums are sorted, their year-months listed and
     * reversed, and duplicates dropped with the first occurrence kept. One bean is then made per
     * distinct month, holding that month's albums in sorted order. Example: sorted months [A, A,
     * B] reverse to [B, A, A], dedupe to [B, A], giving section B before section A. sortedAlbums
     * is cleared even when the body fails to parse, and then nothing is added for that round.
     */
    private void parseContent(String response) {
        sortedAlbums.clear();
        AlbumPublish albumPublish = JsonUtil.fromJson(response, AlbumPublish.class);
        if (albumPublish == null) {
            return;
        }
        Map<String, Object> map = JsonUtil.parseMap(response);
        Object yearInfos = map.get("albumXMedias");
        // The album array is taken from the raw map under "albumXMedias" and re-parsed from its
        // string form.
        albums = JsonUtil.parseArray(yearInfos.toString(), AlbumXMedias.class);
        sortedAlbums.addAll(albums);

        // Storage uses the parsed order: the whole publish with the raw response, then each
        // album's media list with the cbs number and year-month.
        MediaDbManager.getInstance().syncAlbumPublish(albumPublish, response);

        for (AlbumXMedias item : albums) {
            MediaDbManager.getInstance().saveMedias(item.getMedias(), albumPublish.getCbsNumber(), item.getYearsMonth());
        }
        Collections.sort(sortedAlbums, new AlbumComparator());
        List<String> list = new ArrayList<>();
        for (AlbumXMedias album : sortedAlbums) {
            list.add(album.getYearsMonth());
        }

        Collections.reverse(list);


        Set<String> set = new HashSet();
        List<String> newList = new ArrayList();

        for (String cd : list) {
            if (set.add(cd)) {
                newList.add(cd);
            }
        }

        for (String item : newList) {
            HomeMainContentBean bean = new HomeMainContentBean();
            List<AlbumXMedias> albumXMedias0 = new ArrayList<>();
            for (AlbumXMedias album : sortedAlbums) {
                if (item.equals(album.getYearsMonth())) {
                    albumXMedias0.add(album);
                }
            }
            bean.setAlbumXMedias(albumXMedias0);
            bean.setYearMonth(item);
            // The section takes the current round's name, which the strip's click handler matches
            // to find where to scroll.
            bean.setName(roundList.get(index).getName());
            monthContents.add(bean);
        }
    }

    /**
     * Binds each round's name into an item_main_top row of the horizontal strip.
     */
    private class TopAdapter extends BaseQuickAdapter<HomeRoundBean, BaseViewHolder> {


        public TopAdapter(@Nullable List<HomeRoundBean> data) {
            super(R.layout.item_main_top, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder baseViewHolder, HomeRoundBean homeRoundBean) {
            bindItem(baseViewHolder, homeRoundBean);
        }

        protected void bindItem(@NonNull BaseViewHolder baseViewHolder, HomeRoundBean homeRoundBean) {
            baseViewHolder.setText(R.id.tv_main_top, homeRoundBean.getName());
        }
    }

    @Override
    protected void onRetry(int requestCode) {

    }
}
