/*
 * Drives the search screen: text changes from the SearchView reach onInputChanged, which debounces
 * a local database lookup into the suggestion RecyclerView. The search text, a suggestion tap or a
 * history tap each open a SearchFragment for the chosen text. Submitted searches are stored
 * through HistoryDbManager, and the history ListView is reloaded from the database after each
 * change. Two ad images are filled by chained HTTP callbacks, and ad clicks are posted as
 * statistics events. A 401 "expired" response refreshes the token and re-sends the round ad
 * request, and a one-time guide popup dims the window on first entry.
 */
package com.qh.tesla.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.adapter.BaseListAdapter;
import com.qh.tesla.adapter.SearchAdapter;
import com.qh.tesla.adapter.ViewHolderCache;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Ad;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.History;
import com.qh.tesla.bean.HomeAd;
import com.qh.tesla.db.HistoryDbManager;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.fragment.SearchFragment;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.widget.SearchView;
import ralrono.th.greeandao.MediaEntity;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 搜索页面
 */
public class SearchActivity extends FragmentActivity implements View.OnClickListener, SearchAdapter.SearchItemListener, SearchView.InputChangeListener {

    /**
     * Preference key whose value stays true until the guide has been scheduled once, after which
     * initHistory writes false.
     */
    private static String GUIDE_KEY = "search_guide";

    private LinearLayout topLayout;
    private ListView historyList; //历史记录列表
    private BaseListAdapter<History> historyAdapter; //历史记录适配器，利用BaseListAdpter
    private List<History> historyItems; //历史记录集合
    private SearchView searchView;

    private EditText searchEdit; //搜索框
    private TextView clearHistoryView; //清除历史
    private TextView searchTextView; //搜索
    private Button searchBtn; //搜索
    private TextView cancelView; //取消
    private FrameLayout searchFrame;
    private ImageView searchAdImage;
    private ImageView roundAdImage;

    private RecyclerView filterRecyclerView; //自动补齐列表
    private SearchAdapter searchAdapter; //自动补齐适配器

    private String keyword; //关键字
    private HomeAd searchAd;
    private HomeAd roundAd;

    private final int maxHistory = 5;

    private List<MediaEntity> searchResults = new ArrayList<>(); //相关结果列表
    private List<String> suggestions = new ArrayList<>(); //自动补齐的结果列表
    private List<AlbumXMedias> albumResults = new ArrayList<>(); //搜索结果列表

