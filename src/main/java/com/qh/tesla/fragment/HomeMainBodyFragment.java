/*
 * Builds the home screen's main body: a horizontal strip of tabs derived from the user's purchased
 * plans, and a vertical list of album sections fetched from the server for each tab. A refresh
 * (auto-refresh on first view, pull-to-refresh, or tapping the no-network notice) rebuilds the tab
 * list, clears all working lists and starts loading at tab 0. Tabs load strictly one after
 * another: each tab sends one or more requests, and every response is parsed on a background
 * thread into content beans. Once a tab's response count reaches its expected total, a handler
 * message advances tabIndex and loads the next tab. After the last tab, the beans are merged per
 * name and month, ordered by tab and date, and handed to the content adapter.
 */
package com.qh.tesla.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.HomeMainContentAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.HomeMainContentBean;
import com.qh.tesla.bean.NewABVersion;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.AlbumComparator;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.SeriesComparator;
import com.qh.tesla.util.StringList;
import com.qh.tesla.util.ValueOrderComparator;
import com.qh.tesla.widget.LinearLayoutManagerWithSmoothScroller;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 主界面主体
 */

public class HomeMainBodyFragment extends BaseFragment {

    private View rootView;
    private static String TAG = "HomeMainBodyFragment";
    private TextView noNetView;
    private RecyclerView topRecycler;
    private RecyclerView contentRecycler;
    private MainTopAdapter topAdapter;
    private HomeMainContentAdapter contentAdapter;
    private String category;
    private SmartRefreshLayout refreshLayout;

    private String firstVersion;
    private String secondVersion;
    private String latestVersion;
    /**
     * Notified when a load cycle ends, either after the last tab is shown or on any failed
     * request; may be null.
     */
    private OnDataLoadListener dataLoadListener;

    public void setOnDataLoadListener(OnDataLoadListener dataLoadListener) {
        this.dataLoadListener = dataLoadListener;
    }

