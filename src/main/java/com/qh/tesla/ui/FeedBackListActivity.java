/*
 * Shows a fixed list of help topics, each expanding to one answer, plus a button that leads to a
 * free-form feedback screen. onCreate wires the views and calls initFeedBackItems, which pairs
 * titles2 and descriptions by index into FeedBackTitleBean entries, each holding one FeedBackBean
 * child, before the adapter is built from items. Several answers get a blue clickable span.
 * Tapping one first sends a report through ApiRequests with the shared responseHandler and then
 * opens another screen. getVersionName supplies the installed version for the first answer's
 * template.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.FeedBackAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.FeedBackBean;
import com.qh.tesla.bean.FeedBackTitleBean;
import com.qh.tesla.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView titles;
    private Button nextButton;
    private ImageView backButton;

    private FeedBackAdapter adapter;
    /**
     * Filled once by initFeedBackItems and handed to the adapter, so it must be complete before
     * the FeedBackAdapter is created in onCreate.
     */
    private List<MultiItemEntity> items = new ArrayList<>();

    /**
     * Topic headings. Index i here must match index i in descriptions, because initFeedBackItems
     * reads both arrays with one counter bounded only by this array's length.
     */
    private String[] titles2 = {"视频没有更新", "显示非会员/无订购版本", "投屏问题", "修改地址", "忘记密码",
            "修改昵称", "订购和续订相关", "iPad有声音无画面", "联系在线客服"};

    /**
     * Answer texts. Entry 0 is a format template with two %s slots. The spans in initFeedBackItems
     * use hard-coded character offsets into entries 1, 3, 4, 5 and 6, so editing those strings
     * means moving the offsets too.
     */
    private String[] descriptions = {
            "您目前版本为：【%s】，请更新最新版本：【%s】；如您已为最新版本，请退出登录后重新登录",
            "如您已订购，联系在线客服，请人工客服绑定手机",
            "目前小鹿视频乐园的投屏技术由乐播投屏提供，为了获得更好地支持和体验，请在电视端或互联网盒子端安装【乐播投屏TV】；如果乐播投屏未能支持您的投屏设备，请理解",
            "请到官网进行修改，官网修改地址",
            "点击此处重置密码",
            "【个人中心-修改昵称】中可以修改。用户昵称只能修改一次，再次修改无效",
            "请联系在线客服进行咨询",
            "请重启iPad后重试", "联系在线客服"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_list);
        StatusBarUtil.setLightStatusBar(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_default), 0);
        titles = (RecyclerView) findViewById(R.id.recyclerview);
        nextButton = (Button) findViewById(R.id.btn_next);
        backButton = (ImageView) findViewById(R.id.feedback_back_btn);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        titles.setLayoutManager(new LinearLayoutManager(this));
        // Runs before the adapter is constructed so that items already holds every entry when the
        // adapter receives it.
        initFeedBackItems();
        adapter = new FeedBackAdapter(items);
        adapter.closeLoadAnimation();
        titles.setAdapter(adapter);
    }

    /**
     * 初始化数据
     */
    private void initFeedBackItems() {
        // Each pass builds one title with exactly one answer child, and the branch on i decides
        // which answer gets a formatted text or a link.
        for (int i = 0; i < titles2.length; i++) {
            FeedBackTitleBean titleBean = new FeedBackTitleBean(titles2[i]);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(descriptions[i]);
            // Answer 0 is rebuilt from the template, with the installed version name and
            // AppContext's latest version in the two slots. If getVersionName returns null,
            // String.format prints "null" in the first slot.
            if (i == 0) {
                stringBuilder.clear();
                stringBuilder.append(String.format(descriptions[i].toString(), getVersionName(), AppContext.getInstance().getLatestVersion()));
            } else if (i == 1) {
                // For answer 1, offsets 8 to 12 (end exclusive) cover the four online-service
                // characters. A tap reports the contact and opens WebActivity at the online
                // service address with type 1.
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        //在线客服
                        ApiRequests.reportTelephoneWithoutVersion(responseHandler);
                        Intent feedBackIntent = new Intent(FeedBackListActivity.this, WebActivity.class);
                        feedBackIntent.putExtra("url", getString(R.string.online_survice_address));
                        feedBackIntent.putExtra("type", 1);
                        feedBackIntent.putExtra("title", getString(R.string.online_survice_title));
                        startActivity(feedBackIntent);
                    }
                }, 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The colour span reuses the clickable range, so exactly the tappable text is
                // painted blue.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (i == 3) {
                //修改地址
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ApiRequests.reportModifyAddress(responseHandler);
                        Intent intent = new Intent(FeedBackListActivity.this, WebActivity.class);
                        intent.putExtra("url", "https://my.vendor.example/UserInfo/addressUpdate");
                        intent.putExtra("type", 1);
                        intent.putExtra("title", "修改地址");
                        startActivity(intent);
                    }
                }, 9, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For answer 3, the link runs from offset 9 to the end of the text, so it always
                // covers the tail whatever that tail's length. A tap reports the action and opens
                // WebActivity on the address-change page.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 9, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (i == 4) {
                //重置密码
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ApiRequests.reportChangePasswordFromFeedback(responseHandler);
                        startActivity(new Intent(FeedBackListActivity.this, ResetPasswordActivity.class));
                    }
                }, 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For answer 4, offsets 2 to 8 cover the reset-password words, and a tap opens
                // ResetPasswordActivity after the report.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (i == 5) {
                //修改昵称
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ApiRequests.reportChangeNicknameFromFeedback(responseHandler);
                        startActivity(new Intent(FeedBackListActivity.this, NickNameActivity.class));
                    }
                }, 1, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For answer 5, offsets 1 to 10 cover the bracketed menu path up to the closing
                // bracket, which itself stays outside the link, and a tap opens NickNameActivity.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 1, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (i == 6) {
                //在线客服
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ApiRequests.reportTelephoneFromOrder(responseHandler);
                        Intent feedBackIntent = new Intent(FeedBackListActivity.this, WebActivity.class);
                        feedBackIntent.putExtra("url", getString(R.string.online_survice_address));
                        feedBackIntent.putExtra("type", 1);
                        feedBackIntent.putExtra("title", getString(R.string.online_survice_title));
                        startActivity(feedBackIntent);
                    }
                }, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Answer 6 opens the same online service page as answer 1 but reports through a
                // different ApiRequests call; offsets 3 to 7 cover the service words.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Indices 2, 7 and 8 fall through with plain text. Every title gets exactly one child,
            // so expanding any title shows one answer.
            titleBean.addSubItem(new FeedBackBean(stringBuilder));
            items.add(titleBean);
        }
    }

    @Override
    public void onClick(View v) {
        // The next button opens FeedBackActivity for a written report, and the back image closes
        // this screen.
        if (v.getId() == R.id.btn_next) {
            startActivity(new Intent(FeedBackListActivity.this, FeedBackActivity.class));
        } else if (v.getId() == R.id.feedback_back_btn) {
            finish();

        }
    }

    //获取版本名称
    private String getVersionName() {
        // Returns this package's versionName from PackageManager, or null when the lookup throws
        // NameNotFoundException.
        String versionName = null;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Shared by every span's report call. Both outcomes only log the response body, so a report's
     * result never changes what the screen shows.
     */
    private TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e("FeedBackListActivity", "onFailure: " + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e("FeedBackListActivity", "onSuccess: " + responseString);
        }
    };
}
