/*
 * Shows a pull-to-refresh list of push messages fetched in pages of 10 through
 * PushService.fetchMessages. One shared RetryResponseHandler takes both first-page refreshes and
 * appended pages. The loading, isRefresh and refreshPending flags decide whether an answer
 * replaces the list, is appended to it, or is dropped in favour of a newer refresh. A message
 * passed in the "bean" extra, at create time or through a new intent, is opened and scrolled to
 * once its id turns up in a loaded page. Tapping a row opens the web or video screen and marks the
 * row read locally, and onResume checks login and the notification banner.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qh.tesla.R;
import com.qh.tesla.adapter.MessageAdapter;
import com.qh.tesla.api.PushService;
import com.qh.tesla.api.RetryResponseHandler;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.NotificationUtils;
import com.qh.tesla.widget.EmptyLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageActivity extends ListActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "MessageActivity";
    private PullToRefreshListView pullRefreshList;
    private ListView listView;
    private MessageAdapter adapter;
    /**
     * Prefix sent by the server as "url" with each page; the detail screen appends a message id to
     * it. It stays empty until the first successful answer.
     */
    private String baseUrl = "";
    /**
     * True while the fetch in flight is a first-page refresh sent with start 0, false while it
     * appends a page; handleSuccess uses it to choose between clearing and appending.
     */
    private boolean isRefresh = true;
    /**
     * Set when a fetch is sent and cleared in endLoad, so at most one fetch is in flight at any
     * time.
     */
    private boolean loading;
    /**
     * Set when a refresh is asked for during a page load; endLoad then drops that page's answer
     * and sends the refresh.
     */
    private boolean refreshPending;
    /**
     * The adapter is built on this same list object, so it must be changed in place and followed
     * by notifyDataSetChanged.
     */
    private List<MessageBean> messages = new ArrayList<>();
    private EmptyLayout emptyLayout;
    private AlertDialog dialog;
    private TextView goNotificationView;
    private RelativeLayout notificationLayout;
    /**
     * Message to open after loading; scrollToMessage clears it after one pass, found or not.
     */
    private MessageBean messageBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the screen is started without the extra, in which case scrollToMessage returns
        // at once.
        messageBean = getIntent().getParcelableExtra("bean");
        DeviceUtil.setStatusBarDefault(this);
        setContentView(R.layout.activity_message);
        goNotificationView = (TextView) findViewById(R.id.tv_go_notification);
        notificationLayout = (RelativeLayout) findViewById(R.id.rl_notification);

        goNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationUtils.openNotificationSettings(MessageActivity.this);
                NotificationUtils.saveNotificationFlag("1");
            }
        });
        ImageView closeNotificationView = (ImageView) findViewById(R.id.iv_close_notification);
        closeNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the banner only until the next onResume, which shows it again while
                // notifications stay disabled.
                notificationLayout.setVisibility(View.GONE);
            }
        });

        View backBtn = findViewById(R.id.message_back_btn);
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only a pull from the top refreshes; further pages come from the last-item-visible
        // listener below.
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // If a fetch is already running, startRefresh sends nothing, and the spinner stops
                // when that fetch ends in endLoad.
                startRefresh();
                pullRefreshList.setRefreshing();
            }
        });
        pullRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the end while any fetch runs is ignored rather than queued; it fires
                // again the next time the last item becomes visible.
                if (loading) {
                    return;
                }
                loading = true;
                isRefresh = false;
                // The count already loaded is passed as the start, where startRefresh passes 0, so
                // with 20 rows shown the next request starts at 20.
                PushService.fetchMessages(messages.size(), 10, requestCallback);
            }
        });
        listView = pullRefreshList.getRefreshableView();
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        emptyLayout = (EmptyLayout) findViewById(R.id.error_layout);
        // Tapping the empty or error layout retries a first-page refresh.
        emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });

        // The first load runs as a refresh, so the list is replaced and the empty layout is
        // updated.
        startRefresh();
        pullRefreshList.setRefreshing();
    }

    /**
     * Both answer paths call endLoad first, so the loading flag is cleared on every answer,
     * success or failure.
     */
    private RetryResponseHandler requestCallback = new RetryResponseHandler() {
        @Override
        public void handleSuccess(int statusCode, Header[] headers, String content) {
            // True means a queued refresh has just been sent, so this page's answer is discarded;
            // otherwise the spinner has been stopped.
            if (endLoad()) {
                return;
            }
            // An empty body leaves the shown list unchanged.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            LogUtil.logWarn(TAG, content);
            try {
                JSONObject jsonObject = new JSONObject(content);
                // getString throws JSONException when "list" or "url" is absent; the catch below
                // then leaves the list unchanged, and baseUrl keeps its old value.
                String json = jsonObject.getString("list");
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                baseUrl = jsonObject.getString("url");
                List<MessageBean> serverBeans = com.alibaba.fastjson.JSONObject.parseArray(json, MessageBean.class);
                // A refresh replaces the list, while a page load only appends to it.
                if (isRefresh) {
                    // The list is cleared before the size check, so an empty refresh also empties
                    // what is shown and then reveals the empty layout.
                    messages.clear();
                    if (serverBeans == null || serverBeans.size() == 0) {
                        adapter.notifyDataSetChanged();
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setErrorType(3);
                        return;
                    }
                    emptyLayout.setVisibility(View.INVISIBLE);
                }
                messages.addAll(serverBeans);
                // Runs before notifyDataSetChanged so the row it marks read is drawn as read in
                // the same redraw.
                scrollToMessage();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleFailure(int statusCode, Header[] headers, String content, Throwable error) {
            // A failure still ends the load, so another fetch can start; the list is left as it
            // was.
            if (endLoad()) {
                return;
            }
            if (TextUtils.isEmpty(content)) {
                return;
            }
            LogUtil.logWarn(TAG, content);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first so getIntent returns the new extra.
        setIntent(intent);
        super.onNewIntent(intent);
        messageBean = getIntent().getParcelableExtra("bean");
        // If a refresh is already running, nothing new is sent, but that refresh's answer still
        // calls scrollToMessage with the new bean.
        startRefresh();
    }

    /**
     * Ends the running fetch. A refresh asked for while it ran is sent now, and true is returned
     * so the answer that just came in is dropped.
     */
    private boolean endLoad() {
        loading = false;
        if (refreshPending) {
            refreshPending = false;
            // The new refresh sets loading again, so callers must return without touching the
            // list.
            startRefresh();
            return true;
        }
        pullRefreshList.onRefreshComplete();
        return false;
    }

    private void startRefresh() {
        // During a running refresh a second one would bring the same first page, so only a running
        // page load queues one. For example, a pull during page loading sets refreshPending, and
        // endLoad then sends it.
        if (loading) {
            if (!isRefresh) {
                refreshPending = true;
            }
            return;
        }
        loading = true;
        isRefresh = true;
        PushService.fetchMessages(0, 10, requestCallback);
    }

    /**
     * Matches the pending message by messageId, opens it as if tapped, and scrolls its row to two
     * fifths of the screen height from the top; a 1920 px tall screen gives an offset of 768 px.
     */
    private void scrollToMessage() {
        if (messageBean == null) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            MessageBean messageBean1 = messages.get(i);
            if (messageBean.getMessageId().equals(messageBean1.getMessageId())) {
                // list positions are shifted by one for the pull-to-refresh header
                onItemClick(null, null, i + 1, 0);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                ((ListView) pullRefreshList.getRefreshableView()).smoothScrollToPositionFromTop(i, dm.heightPixels * 2 / 5);
                messageBean1.setIsRead("2");
                break;
            }
        }
        // Cleared even when no row matched, so later pages or refreshes never open it.
        messageBean = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When logged out, only the dialog is shown: the list is not redrawn and the banner is not
        // updated.
        if (!AppContext.getInstance().isLoggedIn()) {
            showLoginDialog();
            return;
        }
        // Redraws so read states set in onItemClick show after returning from a detail screen.
        if (this.messages.size() > 0) {
            this.adapter.notifyDataSetChanged();
        }
        if (NotificationUtils.isNotificationEnabled(this)) {
            notificationLayout.setVisibility(View.GONE);
        } else {
            notificationLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only the spinner; the fetch continues, and its answer is still handled by
        // requestCallback.
        pullRefreshList.onRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position counts the header row, so position 1 is messages index 0.
        MessageBean messageBean = this.messages.get(position - 1);
        // Message types "0" and "1" open the web detail with baseUrl and "2" opens the video
        // player. Any other type opens nothing but is still marked read.
        switch (messageBean.getType()) {
            case "0":
            case "1": {
                Intent intent = new Intent(this, MessageDetailActivity.class);
                intent.putExtra("bean", messageBean);
                intent.putExtra("base_url", baseUrl);
                startActivity(intent);
                break;
            }
            case "2": {
                Intent intent = new Intent(this, MessageVideoActivity.class);
                intent.putExtra("bean", messageBean);
                startActivity(intent);
                break;
            }
        }
        // Marks the row read only in memory; the detail and video screens call
        // PushService.markRead themselves.
        this.messages.get(position - 1).setIsRead("2");
    }

    @Override
    public void onBackPressed() {
        // Closes the login dialog first, so it does not outlive the activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
        // When AppContext reports not ready, SplashActivity is started before this screen
        // finishes.
        if (!AppContext.getInstance().isReady()) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        super.onBackPressed();
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.load_hint);
        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens login and clears the field, so onBackPressed has nothing left to dismiss.
                LoginNavigator.startLoginActivity(MessageActivity.this);
                dialogInterface.dismiss();
                dialog = null;
            }
        });
        // This later call overrides the earlier true, so the back key and outside taps do not
        // close the dialog.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }
}