    private String guideKey = "mainBody_guide";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and set up only on the first call, so later calls return the same
        // hierarchy with its loaded data intact.
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_main_body, container, false);
            onViewSetup(rootView);
            if (DeviceUtil.isNetworkAvailable()) {
                // autoRefresh fires the OnRefreshListener set in onViewSetup, and that listener
                // starts the actual tab loading. Without network, the tab strip and list are
                // hidden and only the no-network notice shows.
                refreshLayout.autoRefresh();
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

    //all_series 此次一共拉取的带有series属性的选项
    List<String> tabs = new ArrayList<>();
    /**
     * Index into tabs of the tab currently being loaded. Tabs are fetched one at a time, and the
     * handler increments this index after each tab completes.
     */
    int tabIndex = 0;
    /**
     * Account key sent for the "到期试看" tab. It starts as the user's phone, and the success callback
     * appends "A" and then "B" when results are empty.
     */
    private String queryKey;

    @Override
    public void onViewSetup(View rootView) {
        noNetView = rootView.findViewById(R.id.tv_home_no_net);
        noNetView.setVisibility(View.GONE);
        // Tapping the notice retries. With network it runs the full reload through
        // cancelPendingTask; without network it keeps the notice visible. The views it touches are
        // assigned further down in this method, which works because the listener only runs after
        // setup has finished.
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtil.isNetworkAvailable()) {
                    cancelPendingTask();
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
        // The initial tab order uses PlanComparator, and the list is copied into the app-wide
        // search history, replacing its previous contents.
        tabs = buildTabs();
        Collections.sort(tabs, new PlanComparator());
        AppContext.getInstance().getSearchHistory().clear();
        AppContext.getInstance().getSearchHistory().addAll(tabs);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh_home_main);
        refreshLayout.setEnableRefresh(true);
        // A pull or an autoRefresh takes the same path as tapping the no-network notice.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                if (DeviceUtil.isNetworkAvailable()) {
                    cancelPendingTask();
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
        contentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_main_content);
        LinearLayoutManagerWithSmoothScroller smoothScroller = new LinearLayoutManagerWithSmoothScroller(getContext());
        topRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        contentRecycler.setLayoutManager(smoothScroller);
        // The strip shows the raw tab names; bindLabel only decorates the displayed text.
        topAdapter = new MainTopAdapter(tabs);
        topRecycler.setAdapter(topAdapter);
        topAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored while a refresh is running, because the content list is being
                // rebuilt and may not yet contain the tab's section.
                if (refreshLayout.getState() == com.scwang.smart.refresh.layout.constant.RefreshState.Refreshing) {
                    return;
                }
                // Scrolls to the first content section whose name equals the tapped tab's raw
                // name. If no section matches, nothing happens.
                List<HomeMainContentBean> list = contentAdapter.getData();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getName().equals(tabs.get(position))) {
                        contentRecycler.smoothScrollToPosition(i);
                        // When the target is position 0, the same smoothScrollToPosition call is
                        // posted once more after 20 ms.
                        if (i == 0) {
                            final int finalI = i;
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    contentRecycler.smoothScrollToPosition(finalI);
                                }
                            }, 20);
                        }
                        break;
                    }
                }
            }
        });
        // The content adapter starts with the contentBeans list; after loading, the handler
        // replaces its data with sortedBeans through setNewData.
        contentAdapter = new HomeMainContentAdapter(contentBeans, refreshLayout, getActivity());
        contentRecycler.setAdapter(contentAdapter);
    }

    /**
     * Full reset before a reload. It rebuilds tabs from the current purchase data, ordered by
     * ValueOrderComparator rather than the PlanComparator used at setup, resets tabIndex to 0,
     * clears every working list and then starts loading the first tab. Clearing must come first,
     * because responses are appended to contentBeans and accumulatedBeans, and leftovers from a
     * previous cycle would be merged into the new one.
     */
    private void cancelPendingTask() {
        tabs = buildTabs();
        Collections.sort(tabs, new ValueOrderComparator());
        tabIndex = 0;
        currentAlbums.clear();
        contentBeans.clear();
        albums.clear();
        pendingBeans.clear();
        accumulatedBeans.clear();
        sortedBeans.clear();
        cancelLoadTask();
    }

    /**
     * Same reset as cancelPendingTask, except that it keeps the existing tabs list and leaves
     * currentAlbums alone; it then loads tab 0.
     */
    @Override
    public void onLazyLoad() {
        tabIndex = 0;
        contentBeans.clear();
        albums.clear();
        pendingBeans.clear();
        accumulatedBeans.clear();
        sortedBeans.clear();
        cancelLoadTask();
    }

    /**
     * Starts loading tabs.get(tabIndex); it sends requests rather than cancelling anything. The
     * "到期试看" tab is fetched directly with the user's avatar URL, phone, email and queryKey, while
     * every other tab goes through selectCategory. If tabs is null or empty nothing is sent, so no
     * completion message follows.
     */
    private void cancelLoadTask() {
        if (tabs != null && tabs.size() > 0) {
            if (tabs.get(tabIndex).equals("到期试看")) {
                queryKey = AppContext.getInstance().userPhone;
                ApiRequests.getAlbumsByVersion(AppContext.getInstance().userAvatarUrl, AppContext.getInstance().userPhone, AppContext.getInstance().userEmail, queryKey, loadCallback);
            } else {
                selectCategory(tabs.get(tabIndex));
            }
        }
    }

    private List<String> pendingVersions = new ArrayList<>();
    private List<String> sortedVersions = new StringList();
    private List<String> ownedVersions = new StringList();
    private List<String> collectedVersions = new ArrayList<>();

    /**
     * Removes, in place, every month string that orders before "201709". Six-digit year-month
     * strings compare chronologically as text: "201708" is removed and "201801" stays. Iterating
     * from the end keeps the indexes of unvisited elements valid after each removal. Because the
     * list comes from the shared category map, the pruning is seen by every later lookup of that
     * key.
     */
    private void removeOldMonths(List<String> src) {
        if (src == null || src.size() == 0) return;
        for (int i = src.size() - 1; i >= 0; i--) {
            if (src.get(i).compareTo("201709") < 0) {
                src.remove(i);
            }
        }
    }

    /**
     * Applies the same pruning to sortedVersions, then sorts ascending, so the last element is the
     * latest remaining month; selectCategory reads that element.
     */
    private void filterVersions() {
        for (int i = sortedVersions.size() - 1; i >= 0; i--) {
            if (sortedVersions.get(i).compareTo("201709") < 0) {
                sortedVersions.remove(i);
            }
        }
        Collections.sort(sortedVersions);
    }

    private StringBuilder builder = new StringBuilder();

    /**
     * Sorts the collected series keys with SeriesComparator and keeps the last one as
     * latestSeries. Precondition: seriesList must be non-empty, because its last element is read
     * by index.
     */
    private void sortSeries() {
        Collections.sort(seriesList, new SeriesComparator());
        latestSeries = seriesList.get(seriesList.size() - 1);
    }

    private List<String> seriesList = new ArrayList<>();
    private String latestSeries;

    /**
     * Turns a tab name into the requests it needs. For the three baby-series tabs, it gathers the
     * purchased keys that belong to that series' age-range set (A, B or C) and loads every month
     * of each key. For any other tab, it appends the tab's month list to sortedVersions, prunes
     * and sorts it, and loads through loadCategoryVersions. A non-series tab with no remaining
     * months shows the empty layout with error type 3 and sends no request.
     */
    private void selectCategory(String category) {
        seriesList.clear();
        this.category = category;
        if (this.category.equals("宝宝版启蒙系列")) {
            for (String key : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescA.contains(key)) {
                    seriesList.add(key);
                }
            }
            sortSeries();
        } else if (this.category.equals("宝宝版进阶系列")) {
            for (String key : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescB.contains(key)) {
                    seriesList.add(key);
                }
            }
            sortSeries();
        } else if (this.category.equals("宝宝版挑战系列")) {
            for (String key : AppContext.getInstance().getCookieKeys()) {
                if (AppConstants.ageRangeDescC.contains(key)) {
                    seriesList.add(key);
                }
            }
            sortSeries();
        } else {
            if (AppContext.getInstance().getCategoryMonthMap() != null) {
                List<String> cookieValues = AppContext.getInstance().getCategoryMonthMap().get(this.category);
                if (cookieValues == null) {
                    cookieValues = new ArrayList<>();
                }
                sortedVersions.addAll(cookieValues);
            }
        }
        filterVersions();
        // Any name containing "系列" takes the series path. For such names other than the three
        // matched above, seriesList stays empty, so loadSeriesVersions only finishes the refresh.
        if (this.category.contains("系列")) {
            loadSeriesVersions();
        } else {
            if (sortedVersions.size() > 0) {
                latestVersion = sortedVersions.get(sortedVersions.size() - 1);
                firstVersion = latestVersion;
                secondVersion = latestVersion;
                loadCategoryVersions();
            } else {
                emptyLayout.setErrorType(3);
            }
        }
    }

    /**
     * Sets totalCount to the number of months listed for the category; handleAlbumResponse
     * compares this with loadedCount to know when the tab is done. It then sends one request for
     * each NewABVersion whose version equals the category. If the category has no months, the
     * refresh simply ends.
     */
    private void loadCategoryVersions() {
        totalCount = AppContext.getInstance().getCategoryMonthMap().get(category).size();
        loadedCount = 0;
        if (AppContext.getInstance().getCategoryMonthMap().get(category).size() == 0) {
            refreshLayout.finishRefresh();
        } else {
            List<NewABVersion> abVersions = AppContext.getInstance().getAbVersions();
            for (NewABVersion version : abVersions) {
                if (TextUtils.equals(version.version, category)) {
                    requestVersion(version);
                }
            }
        }
    }

    /**
     * totalCount is the sum of month counts over all series keys: two keys with 3 and 2 months
     * give 5. loadVersionDetail is then called once per key and month, so five responses are
     * expected before the tab completes. Every key in seriesList must have an entry in the
     * category map, because its size is read without a null check.
     */
    private void loadSeriesVersions() {
        totalCount = 0;
        int size = seriesList.size();
        if (size == 0) {
            refreshLayout.finishRefresh();
        } else {
            for (int i = 0; i < size; i++) {
                totalCount += AppContext.getInstance().getCategoryMonthMap().get(seriesList.get(i)).size();
            }
            loadedCount = 0;
            for (int i = 0; i < size; i++) {
                int versionSize = AppContext.getInstance().getCategoryMonthMap().get(seriesList.get(i)).size();
                String currentSeries = seriesList.get(i);
                for (int j = 0; j < versionSize; j++) {
                    loadVersionDetail(currentSeries, AppContext.getInstance().getCategoryMonthMap().get(currentSeries).get(j));
                }
            }
        }
    }

    /**
     * Sends the version's own fields as the query and routes the response to loadCallback, like
     * every other request in this class.
     */
    private void requestVersion(NewABVersion abVersion) {
        ApiRequests.getAlbumsByVersion(abVersion.version, abVersion.yearsMonth, abVersion.purchaseTime, abVersion.multiVersion, loadCallback);
    }

    /**
     * Shared response handler for every album request. Each success that is not retried is handed
     * to handleAlbumResponse on a background AsyncTask, which counts it toward the current tab.
     */
    private TextHttpResponseHandler loadCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A failure ends the refresh and notifies the listener without advancing tabIndex, so
            // the remaining tabs are not loaded in that cycle.
            refreshLayout.finishRefresh();
            HomeMainBodyFragment.this.handleError(statusCode, responseString, 1);
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoaded();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, final String responseString) {
            // Applies only to login types other than "E", for which buildTabs inserts "到期试看" at
            // index 0, and only while tab 0 is loading. Gift albums (getGift() == 1) are removed,
            // and an empty result starts a retry chain.
            if (!AppContext.getInstance().loginType.equals("E")) {
                if (tabIndex == 0) {
                    if (!TextUtils.isEmpty(responseString)) {
                        AlbumPublish albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
                        List<AlbumXMedias> AlbumXMediaslist = albumPublish.getAlbumXMedias();
                        Iterator<AlbumXMedias> it = AlbumXMediaslist.iterator();
                        while (it.hasNext()) {
                            int isgift = it.next().getGift();
                            if (isgift == 1) {
                                it.remove();
                            }
                        }
                        // Retry chain for an empty trial response: queryKey goes from the phone to
                        // phone+"A" to phone+"B". Each step sends a new request and returns, so
                        // the empty response is not processed. If the "B" attempt is also empty,
                        // the first tab is removed, the strip is updated and loading restarts at
                        // the same tabIndex, which now points at the next tab.
                        if (albumPublish.getAlbumXMedias().size() == 0) {
                            //自动请求过期试看内容，判断是否用B版等，再filter掉
                            if (queryKey.contains("A")) {
                                queryKey = AppContext.getInstance().userPhone + "B";
                                ApiRequests.getAlbumsByVersion(AppContext.getInstance().userAvatarUrl, AppContext.getInstance().userPhone, AppContext.getInstance().userEmail, queryKey, loadCallback);
                                return;
                            } else if (queryKey.contains("B")) {
                                if (tabs != null && tabs.size() > 0) {
                                    if (tabs.contains("到期试看")) {
                                        tabs.remove(0);
                                        topAdapter.setNewData(tabs);
                                        cancelLoadTask();
                                    }
                                }
                            } else {
                                queryKey = AppContext.getInstance().userPhone + "A";
                                ApiRequests.getAlbumsByVersion(AppContext.getInstance().userAvatarUrl, AppContext.getInstance().userPhone, AppContext.getInstance().userEmail, queryKey, loadCallback);
                                return;
                            }
                        }
                    } else {
                        // An empty body drops the trial tab at once, without retrying.
                        if (tabs != null && tabs.size() > 0) {
                            if (tabs.contains("到期试看")) {
                                tabs.remove(0);
                                topAdapter.setNewData(tabs);
                                cancelLoadTask();
                            }
                        }
                    }
                }
            }
            // 在后台解析并保存返回的数据
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    handleAlbumResponse(params[0]);
                    return null;
                }

            }.execute(responseString);
        }
    };

    /**
     * loadedCount counts handled responses for the current tab, and totalCount is the number
     * expected. handleAlbumResponse sends the tab-complete message once loadedCount reaches
     * totalCount.
     */
    private int loadedCount = 0;
    private int totalCount = 0;
    //加载单个版本集合
    private void loadVersionDetail(final String all_series, final String date) {
        if (all_series.contains("系列")) { // 为系列时
            refreshLayout.finishRefresh();
            return;
        } else {
            LogUtil.logDebug("version", all_series + date);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Map<String, List<String>> ownedHeaders = AppContext.getInstance().getPurchaseTime();
                    // When the in-memory purchase-time map is empty, it is rebuilt from the JSON
                    // stored under "buy_history" plus the user's sub and saved back to AppContext,
                    // so later calls skip this step.
                    if(ownedHeaders.size() == 0){
                        String historyJson = PreferenceUtil.getString(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), "");
                        HistoryVersion historyVertion = JsonUtil.fromJson(historyJson, HistoryVersion.class);
                        if (historyVertion != null && historyVertion.getHistoryVersions() != null) {
                            Map<String, List<String>> purchaseTime = historyVertion.getPurchaseTime();
                            for (Map.Entry<String, List<String>> entry : purchaseTime.entrySet()) {
                                List<String> purchaseTime1 = entry.getValue();
                                // Removes purchase times whose first six characters repeat an
                                // earlier entry, keeping the first occurrence. For "20180101",
                                // "20180115" and "20180201", the prefixes are 201801, 201801 and
                                // 201802, so the second entry is removed. Every entry must be at
                                // least six characters long for substring(0, 6).
                                for
                                (int j = 0;
                                    j < purchaseTime1.size() - 1;
                                    j++) {
                                    for
                                    (int u = purchaseTime1.size() - 1;
                                        u > j;
                                        u--) {
                                        if (purchaseTime1.get(u).substring(0, 6).equals(purchaseTime1.get(j).substring(0, 6))) {
                                            purchaseTime1.remove(u);
                                        }
                                    }
                                }
                                ownedHeaders.put(entry.getKey(), purchaseTime1);
                            }
                            AppContext.getInstance().setPurchaseTime(ownedHeaders);
                        }
                    }
                    // Picks the first multi-version header that contains the month, or sends an
                    // empty header if none does. The key must exist in the multi-version map.
                    List<String> versions = AppContext.getInstance().getMultiVersion().get(all_series);
                    String sentHeader = "";
                    for (String header : versions) {
                        if (header.contains(date)) {
                            sentHeader = header;
                            break;
                        }
                    }
                    // Collects this key's purchase times that contain the month; entries of six
                    // characters or fewer are sent as empty strings. If the key has no purchase
                    // times, the thread returns without sending a request and this month is not
                    // counted.
                    List<String> headers = ownedHeaders.get(all_series);
                    List<String> purchaseTimeList = new ArrayList();
                    if (headers == null) return;
                    for (String purchaseTime : headers) {
                        if (purchaseTime.contains(date)) {
                            if (purchaseTime.length() > 6) {
                                purchaseTimeList.add(purchaseTime);
                            } else {
                                purchaseTimeList.add("");
                            }
                        }
                    }
                    // List.toString gives "[a, b]", and stripping the brackets leaves "a, b". For
                    // example, ["20180101", ""] becomes "20180101, ", and an empty list becomes an
                    // empty string.
                    String purchaseStr = purchaseTimeList.toString().substring(1, purchaseTimeList.toString().length() - 1);
                    ApiRequests.getAlbumsByVersion(all_series, date, purchaseStr, sentHeader, loadCallback);
                }
            }).start();
        }
    }

    /**
     * Orders beans by yearMonth, newest first, comparing strings: "201803" sorts before "201801".
     * Both values must be non-null.
     */
    Comparator<HomeMainContentBean> dateComparator = new Comparator<HomeMainContentBean>() {

        @Override
        public int compare(HomeMainContentBean o1, HomeMainContentBean o2) {
            String s1 = o1.getYearMonth();
            return o2.getYearMonth().compareTo(s1);
        }
    };

    /**
     * Working lists of one load cycle. albums holds the albums parsed from the latest response,
     * and currentAlbums is a copy used to build beans. pendingBeans holds the beans of one
     * response, accumulatedBeans those of the current tab until it completes, and contentBeans
     * those of all finished tabs. sortedBeans is the final merged, ordered list given to the
     * adapter.
     */
    private List<AlbumXMedias> albums = new ArrayList<>();
    private List<AlbumXMedias> currentAlbums = new ArrayList<>();
    private List<HomeMainContentBean> contentBeans = new ArrayList<>();
    private List<HomeMainContentBean> pendingBeans = new ArrayList<>();
    private List<HomeMainContentBean> accumulatedBeans = new ArrayList<>();
    private List<HomeMainContentBean> sortedBeans = new ArrayList<>();

    /**
     * Collapses beans that share a name and yearMonth into one new bean, whose album list joins
     * theirs and is sorted with AlbumComparator. For example, two ("快乐版", "201801") beans with one
     * album each become one bean with two albums. The grouping key is name and yearMonth
     * concatenated. The output order follows HashMap iteration and carries no meaning, so the
     * caller sorts afterwards. The input beans are left unchanged.
     */
    public List<HomeMainContentBean> mergeBeans(List<HomeMainContentBean> beans) {
        Map<String, List<HomeMainContentBean>> map = new HashMap<>();
        List<HomeMainContentBean> result = new ArrayList<>();
        for (HomeMainContentBean bean : beans) {
            if (map.containsKey(bean.getName() + bean.getYearMonth())) {
                List<HomeMainContentBean> list = map.get(
                        bean.getName() + bean.getYearMonth());
                list.add(bean);
            } else {
                List<HomeMainContentBean> list = new ArrayList<>();
                list.add(bean);
                map.put(bean.getName() + bean.getYearMonth(), list);
            }
        }
        Set<Map.Entry<String, List<HomeMainContentBean>>> entrySet = map.entrySet();
        for (Map.Entry<String, List<HomeMainContentBean>> entry : entrySet) {
            List<HomeMainContentBean> contentBeans = entry.getValue();
            HomeMainContentBean temp = new HomeMainContentBean();
            List<AlbumXMedias> albumXMedias = new ArrayList<>();
            for (HomeMainContentBean contentBean : contentBeans) {
                temp.setName(contentBean.getName());
                temp.setYearMonth(contentBean.getYearMonth());
                albumXMedias.addAll(contentBean.getAlbumXMedias());
            }
            Collections.sort(albumXMedias, new AlbumComparator());
            temp.setAlbumXMedias(albumXMedias);
            result.add(temp);
        }

        return result;
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the Looper of the
     * thread that constructed the fragment. handleAlbumResponse posts here from its background
     * task, which keeps adapter and view updates on that thread. Each message means the current
     * tab has finished loading.
     */
    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // On the last tab (tabIndex >= size - 1) the results are finalised; otherwise the next
            // tab is loaded, which continues the chain. With a single tab, index 0 is already the
            // last.
            if (tabIndex >= tabs.size() - 1) {
                //存的contentBean列表
                List<HomeMainContentBean> mergeBeans = mergeBeans(contentBeans);
                contentBeans = new ArrayList<>();
                sortedBeans = new ArrayList<>();
                Collections.sort(mergeBeans, dateComparator);
                // Orders sections by tab order and, within a tab, by the descending date from the
                // sort above. Merged beans whose name matches no tab are dropped, and the contains
                // check keeps a bean from being added twice if a tab name occurs more than once.
                for (int i = 0; i < tabs.size(); i++) {
                    for (int j = 0; j < mergeBeans.size(); j++) {
                        if (mergeBeans.get(j).getName().equals(tabs.get(i))) {
                            if (!sortedBeans.contains(mergeBeans.get(j))) {
                                sortedBeans.add(mergeBeans.get(j));
                            }
                        }
                    }
                }
                List<HomeMainContentBean> beans = new ArrayList<>();
                for (int i = 0; i < sortedBeans.size(); i++) {
                    HomeMainContentBean contentBean = sortedBeans.get(i);
                    beans.add(new HomeMainContentBean(contentBean.getName(),
                            contentBean.getYearMonth(), null, 1));
                    for (int j = 0; j < contentBean.getAlbumXMedias().size(); j++) {
                        if (i == 0 && j == 0) {
                            beans.add(
                                    new HomeMainContentBean(contentBean.getName(),
                                            contentBean.getYearMonth(),
                                            contentBean.getAlbumXMedias().get(j), 2));
                        } else {
                            beans.add(
                                    new HomeMainContentBean(contentBean.getName(),
                                            contentBean.getYearMonth(),
                                            contentBean.getAlbumXMedias().get(j), 3));
                        }
                    }
                }
                // The adapter receives sortedBeans, one bean per name and month holding all of its
                // albums, and the refresh ends.
                contentAdapter.setNewData(sortedBeans);
                refreshLayout.finishRefresh();
                if (dataLoadListener != null) {
                    dataLoadListener.onDataLoaded();
                }
            } else {
                tabIndex++;
                cancelLoadTask();
            }
        }
    };

    /**
     * Runs on the AsyncTask's background thread for each success passed on by loadCallback. It
     * parses the body into AlbumPublish, reads the "albumXMedias" array, stores the publish record
     * and each album's media through MediaDbManager, and turns each album into a bean named after
     * the current tab. Beans collect in accumulatedBeans. When this response brings loadedCount up
     * to totalCount, the tab's beans are date-sorted, appended to contentBeans, and the handler is
     * told the tab is done.
     */
    private void handleAlbumResponse(String responseString) {
        currentAlbums = new ArrayList<>();
        pendingBeans = new ArrayList<>();
        // The lists may have been set to null in onDestroy; these checks recreate them before use.
        if (accumulatedBeans == null) {
            accumulatedBeans = new ArrayList<>();
        }
        AlbumPublish albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
        if (albumPublish != null) {
            Map<String, Object> mapResponse = JsonUtil.parseMap(responseString);
            if (mapResponse.get("albumXMedias") != null) {
                albums = JsonUtil.parseArray(mapResponse.get("albumXMedias").toString(),
                        AlbumXMedias.class);
                // Repeats the gift filtering from onSuccess, this time on the array parsed here.
                if (!AppContext.getInstance().loginType.equals("E")) {
                    if (tabIndex == 0) {
                        Iterator<AlbumXMedias> it = albums.iterator();
                        while (it.hasNext()) {
                            int isgift = it.next().getGift();
                            if (isgift == 1) {
                                it.remove();
                            }
                        }
                    }
                }
                if (albums != null) {
                    currentAlbums.addAll(albums);
                }
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish,
                        responseString);
                for (AlbumXMedias album : albums) {
                    MediaDbManager.getInstance().saveMedias(album.getMedias(),
                            albumPublish.getCbsNumber(), album.getYearsMonth());
                }
                if (currentAlbums != null && currentAlbums.size() > 0) {
                    for (AlbumXMedias currentAlbum : currentAlbums) {
                        HomeMainContentBean bean = new HomeMainContentBean();
                        ArrayList<AlbumXMedias> list = new ArrayList<>();
                        list.add(currentAlbum);
                        bean.setAlbumXMedias(list);
                        bean.setYearMonth(currentAlbum.getYearsMonth());
                        // Each bean is named after the tab being loaded; that name is what the
                        // handler later uses to merge and order it.
                        if (tabs != null && tabIndex < tabs.size()) {
                            bean.setName(tabs.get(tabIndex));
                        }
                        pendingBeans.add(bean);
                    }
                }
            }
        }
        if (pendingBeans != null) {
            accumulatedBeans.addAll(pendingBeans);
        }
        pendingBeans = new ArrayList<>();
        // Every handled response counts, even one that produced no albums, so months without
        // albums still let the tab complete.
        loadedCount++;
        if (loadedCount >= totalCount) {
            Collections.sort(accumulatedBeans, dateComparator);
            if (contentBeans == null) {
                contentBeans = new ArrayList<>();
            }
            if (accumulatedBeans != null) {
                contentBeans.addAll(accumulatedBeans);
            }
            accumulatedBeans.clear();
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onRetry(int id) {
    }

    /**
     * Adapter for the horizontal tab strip; its items are the raw tab names.
     */
    private class MainTopAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public MainTopAdapter(@Nullable List<String> data) {
            super(R.layout.item_main_top, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, String item) {
            bindLabel(helper, item);
        }

        /**
         * Appends an age range to the display text of six plan names: "快乐版" is shown as
         * "快乐版(3-4岁)". Other names are shown unchanged. The underlying item stays the raw name,
         * which the click handler compares with section names.
         */
        protected void bindLabel(@NonNull BaseViewHolder helper, final String item) {
            String realItem = "" + item;
            if ("幼幼版".equals(realItem)) {
                realItem = "幼幼版(2-3岁)";
            } else if ("快乐版".equals(realItem)) {
                realItem = "快乐版(3-4岁)";
            } else if ("成长版".equals(realItem)) {
                realItem = "成长版(4-5岁)";
            } else if ("学习版".equals(realItem)) {
                realItem = "学习版(5-6岁)";
            } else if ("彩虹版".equals(realItem)) {
                realItem = "彩虹版(6-7岁)";
            } else if ("星空版".equals(realItem)) {
                realItem = "星空版(7-8岁)";
            }
            helper.setText(R.id.tv_main_top, realItem);
        }
    }

    /**
     * Derives tab names from the purchased keys in AppContext. Keys whose month list is missing,
     * or empty after pruning, are skipped. Keys containing "月龄" are folded into at most one tab
     * per baby series (sets A, B and C), and all other keys become tabs directly. The selected
     * age, if any, is appended, tabs whose months are all old are removed, and for login types
     * other than "E" the trial tab "到期试看" is put first.
     */
    private List<String> buildTabs() {
        List<String> all_series = new StringList();
        List<String> real_versions = AppContext.getInstance().getCookieKeys();
        if (AppContext.getInstance().getCategoryMonthMap() != null && real_versions != null) {
            for (String version : real_versions) {//购买的版本(老系列)
                if (AppContext.getInstance().getCategoryMonthMap() == null) {
                    return new ArrayList<>();
                }
                List<String> datas = AppContext.getInstance().getCategoryMonthMap().get(version);
                // Pruning here edits the shared lists in AppContext's category map, so later
                // lookups see only months from "201709" on.
                removeOldMonths(datas);
                if (datas == null || datas.size() == 0) {
                    continue;
                }
                if (version.contains("月龄")) {
                    if (AppConstants.ageRangeDescA.contains(version) && !all_series.contains("宝宝版启蒙系列")) {
                        all_series.add("宝宝版启蒙系列");
                    }
                    if (AppConstants.ageRangeDescB.contains(version) && !all_series.contains("宝宝版进阶系列")) {
                        all_series.add("宝宝版进阶系列");
                    }
                    if (AppConstants.ageRangeDescC.contains(version) && !all_series.contains("宝宝版挑战系列")) {
                        all_series.add("宝宝版挑战系列");
                    }
                } else {
                    all_series.add(version);
                }
            }
        }
        if (AppContext.getInstance().getAgeSelect() != null) {
            all_series.add(AppContext.getInstance().getAgeSelect().getAge());
        }
        removeExpiredTabs(all_series);
        if (!AppContext.getInstance().loginType.equals("E")) {
            all_series.add(0, "到期试看");
        }
        return all_series;
    }

    /**
     * Removes a tab when every month listed for it in the category map is before "201709". An
     * empty list also qualifies, since 0 overdue equals size 0, so keys already emptied by
     * removeOldMonths are removed; ["201801"] gives 0 of 1 and stays. Only tab names that are also
     * map keys are checked, and each such list must be non-null.
     */
    private void removeExpiredTabs(List<String> tabs) {
        Map<String, List<String>> map = AppContext.getInstance().getCategoryMonthMap();
        if (map == null) {
            return;
        }
        Set<String> keys = map.keySet();
        for (String key : keys) {

            if (!tabs.contains(key)) {
                continue;
            } else {
                List<String> strings = map.get(key);
                int countOverdue = 0;
                for (String string : strings) {
                    if (string.compareTo("201709") < 0) {
                        countOverdue++;
                    }
                }
                if (countOverdue == strings.size()) {
                    tabs.remove(key);
                }
            }

        }
    }

    /**
     * Lets the host learn that a load cycle has ended, either with data shown or through a failed
     * request.
     */
    public interface OnDataLoadListener {
        void onDataLoaded();
    }

    /**
     * Releases the working lists when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sortedBeans = null;
        contentBeans = null;
        albums = null;
        pendingBeans = null;
        accumulatedBeans = null;
        currentAlbums = null;
    }
}
