package com.qh.tesla.fragment;

import static com.qh.tesla.TestApp.clickText;
import static com.qh.tesla.TestApp.follow;
import static com.qh.tesla.TestApp.launch;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.savedUser;
import static com.qh.tesla.TestApp.start;
import static com.qh.tesla.TestApp.texts;
import static com.qh.tesla.TestApp.until;
import static com.qh.tesla.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.cache.SerialFileCache;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.ui.AudioActivity;
import com.qh.tesla.ui.LoginActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.widget.AgeSelectDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** The home tab's pages and the member service tab, reached from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        resetSingletons();
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J15: the home tab's category tabs come from the server's labels and the login/subscription state. */
    @Test
    public void homeTabsFollowTheLoginAndThePurchasedVersions() throws Exception {
        MainActivity tourist = mainScreen(null);
        assertEquals("[精选, 体验专区, 可爱巧虎岛, 儿歌, 故事]", tabTitles(tourist));
        server.grantVersion("13800000001", "快乐版", "201907");
        assertEquals("[精选, 每月视频, 儿歌, 故事, 可爱巧虎岛, 体验专区]", tabTitles(mainScreen("13800000001")));
    }

    /** J15: a tourist's home stores the tourist recommends with their media in the database. */
    @Test
    public void touristHomeStoresTheTouristRecommends() throws Exception {
        mainScreen(null);
        List<String> stored = new ArrayList<>();
        for (com.qh.tesla.bean.Recommend rec : MediaDbManager.getInstance().getRecommends())
            stored.add(rec.getVersion() + rec.getMediaPubs().size() + rec.getMediaPubs().get(0).getName());
        assertEquals("[游客2小星星, 游客1小岛上的船]", stored.toString());
    }

    /** J15: a member's home stores the recommends of the purchased version and the member ads, as a tourist's does its own. */
    @Test
    public void memberHomeStoresTheRecommendsAndAdsOfThePurchasedVersion() throws Exception {
        server.grantVersion("13800000001", "快乐版", "201907");
        MainActivity main = mainScreen("13800000001");
        until(() -> SerialFileCache.exists2(main, "ad") && MediaDbManager.getInstance().getRecommends().stream().anyMatch(r -> "快乐版".equals(r.getVersion())));
        List<String> stored = new ArrayList<>();
        for (com.qh.tesla.bean.Recommend rec : MediaDbManager.getInstance().getRecommends())
            stored.add(rec.getVersion() + rec.getMediaPubs().size() + rec.getMediaPubs().get(0).getName());
        assertTrue(stored.toString(), stored.contains("快乐版3快乐的早晨"));
        assertTrue(String.valueOf(SerialFileCache.load(main, "ad")).contains("\"cbsNumber\":\"快乐版\""));
    }

    /** J16: the selected feed features the newest purchased album, the weekly reminder opens it once a week. */
    @Test
    public void selectedFeedFeaturesTheNewestAlbumWithAWeeklyReminder() throws Exception {
        server.grantVersion("13800000001", "快乐版", "201907");
        MainActivity main = mainScreen("13800000001");
        assertTrue(page(main, "精选").contains("快乐版 7月"));
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("最新一期巧虎视频已更新~", shadowOf(reminder).getMessage().toString());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull("album popup", popup(main));
        assertEquals("puzzle entry outside its dates", View.GONE, main.findViewById(R.id.iv_h5).getVisibility());
        ShadowAlertDialog.reset();
        pageFragment(main, "精选").onLazyLoad();
        run(2000);
        assertNull("no second reminder this week", ShadowAlertDialog.getLatestAlertDialog());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        RecyclerView grid = pageFragment(main, "精选").getView().findViewById(R.id.recycler_view);
        assertTrue(clickText(grid, "小岛上的船"));
        run(300);
        assertEquals("v2003", ((MediaPub) shadowOf(main).getNextStartedActivity().getSerializableExtra("MediaPub")).getDataPath());
    }

    /** J17: "每月视频" lists the albums of the purchased versions only. */
    @Test
    public void monthlyVideosListOnlyThePurchasedVersions() throws Exception {
        server.grantVersion("13800000001", "快乐版", "201907");
        String monthly = page(mainScreen("13800000001"), "每月视频");
        assertTrue(monthly, monthly.contains("快乐版 7月") && !monthly.contains("成长版 8月"));
    }

    /** J18: a purchased peripheral-goods round gets its own tab with the round's albums. */
    @Test
    public void peripheralGoodsTabShowsThePurchasedRound() throws Exception {
        server.grantVersion("13800000001", "玩具周边", "201910");
        MainActivity main = signIn(mainScreen(null), "13800000001", "test1234");
        String round = page(main, "周边商品");
        assertTrue(round, round.contains("玩具周边") && round.contains("积木乐园"));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        assertTrue(clickText(pageFragment(main, "周边商品").getView(), "积木乐园"));
        run(300);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("玩具周边201910", ((MediaPub) play.getSerializableExtra("MediaPub")).getVersion());
    }

    /** J18: after a restart the round's tab is back, and the round names the start restores from the database are the saved ones. */
    @Test
    public void peripheralGoodsTabStaysAfterARestart() throws Exception {
        server.grantVersion("13800000001", "玩具周边", "201910");
        assertTrue(tabTitles(mainScreen("13800000001")).contains("周边商品"));
        MediaDbManager.getInstance().loadHistoryVersions();
        assertEquals("[玩具周边]", String.valueOf(AppContext.getInstance().getRoundNames()));
    }

    /** J19: trial zone and island list the tourist albums; a tap plays only for a signed-in user. */
    @Test
    public void trialZoneAndIslandPlayOnlyWhenSignedIn() throws Exception {
        MainActivity tourist = mainScreen(null);
        assertTrue(page(tourist, "可爱巧虎岛").contains("小岛上的船"));
        assertTrue(page(tourist, "体验专区").contains("小星星"));
        assertTrue(clickText(pageFragment(tourist, "体验专区").getView(), "小星星"));
        run(300);
        assertEquals(getString(R.string.load_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(tourist).getNextStartedActivity());
        MainActivity member = mainScreen("13800000001");
        page(member, "体验专区");
        assertTrue(clickText(pageFragment(member, "体验专区").getView(), "小星星"));
        run(300);
        assertEquals(MediaPlayActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
    }

    /** J20: a label tab lists the label's free albums, and for a member also those of the purchased versions. */
    @Test
    public void labelTabsAddThePurchasedVersionsForMembers() throws Exception {
        String tourist = page(mainScreen(null), "儿歌");
        assertTrue(tourist, tourist.contains("小星星") && !tourist.contains("快乐的早晨"));
        server.grantVersion("13800000001", "快乐版", "201907");
        String member = page(mainScreen("13800000001"), "儿歌");
        assertTrue(member, member.contains("小星星") && member.contains("快乐的早晨"));
    }

    /** J21: the member service tab opens on a purchased version; the version list switches to another. */
    @Test
    public void memberServiceTabBrowsesThePurchasedVersions() throws Exception {
        server.grantVersion("13800000001", "快乐版", "201907");
        server.grantVersion("13800000001", "成长版", "201908");
        MainActivity main = mainScreen("13800000001");
        ((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        assertTrue(waitFor(main, "学数数").contains("成长版"));
        closeGuide();
        main.findViewById(R.id.tv_server_title).performClick();
        run(500);
        View versions = popup(main).getContentView();
        versions.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        versions.layout(0, 0, 720, 600);
        assertTrue(texts(versions) + " " + AppContext.getInstance().getCategoryMonthMap(), clickText(versions, "快乐版(3-4岁)"));
        assertTrue(waitFor(main, "快乐的早晨").contains("快乐的早晨"));
    }

    /** J22: an album of videos and songs asks which to play and opens the video or the audio screen. */
    @Test
    public void albumPopupOpensTheVideoOrTheAudioScreen() throws Exception {
        server.grantVersion("13800000001", "快乐版", "201907");
        MainActivity main = mainScreen("13800000001");
        page(main, "精选");
        if (ShadowAlertDialog.getLatestAlertDialog() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.iv_image_home).performClick();
        popup(main).getContentView().findViewById(R.id.iv_music).performClick();
        assertEquals(AudioActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.iv_image_home).performClick();
        popup(main).getContentView().findViewById(R.id.iv_video).performClick();
        assertEquals(MediaPlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** J44: choosing the child's age loads that age's trial package; confirming without a choice asks for one. */
    @Test
    public void ageSelectionLoadsTheTrialPackageOfThatAge() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AgeSelectDialog dialog = new AgeSelectDialog();
        Field listener = AgeSelectDialog.class.getDeclaredField("listener"); // nothing in the app opens the dialog: the test is its host
        listener.setAccessible(true);
        listener.set(dialog, (AgeSelectDialog.AgeSelectListener) () -> { });
        dialog.show(host.getSupportFragmentManager(), "age");
        run(100);
        View root = dialog.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.tv_ok).performClick();
        assertEquals("请选择宝宝的年龄", ShadowToast.getTextOfLatestToast());
        assertTrue(clickText(root, "2-3岁"));
        root.findViewById(R.id.tv_ok).performClick();
        for (int step = 0; step < 100 && AppContext.getInstance().getAgeSelect() == null; step++) run(100);
        assertEquals("2-3岁体验版", AppContext.getInstance().getAgeSelect().getAge());
        assertEquals("认识颜色", MediaDbManager.getInstance().getMediasByAlbum(301).get(0).getName());
    }

    /** Signs in with the password on the login screen (which the main screen's login prompts open); returns the new main screen. */
    private MainActivity signIn(MainActivity main, String mobile, String password) throws Exception {
        LoginActivity login = (LoginActivity) start(new Intent(main, LoginActivity.class));
        AccountLoginFragment account = null;
        for (Fragment f : login.getSupportFragmentManager().getFragments()) if (f instanceof AccountLoginFragment) account = (AccountLoginFragment) f;
        account.mAccountView.setText(mobile);
        account.mPasswdView.setText(password);
        account.checkboxLogin.setChecked(true);
        account.mBtnLogin.performClick();
        Activity next = null;
        for (int step = 0; step < 300 && !(next instanceof MainActivity); step++) {
            run(100);
            Intent intent = shadowOf(login).getNextStartedActivity();
            if (intent != null) next = start(intent);
        }
        assertTrue("main screen after sign-in", next instanceof MainActivity);
        return (MainActivity) next;
    }

    /** Follows the launcher to the main screen; a user given is one who signed in on an earlier run. */
    private MainActivity mainScreen(String user) throws Exception {
        if (user != null) savedUser(server, user);
        MainActivity main = (MainActivity) follow(launch(), MainActivity.class, "btn_commit", "btn_gogogo");
        tabTitles(main);
        return main;
    }

    /** The home tab's titles, once they are there. */
    private static String tabTitles(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_home_new);
        for (int step = 0; step < 100 && tabs.getTabCount() == 0; step++) run(100);
        run(2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles.toString();
    }

    /** Selects the home tab of that title, once it is there (the tabs are rebuilt as answers come), and gives its page fragment. */
    private static BaseFragment pageFragment(MainActivity main, String title) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_home_new);
        for (int step = 0; step < 50; step++) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                    tabs.getTabAt(i).select();
                    run(1000);
                    return (BaseFragment) ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.vp_home_new)).getAdapter()).getItem(i);
                }
            }
            run(200);
        }
        throw new AssertionError("no tab " + title + " in " + tabTitles(main));
    }

    /** The texts of the home page under that tab title, once it shows some. */
    private static String page(MainActivity main, String title) throws InterruptedException {
        BaseFragment page = pageFragment(main, title);
        until(() -> !texts(page.getView()).isEmpty());
        run(500);
        return String.valueOf(texts(page.getView()));
    }

    /** Closes the member tab's first-visit guide as a user does, with a tap on each of its three pictures once it shows. */
    private static void closeGuide() throws InterruptedException {
        for (int picture : new int[]{R.id.server_guide_iv, R.id.server_guide_iv2, R.id.server_guide_iv}) {
            PopupWindow[] guide = new PopupWindow[1];
            until(() -> (guide[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                    && guide[0].isShowing() && guide[0].getContentView().findViewById(picture) != null);
            guide[0].getContentView().findViewById(picture).performClick();
        }
    }

    /** The popup window last shown, after emptying the list of started screens. */
    private static PopupWindow popup(Activity activity) throws InterruptedException {
        run(300);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("popup shown", popup != null && popup.isShowing());
        return popup;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
