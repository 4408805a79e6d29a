/*
 * Shows one home tab's media as a two-column grid. The tab bean comes from the fragment arguments,
 * onLazyLoad picks one of three list requests by login state and the app's category-month map, and
 * responseHandler parses the reply. Parsing runs on a worker thread that fills a fresh mediaList
 * and a matching list of new-badge flags. On the UI thread it then saves the merged album to the
 * database when app mode is not 0, and hands both lists to HomeTabAdapter in one step. Tapping an
 * item needs login and passes the item to MediaPlayManager; pull-to-refresh, the no-network label
 * and onRetry all rerun the same load.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.HomeTabBean;
import com.qh.tesla.bean.HomeTabVIPBean;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.DraweeBorderHelper;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class HomeTabFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the tab bean and onCreate reads it back.
     */
    private static String beanKey = "bean";

    /**
     * Puts the tab bean into the argument bundle; onCreate expects these arguments to be present
     * and reads the bean from them.
     */
    public static HomeTabFragment newInstance(HomeTabBean homeTabBean) {
        Bundle args = new Bundle();
        args.putSerializable(beanKey, homeTabBean);
        HomeTabFragment fragment = new HomeTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View rootView;

    private HomeTabFragment.HomeTabAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noNetView;
    private SmartRefreshLayout refreshLayout;

    /**
     * One flag per item handed to the adapter, read by position in convertItem to show the new
     * badge; it is swapped together with the adapter data on the UI thread so both have the same
     * size.
     */
    List<Boolean> newFlags = new ArrayList<>();
    /**
     * Items of the latest load; a new list is created at each non-empty successful response and
     * filled on the worker thread before it is handed to the adapter.
     */
    List<MediaPub> mediaList = new ArrayList<>();
    List<HomeTabVIPBean> vipBeanList = new ArrayList<>();
    private HomeTabBean homeTabBean;
    /**
     * Set to each object parsed in the worker loop, so after a load it holds the last one; item
     * clicks copy its year-month to the tapped media.
     */
    private HomeTabVIPBean currentVipBean;

    /**
     * Counts empty replies: the first "[]" is passed over silently, and later ones show the "暂无内容"
     * toast only while a pull-to-refresh is running.
     */
    int emptyResponseCount = 0;
    /**
     * Retries made for the 400 missing-parameter failure; reset to 0 on every success and capped
     * at 5 in onFailure.
     */
    int errorRetryCount = 0;
    /**
     * Merged album built while parsing when app mode is not 0; it stays null when app mode is 0 or
     * the reply holds no objects.
     */
    HomeTabVIPBean vipBean;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onLazyLoad and the click handler use this bean's id and name.
        homeTabBean = (HomeTabBean) getArguments().getSerializable(beanKey);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so a later call returns the same view without
        // inflating or loading again; only the first call triggers a load.
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_tab, null);
            onViewSetup(rootView);

            // With a network the load starts and the grid shows; without one only the tappable
            // no-network label shows.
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
    public void onViewSetup(View view) {
        noNetView = (TextView) view.findViewById(R.id.tv_home_no_net);
        noNetView.setVisibility(View.GONE);
        // Tapping the no-network label repeats the same network check and load as the first view
        // creation.
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        recyclerView= (RecyclerView) view.findViewById(R.id.recyclerview);
        // Two columns; ItemViewHolder sizes each image to about half the screen width to match.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh_home_tab);
        refreshLayout.setEnableRefresh(true);
        // A pull runs the same load, and finishRefresh in the response handler ends the spinner;
        // with no network the whole refresh layout is hidden instead.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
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

        // Starts empty; data arrives only through setNewData once a load finishes.
        adapter = new HomeTabAdapter(new ArrayList<MediaPub>());

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored during a refresh, while a load fills a new mediaList on a
                // background thread.
                if (refreshLayout.getState() == com.scwang.smart.refresh.layout.constant.RefreshState.Refreshing) {
                    return;
                }
                // Guests get the login prompt dialog instead of playback.
                if (!AppContext.getInstance().isLoggedIn()) {
                    cancelPendingTask();
                    return;
                }
                // Read from the adapter's own list: mediaList is replaced and refilled off the UI
                // thread while a load runs, and only handed to the adapter when it ends.
                MediaPub mediaPub = (MediaPub) adapter.getItem(position);


                // The data path is copied into the origin URL before the media goes to the player.
                mediaPub.setOriginUrl(mediaPub.getDataPath());


                // Year-month comes from the last object parsed in the latest load, and the version
                // field is set to the tab name.
                mediaPub.setYearMonth(currentVipBean.getYearsMonth());
                mediaPub.setVersion(homeTabBean.name);
                // The player manager must hold the item before startPlayback is called.
                MediaPlayManager.getInstance(getContext()).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(getContext()).startPlayback();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Chooses the request: guests use the visitor list; logged-in users use the VIP list when
     * AppContext's category-month map is non-null and non-empty, otherwise the tourist list. All
     * three reply to responseHandler.
     */
    @Override
    public void onLazyLoad() {
        if (!AppContext.getInstance().isLoggedIn()) {
            ApiRequests.getVisitorLabelMediaList(homeTabBean.id, responseHandler);
        } else {
            if (AppContext.getInstance().getCategoryMonthMap() != null) {
                if (AppContext.getInstance().getCategoryMonthMap().size() > 0) {
                    ApiRequests.getHomeTabVipMediaList(homeTabBean.id, responseHandler);
                } else {
                    ApiRequests.getTouristLabelMediaList(homeTabBean.id, responseHandler);
                }
            } else {
                ApiRequests.getTouristLabelMediaList(homeTabBean.id, responseHandler);
            }
        }
    }

    TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            errorRetryCount = 0;
            // A fresh list each time, so the adapter keeps its old list on screen until the
            // worker's result is handed over on the UI thread.
            mediaList = new ArrayList<>();
            vipBean = null;
            // Parsed on the calling thread before the empty check; the worker thread reads
            // outerArray, hence final.
            final JSONArray outerArray = JSON.parseArray(responseString);
            // An exact "[]" body ends the refresh without touching adapter data or flags, so the
            // previous items stay on screen.
            if ("[]".equals(responseString)) {
                if (emptyResponseCount == 0) {
                    emptyResponseCount++;
                } else {
                    if (refreshLayout.isRefreshing()) {
                        ToastUtils.showToast(getContext(), "暂无内容");
                    }
                }
                refreshLayout.finishRefresh();
                return;
            }

            // Parsing and merging run off the UI thread; only the database save and the adapter
            // update are posted back.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final List<Boolean> loadedFlags = new ArrayList<>();
                            // The reply is an array of groups, each an array of objects that
                            // convert to HomeTabVIPBean with their own media lists.
                            for (int mediaTypeIndex = 0, outterCount = outerArray.size(); mediaTypeIndex < outterCount; mediaTypeIndex++) {
                                JSONArray mediaJsonArray = outerArray.getJSONArray(mediaTypeIndex);
                                for (int mediaIndex = 0, innerCount = mediaJsonArray.size(); mediaIndex < innerCount; mediaIndex++) {
                                    JSONObject jsonObject = mediaJsonArray.getJSONObject(mediaIndex);
                                    currentVipBean = jsonObject.toJavaObject(HomeTabVIPBean.class);
                                    // When app mode is not 0, the media of every group are folded
                                    // into one album named after this tab, seeded with fields from
                                    // the first object parsed.
                                    if (AppContext.getInstance().getAppMode() != 0) {
                                        if (vipBean == null) {
                                            //赋值
                                            vipBean = new HomeTabVIPBean();
                                            vipBean.setAlbumPic(currentVipBean.getAlbumPic());
                                            vipBean.setCategoryId(currentVipBean.getCategoryId());
                                            vipBean.setCopyright("");
                                            vipBean.setGift(currentVipBean.getGift());
                                            vipBean.setHasDvd(currentVipBean.getHasDvd());
                                            vipBean.setOpenTime(currentVipBean.getOpenTime());
                                            vipBean.setReversion(currentVipBean.getReversion());
                                            vipBean.setReversionTime(currentVipBean.getReversionTime());
                                            vipBean.setStartTime(currentVipBean.getStartTime());
                                            vipBean.setTimeCreated(currentVipBean.getTimeCreated());
                                            vipBean.setTimeUpdated(currentVipBean.getTimeUpdated());
                                            vipBean.setVersionMark(currentVipBean.getVersionMark());
                                            // The album id is the tab id offset by
                                            // AppContext.maxSize; the media below get the same
                                            // album id so they belong to this album when saved.
                                            vipBean.setId(AppContext.maxSize + homeTabBean.id);
                                            vipBean.setName(homeTabBean.name);
                                            vipBean.setYearsMonth("");
                                            vipBean.setMediaXLabels(new ArrayList<MediaPub>());
                                        }
                                    }
                                    if (currentVipBean.getMediaXLabels() != null) {
                                        for (MediaPub mediaPub : currentVipBean.getMediaXLabels()) {
                                            // When app mode is not 0, each media is relinked to
                                            // the merged album, its year-month cleared and its
                                            // medPubId shifted by AppContext.maxSize. A media
                                            // whose getId() is already in mediaList is skipped,
                                            // and because the continue comes first, no flag is
                                            // added for it either.
                                            if (AppContext.getInstance().getAppMode() != 0) {
                                                mediaPub.setAlbumId(AppContext.maxSize + homeTabBean.id);
                                                mediaPub.setYearMonth("");
                                                mediaPub.setMedPubId(AppContext.maxSize + mediaPub.getMedPubId());
                                                if (containsMedia(mediaPub)) {
                                                    continue;
                                                }
                                                mediaList.add(mediaPub);
                                            } else {
                                                mediaList.add(mediaPub);
                                            }
                                            // Only media of the first object in the first group
                                            // are flagged as new. One flag is appended per media
                                            // kept in mediaList.
                                            if (mediaTypeIndex == 0 & mediaIndex == 0) {
                                                loadedFlags.add(true);
                                            } else {
                                                loadedFlags.add(false);
                                            }
                                        }
                                    }
                                    vipBeanList.add(currentVipBean);
                                }
                            }
                            // If the fragment was detached while parsing, the results are dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The merged album and its media are saved under the album's
                                    // empty year-month and the tab name before the grid updates.
                                    if (AppContext.getInstance().getAppMode() != 0 && vipBean != null) {
                                        vipBean.setMediaXLabels(mediaList);
                                        MediaDbManager.getInstance().saveVipAlbum(vipBean);
                                        MediaDbManager.getInstance().saveMediaPubsByAlbum(vipBean.getMediaXLabels(), vipBean.getYearsMonth(), vipBean.name);
                                    }
                                    // Flags and data are replaced in the same UI-thread step so
                                    // that newFlags.get(position) in convertItem lines up with the
                                    // adapter list.
                                    newFlags = loadedFlags;
                                    adapter.setNewData(mediaList);
                                    refreshLayout.finishRefresh();
                                }
                            });
                        }
                    }
            ).start();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // The spinner ends first in both branches.
            refreshLayout.finishRefresh();
            // A 400 whose body names MissingServletRequestParameterException reloads up to 5
            // times; for instance, the sixth such failure in a row goes to handleError with code
            // 1.
            if (statusCode == 400 && errorRetryCount < 5 && responseString.contains("MissingServletRequestParameterException")) {
                onLazyLoad();
                errorRetryCount += 1;
            } else {
                handleError(statusCode, responseString, 1);
            }
        }
    };

    /**
     * Linear scan by getId() over the items kept so far in this load; used only to drop duplicates
     * when app mode is not 0.
     */
    private boolean containsMedia(MediaPub mediaPub) {
        for (MediaPub pub : mediaList) {
            if (pub.getId() == mediaPub.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the login prompt: "登录" opens the login screen and "返回" only closes it. The later
     * setCancelable(false) overrides the earlier true, so a back press does not close it.
     */
    private void cancelPendingTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.load_hint);
        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LoginNavigator.startLoginActivity(getActivity());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any retry code reruns the full load.
     */
    @Override
    protected void onRetry(int retryCode) {
        onLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility changes are ignored; data is loaded in onCreateView.
    }

    /**
     * Grid adapter that binds a title, a type icon, the new badge from newFlags and a Fresco image
     * for each media.
     */
    private class HomeTabAdapter extends BaseQuickAdapter<MediaPub, HomeTabAdapter.ItemViewHolder> {

        private RoundedCornersTransform textHelper = new RoundedCornersTransform(mContext, 0);

        public HomeTabAdapter(@Nullable List<MediaPub> data) {
            super(R.layout.item_home_new2, data);
        }

        @Override
        protected void convert(@NonNull ItemViewHolder helper, MediaPub item) {
            convertItem(helper, item);
        }

        protected void convertItem(@NonNull ItemViewHolder helper, MediaPub item) {
            // The adapter position indexes newFlags, which was filled in the same order as the
            // list passed to setNewData.
            int position = helper.getAdapterPosition();
            helper.titleView.setText(item.getName());
            helper.titleView.setTextColor(Color.BLACK);
            // Type 0 gets the video icon; every other type gets the music icon.
            if (item.getType() == 0) {
                //video
                helper.typeIcon.setImageResource(R.drawable.icon_media_video);
            } else {
                helper.typeIcon.setImageResource(R.drawable.icon_media_music);
            }
            if (newFlags.get(position)) {
                helper.newBadge.setVisibility(View.VISIBLE);
            } else {
                helper.newBadge.setVisibility(View.GONE);
            }

            // The image is set both by URI and by a controller with animation autoplay, then
            // DraweeBorderHelper applies an 8.0F border.
            Uri uri = Uri.parse(item.getPictureUrl());
            helper.imageView.setImageURI(uri);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            helper.imageView.setController(controller);
            DraweeBorderHelper.setBorder(helper.imageView, 8.0F);
        }

        class ItemViewHolder extends BaseViewHolder {
            SimpleDraweeView imageView;
            TextView titleView;
            ImageView typeIcon;

            ImageView newBadge;

            public ItemViewHolder(View view) {
                super(view);
                imageView = (SimpleDraweeView) view.findViewById(R.id.iv_image_home);
                titleView = (TextView) view.findViewById(R.id.tv_home_title);
                typeIcon = (ImageView) view.findViewById(R.id.iv_media_heji);
                newBadge = (ImageView) view.findViewById(R.id.iv_media_new);

                // Each image is half the screen width less dipToPx(20), in a 16:9 box; for
                // example, a 1080 px screen where dipToPx(20) is 60 gives 480 x 270.
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = DeviceUtil.getScreenWidth(mContext) / 2 - DeviceUtil.dipToPx(20.0F);
                layoutParams.height = layoutParams.width * 9 / 16;
                imageView.setLayoutParams(layoutParams);
            }
        }
    }
}
