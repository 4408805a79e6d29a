/*
 * Builds the home tab's selected view. The top section has a large banner album and a two-column
 * grid of more albums. Below it is a two-column grid of free media, and the whole view supports
 * pull-to-refresh. onLazyLoad starts two loads at once: getNewData fills the top section through
 * selectedCallback, roundCallback or loadAlbumBeans, while albumCallback fills the lower grid
 * through bindAlbumData. Each finished part adds to loadCount, and the spinner stops when the
 * count reaches two or, in several failure handlers, directly. Taps open a HomePopup of locally
 * stored media, an expiry dialog, a login prompt or playback, depending on login type and preview
 * mode.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.EventStats;
import com.qh.tesla.adapter.HomeExperienceAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.HomeRoundBean;
import com.qh.tesla.bean.HomeSelectedBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.ui.H5PuzzleActivity;
import com.qh.tesla.util.AlbumComparator;
import com.qh.tesla.util.ExpiryDialogHelper;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.widget.HomePopup;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

/**
 * The async callbacks all write to the same instance, and whichever response arrives rewrites
 * beanList, currentBean and isPreview. The click handlers read these fields when the tap happens,
 * not when the handler is created.
 */
public class HomeSelectedFragment extends BaseFragment {

    private View rootView;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView topRecyclerView;
    private LinearLayout topLayout;
    private RoundedCornersTransform gridDecoration;
    /**
     * Albums shown in the top grid after the first one has moved to currentBean. The top adapter
     * is built on this same list object, so a grid position indexes it directly.
     */
    private List<HomeSelectedBean> beanList;
    /**
     * Album shown in the large banner. It stays null until a top-section response with at least
     * one surviving album is bound.
     */
    HomeSelectedBean currentBean;
    private SimpleDraweeView homeImage;
    private TextView maskText;
    private RelativeLayout lockLayout;
    private TextView newTitleText;
    private TextView titleText;
    private TextView noNetText;
    private ImageView h5Image,shengdanIcon;
    /**
     * Map from cookie key to that key's version strings, read from AppContext in getNewData. The
     * worker thread and roundCallback sort each list in it in place, newest first.
     */
    private Map<String, List<String>> albumVersionMap;
    /**
     * Version tag sent with the non-E request. selectedCallback steps it through the A and B
     * suffixes when responses come back empty.
     */
    private String versionTag;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * The worker thread in getNewData posts every view change through it rather than touching
     * views itself.
     */
    private Handler handler = new Handler();
    /**
     * Completion counter for a load. onLazyLoad resets it to 0. getNewData adds one on every call,
     * and so does each branch that binds the album list or the experience grid. refreshLayout.finishRefresh()
     * is called only once the count reaches 2. Each 415 retry of getNewData adds one more.
     */
    int loadCount = 0;
    /**
     * Set when the B-tag request of a non-E user comes back empty. While it is true, getNewData,
     * the click handlers, bindViews and the binders all take the same branch as login type E. Both
     * selectedCallback handlers clear it first, so it lasts only until the next such response.
     */
    private boolean isPreview = false;
    /**
     * Album that the weekly reminder opens. needWeeklyUpdate refills it from currentBean or
     * replaces it with a saved album, and showNewVideoDialog reads its aid.
     */
    private TbAlbum currentRecord = new TbAlbum();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gridDecoration = new RoundedCornersTransform(getContext(), 5);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation. Inflation, listener setup and the first load
        // therefore happen once per fragment instance, and a later onCreateView returns the same
        // tree without reloading.
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_selected, null);
            onViewSetup(rootView);
            // With no network the refresh area is hidden and only the no-network text shows.
            // Tapping that text, set up in onViewSetup, repeats this same check and starts the
            // load when a network is back.
            if (DeviceUtil.isNetworkAvailable()) {
                onLazyLoad();
                noNetText.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                noNetText.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onViewSetup(View view) {
        noNetText = view.findViewById(R.id.tv_home_no_net);
        noNetText.setVisibility(View.GONE);
        noNetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    noNetText.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });

        h5Image = view.findViewById(R.id.iv_h5);
        shengdanIcon = view.findViewById(R.id.iv_h5_shengdan);
        shengdanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Opens H5PuzzleActivity. Whether this icon is visible at all is decided again on every
        // onLazyLoad.
        h5Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), H5PuzzleActivity.class));
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        topRecyclerView = view.findViewById(R.id.recycler_view_top);


        refreshLayout = view.findViewById(R.id.refresh_home_selector);
        refreshLayout.setEnableRefresh(true);
        // A pull restarts the whole load through onLazyLoad, which resets loadCount. Offline, the
        // refresh layout is hidden and the no-network text takes its place.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                if (DeviceUtil.isNetworkAvailable()) {
                    onLazyLoad();
                    noNetText.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    noNetText.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        });
        // Both grids use two columns and refuse vertical scrolling, so neither RecyclerView
        // scrolls its own items vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        topRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        topLayout = view.findViewById(R.id.linearlayout_top);
        homeImage = view.findViewById(R.id.iv_image_home);
        maskText = view.findViewById(R.id.iv_home_item_mengban);
        lockLayout = view.findViewById(R.id.rl_home_item_lock);
        newTitleText = view.findViewById(R.id.tv_new_title);
        // Runs here with isPreview still false, so the banner starts with the non-E heading and
        // margins unless the login type is E. loadAlbumBeans calls it again after binding a
        // banner.
        bindViews();

        titleText = view.findViewById(R.id.tv_home_title);
        homeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentBean is null until a top-section response is bound, so a tap before then
                // only shows a short failure toast.
                if (currentBean == null) {
                    Toast.makeText(getContext(), "加载失败。", Toast.LENGTH_SHORT).show();
                } else {
                    List<MediaEntity> list = null;
                    int indexSelect = 0;
                    // E users and preview mode get a HomePopup listing the album's media from the
                    // local database. Everyone else gets the expiry dialog for the banner album.
                    if (AppContext.getInstance().loginType.equals("E")||isPreview) {
                        list = MediaDbManager.getInstance().getMediasByAlbum(currentBean.getId());
                        // Only for album ids below 10000000 other than 13, 2135 and 2460, the
                        // start index is the position of the media whose id equals the saved
                        // album's albumMediaId. With no saved album, a null or zero albumMediaId,
                        // or no match, the index stays 0. Example: media ids 7, 9, 4 with
                        // albumMediaId 9 give index 1.
                        if (currentBean.getId() < 10000000 && currentBean.getId() != 13 && currentBean.getId() != 2135 && currentBean.getId() != 2460) {
                            TbAlbum albumDb = MediaDbManager.getInstance().getAlbumById(currentBean.getId());
                            if (albumDb != null) {
                                if (albumDb.getAlbumMediaId() != null && albumDb.getAlbumMediaId() != 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getMediaId() == (long) albumDb.getAlbumMediaId()) {
                                            indexSelect = i;
                                            break;
                                        }
                                    }
                                } else {
                                    indexSelect = 0;
                                }
                            }
                        }
                        new HomePopup(getContext(), list, indexSelect).show(homeImage);
                    } else {
                            ExpiryDialogHelper.showHomeExpiredDialog(currentBean,getActivity());
                    }
                }
            }
        });

    }

    private void bindViews() {
        // The heading and the margins both follow the same test as the click handlers: login type
        // E or preview mode.
        if (AppContext.getInstance().loginType.equals("E")||isPreview) {
            newTitleText.setText("最新");
        }else{
            newTitleText.setText("到期试看");
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeImage.getLayoutParams();
        // The banner is as wide as the screen minus dipToPx(20), and half as tall, a 2:1 shape.
        // For example, a screen width of 1080 with dipToPx(20) returning 60 gives 1020 by 510.
        params.width = DeviceUtil.getScreenWidth(AppContext.getInstance()) - DeviceUtil.dipToPx(20.0F);
        params.height = params.width / 2;
        if (AppContext.getInstance().loginType.equals("E") || isPreview) {
            // setMargins takes pixels. The non-E banner gets a 10-pixel inset on each side, while
            // E and preview banners sit flush.
            params.setMargins(0, 0, 0, 0);
        }else{
            params.setMargins(10, 10, 10, 10);
        }

        homeImage.setLayoutParams(params);


    }

    @Override
    public void onLazyLoad() {

        AppContext.getInstance().isLoggedIn();
        // SimpleDateFormat built from a pattern alone uses the device's default time zone, so the
        // time is read as local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date date = new Date();

        long time = Long.valueOf(format.format(date));
        shengdanIcon.setVisibility(View.GONE);
        // The current time as a yyyyMMddHHmm number is tested against two fixed bounds of the same
        // form. The puzzle icon shows only while the time is at or after the lower bound and
        // before the upper one.
        if (time>=202104260000L&&time<202204010000L){
            h5Image.setVisibility(View.VISIBLE);
        }else{
            h5Image.setVisibility(View.GONE);
        }
        // Must come before the two calls below. getNewData increments the counter synchronously,
        // so a reset placed after it would lose that count.
        loadCount = 0;

        getNewData();
        // The lower grid's request runs alongside the top section's, whatever the login state. Its
        // result goes to albumCallback.
        ApiRequests.getTouristChoiceAlbums(albumCallback);
    }

    private void getNewData() {
        // Each call adds one to loadCount on either branch. That includes calls made again by the
        // 415 handlers and by selectedCallback's switch to preview.
        if (AppContext.getInstance().isLoggedIn()) {
            loadCount++;

            Log.e("HomeSelectedFragment", "getNewData: " + AppContext.getInstance().loginType);
            // E users and preview mode pick among three sources. They use a round album when only
            // round names exist, and the newest versioned album when only the version map exists.
            // When both exist, roundCallback compares the two.
            if (isPreview || AppContext.getInstance().loginType.equals("E")) {
                albumVersionMap = AppContext.getInstance().getCategoryMonthMap();
                List<String> cookieList = AppContext.getInstance().getRoundNames();
                // With neither round names nor version data there is nothing to show, so the top
                // section is hidden and the method ends here.
                if (cookieList == null || cookieList.size() == 0) {
                    if (albumVersionMap == null || albumVersionMap.size() == 0) {
                        topLayout.setVisibility(View.GONE);
                        topRecyclerView.setVisibility(View.GONE);
                        return;
                    } else {
                        topLayout.setVisibility(View.VISIBLE);
                        topRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    topLayout.setVisibility(View.VISIBLE);
                    topRecyclerView.setVisibility(View.VISIBLE);
                }
                // Only the first round name is used. Its albums are bound by selectedCallback like
                // any other top-section response.
                if ((albumVersionMap == null || albumVersionMap.size() == 0) && cookieList != null && cookieList.size() > 0) {
                    ApiRequests.getRecentRoundAlbum(AppContext.getInstance().getRoundNames().get(0), selectedCallback);
                }

                if (cookieList == null || cookieList.size() == 0) {
                    if (albumVersionMap != null && albumVersionMap.size() > 0) {
                        // The newest-version search runs on a new thread. It needs cookie keys as
                        // well as the version map; without keys the top section is hidden at once.
                        if (AppContext.getInstance().getCookieKeys() != null && AppContext.getInstance().getCookieKeys().size() > 0) {
                            new Thread() {
                                @Override
                                public void run() {
                                    List<String> list = new ArrayList<>();
                                    List<String> cookieList = new ArrayList<>();
                                    for (String key : AppContext.getInstance()
                                            .getCookieKeys()) {
                                        List<String> versions = albumVersionMap.get(key);
                                        // Sorts a key's versions by integer value, largest first;
                                        // for example "5", "12", "9" become "12", "9", "5". A key
                                        // with an empty list adds nothing to either list.
                                        Collections.sort(versions, new Comparator<String>() {
                                            @Override
                                            public int compare(String o1, String o2) {
                                                int ret = 0;
                                                ret = Integer.parseInt(o2) - Integer.parseInt(o1);
                                                return ret;
                                            }
                                        });
                                        if (versions.size() > 0) {
                                            list.add(versions.get(0));
                                            cookieList.add(key);
                                        }
                                    }
                                    //list 表示 每一个cookie对应的最新的专辑。
                                    //cookieList 表示每一个cookie
                                    for (int i = 0; i < list.size(); i++) {
                                        // A bubble sort on list, largest integer first, that swaps
                                        // cookieList in step so each version stays paired with its
                                        // key. Swaps happen only on a strict less-than, so keys
                                        // with equal newest versions keep their getCookieKeys
                                        // order. Example: versions "5", "9" with keys "a", "b" end
                                        // as "9", "5" and "b", "a".
                                        for (int j = 0; j < list.size() - i - 1; j++) {
                                            if (Integer.valueOf(list.get(j)) < Integer.valueOf(list.get(j + 1))) {
                                                String temp = list.get(j);
                                                list.set(j, list.get(j + 1));
                                                list.set(j + 1, temp);

                                                String temp2 = cookieList.get(j);
                                                cookieList.set(j, cookieList.get(j + 1));
                                                cookieList.set(j + 1, temp2);
                                            }
                                        }
                                    }
                                    List<String> ab = new ArrayList<>();
                                    // Collects the multiVersion entries of the winning key whose
                                    // text contains its newest version, joins them with commas and
                                    // trims the trailing comma. With entries "77A" and "77B" and
                                    // version "77", the result is "77A,77B". With no match the
                                    // string stays empty.
                                    if (AppContext.getInstance().getMultiVersion().size() > 0 && cookieList.size() > 0) {
                                        List<String> vv = AppContext.getInstance().getMultiVersion().get(cookieList.get(0));
                                        for (String a : vv) {
                                            if (a.contains(list.get(0))) {
                                                ab.add(a);
                                            }
                                        }
                                    }
                                    String ab1 = "";
                                    for (int i = 0; i < ab.size(); i++) {
                                        ab1 += ab.get(i)+",";
                                    }
                                    if (ab1.length() > 0) {
                                        ab1 = ab1.substring(0, ab1.length() - 1);
                                    }
                                    Log.e("HomeSelectedFragment", "run: versionAB=" + ab1);
                                    // An empty list means no key had any version, so the top
                                    // section is hidden. Like every view change on this thread,
                                    // this is posted through handler.
                                    if (list.size() == 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                topLayout.setVisibility(View.GONE);
                                                topRecyclerView.setVisibility(View.GONE);
                                            }
                                        });
                                        return;
                                    }
                                    final String finalAB = ab1;
                                    final String version = list.get(0);

                                    final String cookie = cookieList.get(0);
                                    // This is a plain String comparison, character by character,
                                    // not a numeric one. A newest version that orders before
                                    // "201709" hides the top section instead of loading it.
                                    if (version.compareTo("201709") < 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                topLayout.setVisibility(View.GONE);
                                                topRecyclerView.setVisibility(View.GONE);
                                            }
                                        });
                                        return;
                                    }
                                    // loadAlbumBeans sends requests and changes views, so it too
                                    // is posted to the handler's thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadAlbumBeans(cookie, version, finalAB);
                                        }
                                    });
                                }
                            }.start();
                        } else {
                            topLayout.setVisibility(View.GONE);
                            topRecyclerView.setVisibility(View.GONE);
                        }

                    } else {
                        topLayout.setVisibility(View.GONE);
                        topRecyclerView.setVisibility(View.GONE);
                    }
                }
                // When both round names and version data exist, the choice between the newest
                // round and the newest versioned album is left to roundCallback.
                if (cookieList != null && cookieList.size() > 0) {
                    if (albumVersionMap != null && albumVersionMap.size() > 0) {
                        ApiRequests.getHistoryVersionRound(roundCallback);
                    }
                }
            } else {
                // Non-E users start with the plain currentVersion tag. selectedCallback moves to
                // the suffixed tags when responses come back empty.
                versionTag = AppContext.getInstance().currentVersion;
                ApiRequests.getRecentAlbum(AppContext.getInstance().cookie,
                        AppContext.getInstance().currentVersion, versionTag, selectedCallback);
            }

        } else {
            // For a logged-out user the count still rises here, so albumCallback's own increment
            // can reach two and stop the refresh. The top section stays hidden.
            loadCount++;
            topLayout.setVisibility(View.GONE);
            topRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the top section for one key and version. ab is a comma-separated list of version
     * variants: the first is fetched and bound, and a second, when present, is fetched afterwards
     * and added to the grid. An empty ab splits into one empty element, so only one request is
     * made.
     */
    private void loadAlbumBeans(final String cookie, final String version, String ab){
        final String[] abs = ab.split(",");
        AppContext.getInstance().cbsNumber = cookie; // the newest version, which the weekly reminder looks at
        AppContext.getInstance().cbsVersion = version;
        ApiRequests.getRecentAlbum(cookie,version, abs[0], new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 415 whose body names that form content type reruns getNewData and returns
                // early. The refresh keeps running and the views are left as they are.
                if (statusCode == 415) {
                    if (responseString.contains("application/x-www-form-urlencoded;charset=UTF-8")) {
                        getNewData();
                        return;
                    }
                }
                // Any other failure stops the spinner now, passes retry flag 2 to handleError and
                // hides the banner area.
                refreshLayout.finishRefresh();
                handleError(statusCode, responseString, 2);
                topLayout.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Drops albums whose first media has id 0; albums with no media at all are kept.
                // The first album left becomes currentBean and leaves beanList, so the grid shows
                // only the rest.
                beanList = JsonUtil.parseArray(responseString, HomeSelectedBean.class);
                Iterator<HomeSelectedBean> iterator = beanList.iterator();
                while (iterator.hasNext()) {
                    HomeSelectedBean bean = iterator.next();
                    if (bean.getMedias().size() > 0) {
                        MediaPub mediaDb = bean.getMedias().get(0);
                        if (mediaDb.getId() == 0) {
                            iterator.remove();
                        }
                    }
                }
                if (beanList.size() > 0) {
                    currentBean = beanList.get(0);
                    beanList.remove(0);
                    topLayout.setVisibility(View.VISIBLE);
                    titleText.setText(currentBean.getName());
                    titleText.setTextColor(Color.WHITE);
                    // The banner picture is the album's albumPic, or the first media's picture
                    // when albumPic is empty.
                    String url = currentBean.albumPic;
                    if (TextUtils.isEmpty(url)) {
                        url = currentBean.getMedias().get(0).getPictureUrl();
                    }
                    homeImage.setImageURI(Uri.parse(url));
                    // For E and preview, the lock overlay is hidden and the iv_media_heji and
                    // iv_media_new views are shown. Otherwise the lock shows and both views are
                    // hidden. maskText stays hidden either way.
                    if (AppContext.getInstance().loginType.equals("E") || isPreview) {
                        maskText.setVisibility(View.GONE);
                        lockLayout.setVisibility(View.GONE);
                        rootView.findViewById(R.id.iv_media_heji).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.iv_media_new).setVisibility(View.VISIBLE);
                    } else {
                        lockLayout.setVisibility(View.VISIBLE);
                        maskText.setVisibility(View.GONE);
                        rootView.findViewById(R.id.iv_media_heji).setVisibility(View.GONE);
                        rootView.findViewById(R.id.iv_media_new).setVisibility(View.GONE);
                    }
                    // Reapplies the heading, banner size and margins, because isPreview may have
                    // changed since setup.
                    bindViews();

                } else {
                    topLayout.setVisibility(View.GONE);
                }
                // abs[1] is fetched only after abs[0] succeeds. Its albums are added after the
                // rest of abs[0]'s albums, and nothing from it moves to the banner. Entries past
                // abs[1] are never requested.
                if (abs.length > 1) {
                    ApiRequests.getRecentAlbum(cookie, version, abs[1], new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            if (statusCode == 415) {
                                if (responseString.contains("application/x-www-form-urlencoded;charset=UTF-8")) {
                                    getNewData();
                                    return;
                                }
                            }
                            refreshLayout.finishRefresh();
                            handleError(statusCode, responseString, 2);
                            topLayout.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            // The grid adapter is built only once both responses are in, so the
                            // first response's remaining albums appear together with the second's.
                            // On this path loadCount rises only here.
                            beanList.addAll(JsonUtil.parseArray(responseString, HomeSelectedBean.class));
                            HomeSelectedAdapter adapter = new HomeSelectedAdapter(beanList);
                            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                                    // Taps are ignored while a refresh runs, because the response
                                    // in flight can replace beanList.
                                    if (refreshLayout.getState() == RefreshState.Refreshing) {
                                        return;
                                    }
                                    if (AppContext.getInstance().loginType.equals("E") || isPreview) {

                                        // position indexes beanList directly because the adapter
                                        // was built on that same list.
                                        int id = beanList.get(position).getId();
                                        int indexSelect = 0;
                                        List<MediaEntity> list = MediaDbManager.getInstance().getMediasByAlbum(id);
                                        if (id < 10000000 && id != 13 && id != 2135 && id != 2460) {
                                            TbAlbum albumDb = MediaDbManager.getInstance().getAlbumById(id);
                                            if (albumDb != null) {
                                                if (albumDb.getAlbumMediaId() != null && albumDb.getAlbumMediaId() != 0) {
                                                    for (int i = 0; i < list.size(); i++) {
                                                        if (list.get(i).getMediaId() == (long) albumDb.getAlbumMediaId()) {
                                                            indexSelect = i;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    indexSelect = 0;
                                                }
                                            }
                                        }
                                        new HomePopup(getContext(), list, indexSelect).show(homeImage);
                                    } else {
                                            ExpiryDialogHelper.showHomeExpiredDialog(beanList.get(position),getActivity());

                                    }

                                }
                            });
                            topRecyclerView.setAdapter(adapter);
                            loadCount++;
                            if (loadCount >= 2) {
                                refreshLayout.finishRefresh();
                            }
                        }
                    });
                } else {
                    HomeSelectedAdapter adapter = new HomeSelectedAdapter(beanList);
                    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            if (refreshLayout.getState() == RefreshState.Refreshing) {
                                return;
                            }
                            if (AppContext.getInstance().loginType.equals("E") || isPreview) {
                                int id = beanList.get(position).getId();

                                int indexSelect = 0;
                                List<MediaEntity> list = MediaDbManager.getInstance().getMediasByAlbum(id);
                                if (id < 10000000 && id != 13 && id != 2135 && id != 2460) {
                                    TbAlbum albumDb = MediaDbManager.getInstance().getAlbumById(id);
                                    if (albumDb != null) {
                                        if (albumDb.getAlbumMediaId() != null && albumDb.getAlbumMediaId() != 0) {
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).getMediaId() == (long) albumDb.getAlbumMediaId()) {
                                                    indexSelect = i;
                                                    break;
                                                }
                                            }
                                        } else {
                                            indexSelect = 0;
                                        }
                                    }
                                }
                                new HomePopup(getContext(), list, indexSelect).show(homeImage);
                            } else {
                                    ExpiryDialogHelper.showHomeExpiredDialog(beanList.get(position),getActivity());

                            }

                        }
                    });
                    topRecyclerView.setAdapter(adapter);
                    loadCount++;
                    if (loadCount >= 2) {
                        refreshLayout.finishRefresh();
                    }
                }
                // The reminder check runs after the first response, even if a second request is
                // still pending. It relies on the cbsNumber and cbsVersion set at the top of this
                // method, and on currentBean.
                boolean needDo = needWeeklyUpdate();
                if (needDo) {
                    showNewVideoDialog();
                }
            }
        });
    }

    /**
     * Used when both round names and version data exist. It picks the newer of the latest round
     * and the latest versioned album and loads that one.
     */
    TextHttpResponseHandler roundCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e("HomeSelectedFragment", "onFailure: responseString=  " + responseString);
            handleError(statusCode, responseString, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e("HomeSelectedFragment", "onSuccess: responseString=  " + responseString);
            List<HomeRoundBean> list = JSONArray.parseArray(responseString, HomeRoundBean.class);


            // Sorts the rounds newest first, by orderTime read as an integer after the dashes are
            // removed. The head is the latest round.
            Collections.sort(list, new Comparator<HomeRoundBean>() {
                @Override
                public int compare(HomeRoundBean o1, HomeRoundBean o2) {
                    int ret = 0;
                    String o1String = o1.getOrderTime().replace("-", "");
                    String o2String = o2.getOrderTime().replace("-", "");
                    ret = Integer.parseInt(o2String) - Integer.parseInt(o1String);
                    return ret;
                }
            });


            List<String> list2 = new ArrayList<>();
            List<String> cookieList = new ArrayList<>();
            // Works on a copy of the cookie keys sorted by PlanComparator. The bubble sort below
            // swaps only on strict less-than, so keys with equal newest versions keep this order.
            // The worker-thread path uses the keys in the order they are returned.
            List<String> cookieKeys = new ArrayList<>(AppContext.getInstance().getCookieKeys());
            Collections.sort(cookieKeys, new PlanComparator());
            for (String key : cookieKeys) {
                List<String> versions = albumVersionMap.get(key);
                Collections.sort(versions, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        int ret = 0;
                        ret = Integer.parseInt(o2) - Integer.parseInt(o1);
                        return ret;
                    }
                });
                if (versions.size() > 0) {
                    list2.add(versions.get(0));
                    cookieList.add(key);
                }
            }
            for (int i = 0; i < list2.size(); i++) {
                for (int j = 0; j < list2.size() - i - 1; j++) {
                    if (Integer.valueOf(list2.get(j)) < Integer.valueOf(list2.get(j + 1))) {
                        String temp = list2.get(j);
                        list2.set(j, list2.get(j + 1));
                        list2.set(j + 1, temp);

                        String temp2 = cookieList.get(j);
                        cookieList.set(j, cookieList.get(j + 1));
                        cookieList.set(j + 1, temp2);
                    }
                }
            }
            int time1 = 0;
            if (list.size() > 0) {
                // time1 is the latest round's orderTime without dashes, and time2 is the newest
                // version with "01" appended. For example, version "1234" gives 123401. Either
                // value stays 0 when its list is empty.
                time1 = Integer.valueOf(list.get(0).getOrderTime().replace("-", ""));
            }
            int time2 = 0;
            if (list2.size() > 0) {
                time2 = Integer.valueOf(list2.get(0) + "01");
            }

            // A strictly later round wins and is loaded through selectedCallback. A tie goes to
            // the versioned album.
            if (time1 > time2) {
                ApiRequests.getRecentRoundAlbum(list.get(0).getName(), selectedCallback);
                return;
            }

            // The same variant collection as on the worker thread: the top key's multiVersion
            // entries that contain its newest version, joined with commas.
            List<String> ab = new ArrayList<>();
            if (AppContext.getInstance().getMultiVersion().size() > 0 && cookieList.size() > 0) {
                List<String> vv = AppContext.getInstance().getMultiVersion().get(cookieList.get(0));
                for (String a : vv) {
                    if (a.contains(list2.get(0))) {
                        ab.add(a);
                    }
                }
            }
            String ab1 = "";
            for (int i = 0; i < ab.size(); i++) {
                ab1 += ab.get(i)+",";
            }
            if (ab1.length() > 0) {
                ab1 = ab1.substring(0, ab1.length() - 1);
            }
            // With no version at all the top section is hidden. The join above cannot fail on an
            // empty list, because it requires cookieList to be non-empty.
            if (list2.size() == 0) {
                topLayout.setVisibility(View.GONE);
                topRecyclerView.setVisibility(View.GONE);
                return;
            }
            final String finalAB = ab1;
            final String version = list2.get(0);
            final String cookie = cookieList.get(0);
            // The same String comparison as on the worker thread. A version ordering before
            // "201709" hides the top section.
            if (version.compareTo("201709") < 0) {
                topLayout.setVisibility(View.GONE);
                topRecyclerView.setVisibility(View.GONE);
                return;
            }
            loadAlbumBeans(cookie, version, finalAB);
        }
    };

    /**
     * Binds top-section responses for round albums and for non-E users. Both handlers clear
     * isPreview first, so preview mode ends with the next response.
     */
    TextHttpResponseHandler selectedCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            isPreview = false;
            // A 415 naming the form content type reruns getNewData instead of reporting. With
            // isPreview just cleared, a non-E user in preview goes back to the non-E request.
            if (statusCode == 415) {
                if (responseString.contains("application/x-www-form-urlencoded;charset=UTF-8")) {
                    getNewData();
                    return;
                }
            }
            Log.d("HomeSelectedFragment", "onFailure: responseString=" + responseString);
            refreshLayout.finishRefresh();
            handleError(statusCode, responseString, 2);
            topLayout.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.d("HomeSelectedFragment", "onSuccess: responseString=" + responseString);
            isPreview = false;
            // E users bind the response as it is. For others, an empty list walks the tags. A tag
            // without A or B retries with currentVersion plus A, and an A tag retries with plus B.
            // A B tag switches to preview mode and reruns getNewData.
            if (!AppContext.getInstance().loginType.equals("E")) {
                if (!TextUtils.isEmpty(responseString)) {
                    List<HomeSelectedBean> homeSelectedBeans = JsonUtil.parseArray(responseString, HomeSelectedBean.class);
                    if (homeSelectedBeans.size() == 0) {
                        if (versionTag.contains("A")) {
                            //如果没有最新课程，采样b版本请求
                            versionTag = AppContext.getInstance().currentVersion + "B";
                            ApiRequests.getRecentAlbum(AppContext.getInstance().cookie,
                                    AppContext.getInstance().currentVersion, versionTag, selectedCallback);
                            return;
                        } else {
                            if (!versionTag.contains("B")) {
                                versionTag = AppContext.getInstance().currentVersion + "A";
                                ApiRequests.getRecentAlbum(AppContext.getInstance().cookie,
                                        AppContext.getInstance().currentVersion, versionTag, selectedCallback);
                                return;
                            }
                            //如果b版本新课程也没有了，就去请求E卡预览版
                            isPreview = true;
                            // The empty response is still bound below with isPreview now set. That
                            // hides the banner area and empties the grid until the preview request
                            // started here refills them.
                            getNewData();
                        }
                    }
                }
            }
            // Every response that is not retried ends here, including empty ones, and
            // bindSelectedList adds to loadCount.
            bindSelectedList(responseString);
        }
    };

    private List<AlbumXMedias> albumMediaList = new ArrayList<>();

    /**
     * This list object is reused: bindAlbumData clears and refills it rather than replacing it,
     * and the lower grid's click handler reads it at tap time.
     */
    private List<AlbumXMedias> sortedAlbumMediaList = new ArrayList<>();

    /**
     * Handles the lower grid for every login type. A failure stops the spinner and passes flag 3
     * to handleError, the flag whose case in onRetry requests the free-media list again.
     */
    private TextHttpResponseHandler albumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            refreshLayout.finishRefresh();
            handleError(statusCode, responseString, 3);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            bindAlbumData(responseString);
            loadCount++;
            if (loadCount >= 2) {
                refreshLayout.finishRefresh();
            }
        }
    };

    /**
     * Decides whether to show the weekly new-video reminder. The current week is saved only when
     * the answer is true, so a false answer leaves the next call free to check again.
     */
    private boolean needWeeklyUpdate() {
        if (!AppContext.getInstance().isLoggedIn()) {
            return false;
        } else {
            // Without the key and version that loadAlbumBeans stores, there are no saved albums to
            // compare against, so no reminder.
            if (AppContext.getInstance().cbsNumber == null || "".equals(AppContext.getInstance().cbsNumber) || AppContext.getInstance().cbsVersion == null || "".equals(AppContext.getInstance().cbsVersion)) {
                return false;
            }
        }
        // The saved week defaults to -1, which no WEEK_OF_YEAR value equals, so the first check on
        // a device continues. A saved week equal to the current one ends the check.
        int weekOfYear = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "WEEKOFYEAR", -1);
        Calendar calendar = Calendar.getInstance();
        int currentWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        if (weekOfYear != currentWeekOfYear) {

        } else {
            return false;
        }

        // Gets the albums saved locally for the stored key and version. When there are none,
        // currentRecord is filled from the banner album with isNew 0, so the reminder can still
        // open it; without a banner album the answer is false.
        List<TbAlbum> dbList = MediaDbManager.getInstance().getAlbumsByVersion(AppContext.getInstance().cbsNumber,
                AppContext.getInstance().cbsVersion);
        if (dbList.size() == 0) {
            if (currentBean == null) {
                return false;
            }
            currentRecord.setAid(currentBean.getId());
            currentRecord.setName(currentBean.getName());
            currentRecord.setCopyright(currentBean.getCopyright());
            currentRecord.setGift(currentBean.getGift());
            currentRecord.setCbsNumber(AppContext.getInstance().cbsNumber);
            currentRecord.setYearsMonth(currentBean.getYearsMonth());
            currentRecord.setTimeUpdated(currentBean.getTimeUpdated());
            currentRecord.setIsNew(0);
            currentRecord.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
        }

        // With saved albums, currentRecord becomes the one with the smallest aid. Example: aids
        // 30, 12 and 25 pick 12.
        if (dbList.size() > 0) {
            for (int i = 0; i < dbList.size(); i++) {
                TbAlbum album;
                if (i == 0) {
                    currentRecord = dbList.get(i);
                } else {
                    album = dbList.get(i);
                    if (album.getAid() < currentRecord.getAid()) {
                        currentRecord = album;
                    }
                }

            }
            //如果有新专辑缓存，先查看是否可以更新
            for (int i = 0; i < dbList.size(); i++) {
                // If any media of any saved album has a playtime above zero, the reminder is
                // skipped. The reminder only fires when none of them has been played.
                List<MediaEntity> entitys = MediaDbManager.getInstance().getMediasByAlbum(dbList.get(i).getAid());
                if (entitys.size() > 0) {
                    for (int j = 0; j < entitys.size(); j++) {
                        if (entitys.get(j).getPlaytime() > 0) {
                            return false;
                        }
                    }
                }
            }
        }

        PreferenceUtil.putPreference(AppContext.getInstance(), "WEEKOFYEAR", currentWeekOfYear);
        return true;
    }

    /**
     * Counts the reminder as opened, then asks the user. The positive button opens a HomePopup on
     * currentRecord's media from index 0, anchored to the root view. The negative button only
     * counts the choice and closes.
     */
    public void showNewVideoDialog() {
        EventStats.countOpenRemind(AppContext.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("最新一期巧虎视频已更新~");

        builder.setCancelable(true);
        builder.setPositiveButton("现在去看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EventStats.countRemindWaitOpen(AppContext.getInstance());
                List<MediaEntity> list = MediaDbManager.getInstance().getMediasByAlbum(currentRecord.getAid().intValue());

                int indexSelect = 0;
                new HomePopup(getContext(), list, indexSelect).show(rootView);
                arg0.dismiss();
            }
        }).setNegativeButton("稍后再看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EventStats.countRemindWait(AppContext.getInstance());
                arg0.dismiss();
            }
        });
        // This later call overrides the earlier setCancelable(true), so the back key and outside
        // taps do not close the dialog and a button must be chosen.
        builder.setCancelable(false);
        builder.create().show();
    }


    /**
     * Binds a top-section response. It filters the albums, moves the first to the banner and
     * builds the top grid from the rest.
     */
    private void bindSelectedList(String responseString) {
        beanList = JsonUtil.parseArray(responseString, HomeSelectedBean.class);
        Iterator<HomeSelectedBean> iterator = beanList.iterator();
        while (iterator.hasNext()) {
            HomeSelectedBean bean = iterator.next();
            // The same zero-id filter as in loadAlbumBeans: an album whose first media has id 0 is
            // dropped, and one with no media is kept.
            if (bean.getMedias().size() > 0) {
                MediaPub mediaDb = bean.getMedias().get(0);
                if (mediaDb.getId() == 0) {
                    iterator.remove();
                }
            }
        }
        /**
         * 如果既没有购买E卡，也没有购买到期试看E卡，则在最新里面隐藏赠送的E卡课程。
         */
        iterator = beanList.iterator();
        if (!AppContext.getInstance().loginType.equals("E")&&!isPreview) {
            while (iterator.hasNext()) {
                HomeSelectedBean bean = iterator.next();
                if (bean.gift == 1) {
                    iterator.remove();
                }
            }
        }
        // With no album left, the banner area is hidden, but the adapter below is still built on
        // the empty list, replacing any earlier grid.
        if (beanList.size() > 0) {
            currentBean = beanList.get(0);
            beanList.remove(0);
            topLayout.setVisibility(View.VISIBLE);
            titleText.setText(currentBean.getName());
            titleText.setTextColor(Color.WHITE);
            String url = currentBean.albumPic;
            if (TextUtils.isEmpty(url)) {
                url = currentBean.getMedias().get(0).getPictureUrl();
            }
            homeImage.setImageURI(Uri.parse(url));
            if (AppContext.getInstance().loginType.equals("E")||isPreview) {
                maskText.setVisibility(View.GONE);
                lockLayout.setVisibility(View.GONE);
                rootView.findViewById(R.id.iv_media_heji).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.iv_media_new).setVisibility(View.VISIBLE);
            } else {
                lockLayout.setVisibility(View.VISIBLE);
                maskText.setVisibility(View.GONE);
                rootView.findViewById(R.id.iv_media_heji).setVisibility(View.GONE);
                rootView.findViewById(R.id.iv_media_new).setVisibility(View.GONE);
            }
        } else {
            topLayout.setVisibility(View.GONE);
        }
        HomeSelectedAdapter adapter = new HomeSelectedAdapter(beanList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored while a refresh runs, because the next response can replace
                // beanList.
                if (refreshLayout.getState() == RefreshState.Refreshing) {
                    return;
                }

                if (AppContext.getInstance().loginType.equals("E")||isPreview) {
                    int id = beanList.get(position).getId();
                    int indexSelect = 0;
                    List<MediaEntity> list = MediaDbManager.getInstance().getMediasByAlbum(id);
                    if (id < 10000000 && id != 13 && id != 2135 && id != 2460) {
                        TbAlbum albumDb = MediaDbManager.getInstance().getAlbumById(id);
                        if (albumDb != null) {
                            if (albumDb.getAlbumMediaId() != null && albumDb.getAlbumMediaId() != 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getMediaId() == (long) albumDb.getAlbumMediaId()) {
                                        indexSelect = i;
                                        break;
                                    }
                                }
                            } else {
                                indexSelect = 0;
                            }
                        }
                    }
                    new HomePopup(getContext(), list, indexSelect).show(homeImage);
                } else {
                        ExpiryDialogHelper.showHomeExpiredDialog(beanList.get(position),getActivity());
                }
            }
        });

        topRecyclerView.setAdapter(adapter);
        // This bind counts as the top section's completion toward loadCount.
        loadCount++;
        if (loadCount >= 2) {
            refreshLayout.finishRefresh();
        }
    }

    private void bindAlbumData(String responseString) {
        // Cleared only once the response parses. If it does not parse, the list and the adapter
        // that reads it are both left as they were.
        AlbumPublish albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
        if (albumPublish != null) {
            sortedAlbumMediaList.clear();
            Map<String, Object> map = JsonUtil.parseMap(responseString);

            // The albumXMedias value comes from a second parse of the same text into a map, and is
            // turned back into a string before being parsed as a list.
            albumMediaList = JsonUtil.parseArray(map.get("albumXMedias").toString(), AlbumXMedias.class);
            sortedAlbumMediaList.addAll(albumMediaList);
            // Only the copy is sorted. albumMediaList keeps the response order for saving; the grid
            // and the lookup on click use the sorted copy.
            Collections.sort(sortedAlbumMediaList, new AlbumComparator());
            // Saves the publish record first. It then saves each album's media under the publish's
            // cbsNumber and that album's yearsMonth, in response order.
            MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
            for (AlbumXMedias albumXMedias : albumMediaList) {
                MediaDbManager.getInstance().saveMedias(albumXMedias.getMedias(), albumPublish.getCbsNumber(), albumXMedias
                        .getYearsMonth());
            }
            // The grid shows every media of every album, flattened in sorted order, so a grid
            // position is an index across all albums.
            final List<Media> mediaList = new ArrayList<>();
            for (int i = 0; i < sortedAlbumMediaList.size(); i++) {
                mediaList.addAll(sortedAlbumMediaList.get(i).getMedias());
            }

            HomeExperienceAdapter adapter = new HomeExperienceAdapter(mediaList);


            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    if (refreshLayout.getState() == RefreshState.Refreshing) {
                        return;
                    }
                    // Logged-out users get the login prompt instead of playback.
                    if (!AppContext.getInstance().isLoggedIn()) {
                        showLoginDialog();
                    } else {

                        int currentAlbumPosition = 0;
                        int currentMediaPosition = 0;
                        // Maps the flat position back to an album index and an index within that
                        // album by matching media ids. There is no break, so with a repeated id
                        // the last match wins; with no match both stay 0.
                        for (int i = 0; i < sortedAlbumMediaList.size(); i++) {
                            for (int j = 0; j < sortedAlbumMediaList.get(i).getMedias().size(); j++) {
                                if (mediaList.get(position).getId() == sortedAlbumMediaList.get(i).getMedias().get(j).getId()) {
                                    currentAlbumPosition = i;
                                    currentMediaPosition = j;
                                }
                            }

                        }
                        final AlbumXMedias albumXMedias = sortedAlbumMediaList.get(currentAlbumPosition);
                        // Offline, playback starts only when a downloaded media's vid equals this
                        // media's dataPath. Without such a match, the tap does nothing.
                        if (!DeviceUtil.isNetworkAvailable()) {
                            List<MediaEntity> medias = MediaDbManager.getInstance().getDownloadedMedias();
                            for (int k = 0; k < medias.size(); k++) {
                                String data = medias.get(k).getVid();
                                if (albumXMedias.getMedias().get
                                        (currentMediaPosition).getDataPath().equals(data)) {
                                    MediaPlayManager.getInstance(AppContext.getInstance()).setMediaPub(buildMediaPub(sortedAlbumMediaList, currentAlbumPosition, currentMediaPosition));
                                    MediaPlayManager.getInstance(AppContext.getInstance()).startPlayback();
                                }
                            }
                            return;
                        }
                        MediaPlayManager.getInstance(AppContext.getInstance()).setMediaPub(buildMediaPub
                                (sortedAlbumMediaList, currentAlbumPosition, currentMediaPosition));
                        MediaPlayManager.getInstance(AppContext.getInstance()).startPlayback();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Turns one media of the sorted album list into the MediaPub the player receives. Album id and
     * year-month come from the album, and the other fields from the media. Both originUrl and
     * dataPath get the media's dataPath, and version is a fixed label.
     */
    private MediaPub buildMediaPub(List<AlbumXMedias> mediaDbList, int
            albumPosition, int viewPosition) {
        Media media = mediaDbList.get(albumPosition).getMedias().get(viewPosition);
        MediaPub mediaPub = new MediaPub();
        mediaPub.setId(media.getId());
        mediaPub.setName(media.getName());
        mediaPub.setDescription(media.getDescription());
        mediaPub.setDuration(media.getDuration());
        mediaPub.setOriginUrl(media.getDataPath());
        mediaPub.setAlbumId(mediaDbList.get(albumPosition).getId());
        mediaPub.setMedPubId(media.getMedPubId());
        mediaPub.setDataPath(media.getDataPath());
        mediaPub.setType(media.getType());
        mediaPub.setPictureUrl(media.getPictureUrl());
        mediaPub.setYearMonth(mediaDbList.get(albumPosition).getYearsMonth());
        mediaPub.setCopyright(media.getCopyright());
        mediaPub.setVideoType(media.getVideoType());
        mediaPub.setVersion("非会员");
        return mediaPub;

    }

    /**
     * Adapter for the top grid. Its data list is the same beanList object the fragment's click
     * handlers index.
     */
    private class HomeSelectedAdapter extends BaseQuickAdapter<HomeSelectedBean, BaseViewHolder> {

        public HomeSelectedAdapter(@Nullable List<HomeSelectedBean> data) {
            super(R.layout.item_home_new2, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, HomeSelectedBean item) {
            bindItem(holder, item);
        }

        protected void bindItem(@NonNull BaseViewHolder holder, HomeSelectedBean item) {
            holder.setText(R.id.tv_home_title, item.getName());
            holder.setTextColor(R.id.tv_home_title, Color.parseColor("#000000"));
            holder.setImageResource(R.id.iv_media_heji, R.drawable.icon_media_heji);
            holder.getView(R.id.iv_media_new).setVisibility(View.VISIBLE);
            SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.getView(R.id.iv_image_home);


            ViewGroup.LayoutParams param = holder.itemView.getLayoutParams();
            // dipToPx(0.0F) is subtracted, and each cell is given half the screen width to match
            // the two grid columns.
            param.width = DeviceUtil.getScreenWidth(AppContext.getInstance()) / 2 - DeviceUtil.dipToPx(0.0F);

            holder.itemView.setLayoutParams(param);

            // Uses the album's albumPic, or the first media's picture when albumPic is empty, as
            // in the banner.
            String url = item.albumPic;
            if (TextUtils.isEmpty(url)) {
                url = item.getMedias().get(0).getPictureUrl();
            }
            // The controller starts animations as soon as they load, so animated album images play
            // on their own.
            simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url)).setAutoPlayAnimations(true).build());
        }
    }


    /**
     * Flags 1 and 2 both request the round history again, and flag 3 requests the free-media list.
     * Every flag then runs onLazyLoad, which resets loadCount and restarts both loads.
     */
    @Override
    protected void onRetry(int retryFlag) {
        switch (retryFlag) {
            case 1:
                ApiRequests.getHistoryVersionRound(roundCallback);
                break;
            case 2:
                ApiRequests.getHistoryVersionRound(roundCallback);
                break;
            case 3:
                ApiRequests.getTouristChoiceAlbums(albumCallback);
                break;
        }
        onLazyLoad();
    }

    /**
     * Acts only on a 401 whose parsed error_description contains "expired"; other errors, and
     * bodies that do not parse, are ignored here. Flag 0 logs out and opens login. Any other flag
     * is stored in retryMode and a token refresh is requested through refreshTokenCallback.
     */
    @Override
    public void handleError(int statusCode, String responseString, int retryFlag) {

        ErrorMessage errorMessage = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (errorMessage != null && statusCode == 401 && errorMessage.getError_description().contains("expired")) {
            if (retryFlag == 0) {
                AppContext.getInstance().logout();
                LoginNavigator.startLoginActivity(getActivity());
            } else {
                retryMode = retryFlag;
                ApiRequests.refreshToken(refreshTokenCallback);
            }
        }
    }

    /**
     * Shown when a logged-out user taps the lower grid. The positive button opens login and the
     * negative one just closes. The later setCancelable(false) makes a button choice required.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.load_hint);

        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                LoginNavigator.startLoginActivity(getActivity());
                arg0.dismiss();
            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

}
