/*
 * Robolectric tests that drive the splash, login and main screens against a local BackendServer on
 * port 18080, then check what the app reported. Three channels are read: the "op" names of event
 * lists posted to a path ending in "data", whole records at other paths, and log lines under the
 * JAnalyticsInterface tag. setUp starts the server and resets the singletons before each test, and
 * tearDown stops it. ops, paths and stat all read that server's stats. top fakes the
 * ActivityManager task list that the monitor service polls to tell foreground from background.
 */
package com.qh.tesla.api;

import static com.qh.tesla.TestApp.click;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.start;
import static com.qh.tesla.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.qh.tesla.R;
import com.qh.tesla.TestApp;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.service.AliDownloadService;
import com.qh.tesla.service.AppListener;
import com.qh.tesla.service.TotalityDownloadService;
import com.qh.tesla.ui.LoginActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

/** J46 statistics layers and J47 monitor service, driven from the app's own triggers. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before every test and stopped in tearDown; each helper that reads stats reads
        // this instance.
        server = BackendServer.start(18080);
        // Clears shared singleton state so a session, token or stored user from an earlier test
        // cannot leak into the next one.
        resetSingletons();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Start-up: first open, the splash ad shown and clicked reach the data API, the behaviour API and analytics. */
    @Test
    public void startUpAndSplashAdAreReported() throws Exception {
        signIn();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View ad = splash.findViewById(R.id.ad_image);
        // Tries at most 200 rounds of 100 ms, about 20 seconds, for the ad to show; each round
        // taps btn_commit, and taps btn_gogogo only when that click returns false.
        for (int i = 0; i < 200 && !ad.isShown(); i++) {
            run(100);
            if (!click(splash, "btn_commit")) click(splash, "btn_gogogo");
        }
        assertTrue("splash ad shown", ad.isShown());
        ad.performClick();
        // Both are awaited because the ad click reaches the data API and the behaviour API as
        // separate posts.
        until(() -> ops().contains("click-app-screen-ads") && paths().contains("api/behavior/record"));
        assertTrue(ops().toString(), ops().containsAll(Arrays.asList("activation-rate", "show-app-screen-ads", "click-app-screen-ads")));
        // stat returns the first record at that exact path, so the fields below come from the
        // earliest behaviour post.
        JSONObject behavior = stat("api/behavior/record");
        assertEquals("24", behavior.getJSONObject("body").getString("operaName"));
        assertEquals("开屏广告", behavior.getJSONObject("body").getString("operaElement"));
        String events = analytics();
        assertTrue(events, events.contains("show_screen_ads") && events.contains("click_screen_ads"));
    }

    /** Login page views and the help page's opening go to analytics (AnalyticsUtil, EventStats). */
    @Test
    public void loginPageAndHelpOpeningAreCounted() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent help = null;
        // The help icon is tapped again each round until a started activity is recorded, giving up
        // after 100 rounds; getNextStartedActivity consumes the entry it returns.
        for (int i = 0; i < 100 && help == null; i++) {
            run(100);
            login.findViewById(R.id.iv_help).performClick();
            help = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("help page opened", help);
        // Actually launches the help screen, since only its opening logs the counted event.
        start(help);
        String events = analytics();
        assertTrue(events, events.contains("onPageStart 登录_android_phone"));
        // Matched against the logged text exactly, event id and attribute map included.
        assertTrue(events, events.contains("CountEvent{6007, {qa_click=点击次数}}"));
    }

    /** J47: the main screen starts the monitor (and downloads start their service); it reports daily-active once a day, usage and sign-in on every entry, sign-out on leaving. */
    @Test
    public void mainScreenStartsMonitorThatReportsActiveAndUse() throws Exception {
        // resolveService returns null for a service the manifest does not declare, so each of the
        // three must be declared.
        for (Class<?> c : new Class<?>[]{AppListener.class, AliDownloadService.class, TotalityDownloadService.class}) {
            assertNotNull(c.getSimpleName(), app.getPackageManager().resolveService(new Intent(app, c), 0));
        }
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
        List<String> started = new ArrayList<>();
        // Drains the started-service queue; each call removes one entry and returns null once it
        // is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(AppListener.class.getName()) && started.contains(AliDownloadService.class.getName()));

        // Set before the monitor is created so its first poll already sees the app in front.
        top("com.qh.tesla");
        // Robolectric records a startService call without running the service, so the monitor is
        // built and created here by hand.
        ServiceController<AppListener> monitor = Robolectric.buildService(AppListener.class).create();
        until(() -> ops().containsAll(Arrays.asList("active", "use-And-Start", "sign-in")));
        run(500);
        assertTrue(ops().toString(), ops().containsAll(Arrays.asList("active", "use-And-Start", "sign-in")));
        // The daily-active count after the first entry; it must not grow through the two returns
        // that follow.
        int active = Collections.frequency(ops(), "active");
        // The app goes to the background and comes back: the monitor's own polls see both.
        top("com.android.launcher");
        until(() -> ops().contains("sign-out"));
        top("com.qh.tesla");
        until(() -> Collections.frequency(ops(), "use-And-Start") == 2 && Collections.frequency(ops(), "sign-in") == 2);
        run(500);
        // Away again while the token expires: back, the usage report is refused, refreshed and sent again.
        top("com.android.launcher");
        until(() -> Collections.frequency(ops(), "sign-out") == 2);
        // Kept so the final assert can show that the refused report led to a new token.
        String token = AppContext.getInstance().getAccessToken();
        server.expireTokens();
        top("com.qh.tesla");
        until(() -> Collections.frequency(ops(), "use-And-Start") == 3);
        run(500);
        // Destroyed before the final counts so no further poll can change them.
        monitor.destroy();
        assertNotEquals(token, AppContext.getInstance().getAccessToken());
        assertEquals(3, Collections.frequency(ops(), "use-And-Start"));
        // Three returns to the foreground, yet the daily-active count is the one taken after the
        // first.
        assertEquals("daily-active only once a day", active, Collections.frequency(ops(), "active"));
    }

    // ---- helpers ----

    /** Puts that package's task in front, as the system's task list reports it. */
    private void top(String packageName) {
        // A one-entry task list whose top activity belongs to the given package.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(packageName, "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    /** A signed-in user as LoginActivity.onSuccess leaves it: session and stored login user. */
    private void signIn() {
        MediaDbManager.getInstance().saveLoginUser(TestApp.signIn(server, "13800000001"));
    }

    /** The "op" of every event posted to the data API. */
    private List<String> ops() {
        // Keeps posting order and duplicates, so Collections.frequency counts repeated reports;
        // records whose body is not a list are skipped.
        List<String> ops = new ArrayList<>();
        for (JSONObject s : server.stats) {
            if (s.getString("path").endsWith("data") && s.get("body") instanceof List) {
                for (Object o : (List<?>) s.get("body")) ops.add(((JSONObject) o).getString("op"));
            }
        }
        return ops;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (JSONObject s : server.stats) paths.add(s.getString("path"));
        return paths;
    }

    private JSONObject stat(String path) {
        // First match by exact path, or null when nothing was posted there.
        for (JSONObject s : server.stats) if (s.getString("path").equals(path)) return s;
        return null;
    }

    private static String analytics() {
        StringBuilder b = new StringBuilder();
        // Joins the messages with newlines so the tests can search them with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JAnalyticsInterface")) b.append(item.msg).append('\n');
        return b.toString();
    }
}