    /**
     * Runs the delayed round ad request; its callbacks are removed in onDestroy so the request is
     * not posted after the activity is gone.
     */
    private Handler delayHandler = new Handler();
    /**
     * Debounce target for onInputChanged: message 1 rebuilds the suggestion list from the current
     * keyword, so only the last edit within 100 ms triggers a database query.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first because loadLocalResults appends to searchResults rather than
            // replacing it.
            searchResults.clear();
            loadLocalResults(keyword);
            searchAdapter.setItems(searchResults);
            searchAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows the first-entry guide on message 0, which initHistory posts with a 200 ms delay and
     * onDestroy removes if still pending.
     */
    private Handler guideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showGuide(topLayout, R.layout.search_guide_layout);
            }
        }
    };

    private void initEmpty() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, "搜索");
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "搜索");
        super.onPause();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.color_default), 0);
        StatusBarUtil.setLightStatusBar(this);
        initViews();
        // Must follow initViews, since initHistory binds the history ListView and
        // setInputChangeListener uses searchView, both looked up there.
        initEmpty();
        initHistory();
        searchView.setInputChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_history: //清除历史
                showClearHistoryDialog(); //清除历史记录
                break;
            case R.id.search_round_ad: //右下角轮播图广告
                // Assumes a loaded roundAd holds at least one ad. Only type "2" with a
                // non-empty outUrl opens a link through ACTION_VIEW. The click is reported for
                // every type.
                if (roundAd == null) { //广告数据未加载
                    break;
                }
                Ad item = roundAd.getAds().get(0);
                if (item.getType().equals("0")) {

                } else if (item.getType().equals("2")
                        && !TextUtils.isEmpty(item.getOutUrl())) {
                    Uri uri = Uri.parse(item.getOutUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                StatisticsReporter.getInstance().reportVersionAdClick(String.valueOf(roundAd.getId()), roundAd.getName(), null, null);
                BehaviorStats.reportAd(item);
                reportRoundAdClick();
                break;
            case R.id.search_right_txt: //取消按钮
                finish();
                break;
            case R.id.search_search_txt: //搜索
                doSearch();
                break;
            case R.id.search_ad: //左下角广告
                if (searchAd == null) { //广告数据未加载
                    break;
                }
                // Same flow as the round ad: type "2" with an outUrl opens the link, the click is
                // reported whatever the type, and getAds() is assumed non-empty once searchAd is
                // loaded.
                Ad item2 = searchAd.getAds().get(0);
                if (item2.getType().equals("0")) {

                } else if (item2.getType().equals("2")
                        && !TextUtils.isEmpty(item2.getOutUrl())) {
                    Uri uri = Uri.parse(item2.getOutUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                reportAdClick();
                StatisticsReporter.getInstance().reportVersionAdClick(String.valueOf(searchAd.getId()), searchAd.getName(), null, null);
                BehaviorStats.reportAd(item2);
                break;
        }
    }

    /**
     * Called by SearchView on text changes. Example: typing "ab" quickly sends "a" then "ab"; the
     * pending message for "a" is removed, keyword becomes "ab", and one query runs 100 ms later.
     */
    @Override
    public void onInputChanged(String inputText) {
        // Also covers the first call: keyword starts null, so equals returns false and any input
        // is processed.
        if (inputText.equals(keyword)) { //输入框没有变化
            return;
        }
        if (refreshHandler.hasMessages(1)) {
            refreshHandler.removeMessages(1);
        }
        keyword = inputText;

        if (!keyword.trim().equals("")) {
            searchFrame.setVisibility(View.GONE);
            filterRecyclerView.setVisibility(View.VISIBLE);
            refreshHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            // Blank input also hides any shown SearchFragment container and brings back
            // searchFrame in place of the emptied suggestion list.
            View view = findViewById(R.id.search_container);
            view.setVisibility(View.GONE);

            searchFrame.setVisibility(View.VISIBLE);
            filterRecyclerView.setVisibility(View.GONE);
            searchResults.clear();
            searchAdapter.setItems(searchResults);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载数据库中符合条件的媒体文件
     */
    private void loadLocalResults(String keyword) {
        // Appends at most 50 database matches to searchResults, so callers must clear the list
        // first. Example: 80 matches add only subList(0, 50).
        List<MediaEntity> dbResults = MediaDbManager.getInstance().searchMediasByDescription(keyword);
        if (dbResults != null && dbResults.size() > 0) {
            searchResults.addAll(dbResults.size() >= 50 ? dbResults.subList(0, 50) : dbResults);
        }

        // Unless loginType is "E", drops entries whose album year-month equals userPhone and whose
        // album version equals userAvatarUrl; the Iterator is used because removing inside a
        // for-each loop throws ConcurrentModificationException.
        if (!AppContext.getInstance().loginType.equals("E")) {  //非 E 类型登录时，过滤掉匹配的媒体
            Iterator<MediaEntity> iterator = searchResults.iterator();
            while (iterator.hasNext()) {
                MediaEntity item = iterator.next();
                if (item.getAlbumYearMonth().equals(AppContext.getInstance().userPhone)
                        && item.getAlbumVersion().equals(AppContext.getInstance().userAvatarUrl)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void onItemClick3(String historyText) { //自动补齐列表点击
        showSearchFragment(historyText); //显示搜索结果页面
        hideKeyboard(); //关闭软键盘
    }

    /**
     * Hides the suggestion list, makes search_container visible and replaces its content with a
     * new SearchFragment carrying the text under "keyword", so each search discards the previous
     * result fragment. commitAllowingStateLoss lets the commit go through after
     * onSaveInstanceState instead of throwing.
     */
    private void showSearchFragment(String text) {
        searchFrame.setVisibility(View.VISIBLE);
        filterRecyclerView.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        View view = findViewById(R.id.search_container);
        view.setVisibility(View.VISIBLE);
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("keyword", text);
        fragment.setArguments(args);
        transaction.replace(R.id.search_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void showClearHistoryDialog() {
        ConfirmDialog alertDialog = new ConfirmDialog(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle("清空搜索记录?");
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setNegativeButton(R.string.cancel, null);
        // On confirm, empties both the database table and the in-memory list before refreshing the
        // adapter, so the list view matches storage; the cancel button has no listener and only
        // closes the dialog.
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HistoryDbManager.getInstance(SearchActivity.this).clearHistory();
                dialog.dismiss();
                historyItems.clear();
                historyAdapter.setItems(historyItems);
            }
        });
        alertDialog.show();
    }

    /**
     * Looks up views and wires click listeners; initHistory and the input callback both use the
     * fields set here, so this runs first.
     */
    public void initViews() {
        topLayout = (LinearLayout) findViewById(R.id.search_top);
        //搜索框所在文本框
        searchEdit = (EditText) findViewById(R.id.et_search);
        //历史记录列表
        historyList = (ListView) findViewById(R.id.lv);
        //清除历史记录按钮
        clearHistoryView = (TextView) findViewById(R.id.clear_history);
        clearHistoryView.setOnClickListener(this);
        //搜索按钮
        searchTextView = (TextView) findViewById(R.id.search_search_txt);
        searchTextView.setOnClickListener(this);
        //搜索输入框
        searchView = (SearchView) findViewById(R.id.sv);
        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        //取消按钮
        cancelView = (TextView) findViewById(R.id.search_right_txt);
        cancelView.setOnClickListener(this);

        //自动补齐列表
        filterRecyclerView = (RecyclerView) findViewById(R.id.filter_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        filterRecyclerView.setLayoutManager(linearLayoutManager);
        //自动补齐适配器
        searchAdapter = new SearchAdapter(this, this);
        filterRecyclerView.setAdapter(searchAdapter);

        //搜索容器类资源
        searchFrame = (FrameLayout) findViewById(R.id.search_frame);
        searchAdImage = (ImageView) findViewById(R.id.search_ad);
        searchAdImage.setOnClickListener(this);
        roundAdImage = (ImageView) findViewById(R.id.search_round_ad);
        roundAdImage.setOnClickListener(this);
    }

    public void initHistory() {
        //首次进入时显示引导页
        if (PreferenceUtil.getBoolean(SearchActivity.this, GUIDE_KEY, true)) {
            PreferenceUtil.putPreference(SearchActivity.this, GUIDE_KEY, false);
            // Screen size must be stored before the popup is built, since showGuide sizes the
            // PopupWindow from these fields.
            measureScreen(SearchActivity.this);
            guideHandler.sendEmptyMessageDelayed(0, 200);
        }

        // historyItems is still null here; loadHistory at the end of this method supplies the
        // list.
        historyAdapter = new BaseListAdapter<com.qh.tesla.bean.History>(this, historyItems, R.layout.item_for_search) {

            @Override
            protected void bindItemView(ViewHolderCache viewHolder, History item) {
                TextView view = (TextView) viewHolder.findView(R.id.textView);
                view.setTextColor(Color.BLACK);
                view.setText(item.getContent());
            }
        };
        historyList.setAdapter(historyAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() { //历史记录列表点击
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fills the edit box and searches directly, without refreshing the stored time of
                // the tapped entry.
                searchEdit.setText(historyItems.get(position).getContent());
                showSearchFragment(historyItems.get(position).getContent()); //执行搜索操作
            }
        });

        loadHistory();
    }

    /**
     * Saves the input as history and opens results. An existing entry only gets its time
     * refreshed; a new one is inserted, first deleting the last list entry when five are stored.
     * Example: five stored plus a new term deletes one, inserts one, leaving five.
     */
    private void doSearch() {
        String key = searchView.getInputText();
        if (key.isEmpty()) {
            ToastUtils.showToast(this, "请输入内容进行搜索");
            return;
        }
        History history = HistoryDbManager.getInstance(this).getHistoryByName(key);
        if (history != null) {
            history.setTime(new Date().toString());
            HistoryDbManager.getInstance(this).updateHistory(history, history.getId());
        } else {
            if (null != historyItems && historyItems.size() == 5) { //已有五条时删除最后一条
                HistoryDbManager.getInstance(this).deleteHistory(historyItems.get(historyItems.size() - 1).getId());
            }
            //新增
            History history1 = new History();
            history1.setContent(searchView.getInputText());
            history1.setTime(new Date().toString());
            HistoryDbManager.getInstance(this).insertHistory(history1);
        }

        // Reloads so the adapter reflects the insert, update or delete above.
        loadHistory();
        //显示搜索内容
        showSearchFragment(searchEdit.getText().toString());
        hideKeyboard();
    }


    /**
     * 隐藏软件盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state; HIDE_NOT_ALWAYS asks it to hide unless
        // it was shown with SHOW_FORCED.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void loadHistory() { //加载历史记录
        // Replaces the list reference; the history click listener reads historyItems at click
        // time, so it sees the reloaded list.
        historyItems = HistoryDbManager.getInstance(this).getAllHistory();
        historyAdapter.setItems(historyItems);
    }

    /**
     * Created lazily by showGuide and set back to null by onTouchEvent after dismissal.
     */
    private PopupWindow guidePopup;
    private int screenWidth;
    private int screenHeight;

    /**
     * First call builds a full-screen transparent popup, dims the window to 0.4 alpha and shows it
     * centered over view; dismissal restores alpha 1.0. Later calls on the same popup toggle it:
     * dismiss if showing, otherwise dim and show again.
     */
    private void showGuide(View view, int layoutId) {
        View viewGuide = LayoutInflater.from(this).inflate(layoutId, null);
        ImageView imageView = (ImageView) viewGuide.findViewById(R.id.search_guide_iv);
        // Tapping the guide image dismisses the popup, which fires the dismiss listener below to
        // undim the window.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guidePopup.dismiss();
            }
        });

        if (guidePopup == null) {
            guidePopup = new PopupWindow(viewGuide, screenWidth, screenHeight);

            WindowManager.LayoutParams lps = getWindow().getAttributes();
            lps.alpha = 0.4f;
            getWindow().setAttributes(lps);

            guidePopup.setOutsideTouchable(true);
            guidePopup.setFocusable(true);
            // A background drawable is set so outside touches can dismiss the popup; 0x0 keeps it
            // fully transparent.
            ColorDrawable dw = new ColorDrawable(0x0);
            guidePopup.setBackgroundDrawable(dw);
            guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lps = getWindow().getAttributes();
                    lps.alpha = 1.0f;
                    getWindow().setAttributes(lps);
                }
            });
            guidePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            if (guidePopup.isShowing()) {
                guidePopup.dismiss();
            } else {
                WindowManager.LayoutParams lps = getWindow().getAttributes();
                lps.alpha = 0.4f;
                getWindow().setAttributes(lps);
                guidePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Reads the default display size in pixels into screenWidth and screenHeight for the guide
     * popup.
     */
    private void measureScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Request code awaiting a token refresh, 1 for the search ad or 4 for the round ad; read by
     * retryAfterAuth.
     */
    private int pendingRequestType;
    /**
     * Handles the search ad response; on success it shows the first ad's picture and, 1 s later,
     * requests the round ad, so the two requests run in sequence.
     */
    private TextHttpResponseHandler homeAdCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            // Code 1 tags this request in handleError.
            handleError(i, s, 1);
            searchAdImage.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            searchAd = JsonUtil.fromJson(s, HomeAd.class);
            if (searchAd != null) {
                // getAds() is assumed non-empty whenever the parsed ad is not null.
                Glide.with(SearchActivity.this).load(searchAd.getAds().get(0).getPictureUrl()).into(searchAdImage);
            } else { //服务器返回的数据为空，则隐藏广告
                searchAdImage.setVisibility(View.GONE);
            }

            // Posted even when searchAd parsed to null, so the round ad loads either way.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getCategoryAdsPosition6(AppConstants.peripheralEdition, roundAdCallback);
                }
            }, 1000);
        }
    };

    /**
     * Handles the round ad response; failures are tagged 4, the one code retryAfterAuth re-sends
     * after a token refresh.
     */
    private TextHttpResponseHandler roundAdCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            handleError(i, s, 4);
            roundAdImage.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            roundAd = JsonUtil.fromJson(s, HomeAd.class);
            if (roundAd != null) {
                roundAdImage.setVisibility(View.VISIBLE);
                Glide.with(SearchActivity.this).load(roundAd.getAds().get(0).getPictureUrl()).into(roundAdImage);
            } else {
                roundAdImage.setVisibility(View.GONE);
            }
        }
    };


    /**
     * 统计类请求的回调
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
        // Any failure other than 401 or 429 resets the stored "statistics" queue to an empty JSON
        // array.
        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            //401 和 429 错误时保留待上传的数据
            if (i == 401 || i == 429) {
                PreferenceUtil.getString(getApplicationContext(), "statistics", "[]");
            } else {
                PreferenceUtil.putPreference(SearchActivity.this, "statistics", "[]");
            }
        }

        // Drops the first ten queued events from the "statistics" preference after a successful
        // upload. Example: 25 queued gives subList(10, 25), so 15 remain; 7 queued resets to "[]";
        // an empty queue is left as is.
        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            List<Object> srcList = JsonUtil.parseList(PreferenceUtil.getString(getApplicationContext(), "statistics", "[]"));
            if (srcList.size() == 0) {
                return;
            } else if (srcList.size() < 10) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");
            } else {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", JsonUtil.toJson(srcList.subList(10, srcList.size())));
            }
        }
    };

    /**
     * Builds one click-ad event for the search ad with the time set 4000 ms before now and posts
     * it with statisticsCallback. Requires searchAd non-null, which onClick checks before calling.
     */
    private void reportAdClick() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", System.currentTimeMillis() - 4 * 1000);
            json.put("op", "click-ad");
            json.put("target", searchAd.getId() + "");
            json.put("resultPosition", "位置6");
            json.put("resultName", searchAd.getName());
            json.put("resultVersion", searchAd.getCbsNumber());
            json.put("devm", DeviceUtil.getModel());
            json.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequests.saveStatistics(this, json, statisticsCallback);
    }

    /**
     * Same event as reportAdClick, built from roundAd.
     */
    private void reportRoundAdClick() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", System.currentTimeMillis() - 4 * 1000);
            json.put("op", "click-ad");
            json.put("target", roundAd.getId() + "");
            json.put("resultPosition", "位置6");
            json.put("resultName", roundAd.getName());
            json.put("resultVersion", roundAd.getCbsNumber());
            json.put("devm", DeviceUtil.getModel());
            json.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequests.saveStatistics(this, json, statisticsCallback);
    }

    /**
     * 统一处理token错误
     */
    public void handleError(int statusCode, String responseString, int requestTypeCode) {
        // Acts only on a 401 whose parsed error_description contains "expired"; other errors are
        // ignored. Code 0 means the refresh itself failed, so the user is sent to login; any other
        // code starts a refresh and is remembered in pendingRequestType.
        final ErrorMessage errorMessage = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (errorMessage != null && statusCode == 401) {
            String errorMsg = errorMessage.getError_description();
            if (errorMsg.contains("expired")) {
                if (requestTypeCode == 0) {
                    //刷新 token 本身失败，需重新登录
                    LoginNavigator.startLoginActivity(this);
                } else {
                    ApiRequests.refreshToken(tokenCallback);
                    //缓存未成功的请求类型
                    this.pendingRequestType = requestTypeCode;
                }
            }
        }
    }

    /**
     * Token refresh result: failure re-enters handleError with code 0, and success stores the new
     * access_token and replays the pending request.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            handleError(i, s, 0);
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            //更新bearer token
            String tokenString = JsonUtil.parseMap(s).get("access_token").toString();
            AppContext.getInstance().setAccessToken(tokenString);

            retryAfterAuth();
        }
    };

    /**
     * Only type 4 is re-sent; other pending types end here without a new request.
     */
    private void retryAfterAuth() {
        int requestType = pendingRequestType;

        if (requestType == 4) {
            ApiRequests.getCategoryAdsPosition6(AppConstants.peripheralEdition, roundAdCallback);
        }
    }

    /**
     * A touch reaching the activity while the guide shows dismisses it and drops the popup, so the
     * next showGuide builds a fresh one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
            guidePopup = null;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending guide and round ad posts so they do not run after the activity is
        // destroyed.
        guideHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
    }
}
