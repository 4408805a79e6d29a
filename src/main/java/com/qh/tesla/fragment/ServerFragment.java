package com.qh.tesla.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiConstants;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.CardAdapter;
import com.qh.tesla.adapter.RelatedAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.VersionBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.ui.HelpActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.SearchActivity;
import com.qh.tesla.util.AccountUtil;
import com.qh.tesla.util.AlbumComparator;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.SeriesComparator;
import com.qh.tesla.util.StringList;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.ValueOrderComparator;
import com.qh.tesla.widget.EmptyLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.MediaEntity;

/**
 * 会员服务
 */
public class ServerFragment extends BaseFragment implements CardAdapter.CardClickListener, RelatedAdapter.VersionSelectListener {

    /**
     * Preference key for the first-run guide: onLazyLoad shows the guide while it reads true (the
     * default), and dismissing the third guide window writes false.
     */
    private static final String guideKey = "server_guide";
    /**
     * Preference flag for the rl_hasnew badge: it is written false on the first inflation and on a
     * badge tap, and true when the guide chain finishes; onCreateView shows the badge only while
     * it is true.
     */
    private static final String secondIdKey = "id_second";

    private View rootView;
    private RelativeLayout serverTopLayout;
    /**
     * Width in pixels read once in onCreateView and handed to the CardAdapter constructor.
     */
    private int screenWidth;

    // top bar views
    private ImageView ivSearch;
    /**
     * Starts invisible and is shown only when helpCallback receives a HelpBean with a non-empty
     * origin URL, which is the same test onClick applies before opening HelpActivity.
     */
    private ImageView ivHelp;
    private View view_top;

    // for displaying a dropdown list of versions
    private RecyclerView blockRecyclerView;
    private TextView tvTitle;       // sub menu header
    /**
     * Created anew on every showVersionPopup call; onVersionSelected and the guide chain dismiss
     * whichever instance is current.
     */
    private PopupWindow popupBlock;
    private RelatedAdapter relatedAdapter;

    /**
     * Each guide window is built only while its field is null, so the guide sequence can run at
     * most once per fragment instance.
     */
    private PopupWindow popupWindow;        // first guide window
    private PopupWindow popupWindow2;       // second guide window
    private PopupWindow popupWindow3;       // third guide window
    private PopupWindow copyrightPopup;     // copyright info
    /**
     * Horizontal card list; its scroll listener is what triggers loadMore.
     */
    private RecyclerView recyclerView;

    /**
     * "New" badge whose visibility follows the secondIdKey preference.
     */
    private RelativeLayout rl_hasnew;

    /**
     * Last comma-joined month list built for a page request; onRetry(1) replays requestVersionPage
     * with it.
     */
    private String versionsParam;

    // media card related variables.
    private CardAdapter cardAdapter;
    private HelpBean helpBean;
    /**
     * Every card currently shown; each response is prepended and the whole list is re-sorted with
     * AlbumComparator, so card order comes from the comparator, not from arrival order.
     */
    private List<AlbumXMedias> mediaList = new ArrayList<>();

    /**
     * Purchased version names, with month-age keys collapsed into their series names; onLazyLoad
     * appends to it, and onResume clears it only before handling a pending selection.
     */
    private List<String> versionList = new ArrayList<>();

    /**
     * Name under which pages are requested and passed to the adapter; onVersionSelected blanks it
     * while an unpurchased version is shown.
     */
    private String selectedVersion;
    private String currentMonth;
    private String latestVersion;
    /**
     * yyyyMM cursor for month paging: it starts at the latest month and moves one month back per
     * step, and loadMore stops once the earliest month in monthVersions is later than it.
     */
    private String pageMonth;

    /**
     * Months of the current version; filterVersions drops those before 201709 and sorts ascending,
     * so index 0 is the earliest month and the last index the latest.
     */
    private List<String> monthVersions = new StringList();
    /**
     * Months picked for the request being built; cleared before each page is assembled.
     */
    private List<String> pendingVersions = new StringList();
    private List<String> pendingSeries = new ArrayList<>();
    /**
     * Non-empty while an unpurchased version is shown; loadMore returns early in that state and
     * onRetry(3) requests it again.
     */
    private String pendingVersion;

    /**
     * Records which request failed last, 1 for page, 2 for tourist albums and 3 for an unpurchased
     * version, the same numbers handleError and onRetry receive.
     */
    private int failedRequest = 1;
    // the age group selected by tourist users
    private String ageSelection = "";
    /**
     * True while a requestVersionPage or unpurchased-version request is in flight; the scroll
     * listener will not start loadMore from the first card while it is set.
     */
    private boolean loading = false;
    /**
     * Shared scratch buffer for joining months; each builder empties it after taking the string,
     * so it must be empty when a new join starts.
     */
    private StringBuilder joinBuffer = new StringBuilder();
    /**
     * When true, loadMore requests the next entry of seriesList instead of stepping pageMonth.
     */
    private boolean seriesMode = false;
    /**
     * Set for the peripheral edition; loadMore returns at once while it is true.
     */
    private boolean specialMode = false;
    /**
     * Guards the scroll listener against starting a second loadMore before the callbacks reset it.
     */
    private boolean loadingMore = false;
    /**
     * onCreateView calls onLazyLoad only while this is true; both onLazyLoad and onResume set it
     * false.
     */
    private boolean firstLoad = true;
    /**
     * True when the current response arrived while mediaList was empty; scrollToGift acts only
     * then.
     */
    private boolean firstPage = false;
    private boolean hasSurroundData = false;
    /**
     * Month-age keys of the selected series, sorted with SeriesComparator and used from the end:
     * the last entry is requested, and pageCallback removes it on success.
     */
    private List<String> seriesList = new ArrayList<>();

    private AlbumPublish albumPublish;
    /**
     * Cards of the latest response; the CardAdapter is constructed with this list, and each
     * callback then replaces it with the parsed page.
     */
    private List<AlbumXMedias> albumMedias = new ArrayList<>();

    /**
     * Month-age key whose months loadSeriesVersions requests; sortSeriesList and loadMore set it
     * to the last seriesList entry.
     */
    private String currentSeries;

    /**
     * Handles pages sent by requestVersionPage, merging each page into mediaList or, when a page
     * is empty, moving on to the next older page.
     */
    private TextHttpResponseHandler pageCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Type 1 matches onRetry(1), which repeats requestVersionPage with the stored
            // versionsParam.
            handleError(statusCode, responseString, 1);

            failedRequest = 1;
            loading = false;
            loadingMore = false;

            // The error state is shown only when no cards are on screen, so a failed older page
            // leaves the cards already loaded in place.
            if (mediaList.size() == 0) {
                emptyLayout.setErrorType(1);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // loadMore requested the last series entry, so removing it here lets the next loadMore
            // move on to the entry before it.
            if (seriesMode && seriesList.size() > 0) {
                seriesList.remove(seriesList.size() - 1);
            }

            loading = false;
            loadingMore = false;
            // Error type 4 is set on every success; types 1 and 3 mark failure or no network and
            // no data, and type 2 marks a retry in progress.
            emptyLayout.setErrorType(4);

            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);

