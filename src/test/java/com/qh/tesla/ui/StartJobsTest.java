/*
 * Drives the app's start-up and main-screen jobs through Robolectric against a local backend
 * server on port 18080, one test per job. Each test starts with a fresh server, reset singletons
 * and no logged-in user. It then sets preferences or server data, launches activities and checks
 * views, toasts, dialogs, started intents, preferences and the server's stats. The helpers shape
 * each launch: started() marks consent and the guide as done before launch(), reseed() restarts
 * the server with edited seed data, and network() swaps the active network and broadcasts the
 * change.
 */
package com.qh.tesla.ui;

import static com.qh.tesla.TestApp.answer;
import static com.qh.tesla.TestApp.click;
import static com.qh.tesla.TestApp.follow;
import static com.qh.tesla.TestApp.parentTab;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.savedUser;
import static com.qh.tesla.TestApp.signIn;
import static com.qh.tesla.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.qh.tesla.R;
import com.qh.tesla.TestApp;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.fragment.MeFragment;
import com.qh.tesla.util.CrashHandler2;
import com.qh.tesla.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.BackendServer;

/** Start-up and main-screen jobs J1-J5, J14, J48-J52: from the launcher as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Reassigned by reseed() in the middle of a test, so stopServer() always stops whichever
     * instance is current.
     */
    private BackendServer server;
    /**
     * Application context used for preferences, system services and string resources throughout.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(18080);
        resetSingletons();
        // The login check comes after the reset, so each test begins as a guest whatever the
        // previous test left behind.
        if (AppContext.getInstance().isLoggedIn()) AppContext.getInstance().logout();
    }

    @After
    public void stopServer() {
        // Frees port 18080 so the next test's startServer() can bind it again.
        server.stop();
    }

    // J1
    @Test
    public void privacyDeclinedKeepsTheSplashAndConsentGoesOn() throws Exception {
        // Launched without started(), so the privacy consent is still pending; getBoolean defaults
        // showprivacy to true when the key is missing.
        Activity splash = launch();
        click(splash, "btn_cancel");
        // Three seconds pass before the null check, so a delayed move to another screen would
        // already have shown up.
        run(3000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要获取您的同意"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.findViewById(R.id.btn_gogogo).isShown());
        click(splash, "btn_commit");
        // Consent is stored by turning showprivacy to false, which is what started() sets
        // directly.
        assertFalse(PreferenceUtil.getBoolean(app, "showprivacy", true));
        assertTrue(splash.findViewById(R.id.btn_gogogo).isShown());
    }

    // J2
    @Test
    public void guideShowsOnFirstLaunchOnly() throws Exception {
        // Only consent is skipped; the first-join flag is left unset, so the guide pager shows.
        PreferenceUtil.putBoolean(app, "showprivacy", false);
        Activity splash = launch();
        assertEquals(3, ((ViewPager) splash.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(click(splash, "btn_gogogo"));
        assertTrue(follow(splash, MainActivity.class, "ad_timer") instanceof MainActivity);
        // A second launch in the same test finds the guide already seen and keeps its container
        // hidden.
        assertFalse(launch().findViewById(R.id.fl_view_page).isShown());
    }

    // J3: a newer version is offered at launch (declining goes on) and on the parent tab's check
    @Test
    public void newerVersionIsOfferedAtLaunchAndOnManualCheck() throws Exception {
        // The offered version 9.9.9 is newer than the app's, and with isForced "2" the offer can
        // be declined, as the later move to MainActivity shows.
        reseed("$.app", JSON.parseObject("{\"version\":\"9.9.9\",\"appUrl\":\"http://127.0.0.1:18080/raw/file/qh_tesla.apk\",\"isForced\":\"2\"}"));
        savedUser(server, "13800000001");
        Activity splash = started();
        // The offer appears only after the server replies, so the test waits for a popup instead
        // of asserting at once.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow update = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(update.isShowing());
        update.getContentView().findViewById(R.id.btn_cancel).performClick();
        MainActivity main = (MainActivity) follow(splash, MainActivity.class, "ad_timer");
        MeFragment me = parentTab(main);
        // The manual check on the parent tab answers with an alert whose positive button reads
        // "去更新".
        me.getView().findViewById(R.id.rl_version).performClick();
        until(() -> "去更新".equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
    }

    // J4
    @Test
    public void openScreenAdCountsDownOpensItsLinkAndCanBeSkipped() throws Exception {
        Activity splash = started();
        until(() -> splash.findViewById(R.id.ll_openAD).isShown());
        // After 1100 ms the label reads "跳过 4", one step down; the extra 100 ms gives margin for
        // the tick to fire.
        run(1100);
        assertTrue(((TextView) splash.findViewById(R.id.ad_timer)).getText().toString().startsWith("跳过 4"));
        splash.findViewById(R.id.ad_image).performClick();
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:18080/raw/file/screen9.html", link.getDataString());
        // Tapping the ad both opens its link and reports the click to the server, which records
        // "开屏广告" in its stats.
        until(() -> server.stats.toString().contains("开屏广告"));
        assertTrue(follow(splash, MainActivity.class, "ad_timer") instanceof MainActivity);
    }

    // J5
    @Test
    public void savedUserIsRestoredAndItsVersionsSynced() throws Exception {
        // The grant is made before savedUser() so the restored user already owns 快乐版/201901 when
        // the sync runs.
        server.grantVersion("13800000001", "快乐版", "201901");
        savedUser(server, "13800000001");
        server.expireTokens(); // the sync refreshes the saved, expired token and goes on
        follow(started(), MainActivity.class, "ad_timer");
        // Phone 13800000001 maps to user sub 10001 in the seed data; J50 relies on the same value.
        assertEquals("10001", AppContext.getInstance().getUserSub());
        assertTrue(AppContext.getInstance().isLoggedIn());
        assertTrue(AppContext.getInstance().getCategoryMonthMap().get("快乐版").contains("201901"));
        assertTrue(AppContext.getInstance().getCookieKeys().contains("快乐版"));
        // An ordinary sync leaves loginType as "E", unlike the trial case, which sets "T1".
        assertEquals("E", AppContext.getInstance().loginType);
    }

    // J5: the saved refresh token has expired too: the refresh is refused, the user logged out and sent to login
    @Test
    public void savedUserWhoseRefreshTokenExpiredIsLoggedOutToLogin() throws Exception {
        savedUser(server, "13800000001");
        server.expireTokens();
        // With both the access and refresh tokens expired, the refresh cannot succeed, so the flow
        // ends at LoginActivity.
        server.expireRefreshTokens();
        follow(started(), LoginActivity.class, "ad_timer");
        assertFalse(AppContext.getInstance().isLoggedIn());
    }

    // J5 rule: an order of category G1 past its base day puts the app in the expired-trial state
    @Test
    public void pastBaseDayOfAG1OrderSetsTheTrialState() throws Exception {
        // Arguments go in path/value pairs: here three pairs set the order category, trial type
        // and base day of the first seeded user.
        reseed("$.users[0].orderCategory", "G1", "$.users[0].trialType", "T1", "$.users[0].baseDay", "20200101");
        server.grantVersion("13800000001", "快乐版", "201908");
        savedUser(server, "13800000001");
        follow(started(), MainActivity.class, "ad_timer");
        assertEquals("T1", AppContext.getInstance().loginType);
        // The trial state lands in fields named as they are: userRegion gets the base day,
        // userAvatarUrl "成长版" and userPhone "201909", one month past the granted 201908.
        assertEquals("20200101", AppContext.getInstance().userRegion);
        assertEquals("成长版", AppContext.getInstance().userAvatarUrl);
        assertEquals("201909", AppContext.getInstance().userPhone);
    }

    // J14
    @Test
    public void guestsAreAskedToLogInAndParentsToSolveThePuzzle() throws Exception {
        // No signIn(), so MainActivity runs with a guest.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(1).performClick();
        // A guest's tap on tab 1 is refused and the host stays on tab 0.
        assertEquals(0, tabs.getCurrentTab());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // The dialog's positive button leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn(server, "13800000001");
        tabs.getTabWidget().getChildAt(1).performClick();
        // Once signed in, the same tap on tab 1 switches tabs.
        assertEquals(1, tabs.getCurrentTab());
        tabs.getTabWidget().getChildAt(2).performClick();
        View lock = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A wrong answer to the lock popup on tab 2 shows a toast and keeps the user on tab 1.
        answer(lock, false);
        assertEquals("回答错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabs.getCurrentTab());
        parentTab(main);
    }

    // J48
    @Test
    public void mobileDataAndLostNetworkAreWarned() throws Exception {
        signIn(server, "13800000001");
        Activity screen = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        // Lets the screen finish starting before any connectivity broadcast arrives.
        run(200);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("3gnet");
        Dialog warning = network(mobile);
        assertTrue(warning.isShowing());
        // On mobile data the warning uses the mediaplay_gprs_warning string.
        assertEquals(app.getString(R.string.mediaplay_gprs_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // network() returns the latest dialog, here the same warning, which switching to Wi-Fi has
        // dismissed.
        assertFalse(network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)).isShowing());
        network(null); // the first loss after opening is passed over once (skipNextNetworkAlert)
        Dialog offline = network(null);
        assertEquals("网络不可用，请先设置网络！", ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) offline).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // The offline dialog's positive button opens the Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    // J49: the first Back only warns; a second one within 2 s ends the process (System.exit: not run here)
    @Test
    public void firstBackOnlyWarnsAndTheWarningLapses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two presses, each followed by 2100 ms, more than the 2 s window, so each press counts as
        // a first press that only warns.
        for (int press = 0; press < 2; press++) {
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(app.getString(R.string.tip_double_click_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            run(2100);
        }
    }

    // J50: the handler the app installs saves the "crashed" flag; the next start clears it and sets up downloads
    @Test
    public void crashFlagIsActedOnAtTheNextStart() throws Exception {
        // The app installs this handler as the process default when it starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler2);
        savedUser(server, "13800000001");
        CrashHandler2.getInstance().saveCrashState();
        // The download path is cleared so that the assertion below can only pass if runApp() sets
        // it again.
        DownloadManager.getInstance(app).setDownloadPath(null);
        AppInitializer.runApp();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("crashed"));
        // The directory is the external "video" files dir with the user sub appended and no
        // separator, e.g. ".../files/video" + "10001".
        assertEquals(app.getExternalFilesDir("video") + "10001", DownloadManager.getInstance(app).getDownloadDir());
        assertEquals("10001", AppContext.getInstance().getUserSub());
    }

    // J51
    @Test
    public void disabledNotificationsArePromptedAndReportedOncePerDay() throws Exception {
        // Notifications are disabled before MainActivity is built, so its start shows the
        // "notification" prompt.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        signIn(server, "13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment prompt = (DialogFragment) main.getFragmentManager().findFragmentByTag("notification");
        prompt.getDialog().findViewById(R.id.btn_open).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        until(() -> server.stats.toString().contains("notification-status"));
        // A second start on the same day must not report again.
        Robolectric.buildActivity(MainActivity.class).setup();
        run(500);
        // The count is the number of split pieces minus one: a single report gives two pieces, so
        // 1.
        assertEquals(1, server.stats.toString().split("notification-status").length - 1);
        assertTrue(server.stats.toString().contains("\"status\":\"1\""));
    }

    // J52
    @Test
    public void callPermissionResultDialsTheHotlineOnlyWhenGranted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any start made during setup, so the later null check sees only what the
        // permission result causes.
        shadowOf(main).getNextStartedActivity();
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED for request code
        // 555.
        main.onRequestPermissionsResult(555, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertNull(shadowOf(main).getNextStartedActivity());
        // The permission is granted on the application as well as in the result array, so the call
        // does not depend on which one the activity checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(555, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString().startsWith("tel:"));
    }

    // ---- helpers ----

    /** Restarts the stand-in with seed.json changed at the given JSON paths (path, value, ...). */
    private void reseed(Object... pathsAndValues) throws Exception {
        // Stopping first frees port 18080 for the restarted server.
        server.stop();
        Object seed = JSON.parse(new String(Files.readAllBytes(Paths.get(BackendServer.SEED)), StandardCharsets.UTF_8));
        // The argument count must be even; each path at an even index is set to the value after it
        // with fastjson's JSONPath.
        for (int i = 0; i < pathsAndValues.length; i += 2) JSONPath.set(seed, (String) pathsAndValues[i], pathsAndValues[i + 1]);
        // Each reseed overwrites this same file and leaves BackendServer.SEED untouched.
        File file = new File("target/start-seed.json");
        Files.write(file.toPath(), JSON.toJSONString(seed).getBytes(StandardCharsets.UTF_8));
        server = BackendServer.start(18080, file.getPath());
    }

    /** The launcher as the manifest names it. */
    private Activity launch() throws Exception {
        Activity activity = TestApp.launch();
        // Gives the launched activity 100 ms to run its first scheduled work before callers
        // inspect it.
        run(100);
        return activity;
    }

    /** A later start: consent given and the guide seen. */
    private Activity started() throws Exception {
        PreferenceUtil.putBoolean(app, "showprivacy", false);
        // The key is spelled fristJoinApp, as the app reads it; it marks the guide as already
        // seen.
        PreferenceUtil.putPreference(app, "fristJoinApp", false);
        return launch();
    }

    /** Switches the active network and sends the connectivity broadcast; returns the latest dialog. */
    private Dialog network(NetworkInfo info) throws Exception {
        // A null info leaves no active network, which the app treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(100);
        // Returns the latest dialog even when the broadcast showed none, so callers may get an
        // earlier dialog back.
        return ShadowDialog.getLatestDialog();
    }
}
