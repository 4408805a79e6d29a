/*
 * Tests the message inbox, opening push notifications, help, feedback and customer service, the
 * personal page and theme, purchased versions and official links, scanning and the deep link,
 * event pages and static pages, each against a BackendServer started before and stopped after
 * every test. The fixed screen qualifiers give lists and grids a known size, so tests can click
 * rows by index. Tests read what the server recorded through the helpers read, stat and op, and
 * check the intents Robolectric captures instead of starting them. resetSingletons runs before
 * each test, so a test acts as a guest unless it calls signIn.
 */
package com.qh.tesla.ui;

import static com.qh.tesla.TestApp.follow;
import static com.qh.tesla.TestApp.nextStarted;
import static com.qh.tesla.TestApp.parentTab;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.signIn;
import static com.qh.tesla.TestApp.until;
import static com.qh.tesla.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.bean.ScanAlbumBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import cn.bingoogolapple.qrcode.zxing.ZXingView;
import cn.jpush.android.api.JPushInterface;
import server.BackendServer;

/** Messages, push, help, feedback, personal pages, scan and deep link, event and static pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesJobsTest {
    /**
     * The server address with the same port the server is started on; expected file and page URLs
     * are built from it.
     */
    private static final String BASE = "http://127.0.0.1:18080/";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears app singletons first, so login and cached state from earlier tests do not leak
        // in.
        resetSingletons();
        server = BackendServer.start(18080);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- J30 messages ----

    @Test
    public void inboxOpensArticleAndVideoMessagesAndMarksThemRead() throws Exception {
        signIn(server, "13800000001");
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) inbox.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // More than 3 rows means the header plus the three messages.
        until(() -> list.getAdapter().getCount() > 3);
        // Row 0 is the pull-to-refresh header; row 1 is the picture/text "m1", row 2 the article "m2", row 3 the video "m3".
        list.performItemClick(null, 1, 1);
        // The first message only needs to open the detail screen; no server effect is checked for
        // it.
        assertEquals(MessageDetailActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        // The intent is copied through a parcel, as a device would deliver it; parcelled()
        // explains why.
        Intent detail = parcelled(shadowOf(inbox).getNextStartedActivity());
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        MessageDetailActivity page = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        // The article message loads its file into the detail screen's WebView.
        assertEquals(BASE + "raw/file/m2", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
        // Opening the article marks it read on the server and posts a record stat, both
        // asynchronously.
        until(() -> read() == 1 && stat("api/message/record") != null);
        // The record names the opened message in its body.
        assertEquals("m2", stat("api/message/record").getJSONObject("body").getString("msgID"));

        list.performItemClick(null, 3, 3);
        Intent video = parcelled(shadowOf(inbox).getNextStartedActivity());
        assertEquals(MessageVideoActivity.class.getName(), video.getComponent().getClassName());
        MessageVideoActivity player = Robolectric.buildActivity(MessageVideoActivity.class, video).setup().get();
        // The video message plays its file in the VideoView.
        assertEquals(BASE + "raw/file/v2001.mp4", shadowOf((VideoView) player.findViewById(R.id.vv)).getVideoURIString());
        // Opening the video takes the server's read count from 1 to 2.
        until(() -> read() == 2);
    }

    @Test
    public void inboxAsksAGuestToLogInAndLoadsNothing() throws Exception {
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // A guest opening the inbox is asked to log in by an alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // Confirming the dialog starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        run(300);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) inbox.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // A count of 1 is only the pull-to-refresh header, so no messages were loaded for the
        // guest.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void homeShowsTheFirstUnreadMessageAsAPopupThatOpensIt() throws Exception {
        signIn(server, "13800000001");
        // A static flag, so it must be set before the main screen is built for it to show the
        // first message.
        AppContext.showFirstMessage = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // popup() returns the latest popup window shown anywhere in the app, null before one
        // appears.
        until(() -> popup() != null && popup().isShowing());
        popup().getContentView().findViewById(R.id.iv_pop_notice).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The popup opens the first message, m1, in the detail screen.
        assertEquals("m1", ((MessageBean) detail.getParcelableExtra("bean")).getMessageId());
        until(() -> read() == 1);
    }

    // ---- J31 push ----

    @Test
    public void openedNotificationOpensItsMessageAndAnEmptyOneTheApp() throws Exception {
        signIn(server, "13800000001");
        // The package is set so the broadcast goes to the app's own receiver, carrying message id
        // m2.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, "m2"));
        run(100);
        // The receiver starts the inbox from the application, so the started intent is read from
        // the application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        // Built from that intent, the inbox forwards at once to the detail of m2.
        Intent detail = nextStarted(inbox);
        assertEquals("m2", ((MessageBean) detail.getParcelableExtra("bean")).getMessageId());

        // An empty message id opens the app at the splash screen instead of a message.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, ""));
        run(100);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- J32 help ----

    @Test
    public void loginPageHelpIconOpensTheHelpPageAndItsLink() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View icon = login.findViewById(R.id.iv_help);
        // The help icon is only clicked once it is shown.
        until(icon::isShown);
        icon.performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TextView button = (TextView) help.findViewById(R.id.btn);
        assertEquals("常见问题", button.getText().toString());
        button.performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The help page's button opens its link in a viewer outside the app.
        assertEquals(Uri.parse(BASE + "raw/file/help1.html"), link.getData());
    }

    // ---- J33 feedback, FAQ, customer service ----

    @Test
    public void feedbackFromTheFaqListIsSentAndOnlineServiceOpens() throws Exception {
        signIn(server, "13800000001");
        FeedBackListActivity faq = Robolectric.buildActivity(FeedBackListActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) faq.findViewById(R.id.recyclerview);
        // A RecyclerView only creates views for rows it lays out, so the list is scrolled to row 8
        // to bring the service row in.
        rows.scrollToPosition(8);
        run(100);
        View service = null;
        // Looks through the laid-out rows for the one whose title is the customer-service entry;
        // if several match, the last wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.feedback_title);
            if (title != null && "联系在线客服".equals(title.getText().toString())) service = rows.getChildAt(i);
        }
        // The failure message includes the child count, which shows how many rows were laid out.
        assertNotNull("rows: " + rows.getChildCount(), service);
        service.performClick();
        // The row starts the web page from the application context, so the intent is read from
        // there.
        Intent web = shadowOf(app).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(app.getString(R.string.online_survice_address), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("在线客服", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        faq.findViewById(R.id.btn_next).performClick();
        FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        // An empty form posts nothing; run(300) gives a wrongly sent request time to reach the
        // server before the check.
        form.findViewById(R.id.btn_post).performClick();
        run(300);
        assertTrue("empty feedback is not sent", server.feedback.isEmpty());
        ((EditText) form.findViewById(R.id.fallback_edit)).setText("视频打不开");
        form.findViewById(R.id.btn_post).performClick();
        until(() -> !server.feedback.isEmpty());
        // startsWith because the stored content may carry more after the typed text.
        assertTrue(server.feedback.get(0).getString("content").startsWith("视频打不开"));
        // The feedback is filed under the signed-in account's sub.
        assertEquals("10001", server.feedback.get(0).getString("sub"));
    }

    // ---- J35 personal page, avatar, theme ----

    @Test
    public void avatarPickedOnThePersonalPageAndThemeColourBroadcast() throws Exception {
        signIn(server, "13800000001");
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals("小明妈妈", ((TextView) personal.findViewById(R.id.my_nickname)).getText().toString());
        personal.findViewById(R.id.rl_avator).performClick();
        Intent pick = shadowOf(personal).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<SelectAvatorActivity> picker =
                Robolectric.buildActivity(SelectAvatorActivity.class, pick).setup();
        RecyclerView grid = (RecyclerView) picker.get().findViewById(R.id.avator_recyclerView);
        // Picking grid item 3 broadcasts 3 as avator_change and stores 3 under settings_avator.
        grid.getChildAt(3).findViewById(R.id.item_avatar).performClick();
        assertEquals(3, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getIntExtra("avator_change", -1));
        picker.get().findViewById(R.id.avator_back_btn).performClick();
        picker.destroy();
        assertEquals(3, PreferenceUtil.getIntOrDefault(app, "settings_avator", 0));
        // Passes the picker's result intent back to the personal page as if the picker had
        // returned it.
        shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        // Index 3 maps to the picture headphoto4.
        assertEquals(R.drawable.headphoto4, shadowOf(((ImageView) personal.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());

        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // The yellow theme is chosen; run(100) lets the colour be saved and broadcast.
        theme.findViewById(R.id.theme_yellow_tv).performClick();
        run(100);
        assertEquals(R.color.yellow, AppContext.getInstance().getPrimaryColor());
        assertEquals(R.color.yellow, PreferenceUtil.getInt(app, "current_bg"));
        // The chosen theme's label changes to the current marker.
        assertEquals("当前", ((TextView) theme.findViewById(R.id.theme_yellow_tv)).getText().toString());
        // The open personal page took the colour from the "action.Theme" broadcast.
        assertEquals(R.color.yellow, shadowOf(personal.findViewById(R.id.personal_top).getBackground()).getCreatedFromResId());
    }

    // ---- J39 purchased versions and official links ----

    @Test
    public void parentTabWithoutPurchaseExplainsAndLinksToTheOfficialSite() throws Exception {
        signIn(server, "13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main screen finish loading the account's data before the parent tab is opened.
        run(500);
        parentTab(main);
        View payVersion = main.findViewById(R.id.rl_pay_version);
        assertEquals("暂无订购版本", ((TextView) main.findViewById(R.id.me_pay_version)).getText().toString());
        payVersion.performClick();
        // The dialog's custom view holds the text as its first child.
        TextView text = (TextView) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        // The text carries clickable spans, and the first one must cover the official-site words.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals("官方网站", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Clicking that span opens SinglePointActivity with the first official link as its url
        // extra.
        links[0].onClick(text);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(SinglePointActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(app.getString(R.string.official_web_link1), site.getStringExtra("url"));
        // The official-link row opens the second link.
        main.findViewById(R.id.rl_official_link).performClick();
        assertEquals(app.getString(R.string.official_web_link2), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    // ---- J41 scan and deep link ----

    @Test
    public void scannedCodeOpensItsVideoAndAForeignCodeIsRefused() throws Exception {
        signIn(server, "13800000001");
        // Camera permission is granted so the scan screen sets up its scanner instead of asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ZXingView camera = (ZXingView) scan.findViewById(R.id.zxingview);
        // A code from a host other than the app's media host is refused with a dialog, and no
        // screen is started.
        camera.handleScanResult("http://other.example/p?id=QR2001");
        assertEquals("二维码无效", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(scan).getNextStartedActivity());
        // A code from the media host opens MediaPlayScanActivity with the video the server returns
        // for QR2001.
        camera.handleScanResult("http://filets.media.example/p?id=QR2001");
        Intent play = nextStarted(scan);
        assertEquals(MediaPlayScanActivity.class.getName(), play.getComponent().getClassName());
        ScanAlbumBean video = (ScanAlbumBean) play.getSerializableExtra("video");
        assertEquals("小星星", video.name);
        assertEquals("QR2001", video.qrNumber);
    }

    @Test
    public void qhappDeepLinkThroughTheLauncherOpensTheScannedVideo() throws Exception {
        // The sign-in result is also saved as the login user in the database, where the launcher
        // reads it.
        MediaDbManager.getInstance().saveLoginUser(signIn(server, "13800000001"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qhapp://scan?qrNumber=QR2001"));
        // follow() is given the splash screen, the wanted screen class and two button id names,
        // and returns the MediaPlayScanActivity it reaches.
        Activity activity = follow(Robolectric.buildActivity(SplashActivity.class, link).setup().get(),
                MediaPlayScanActivity.class, "btn_commit", "btn_gogogo");
        assertEquals("QR2001", ((ScanAlbumBean) activity.getIntent().getSerializableExtra("video")).qrNumber);
        // While it plays, the screen shows its position and the video's length (60 s).
        String shown = waitFor(activity, "01:00");
        // waitFor returns the texts it saw; they must be a position in mm:ss and the length 01:00.
        assertTrue(shown, shown.matches("\\[\\d\\d:\\d\\d, 01:00\\]"));
    }

    @Test
    public void aGuestsScannedVideoAsksForLoginAndCanBeLeft() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // No sign-in: the scan runs as a guest.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((ZXingView) scan.findViewById(R.id.zxingview)).handleScanResult("http://filets.media.example/p?id=QR2001");
        ActivityController<MediaPlayScanActivity> video = Robolectric.buildActivity(MediaPlayScanActivity.class, nextStarted(scan)).setup();
        // The video screen sends a guest to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(video.get()).getComponent().getClassName());
        // The guest goes back instead of logging in: the screen closes without a crash.
        video.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        // Destroying it after finish must go through and end in the destroyed state.
        assertTrue(video.get().isDestroyed());
    }

    // ---- J42, J43 event pages ----

    @Test
    public void puzzlePageLoadsItsGameAndThePageCanCloseIt() throws Exception {
        H5PuzzleActivity puzzle = Robolectric.buildActivity(H5PuzzleActivity.class).setup().get();
        WebView web = (WebView) puzzle.findViewById(R.id.webview);
        // The puzzle page loads its game URL straight away.
        assertEquals("https://tcdk.vendor.example/leyuan", shadowOf(web).getLastLoadedUrl());
        assertFalse(puzzle.isFinishing());
        ((H5PuzzleActivity.JsBridge) shadowOf(web).getJavascriptInterface("androidTV")).backHomeMethodAndroid();
        assertTrue(puzzle.isFinishing());
    }

    @Test
    public void christmasPageReportsTheMedalAndAsksForWeChat() throws Exception {
        signIn(server, "13800000001");
        ShengDanActivity page = Robolectric.buildActivity(ShengDanActivity.class).setup().get();
        // Waits for a stat whose array body's first element has the medal op, posted when the page
        // opens.
        until(() -> op("christmas-get-medal") != null);
        page.findViewById(R.id.tv_go_applets).performClick();
        // Without WeChat on the device, the applet button shows a dialog asking to install it.
        assertEquals("请先安装微信。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page.findViewById(R.id.iv_close).performClick();
        // The close button hides the background panel and the rules button shows it again.
        assertEquals(View.GONE, page.findViewById(R.id.ll_background).getVisibility());
        page.findViewById(R.id.tv_active_rule).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_background).getVisibility());
    }

    // ---- J45 static pages ----

    @Test
    public void staticPagesShowTheirTextsAndSingleSignOnPostsTheTokens() throws Exception {
        // Each static page is built fresh and its text view checked for a key word.
        assertTrue(text(PrivacyActivity.class, R.id.privacyTv).contains("隐私"));
        assertTrue(text(UserPrivacyActivity.class, R.id.privacyTv).contains("协议"));
        assertTrue(text(UserProtocol.class, R.id.privacyTv).contains("协议"));
        assertTrue(text(CopyRightActivity.class, R.id.copyrightTv).contains("版权"));

        signIn(server, "13800000001");
        // The url extra contains an apostrophe, which the page must escape when it writes the url
        // into JavaScript.
        Intent intent = new Intent(app, SinglePointActivity.class).putExtra("url", "https://www.kidsvideo.example/it's")
                .putExtra("title", "会员续订");
        SinglePointActivity sso = Robolectric.buildActivity(SinglePointActivity.class, intent).setup().get();
        WebView web = (WebView) sso.findViewById(R.id.webview_single_point);
        // The page first loads a local asset; the single sign-on script is evaluated only after
        // that page has finished loading.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html"); // the page has loaded
        // The script is evaluated asynchronously, so the test waits for it.
        until(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The script opens the sign-on page with a post; the tokens sit between the quotes not
        // checked here.
        assertTrue(js, js.startsWith("javascript:openPage('https://oauth.service.example/sso/site/index','post','"));
        // The apostrophe comes out escaped as \' inside the single-quoted argument, so it does not
        // end the string early.
        assertTrue(js, js.endsWith("','https://www.kidsvideo.example/it\\'s')"));
    }

    // ---- helpers ----

    private int read() {
        // Messages the server has marked read for sub 10001, the id of account 13800000001.
        return server.readMessages("10001").size();
    }

    private JSONObject stat(String path) {
        // The first recorded stat with exactly this path, or null if none.
        for (JSONObject s : server.stats) if (s.getString("path").equals(path)) return s;
        return null;
    }

    private JSONObject op(String op) {
        // Only stats whose body is a JSON array are looked at, matched on the op of the array's
        // first element; the first match is returned, or null.
        for (JSONObject s : server.stats)
            if (s.get("body") instanceof com.alibaba.fastjson.JSONArray && op.equals(s.getJSONArray("body").getJSONObject(0).getString("op"))) return s;
        return null;
    }

    private String text(Class<? extends Activity> page, int id) {
        // Opens the page with no intent and returns the text of the given view.
        return ((TextView) Robolectric.buildActivity(page).setup().get().findViewById(id)).getText().toString();
    }

    /**
     * The message intent as the started screen gets it on a device, where startActivity parcels the
     * extras at once: the inbox marks its own row read ("2") only after the call, and Robolectric hands
     * on that same object.
     */
    private static Intent parcelled(Intent intent) {
        MessageBean sent = intent.getParcelableExtra("bean");
        // Resets the read flag on the shared bean to "0" before copying, so the copy does not
        // carry the "2" the inbox writes after starting the screen.
        sent.setIsRead("0");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is read from its start; without the rewind, reading would begin at the end of
        // the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The parcel is returned to the pool once the copy is made.
        parcel.recycle();
        return copy;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