            if (albumPublish != null) {
                // The cards are parsed from the raw "albumXMedias" field apart from the
                // AlbumPublish mapping; the response must carry that key, because toString is
                // called on its value directly.
                Map data = JsonUtil.parseMap(responseString);
                Object mediasData = data.get("albumXMedias");
                albumMedias = JsonUtil.parseArray(mediasData.toString(),
                        AlbumXMedias.class);

                // An empty page triggers the next older page at once while months remain, and the
                // no-data state otherwise; loadMore itself decides when the months are used up.
                if (albumMedias.size() == 0) {

                    if (monthVersions.size() != 0) {
                        loadMore();
                    } else {
                        emptyLayout.setErrorType(3);
                    }

                    return;
                } else {

                    // firstPage records whether this page arrived while nothing was shown, before
                    // the list is changed.
                    if (mediaList.size() == 0) {
                        firstPage = true;
                    } else {
                        firstPage = false;
                    }

                    if (mediaList.size() == 0) {
                        mediaList.addAll(0, albumMedias);
                    } else {
                        // Drops from the new page every card whose id is already shown; the inner
                        // loop runs backwards so a removal does not shift indices still to be
                        // visited.
                        for (int k = 0; k < mediaList.size(); k++) {
                            for (int i = albumMedias.size() - 1; i >= 0; i--) {
                                if (mediaList.get(k).getId() == albumMedias.get(i).getId()) {
                                    albumMedias.remove(i);
                                }
                            }
                        }

                        mediaList.addAll(0, albumMedias);
                    }

                    // The same objects were just added to mediaList, so tagging them with the
                    // album name here still changes the cards that are shown.
                    if (albumPublish.getName().contains("月龄")) {
                        for (AlbumXMedias medias : albumMedias) {
                            medias.setVersion(albumPublish.getName());
                        }
                    }
                    // sort the media list in-place.
                    Collections.sort(mediaList, new AlbumComparator());
                    cardAdapter.updateData(mediaList, selectedVersion);

                    // A single card is not auto-scrolled; in that case the scroll listener's
                    // single-card branch pulls the next page instead.
                    if (mediaList.size() != 1) {
                        scrollToGift();
                    }
                }

            } else {
                if (monthVersions.size() != 0) {
                    loadMore();
                } else {
                    emptyLayout.setErrorType(3);
                }
            }
        }
    };
    /**
     * Handles round albums requested for the selected age; each success replaces the list, because
     * mediaList is cleared before anything is merged.
     */
    private TextHttpResponseHandler ageCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            emptyLayout.setErrorType(1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // Because of this clear, firstPage always ends up true below and the duplicate loop
            // has nothing to compare against.
            mediaList.clear();
            loading = false;
            loadingMore = false;
            emptyLayout.setErrorType(4);

            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);

            if (albumPublish != null) {
                Map data = JsonUtil.parseMap(responseString);
                Object mediasData = data.get("albumXMedias");
                albumMedias = JsonUtil.parseArray(mediasData.toString(),
                        AlbumXMedias.class);

                if (mediaList.size() == 0) {
                    firstPage = true;
                } else {
                    firstPage = false;
                }

                for (int k = 0; k < mediaList.size(); k++) {
                    for (int i = albumMedias.size() - 1; i >= 0; i--) {
                        if (mediaList.get(k).getId() == albumMedias.get(i).getId()) {
                            albumMedias.remove(i);
                        }
                    }
                }

                mediaList.addAll(0, albumMedias);

                Collections.sort(mediaList, new AlbumComparator());
                // This overload also passes the album name to the adapter.
                cardAdapter.updateData(mediaList, selectedVersion, albumPublish.getName());

                if (mediaList.size() != 1) {
                    scrollToGift();
                }
            } else {
                emptyLayout.setErrorType(3);
            }
        }
    };
    /**
     * Handles tourist albums; it keeps cards already shown and removes duplicates, and its callers
     * clear mediaList first when they want a fresh list.
     */
    private TextHttpResponseHandler defaultCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Type 2 matches onRetry(2), which repeats getTouristAlbums.
            handleError(statusCode, responseString, 2);

            failedRequest = 2;
            loading = false;
            loadingMore = false;

            if (mediaList.size() == 0) {
                emptyLayout.setErrorType(1);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            loading = false;
            loadingMore = false;
            emptyLayout.setErrorType(4);

            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);

            if (albumPublish != null) {
                Map data = JsonUtil.parseMap(responseString);
                Object mediasData = data.get("albumXMedias");
                albumMedias = JsonUtil.parseArray(mediasData.toString(),
                        AlbumXMedias.class);

                if (mediaList.size() == 0) {
                    firstPage = true;
                } else {
                    firstPage = false;
                }

                for (int k = 0; k < mediaList.size(); k++) {
                    for (int i = albumMedias.size() - 1; i >= 0; i--) {
                        if (mediaList.get(k).getId() == albumMedias.get(i).getId()) {
                            albumMedias.remove(i);
                        }
                    }
                }

                mediaList.addAll(0, albumMedias);

                Collections.sort(mediaList, new AlbumComparator());
                cardAdapter.updateData(mediaList, selectedVersion, albumPublish.getName());

                if (mediaList.size() != 1) {
                    scrollToGift();
                }
            } else {
                emptyLayout.setErrorType(3);
            }
        }
    };

    /**
     * Handles albums of a version the user has not bought, requested by onVersionSelected under
     * pendingVersion.
     */
    private TextHttpResponseHandler versionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Type 3 matches onRetry(3), which repeats getAlbumsRound with pendingVersion.
            handleError(statusCode, responseString, 3);

            failedRequest = 3;
            loading = false;
            loadingMore = false;

            if (mediaList.size() == 0) {
                emptyLayout.setErrorType(1);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            loading = false;
            loadingMore = false;
            emptyLayout.setErrorType(4);

            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);

            // Only this callback removes from pendingSeries, taking its first entry on every
            // response.
            if (pendingSeries.size() > 0) {
                pendingSeries.remove(0);
            }

            if (albumPublish != null) {
                Map data = JsonUtil.parseMap(responseString);
                Object mediasData = data.get("albumXMedias");
                albumMedias = JsonUtil.parseArray(mediasData.toString(),
                        AlbumXMedias.class);

                if (mediaList.size() == 0) {
                    firstPage = true;
                } else {
                    firstPage = false;
                }

                // Records whether the unpurchased version returned any cards.
                if (albumMedias.size() > 0) {
                    hasSurroundData = true;
                } else {
                    hasSurroundData = false;
                }

                // No duplicate check here; onVersionSelected clears mediaList before making this
                // request.
                mediaList.addAll(0, albumMedias);
                // The adapter gets the fixed label "周边" rather than selectedVersion, which
                // onVersionSelected blanked for unpurchased versions; the list is sorted after
                // this call.
                cardAdapter.updateData(mediaList, "周边", albumPublish.getName());
                Collections.sort(mediaList, new AlbumComparator());

                if (mediaList.size() != 1) {
                    scrollToGift();
                }
            } else {
                emptyLayout.setErrorType(3);
            }
        }
    };
    /**
     * Fetches the help entry on each resume and reveals the help icon only when it carries an
     * origin URL.
     */
    private TextHttpResponseHandler helpCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logWarn("TAG", "mHelpHandler:" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            helpBean = JsonUtil.fromJson(responseString, HelpBean.class);
            if (helpBean != null && !TextUtils.isEmpty(helpBean.getOriginUrl())) {
                ivHelp.setVisibility(View.VISIBLE);
            }
        }
    };
    ApiConstants.RequestListener requestListener = new ApiConstants.RequestListener() {};

    /**
     * Direction of the last horizontal scroll: true after a move with positive dx. loadMore is
     * started from the first card only while it is false, and selection code sets it to choose
     * whether the start of a fresh list may page at once.
     */
    boolean scrolledDown = false;

    /**
     * Its pending messages are removed in onStop.
     */
    private Handler uiHandler = new Handler();
    /**
     * Holds the delayed first-guide runnable; onDestroyView removes it.
     */
    private Handler guideHandler = new Handler();

    /**
     * Shared by three popups: initScreenSize, initPopupSize and showVersionPopup each overwrite
     * width2 and height2 just before their popup is built.
     */
    private int width2;     // popup width
    private int height2;    // popup height

    /**
     * Registers themeReceiver for the "action.Theme" broadcast; onDestroy unregisters it, so both
     * calls must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached across view recreation; only the first inflation sets up the
        // views and starts loading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_server, container, false);
            initScreenWidth();
            onViewSetup(rootView);
            if (firstLoad) {
                onLazyLoad();
            }
            // Resets the badge flag on first inflation, so the badge stays hidden until the guide
            // chain writes true.
            PreferenceUtil.putPreference(getActivity(), secondIdKey, false);

        }

        // Checked on every call so a returning view reflects the current preference.
        if (PreferenceUtil.getBoolean(getActivity(), secondIdKey, false)) {
            rl_hasnew.setVisibility(View.VISIBLE);
        } else {
            rl_hasnew.setVisibility(View.GONE);
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    // this is executed each time the fragment is resumed.
    @Override
    public void onResume() {
        super.onResume();

        // Asks for the help entry on every resume; helpCallback decides whether the help icon
        // appears.
        ApiRequests.getTouristMediaById(4, helpCallback);

        AnalyticsUtil.onPageStart(getActivity(), "会员服务");

        // A non-empty selected version in AppContext is a one-off request from another screen;
        // every branch below clears it after use.
        if (!AppContext.getInstance().getSelectedVersion().equals("")) {
            versionList.clear();

            String deviceString = AppContext.getInstance().getSelectedVersion();

            // Normalises the two aliases: "周边版" becomes "周边" and "游客" becomes "体验专区", both locally
            // and in AppContext.
            if ("周边版".equals(deviceString)) {
                deviceString = "周边";
                AppContext.getInstance().setSelectedVersion("周边");
            }

            if ("游客".equals(deviceString)) {
                deviceString = "体验专区";
                AppContext.getInstance().setSelectedVersion("体验专区");
            }

            // True when deviceString is "周边" or any substring of it; the list is only scrolled to
            // its last card and nothing is reloaded.
            if ("周边".contains(deviceString)) {
                // the user needs to scroll to the end of the media list.
                if (recyclerView != null && cardAdapter != null) {
                    recyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
                }

                AppContext.getInstance().setSelectedVersion("");
                return;
            }

            // reset some variables.
            selectedVersion = "";
            pendingVersion = "";

            List<String> phoneVersion = getVersionList();

            if (phoneVersion == null) {
                return;
            }

            VersionBean version = new VersionBean();
            version.setVersionStr(deviceString);

            // whether the current version is owned by a user.
            if (phoneVersion.contains(deviceString)) {
                version.setModule(true);
            } else {
                version.setModule(false);
            }

            // Cleared before reuse of onVersionSelected so the same request is not handled again
            // on the next resume.
            AppContext.getInstance().setSelectedVersion("");
            // change the version by reusing a method.
            onVersionSelected(version);
        }

        // The paused flag is consumed here and the cards are redrawn.
        if (AppContext.getInstance().isPaused()) {
            AppContext.getInstance().setPaused(false);
            cardAdapter.notifyDataSetChanged();
        }

        applyThemeButton();

        firstLoad = false;

        if (relatedAdapter != null) {
            relatedAdapter.updateBgResource();
        }

        // This MainActivity flag forces a full reload once and is then reset.
        if (MainActivity.sEyeProtectionEnabled) {
            onLazyLoad();
            MainActivity.sEyeProtectionEnabled = false;
        }

        if (!AccountUtil.isLoggedIn()) {
            return;
        }

        if (AppContext.getInstance().getCategoryMonthMap().isEmpty()) {
            return;
        }
    }

    private void initScreenWidth() {
        screenWidth = DeviceUtil.getScreenWidth(getActivity());
    }

    // this is invoked to setup the view.
    @Override
    public void onViewSetup(View view) {
        // Looks up the views, wires clicks, the retry layout, the card list and its paging scroll
        // listener.
        ivSearch = view.findViewById(R.id.iv_server_search);
        ivSearch.setOnClickListener(this);

        ivHelp = view.findViewById(R.id.iv_help);
        ivHelp.setOnClickListener(this);
        ivHelp.setVisibility(View.INVISIBLE);

        rl_hasnew = view.findViewById(R.id.rl_hasnew);
        rl_hasnew.setOnClickListener(this);

        serverTopLayout = view.findViewById(R.id.server_top);

        // The primary colour is a resource id; 0 means none is set and the layout keeps its own
        // background.
        int color = AppContext.getInstance().getPrimaryColor();
        if (color != 0) {
            serverTopLayout.setBackgroundResource(color);
        }

        emptyLayout = view.findViewById(R.id.server_error_layout);
        // Retry tap: with no network it only shows a toast; otherwise users without cookie keys
        // get the tourist request again, and others get their current selection reloaded.
        emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtil.isNetworkAvailable() == false) {
                    Toast.makeText(getContext(), "请打开网络连接", Toast.LENGTH_SHORT).show();
                    return;
                }

                emptyLayout.setErrorType(2);
                if ((AppContext.getInstance().getCookieKeys() == null || AppContext.getInstance().getCookieKeys().size() <= 0)) {
                    onRetry(2);
                } else {
                    if ("体验专区".equals(selectedVersion)) {
                        showTrialSeries();
                    } else {
                        selectVersion(selectedVersion);
                    }
                }
            }
        });

        view_top = view.findViewById(R.id.server_top);
        tvTitle = view.findViewById(R.id.tv_server_title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        // Title height scales 144 px per 1080 px of screen width; for a 720 px screen that is 144
        // * 720 / 1080 = 96 px, the same row height the version popup uses.
        params.height = 144 * DeviceUtil.getScreenWidth(AppContext.getInstance()) / 1080;
        tvTitle.setLayoutParams(params);

        tvTitle.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts with the empty albumMedias list; the callbacks later hand it
        // mediaList through updateData.
        cardAdapter = new CardAdapter(albumMedias, getActivity(), screenWidth, this);
        recyclerView.setAdapter(cardAdapter);

        // Snaps the horizontal list so a card settles into position after a fling.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Paging is checked when scrolling settles, or on any state change while only one
                // card exists.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || mediaList.size() == 1) {

                    int lastVisiableItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

                    // Loads older content only when the first card is fully visible, the last
                    // movement was not toward later cards, and no request is running.
                    if (loadingMore == false && firstItem == 0
                            && scrolledDown == false && !loading) {
                        loadingMore = true;
                        loadMore();
                    } else if (mediaList.size() == 1 && loadingMore == false) {
                        loadingMore = true;
                        loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Positive dx means the list moved toward later cards.
                if (dx > 0) {
                    scrolledDown = true;
                } else {
                    scrolledDown = false;
                }
            }
        });
    }


    /**
     * Loads the next older batch: the previous series in series mode, nothing for the peripheral
     * edition or an unpurchased version, and otherwise up to four earlier months.
     */
    private void loadMore() {

        if (seriesMode) {
            if (seriesList.size() > 0) {
                // Takes the last series entry; pageCallback removes it on success, so successive
                // calls walk seriesList from its end to its start.
                currentSeries = seriesList.get(seriesList.size() - 1);
                loadSeriesVersions();
            }

            return;
        }

        if (specialMode || !TextUtils.isEmpty(pendingVersion)) {
            return;
        }

        if (monthVersions == null || monthVersions.size() == 0 || pageMonth == null) {
            return;
        }
        // 加载更多数据时，会检查是VersionList 是不是有最小值。
        String min = Collections.min(monthVersions);
        // 如果最早的月份已晚于当前页的月份，说明已经没有更多数据了。
        if (min.compareTo(pageMonth) > 0) {
            if (mediaList.size() == 0) {
                emptyLayout.setErrorType(3);
            }
            return;
        }

        pendingVersions.clear();

        // during each iteration, the page month is slided backwards once.
        for (int i = 0; i < 4; i++) {
            // the monthVersions list already excluded the versions before 201709.
            if (monthVersions.contains(pageMonth)) {
                pendingVersions.add(pageMonth);
            } else {
                i--;
            }
            // 作用就是在一页里面展示4条版本数据，依次把月龄系列版本放在一页里面。
            if (!pageMonth.equals(monthVersions.get(0))) {
                // Steps back one month, with a January wrap to December of the year before: 201801
                // becomes 201712.
                if (Integer.parseInt(pageMonth.substring(4)) - 1 != 0) {
                    pageMonth = pageMonth.substring(0, 4) + PhoneUtils.toTwoDigits(Integer.parseInt(pageMonth.substring(4)) - 1);
                } else {
                    pageMonth = (Integer.parseInt(pageMonth.substring(0, 4)) - 1) + "12";
                }
            } else {
                if (Integer.parseInt(pageMonth.substring(4)) - 1 != 0) {
                    pageMonth = pageMonth.substring(0, 4) + PhoneUtils.toTwoDigits(Integer.parseInt(pageMonth.substring(4)) - 1);
                } else {
                    pageMonth = (Integer.parseInt(pageMonth.substring(0, 4)) - 1) + "12";
                }
                break;
            }
        }

        // Joined with commas and the trailing comma removed below, e.g. [201712, 201710] becomes
        // "201712,201710".
        for (String version : pendingVersions) {
            joinBuffer.append(version + ",");
        }

        // No months gathered means nothing is left to show, so the cards are cleared and the
        // no-data state is set.
        if (joinBuffer == null || TextUtils.isEmpty(joinBuffer.toString())) {
            cardAdapter.clear();
            emptyLayout.setErrorType(3);

            return;
        }

        versionsParam = joinBuffer.toString().substring(0,
                joinBuffer.toString().length() - 1);
        // Emptied so the next join starts from nothing.
        joinBuffer.delete(0, joinBuffer.length());

        requestVersionPage(selectedVersion, versionsParam);
    }

    // loads the versions of the user and the first page of media; shows the guide if the guide key is true.
    @Override
    public void onLazyLoad() {
        // show a simple tutorial if this is our first time.
        if (PreferenceUtil.getBoolean(getActivity(), guideKey, true)) {
            // Stores full-screen metrics in width2 and height2 before the guide appears.
            initScreenSize(getActivity());

            // The first guide window appears one second later; onDestroyView removes the runnable
            // if the view goes away first.
            guideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuidePopup(serverTopLayout, R.layout.server_guide_layout);
                }
            }, 1000);
        }

        firstLoad = false;

        // Iterate over the keys of the cookie map.
        for (Iterator<String> it = AppContext.getInstance().getCookieKeys().iterator(); it.hasNext(); ) {
            // parse the current key which represents a series version.
            String val = it.next();

            // get the list of month versions under the series.
            List<String> version = AppContext.getInstance().getCategoryMonthMap().get(val);
            // Drops months before 201709 from the list it is given; null or empty lists are
            // ignored, and the key is skipped just below.
            filterOldVersions(version);

            if (version == null || version.size() == 0) {
                continue;
            }

            // month-age versions are grouped into three series.
            if (val.contains("月龄")) {
                if (AppConstants.ageRangeDescA.contains(val) && !versionList.contains("启蒙系列")) {
                    versionList.add("启蒙系列");
                }
                if (AppConstants.ageRangeDescB.contains(val) && !versionList.contains("进阶系列")) {
                    versionList.add("进阶系列");
                }
                if (AppConstants.ageRangeDescC.contains(val) && !versionList.contains("挑战系列")) {
                    versionList.add("挑战系列");
                }
                continue;
            }

            versionList.add(val);
        }

        // Removes keys whose months all fall before 201709.
        removeOldSeries(versionList);

        // Branches in order: purchased versions, round names without an age selection, an age
        // selection with round names, an age selection alone, and otherwise the trial area.
        if (versionList.size() > 0) {
            if (!AppContext.getInstance().getSelectedVersion().equals("")) {
                monthVersions.clear();
                pendingVersions.clear();
                mediaList.clear();

                selectedVersion = AppContext.getInstance().getSelectedVersion();
                specialMode = false;

                // A month-age selection is mapped to the series whose range contains it.
                if (selectedVersion.contains("月龄")) {
                    if (AppConstants.ageRangeDescA.contains(selectedVersion)) {
                        selectedVersion = "启蒙系列";
                    }

                    if (AppConstants.ageRangeDescB.contains(selectedVersion)) {
                        selectedVersion = "进阶系列";
                    }

                    if (AppConstants.ageRangeDescC.contains(selectedVersion)) {
                        selectedVersion = "挑战系列";
                    }
                }

                if (selectedVersion.equals("游客")) {
                    selectedVersion = "体验专区";
                    showTrialTitle();

                    scrolledDown = true;
                    seriesMode = false;
                    specialMode = false;

                    ApiRequests.getTouristAlbums(defaultCallback);

                    AppContext.getInstance().setSelectedVersion("");
                    return;
                } else if (selectedVersion.equals(AppConstants.peripheralEdition)) {
                    specialMode = true;
                    selectedVersion = versionList.get(0);
                    AppContext.getInstance().setSelectedVersion("");
                    return;
                } else {
                    AppContext.getInstance().setSelectedVersion("");
                }
            } else {
                // Without a pending selection the list is rebuilt by getVersionList, sorted with
                // ValueOrderComparator, and its first entry is selected.
                versionList = getVersionList();
                if (versionList.size() > 0) {
                    Collections.sort(versionList, new ValueOrderComparator());
                    selectedVersion = versionList.get(0);
                } else {
                    selectedVersion = "体验专区";
                }

            }

            // update title from the input @selectedVersion (assume it's already selected).
            refreshTitleAndData();

            // no network is available, display an empty layout (with error type).
            if (!DeviceUtil.isNetworkAvailable()) {
                emptyLayout.setErrorType(1);
            } else {

                // A series name collects the cookie keys in its AppConstants range; sortSeriesList
                // then sorts them and picks the last as currentSeries.
                if (selectedVersion.equals("启蒙系列")) {
                    for (String s : AppContext.getInstance().getCookieKeys()) {
                        if (AppConstants.ageRangeDescA.contains(s)) {
                            seriesList.add(s);
                        }
                    }

                    sortSeriesList();

                } else if (selectedVersion.equals("进阶系列")) {
                    for (String s : AppContext.getInstance().getCookieKeys()) {
                        if (AppConstants.ageRangeDescB.contains(s)) {
                            seriesList.add(s);
                        }
                    }

                    sortSeriesList();

                } else if (selectedVersion.equals("挑战系列")) {
                    for (String s : AppContext.getInstance().getCookieKeys()) {
                        if (AppConstants.ageRangeDescC.contains(s)) {
                            seriesList.add(s);
                        }
                    }

                    sortSeriesList();

                } else {
                    // Other versions take their months from the map, with a missing entry treated
                    // as empty.
                    if (AppContext.getInstance().getCategoryMonthMap() != null) {
                        List<String> list = AppContext.getInstance().getCategoryMonthMap().get(selectedVersion);

                        if (list == null) {
                            list = new ArrayList<>();
                        }

                        monthVersions.addAll(list);
                    }
                }

                // Removes months before 201709 and sorts ascending, which the paging below depends
                // on.
                filterVersions();

                // Names containing "系列" are loaded one series key at a time; others are paged by
                // month starting from the latest.
                if (selectedVersion.contains("系列")) {
                    seriesMode = true;
                    loadSeriesVersions();
                } else {

                    if (monthVersions.size() > 0) {
                        latestVersion = monthVersions.get(monthVersions.size() - 1);
                        currentMonth = latestVersion;
                        pageMonth = latestVersion;
                        seriesMode = false;
                        loadMonthPage();
                    } else {
                        // we have gone through the list but it's still empty.
                        emptyLayout.setErrorType(3);
                    }
                }
            }
        } else if (AppContext.getInstance().getRoundNames().size() > 0 && AppContext.getInstance().getAgeSelect() == null) {
            if (!AppContext.getInstance().getSelectedVersion().equals("")) {
                mediaList.clear();
                selectedVersion = AppContext.getInstance().getSelectedVersion();

                if (selectedVersion.equals("游客")) {
                    selectedVersion = "体验专区";

                    refreshTitleAndData();
                    ApiRequests.getTouristAlbums(defaultCallback);

                    AppContext.getInstance().setSelectedVersion("");
                    return;

                } else if (selectedVersion.equals(AppConstants.peripheralEdition)) {

                    specialMode = true;
                    AppContext.getInstance().setSelectedVersion("");
                    return;

                }

            } else {
                selectedVersion = "体验专区";
                showTrialTitle();
                seriesMode = false;

                if (!DeviceUtil.isNetworkAvailable()) {
                    emptyLayout.setErrorType(1);
                } else {

                    ApiRequests.getTouristAlbums(defaultCallback);
                }
            }
        } else if (AppContext.getInstance().getAgeSelect() != null && AppContext.getInstance().getRoundNames().size() > 0) {
            if (!AppContext.getInstance().getSelectedVersion().equals("")) {
                mediaList.clear();

                selectedVersion = AppContext.getInstance().getSelectedVersion();

                if (selectedVersion.equals("游客")) {
                    selectedVersion = "体验专区";
                    ageSelection = selectedVersion;

                    refreshTitleAndData();
                    ApiRequests.getTouristAlbums(defaultCallback);

                    AppContext.getInstance().setSelectedVersion("");
                    return;

                } else if (selectedVersion.equals(AppConstants.peripheralEdition)) {
                    specialMode = true;

                    // Peripheral edition with an age selected: only specialMode and ageSelection
                    // change, and no request is sent.
                    String age = AppContext.getInstance().getAgeSelect().getAge();
                    ageSelection = age;

                    AppContext.getInstance().setSelectedVersion("");
                    return;

                } else if (selectedVersion.contains("体验版")) {
                    setVersionTitle(selectedVersion);
                    String age = "体验版";
                    ageSelection = age;
                    specialMode = false;

                    ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
                    return;
                }

            } else {
                if (AppContext.getInstance().getAgeSelect() != null) {
                    selectedVersion = AppContext.getInstance().getAgeSelect().getAge();

                    ageSelection = selectedVersion;
                    showTrialTitle();
                    seriesMode = false;

                    if (!DeviceUtil.isNetworkAvailable()) {
                        emptyLayout.setErrorType(1);

                    } else {
                        setVersionTitle(selectedVersion);

                        ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
                    }
                } else {
                    selectedVersion = "体验专区";

                    ageSelection = selectedVersion;
                    showTrialTitle();
                    seriesMode = false;

                    if (!DeviceUtil.isNetworkAvailable()) {
                        emptyLayout.setErrorType(1);
                    } else {
                        ApiRequests.getTouristAlbums(defaultCallback);
                    }
                }
            }

        } else if (AppContext.getInstance().getAgeSelect() != null) {
            if (!AppContext.getInstance().getSelectedVersion().equals("")) {
                mediaList.clear();

                selectedVersion = AppContext.getInstance().getSelectedVersion();

                if (selectedVersion.equals("游客")) {
                    selectedVersion = "体验专区";
                    ageSelection = selectedVersion;

                    refreshTitleAndData();
                    ApiRequests.getTouristAlbums(defaultCallback);

                    AppContext.getInstance().setSelectedVersion("");
                    return;

                } else if (selectedVersion.contains("体验版")) {
                    setVersionTitle(selectedVersion);
                    String age = "体验版";
                    ageSelection = age;
                    specialMode = false;

                    ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
                    return;
                }

            } else {
                if (AppContext.getInstance().getAgeSelect() != null) {
                    selectedVersion = AppContext.getInstance().getAgeSelect().getAge();
                    ageSelection = selectedVersion;
                    showTrialTitle();

                    seriesMode = false;

                    if (!DeviceUtil.isNetworkAvailable()) {
                        emptyLayout.setErrorType(1);
                    } else {
                        setVersionTitle(selectedVersion);
                        ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
                    }

                } else {
                    selectedVersion = "体验专区";

                    ageSelection = selectedVersion;
                    showTrialTitle();
                    seriesMode = false;

                    if (!DeviceUtil.isNetworkAvailable()) {
                        emptyLayout.setErrorType(1);
                    } else {
                        ApiRequests.getTouristAlbums(defaultCallback);
                    }
                }
            }
        } else {
            selectedVersion = "体验专区";
            showTrialTitle();
            seriesMode = false;

            if (!DeviceUtil.isNetworkAvailable()) {
                emptyLayout.setErrorType(1);
            } else {
                ApiRequests.getTouristAlbums(defaultCallback);
            }
        }

        // The dropdown's highlight is reset after every load decision that does not return early.
        if (relatedAdapter != null) {
            relatedAdapter.clearSelection();
        }
    }

    /**
     * Sorts seriesList and points currentSeries at its last entry; seriesList must be non-empty,
     * because get(size - 1) throws on an empty list.
     */
    private void sortSeriesList() {
        Collections.sort(seriesList, new SeriesComparator());

        // should start with the last version in the series.
        currentSeries = seriesList.get(seriesList.size() - 1);
    }

    /**
     * Removes months before 201709 by string comparison (e.g. "201708" goes, "201709" stays),
     * iterating backwards so removals keep indices valid, then sorts ascending.
     */
    private void filterVersions() {
        for (int k = monthVersions.size() - 1; k >= 0; k--) {
            if (monthVersions.get(k).compareTo("201709") < 0) {
                monthVersions.remove(k);
            }
        }
        Collections.sort(monthVersions);
    }

    /**
     * Requests every month of currentSeries in one call; there is no month paging inside a series,
     * and the category map must hold currentSeries, since its list is added directly.
     */
    private void loadSeriesVersions() {
        monthVersions.clear();
        pendingVersions.clear();

        monthVersions.clear();

        if (AppContext.getInstance().getCategoryMonthMap() == null) {
            return;
        }

        monthVersions.addAll(AppContext.getInstance().getCategoryMonthMap().get(currentSeries));
        for (String version : monthVersions) {
            // Keeps the first copy of each month so the joined string has no repeats.
            if (!pendingVersions.contains(version)) {
                pendingVersions.add((version));
            }
        }


        for (String version : pendingVersions) {
            joinBuffer.append(version + ",");
        }

        if (joinBuffer == null || TextUtils.isEmpty(joinBuffer.toString())) {
            cardAdapter.clear();
            emptyLayout.setErrorType(3);

            return;
        }

        versionsParam = joinBuffer.toString().substring(0,
                joinBuffer.toString().length() - 1);
        // Requested under the month-age key, not the series name, because requestVersionPage sends
        // nothing for names containing "系列".
        requestVersionPage(currentSeries, versionsParam);
        joinBuffer.delete(0, joinBuffer.length());
    }

    /**
     * Shows the fixed "体验专区" title.
     */
    private void showTrialTitle() {
        int color = AppContext.getInstance().getPrimaryColor();

        tvTitle.setText("体验专区");
    }

    /**
     * Builds and requests the first page of a month-paged version: starting from pageMonth, the
     * latest month, it gathers up to four existing months by the same stepping loadMore uses.
     */
    private void loadMonthPage() {

        if (Integer.parseInt(currentMonth.substring(4)) <= 12) {
            currentMonth = currentMonth.substring(0, 4) + PhoneUtils.toTwoDigits(Integer.parseInt(currentMonth.substring(4)) + 1);
        } else {
            currentMonth = Integer.parseInt(currentMonth.substring(0, 4) + "1") + "01";
        }

        pendingVersions.clear();

        // during each iteration, the page month is slided backwards once.
        for (int i = 0; i < 4; i++) {
            // the monthVersions list already excluded the versions before 201709.
            if (monthVersions.contains(pageMonth)) {
                pendingVersions.add(pageMonth);
            } else {
                i--;
            }

            if (!pageMonth.equals(monthVersions.get(0))) {

                if (Integer.parseInt(pageMonth.substring(4)) - 1 != 0) {
                    pageMonth = pageMonth.substring(0, 4) + PhoneUtils.toTwoDigits(Integer.parseInt(pageMonth.substring(4)) - 1);
                } else {
                    pageMonth = (Integer.parseInt(pageMonth.substring(0, 4)) - 1) + "12";
                }
            } else {
                if (Integer.parseInt(pageMonth.substring(4)) - 1 != 0) {
                    pageMonth = pageMonth.substring(0, 4) + PhoneUtils.toTwoDigits(Integer.parseInt(pageMonth.substring(4)) - 1);
                } else {
                    pageMonth = (Integer.parseInt(pageMonth.substring(0, 4)) - 1) + "12";
                }
                break;
            }
        }

        for (String version : pendingVersions) {
            joinBuffer.append(version + ",");
        }

        // No months means no request; the cards are cleared and the no-data state is set.
        if (joinBuffer == null || TextUtils.isEmpty(joinBuffer.toString())) {
            cardAdapter.clear();
            emptyLayout.setErrorType(3);
            return;
        }

        versionsParam = joinBuffer.toString().substring(0,
                joinBuffer.toString().length() - 1);
        requestVersionPage(selectedVersion, versionsParam);
        joinBuffer.delete(0, joinBuffer.length());
    }

    /**
     * Sets the title for a version; the six named versions get their age range appended, and any
     * name containing "体验版" is handed to showAgeTitle, which displays the AppContext age instead
     * of the argument.
     */
    private void setVersionTitle(String version) {

        if (version.contains("体验版")) {
            showAgeTitle();
        } else {

            if ("幼幼版".equals(version)) {
                version = "幼幼版(2-3岁)";
            } else if ("快乐版".equals(version)) {
                version = "快乐版(3-4岁)";
            } else if ("成长版".equals(version)) {
                version = "成长版(4-5岁)";
            } else if ("学习版".equals(version)) {
                version = "学习版(5-6岁)";
            } else if ("彩虹版".equals(version)) {
                version = "彩虹版(6-7岁)";
            } else if ("星空版".equals(version)) {
                version = "星空版(7-8岁)";
            }

            tvTitle.setText(version);
        }
    }

    /**
     * Pairs each requested month with its purchase time and sends the album request through
     * pageCallback; nothing is sent when the version has no purchase records.
     */
    private void requestVersionPage(String version, String join) {
        // Series names are never requested directly; loadSeriesVersions passes a month-age key
        // instead.
        if (version.contains("系列")) {
            return;
        }
        LogUtil.logFatal("version", version + join);
        String[] temp = join.split(",");
        List<String> versionList = Arrays.asList(temp);
        // 加在购买记录
        Map<String, List<String>> mapPending = AppContext.getInstance().getPurchaseTime();

        if (mapPending.size() == 0) {
            // 用户历史购买记录
            String buyHistory = PreferenceUtil.getString(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), "");

            HistoryVersion historyVersion = JsonUtil.fromJson(buyHistory, HistoryVersion.class);
            // 历史版本
            if (historyVersion != null) {
                // 购买的版本
                if (historyVersion.getHistoryVersions() != null) {

                    // 同一个月可能有多条购买记录，只保留其中一条。
                    for (Map.Entry<String, List<String>> pend : historyVersion.getPurchaseTime().entrySet()) {
                        List<String> list = pend.getValue();

                        // Keeps only the first record of each month, compared on the first six
                        // characters: ["201801a", "201801b", "201802c"] becomes ["201801a",
                        // "201802c"]. Every record must be at least six characters long, or
                        // substring throws.
                        for (int i = 0; i < list.size() - 1; i++) {
                            for (int j = list.size() - 1; j > i; j--) {
                                if (list.get(j).substring(0, 6).equals(list.get(i).substring(0, 6))) {
                                    list.remove(j);
                                }
                            }
                        }

                        mapPending.put(pend.getKey(), list);
                    }

                    // 写回整理后的购买记录。
                    AppContext.getInstance().setPurchaseTime(mapPending);
                }
            }
        }

        List<String> allList = mapPending.get(version);

        List<String> timeList = new ArrayList<>();

        // Without records for this version no request is sent, and loading is left unchanged.
        if (allList == null) {
            return;
        }

        // For each record that contains a requested month, the text after its six-character month
        // prefix becomes that month's time (empty if nothing follows); timeList follows record
        // order, not the order of the join.
        for (String s : allList) {

            for (String t : versionList) {
                if (s.contains(t)) {
                    if (s.length() > 6) {
                        timeList.add(s.substring(6));
                    } else {
                        timeList.add("");
                    }
                }
            }
        }

        // List.toString separates entries with ", ", so after the brackets are stripped every time
        // after the first starts with a space once it is split on commas.
        String time = timeList.toString().substring(1, timeList.toString().length() - 1);
        // Set before the request; every callback resets it on success or failure.
        loading = true;

        // With several months and several times, up to four pairs are sent, taken backwards from
        // the shorter array's last index: join "a,b,c" with times "x, y" gives months "b,a" and
        // times " y,x".
        if (!TextUtils.isEmpty(join) && join.contains(",") && !TextUtils.isEmpty(time) && time.contains(",")) {
            String[] join_1 = join.split(",");
            String[] time_1 = time.split(",");

            String other1 = "";
            String other2 = "";

            int lengthLess = join_1.length > time_1.length ? time_1.length : join_1.length;
            int count = lengthLess > 4 ? 4 : lengthLess;
            for (int i = 0; i < count; i++) {
                other1 = other1 + join_1[lengthLess - 1 - i];
                other2 = other2 + time_1[lengthLess - 1 - i];
                if (i != count - 1) {
                    other1 = other1 + ",";
                    other2 = other2 + ",";
                }

            }
            ApiRequests.getAlbumsByVersion(version, other1, other2, "", pageCallback);
        } else {
            // With a single month or a single time, both strings are sent as built.
            ApiRequests.getAlbumsByVersion(version, join, time, "", pageCallback);
        }
    }

    // on the first page, scroll to the last card that matches the gift mode.
    private void scrollToGift() {
        // On a fresh list with a gift mode set, scrolls to the last card whose gift value is 0 for
        // mode 0 or 1 for any other mode; with no gift mode it targets the index of the new page's
        // last card.
        if (firstPage) {
            if (AppContext.getInstance().getGiftMode() != -1) {
                for (int i = mediaList.size() - 1; i >= 0; i--) {
                    if (AppContext.getInstance().getGiftMode() == 0) {
                        if (mediaList.get(i).getGift() == 0) {
                            // The layout manager passed is new and not attached, so it reports no
                            // visible items, and scrollToPosition takes its last branch for any
                            // position of 0 or more.
                            scrollToPosition(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false), recyclerView, i);
                            return;
                        }
                    } else if (mediaList.get(i).getGift() == 1) {
                        scrollToPosition(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false), recyclerView, i);
                        return;
                    }
                }
            } else {
                scrollToPosition(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false), recyclerView, albumMedias.size() - 1);
            }
        }
    }

    /**
     * Repeats the request that matches a failure type: 1 the last page, 2 tourist albums, 3 the
     * unpurchased version.
     */
    @Override
    public void onRetry(int type) {
        if (type == 1) {
            requestVersionPage(selectedVersion, versionsParam);
        } else if (type == 2) {
            ApiRequests.getTouristAlbums(defaultCallback);
        } else if (type == 3) {
            ApiRequests.getAlbumsRound(pendingVersion, versionCallback);
        }
    }

    /**
     * Moves the list to pos in one of three ways: a jump when pos is at or before the first
     * visible item, a scrollBy of the child's top offset when pos is visible, and otherwise a jump
     * past pos followed by a smooth scroll back to it.
     */
    public void scrollToPosition(LinearLayoutManager mLinearLayoutManager, RecyclerView mRecyclerView, int pos) {
        // 第一个可见位置
        int firstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        // 最后一个可见位置
        int lastItem = mLinearLayoutManager.findLastVisibleItemPosition();

        if (pos <= firstItem) {
            // 目标位置在第一个可见项之前，则直接移动
            mRecyclerView.scrollToPosition(pos);
        } else if (pos <= lastItem) {
            // 目标位置在显示区域，只移动需要移动的距离
            int distance = mRecyclerView.getChildAt(pos - firstItem).getTop();
            mRecyclerView.scrollBy(0, distance);
        } else {
            // 目标位置在未显示区域
            mRecyclerView.scrollToPosition(pos + 1);
            // 调用smoothScrollToPosition让RecyclerView滚动到指定位置，这个一定要调用
            mRecyclerView.smoothScrollToPosition(pos);
        }
    }

    /**
     * Help opens HelpActivity only when a help URL was loaded; the badge tap clears the badge flag
     * and writes true to "isScroll"; the title opens the version list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_help:
                if (helpBean == null || TextUtils.isEmpty(helpBean.getOriginUrl())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra("help_bean", helpBean);
                startActivity(intent);
                break;
            case R.id.iv_server_search:
                Intent search = new Intent(getActivity(), SearchActivity.class);
                startActivity(search);
                break;
            case R.id.rl_hasnew:
                PreferenceUtil.putPreference(getActivity(), secondIdKey, false);
                PreferenceUtil.putPreference(getActivity(), "isScroll", true);
                rl_hasnew.setVisibility(View.GONE);

                break;
            case R.id.tv_server_title:
                showVersionPopup();
                break;
        }
    }

    // The function that is responsible for refreshing the title and data.
    private void refreshTitleAndData() {

        // Sets the title, adding age ranges to the six named versions, then starts loading: the
        // trial area, the selected age's round albums, or selectVersion for everything else.
        String version = selectedVersion;

        if ("幼幼版".equals(version)) {
            version = "幼幼版(2-3岁)";
        } else if ("快乐版".equals(version)) {
            version = "快乐版(3-4岁)";
        } else if ("成长版".equals(version)) {
            version = "成长版(4-5岁)";
        } else if ("学习版".equals(version)) {
            version = "学习版(5-6岁)";
        } else if ("彩虹版".equals(version)) {
            version = "彩虹版(6-7岁)";
        } else if ("星空版".equals(version)) {
            version = "星空版(7-8岁)";
        }

        tvTitle.setText(version);

        // provide a special case for the trial user version.
        if (selectedVersion.equals("体验专区")) {
            showTrialSeries();

            // refresh the title for the tourist (age group) user, and then fetch the response.
        } else if (selectedVersion.contains("体验版")) {
            showAgeTitle();
            setVersionTitle(selectedVersion);
            // The age selection must be non-null here, since getAge is called on it directly.
            ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
        } else {
            selectVersion(selectedVersion);

        }
    }

    /**
     * Builds the dropdown version list below the title; its height is the row count times the
     * title row height, capped at six rows.
     */
    private void showVersionPopup() {
        View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.include_block_listview, null);

        applyTheme(popupView);
        int count = measureBlockHeight(popupView);
        width2 = DeviceUtil.getScreenWidth(getActivity());

        // For a 1080 px wide screen each row is 144 * 1080 / 1080 = 144 px, so three entries give
        // 432 px and eight entries are capped at 6 * 144 = 864 px.
        height2 = 144 * DeviceUtil.getScreenWidth(AppContext.getInstance()) / 1080 * count;

        if (count >= 6) {
            height2 = 144 * DeviceUtil.getScreenWidth(AppContext.getInstance()) / 1080 * 6;
        }

        popupBlock = new PopupWindow(popupView, width2, height2);
        popupBlock.setOutsideTouchable(true);
        popupBlock.setFocusable(true);

        // The literal is zero, a fully transparent colour; a background is set so the popup can be
        // dismissed by an outside touch or back.
        ColorDrawable dw = new ColorDrawable(0000000000);
        popupBlock.setBackgroundDrawable(dw);
        // Restores full window opacity when the list closes.
        popupBlock.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow()
                        .getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });

        // showAtLocation(View parent, int gravity, int x, int y): 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        // showAsDropDown(View anchor, int xoff, int yoff)：相对某个控件的位置（正左下方开始），可以设置偏移或无偏移
        popupBlock.showAsDropDown(tvTitle);
    }

    private void applyTheme(View rootView) {
        int color = AppContext.getInstance().getPrimaryColor();
    }

    /**
     * Fills the popup's list and returns how many rows it holds.
     */
    private int measureBlockHeight(View rootView) {
        List<String> keyList = getVersionList();
        int count = setupBlockList(keyList, rootView);
        return count;
    }

    // this returns a list of strings, which appear in the version list (block list view).
    private List<String> getVersionList() {
        // Same grouping as in onLazyLoad, then the selected age and "体验专区" are appended, so the
        // result is never empty; entries whose months all predate 201709 are removed last.
        List<String> keyList = new StringList();
        for (Iterator<String> it = AppContext.getInstance().getCookieKeys().iterator(); it.hasNext(); ) {
            // parse the current key which represents a series version.
            String val = it.next();

            // get the list of month versions under the series.
            List<String> version = AppContext.getInstance().getCategoryMonthMap().get(val);
            filterOldVersions(version);

            if (version == null || version.size() == 0) {
                continue;
            }

            // month-age versions are grouped into three series.
            if (val.contains("月龄")) {
                if (AppConstants.ageRangeDescA.contains(val) && !keyList.contains("启蒙系列")) {
                    keyList.add("启蒙系列");
                }
                if (AppConstants.ageRangeDescB.contains(val) && !keyList.contains("进阶系列")) {
                    keyList.add("进阶系列");
                }
                if (AppConstants.ageRangeDescC.contains(val) && !keyList.contains("挑战系列")) {
                    keyList.add("挑战系列");
                }
                continue;
            }

            keyList.add(val);
        }
        if (AppContext.getInstance().getAgeSelect() != null) {
            String age = AppContext.getInstance().getAgeSelect().getAge();
            keyList.add(age);
        }

        keyList.add("体验专区");
        removeOldSeries(keyList);

        return keyList;
    }

    /**
     * Removes from the list each category-map key whose months all fall before 201709; a key with
     * an empty month list counts as all old and is removed too. Entries that are not map keys,
     * such as grouped series names, are left alone.
     */
    private void removeOldSeries(List<String> series) {
        Map<String, List<String>> map = AppContext.getInstance().getCategoryMonthMap();

        if (map == null) {
            return;
        }

        for (String key : map.keySet()) {
            if (!series.contains(key)) {
                continue;
            }

            List<String> versions = map.get(key);
            int counter = 0;

            for (String version : versions) {
                if (version.compareTo("201709") < 0) {
                    counter++;
                }
            }

            if (counter == versions.size()) {
                // remove(Object) on a List removes only the first matching entry.
                series.remove(key);
            }
        }
    }

    /**
     * Builds the dropdown rows: owned entries sorted with ValueOrderComparator, then every round
     * name as not owned, and returns the total row count for the height calculation.
     */
    private int setupBlockList(List<String> keyList, View rootView) {
        blockRecyclerView = (RecyclerView) rootView.findViewById(R.id.block_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        blockRecyclerView.setLayoutManager(manager);

        List<String> temp = new StringList();
        temp.addAll(keyList);
        Collections.sort(temp, new ValueOrderComparator());

        List<VersionBean> versions = new ArrayList<>();

        // 添加已有的版本
        for (String versionStr : temp) {
            versions.add(new VersionBean(true, versionStr));
        }

        // 添加未购买系列
        for (String versionStr : AppContext.getInstance().getRoundNames()) {
            versions.add(new VersionBean(false, versionStr));
        }

        // Entries containing "体验版" are shown as "申领包"; onVersionSelected accepts both spellings.
        for (VersionBean version : versions) {
            String str = version.getVersionStr();
            if (str.contains("体验版")) {
                version.setVersionStr(str.replace("体验版", "申领包"));
            }
        }

        // A blank pendingVersion is passed on when a normal selection exists, so the adapter
        // highlights at most one of the two.
        if (!TextUtils.isEmpty(selectedVersion) && !TextUtils.isEmpty(pendingVersion)) {
            pendingVersion = "";
        }

        relatedAdapter = new RelatedAdapter(getActivity(), versions, this, selectedVersion, pendingVersion);
        blockRecyclerView.setAdapter(relatedAdapter);

        // The row to scroll to is found with indexOf, which goes through VersionBean's equals,
        // using the selected version or, failing that, the pending one.
        int position;
        if (!TextUtils.isEmpty(selectedVersion)) {
            VersionBean temb = new VersionBean();
            temb.setVersionStr(selectedVersion);
            position = versions.indexOf(temb);
        } else {
            VersionBean temb = new VersionBean();
            temb.setVersionStr(pendingVersion);
            position = versions.indexOf(temb);
        }

        blockRecyclerView.scrollToPosition(position);

        int count = temp.size();

        int count1 = 0;
        if (AppContext.getInstance().getRoundNames() != null) {
            count1 = AppContext.getInstance().getRoundNames().size();
        }

        return count + count1;
    }

    /**
     * Clears versionList and unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        versionList.clear();
        getActivity().unregisterReceiver(themeReceiver);
    }

    /**
     * Handles a dropdown choice: owned entries load as purchases, other entries load round albums
     * under pendingVersion, and a null choice only closes the popup.
     */
    @Override
    public void onVersionSelected(VersionBean version) {
        if (version == null) {
            popupBlock.dismiss();
            return;
        }

        String versionStr = version.getVersionStr();

        if ("幼幼版".equals(versionStr)) {
            versionStr = "幼幼版(2-3岁)";
        } else if ("快乐版".equals(versionStr)) {
            versionStr = "快乐版(3-4岁)";
        } else if ("成长版".equals(versionStr)) {
            versionStr = "成长版(4-5岁)";
        } else if ("学习版".equals(versionStr)) {
            versionStr = "学习版(5-6岁)";
        } else if ("彩虹版".equals(versionStr)) {
            versionStr = "彩虹版(6-7岁)";
        } else if ("星空版".equals(versionStr)) {
            versionStr = "星空版(7-8岁)";
        }

        tvTitle.setText(versionStr);

        if (version == null) {
            if (popupBlock != null) {
                popupBlock.dismiss();
            }
            return;
        }
        // moduled 表示用户是不是已经购买
        if (version.isModule()) {

            if (version.getVersionStr().equals("体验专区")) {
                ageSelection = "体验专区";
                showTrialSeries();
            } else if (version.getVersionStr().contains("体验版") || version.getVersionStr().contains("申领包")) {
                selectedVersion = version.getVersionStr();

                String age = selectedVersion;
                ageSelection = age;
                setVersionTitle(version.getVersionStr());
                ApiRequests.getAlbumsRound(AppContext.getInstance().getAgeSelect().getAge(), ageCallback);
            } else {
                selectVersion(version.getVersionStr());
            }

            if (popupBlock != null) {
                popupBlock.dismiss();
            }

            pendingVersion = "";
            return;
        } else {
            // Not owned: pendingVersion blocks loadMore, loading blocks the scroll trigger, and
            // the list is cleared because versionCallback does no duplicate check.
            pendingVersion = version.getVersionStr();

            mediaList.clear();
            scrolledDown = true;
            seriesMode = false;
            loading = true;

            if (!DeviceUtil.isNetworkAvailable()) {
                emptyLayout.setErrorType(1);
            } else {
                ApiRequests.getAlbumsRound(pendingVersion, versionCallback);
            }

            if (popupBlock != null) {
                popupBlock.dismiss();
            }

            // Blanked so the popup and retries treat pendingVersion as the current choice.
            selectedVersion = "";
            return;
        }


    }

    /**
     * Makes version current and starts loading it; when the category map or its month list is
     * missing, it returns right after clearing monthVersions and seriesList, leaving existing
     * cards untouched.
     */
    private void selectVersion(String version) {
        selectedVersion = version;

        setVersionTitle(selectedVersion);

        monthVersions.clear();
        seriesList.clear();


        if (selectedVersion.equals("启蒙系列")) {
            for (String v : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescA.contains(v)) {
                    seriesList.add(v);
                }
            }

            sortSeriesList();

        } else if (selectedVersion.equals("进阶系列")) {
            for (String v : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescB.contains(v)) {
                    seriesList.add(v);
                }
            }

            sortSeriesList();

        } else if (selectedVersion.equals("挑战系列")) {
            for (String v : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescC.contains(v)) {
                    seriesList.add(v);
                }
            }

            sortSeriesList();

        } else {
            Map<String, List<String>> categoryMonthMap = AppContext.getInstance().getCategoryMonthMap();

            if (categoryMonthMap == null) {
                return;
            }

            List<String> list = categoryMonthMap.get(selectedVersion);

            if (list == null) {
                return;
            }

            monthVersions.addAll(list);
        }

        filterVersions();

        if (!DeviceUtil.isNetworkAvailable()) {
            emptyLayout.setErrorType(1);
        } else {
            // Series start with scrolledDown false so returning to the first card loads the next
            // series; month pages start with it true, so paging waits until the user scrolls back
            // toward the start.
            if (selectedVersion.contains("系列")) {
                seriesMode = true;
                pendingVersions.clear();
                mediaList.clear();
                scrolledDown = false;
                loadSeriesVersions();
            } else {
                if (monthVersions.size() > 0) {
                    latestVersion = monthVersions.get(monthVersions.size() - 1);
                    currentMonth = latestVersion;
                    pageMonth = latestVersion;
                    pendingVersions.clear();
                    mediaList.clear();
                    scrolledDown = true;
                    seriesMode = false;

                    loadMonthPage();
                } else {
                    emptyLayout.setErrorType(3);
                }
            }
        }
    }

    /**
     * Switches to the trial area and requests tourist albums; monthVersions is emptied, so
     * loadMore has nothing to page afterwards.
     */
    private void showTrialSeries() {
        selectedVersion = "体验专区";
        showTrialTitle();

        seriesMode = false;

        latestVersion = PhoneUtils.getYearMonth();
        monthVersions.clear();
        mediaList.clear();
        scrolledDown = true;

        if (!DeviceUtil.isNetworkAvailable()) {
            emptyLayout.setErrorType(1);
        } else {
            ApiRequests.getTouristAlbums(defaultCallback);
        }
    }

    // this function is invoked when the user selected a card (in CardAdapter).
    @Override
    public void onMediaClick(MediaPub mediaPub) {

        // Offline, a card can play only from a downloaded entry whose vid equals the card's data
        // path; the card's data path must be non-null. Each match is rebuilt into a MediaPub from
        // the database entity and played, and a toast is shown when none matches.
        if (!DeviceUtil.isNetworkAvailable()) {
            boolean isDownloaded = false;

            List<MediaEntity> downloadList = MediaDbManager.getInstance().getDownloadedMedias();

            for (MediaEntity m : downloadList) {
                if (mediaPub.getDataPath().equals(m.getVid())) {
                    isDownloaded = true;

                    MediaPub pub = new MediaPub();
                    pub.setId(m.getMediaId());
                    pub.setMedPubId(m.getMedPubId());
                    pub.setDataPath(m.getVid());
                    pub.setCopyright(m.getCopyright());
                    pub.setName(m.getName());
                    pub.setDescription(m.getDescription());
                    pub.setAlbumId(m.getAlbumId());
                    pub.setType(m.getType());
                    pub.setPictureUrl(m.getPictureUrl());
                    pub.setTimeUpdated(m.getTimeUpdated());
                    pub.setOriginUrl(m.getVid());
                    pub.setYearMonth(m.getAlbumYearMonth());
                    pub.setVersion(m.getAlbumVersion());

                    MediaPlayManager.getInstance(getActivity()).setMediaPub(pub);
                    MediaPlayManager.getInstance(getActivity()).startPlayback();

                }
            }

            if (!isDownloaded) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.no_net_tag));
            }
            return;
        }

        // Online, the card's own MediaPub is played as given.
        MediaPlayManager.getInstance(getActivity()).setMediaPub(mediaPub);
        MediaPlayManager.getInstance(getActivity()).startPlayback();
    }

    // Callback method when the "copyright" button is clicked.
    @Override
    public void onCopyrightClick(String copyrightTitle) {
        // Sets width2 and height2 to 60% by 30% of the screen before the popup reads them.
        initPopupSize(getActivity());

        // displays a pop-up window with the copyright title.
        showCopyrightPopup(view_top, R.layout.pop_copyright, copyrightTitle);
    }

    // this pops up the first server guide window.
    private void showGuidePopup(View anchorView, int layout) {
        // First of three chained guide windows: dismissing it opens the version list and then the
        // second window; dismissing the second closes the list and opens the third; dismissing the
        // third saves the guide as done.
        final View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);

        ImageView nextButton = contentView.findViewById(R.id.server_guide_iv);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        if (popupWindow == null) {
            //参数为1.contentView 2.宽度 3.高度
            popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);

            // 必须设置backgroundDrawable,否则点击外部或者按返回键无效
            ColorDrawable dw = new ColorDrawable(0000000000);
            popupWindow.setBackgroundDrawable(dw);

            // when popupWindow is dismissed, a subsequent window will be displayed.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showVersionPopup();
                    // The version list is marked non-focusable right after it is shown under the
                    // guide, and the second window follows 100 ms later.
                    popupBlock.setFocusable(false);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showGuidePopup2(serverTopLayout, R.layout.server_guide_layout2);
                        }
                    }, 100);
                }
            });

            // showAtLocation(View parent, int gravity, int x, int y): 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        }

    }

    // 新手引导的第二个窗口，显示在版本列表之上。
    private void showGuidePopup2(View anchorView, int layout) {
        // Second guide window; its image depends on whether unpurchased round names exist.
        final View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);

        ImageView nextButton = contentView.findViewById(R.id.server_guide_iv2);

        if (AppContext.getInstance().getRoundNames().size() > 0) {
            nextButton.setImageResource(R.drawable.novice_guide2_2);
        } else {
            nextButton.setImageResource(R.drawable.novice_guide2);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow2.dismiss();
            }
        });

        if (popupWindow2 == null) {
            //参数为1.contentView 2.宽度 3.高度
            popupWindow2 = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow2.setOutsideTouchable(true);
            popupWindow2.setFocusable(true);

            popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closes the version list opened for this step before the last guide window
                    // appears.
                    popupBlock.dismiss();
                    showGuidePopup3(serverTopLayout, R.layout.server_guide_layout);
                }
            });

            // showAtLocation(View parent, int gravity, int x, int y): 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
            popupWindow2.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        }

    }

    /**
     * Last guide window, reusing the first layout with another image; its dismissal restores
     * opacity and persists the guide and badge flags.
     */
    private void showGuidePopup3(View anchorView, int layout) {
        final View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);

        ImageView nextButton = contentView.findViewById(R.id.server_guide_iv);
        nextButton.setImageResource(R.drawable.novice_guide3);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow3.dismiss();
            }
        });

        if (popupWindow3 == null) {
            //参数为1.contentView 2.宽度 3.高度
            popupWindow3 = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow3.setOutsideTouchable(true);
            popupWindow3.setFocusable(true);

            // 必须设置backgroundDrawable,否则点击外部或者按返回键无效
            ColorDrawable dw = new ColorDrawable(0000000000);
            popupWindow3.setBackgroundDrawable(dw);

            popupWindow3.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getActivity().getWindow()
                            .getAttributes();
                    params.alpha = 1f;
                    getActivity().getWindow().setAttributes(params);

                    // The guide will not show again, and the badge becomes visible on the next
                    // onCreateView.
                    PreferenceUtil.putPreference(getActivity(), guideKey, false);
                    PreferenceUtil.putPreference(getActivity(), secondIdKey, true);
                }
            });
            // showAtLocation(View parent, int gravity, int x, int y): 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
            popupWindow3.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        }

    }

    /**
     * Stores the full display size in width2 and height2.
     */
    private void initScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        width2 = metrics.widthPixels;
        height2 = metrics.heightPixels;

    }

    private void initPopupSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // the copyright window takes 60% of the screen width and 30% of its height.
        width2 = (int) (metrics.widthPixels * 0.6);
        // On a 1080 x 1920 screen this gives 648 x 576 px.
        height2 = (int) (metrics.heightPixels * 0.3);

    }

    private void setThemeBackground(View layout) {
        int color = AppContext.getInstance().getPrimaryColor();

        if (color == R.color.colorPrimary || (color == 0)) {
            layout.setBackgroundResource(R.drawable.copyright_bg);

        } else if (color == R.color.yellow) {
            layout.setBackgroundResource(R.drawable.copyright_bg_yellow);

        } else if (color == R.color.pink) {
            layout.setBackgroundResource(R.drawable.copyright_bg_pink);

        } else if (color == R.color.orange) {
            layout.setBackgroundResource(R.drawable.copyright_bg_orange);

        } else if (color == R.color.green) {
            layout.setBackgroundResource(R.drawable.copyright_bg_green);
        }
    }

    // show a pop-up window with the copyright title.
    private void showCopyrightPopup(View anchorView, int layout, String title) {
        final View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);

        setThemeBackground(contentView);

        TextView tv_title = contentView.findViewById(R.id.copyright_title);
        tv_title.setText(title);

        // 参数为1.contentView 2.宽度 3.高度
        copyrightPopup = new PopupWindow(contentView, width2, height2);

        // 设置alph影响整个activity的背影
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.6f;
        getActivity().getWindow().setAttributes(params);

        copyrightPopup.setOutsideTouchable(true);
        copyrightPopup.setFocusable(true);

        // 必须设置backgroundDrawable,否则点击外部或者按返回键无效
        ColorDrawable dw = new ColorDrawable(0000000000);
        copyrightPopup.setBackgroundDrawable(dw);

        copyrightPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow()
                        .getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });

        // showAtLocation(View parent, int gravity, int x, int y): 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        copyrightPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * fragment的视图销毁时手动回收列表中的view，并移除引导的runnable。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The card list is a ViewGroup, so its children are recursed into and removed.
        recycleViewTree(recyclerView);
        // Drops the pending first-guide runnable so it cannot run after the view is gone.
        guideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 释放控件背景的回调，并移除所有子控件
     */
    private void recycleViewTree(View v) {
        // Detaches background callbacks down the tree and removes children; AdapterView is skipped
        // because its removeAllViews throws UnsupportedOperationException.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                recycleViewTree(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        // Ends the page analytics started in onResume.
        AnalyticsUtil.onPageEnd(getActivity(), "会员服务");

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // 移除uiHandler中尚未执行的消息。
        uiHandler.removeCallbacksAndMessages(null);
    }

    // 显示体验版的提示文字。
    private void showAgeTitle() {
        // Shows the selected age with "体验版" replaced by "申领包"; does nothing when there is no age
        // selection, its age is empty, or the age does not contain "体验版".
        AgeSelectBean ageSelect = AppContext.getInstance().getAgeSelect();
        if (ageSelect == null) return;

        if (TextUtils.isEmpty(ageSelect.getAge())) {
            return;
        }

        if (!ageSelect.getAge().contains("体验版")) {
            return;
        }

        String str = ageSelect.getAge().replace("体验版", "申领包");
        tvTitle.setText(str);
    }

    /**
     * The title's tag caches the colour last applied, so the background is only set when the
     * colour changes; unknown colours keep the current background but still update the tag.
     */
    private void applyThemeButton() {
        int color = AppContext.getInstance().getPrimaryColor();

        // 标题栏已经设置了正确的背影，那么就不用再设置了。
        if (tvTitle.getTag() != null && tvTitle.getTag().equals(color)) {
            return;
        }

        if (color == R.color.colorPrimary || (color == 0)) {
            tvTitle.setBackgroundResource(R.drawable.blue_button);

        } else if (color == R.color.yellow) {
            tvTitle.setBackgroundResource(R.drawable.yellow_button);

        } else if (color == R.color.pink) {
            tvTitle.setBackgroundResource(R.drawable.pink_button);

        } else if (color == R.color.orange) {
            tvTitle.setBackgroundResource(R.drawable.orange_button);

        } else if (color == R.color.green) {
            tvTitle.setBackgroundResource(R.drawable.green_button);

        }

        tvTitle.setTag(color);
    }

    /**
     * Repaints the top bar with the new primary colour, skipping 0, before the base class handles
     * the change.
     */
    @Override
    protected void onThemeChanged() {
        int color = AppContext.getInstance().getPrimaryColor();

        if (color != 0) {
            serverTopLayout.setBackgroundResource(color);
        }


        super.onThemeChanged();
    }

    /**
     * Removes months before 201709 from the given list in place, iterating backwards so indices
     * stay valid; null or empty lists are left alone.
     */
    private void filterOldVersions(List<String> versions) {
        if (versions == null || versions.size() == 0) {
            return;
        }

        for (int i = versions.size() - 1; i >= 0; i--) {
            if (versions.get(i).compareTo("201709") < 0) {
                versions.remove(i);
            }
        }

    }
}
