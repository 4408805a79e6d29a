package com.qh.tesla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.HistoryDbManager;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.fragment.MeFragment;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.util.JsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** How the tests drive the app: the looper, screens, clicks, the parents' lock and the stand-in's users. */
public final class TestApp {

    private TestApp() {
    }

    /** The app's requests sent and not yet answered onto the main looper. */
    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * Sends the app's requests one at a time and counts them. One at a time, because the HTTP client shares one
     * context among its requests, and two at once can take each other's connection ("Connection has been shut
     * down"): a race of the library, not of the jobs.
     */
    private static final ExecutorService counted = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()) {
        @Override
        public void execute(Runnable request) {
            requests.incrementAndGet();
            super.execute(request);
        }

        @Override
        protected void afterExecute(Runnable request, Throwable thrown) {
            requests.decrementAndGet();
        }
    };

    static {
        try {
            Field client = ApiClient.class.getDeclaredField("client");
            client.setAccessible(true);
            ((AsyncHttpClient) client.get(null)).setThreadPool(counted);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the app's singletons, which would otherwise keep the previous test's application and database. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{DownloadManager.class, MediaDbManager.class, MediaPlayManager.class, HistoryDbManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The app's onCreate ran before this and restored the login through the previous test's database;
        // a new process would have found none in this one.
        if (MediaDbManager.getInstance().getLoginUser().getSub() == null) AppContext.getInstance().logout();
    }

    /**
     * Lets the main looper run for the given time in 100 ms steps, with room for the network threads' answers; the
     * clock waits (10 s at most) while the app's requests are unanswered, so that app time doesn't run ahead of the
     * server's answers, which come in real time.
     */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            for (int i = 0; i < 1000 && requests.get() > 0; i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
        }
    }

    /** Runs the looper and the network threads until the condition holds (30 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("condition reached", i < 300);
            run(100);
        }
    }

    /** Runs the main looper, its clock standing still, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's login answer for that user, as the app keeps it. */
    private static LoginUserBean user(BackendServer server, String mobile) {
        return JsonUtil.fromJson(server.login(mobile).toJSONString(), LoginUserBean.class);
    }

    /** A session for that user, as a login leaves it. */
    public static LoginUserBean signIn(BackendServer server, String mobile) {
        LoginUserBean user = user(server, mobile);
        AppContext.getInstance().setLoginUser(user);
        return user;
    }

    /** A user signed in at a previous run, as the database keeps it. */
    public static void savedUser(BackendServer server, String mobile) {
        MediaDbManager.getInstance().saveLoginUser(user(server, mobile));
    }

    /** Runs until the screen has started another; gives that one's intent. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen the intent names, as the system would. */
    public static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The launcher as the manifest names it. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Follows the started screens until one of the target type, tapping the first shown view of the given id names while none starts. */
    public static Activity follow(Activity activity, Class<? extends Activity> target, String... taps) throws Exception {
        for (int step = 0; step < 600 && !target.isInstance(activity); step++) {
            run(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
            } else {
                for (String tap : taps) if (click(activity, tap)) break;
            }
        }
        assertTrue(target.getSimpleName() + " reached", target.isInstance(activity));
        return activity;
    }

    /** The shown view of that id name on the screen or in its privacy dialog fragment ("123"), or null. */
    public static View shown(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("123");
        if ((view == null || !view.isShown()) && dialog != null && dialog.getDialog() != null) view = dialog.getDialog().findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /** Clicks the shown view of that id name, as a user would. */
    public static boolean click(Activity activity, String idName) {
        View view = shown(activity, idName);
        return view != null && view.performClick();
    }

    /** Clicks the row that shows the text: the nearest view around it that takes clicks. */
    public static boolean clickText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The texts of the shown views, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs until the screen shows the text (10 s at most); gives the screen's texts. */
    public static String waitFor(Activity activity, String text) throws InterruptedException {
        String texts = "";
        for (int step = 0; step < 100 && !texts.contains(text); step++) {
            run(100);
            texts = String.valueOf(texts(activity.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Types the product the parents' lock asks for ("a X b ="), or a wrong one, and confirms. */
    public static void answer(View lock, boolean right) {
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        String[] q = ((EditText) lock.findViewById(R.id.edittext)).getText().toString().split("[ X=]+");
        int product = Integer.parseInt(q[0]) * Integer.parseInt(q[1]) + (right ? 0 : 1);
        for (char c : String.valueOf(product).toCharArray()) lock.findViewById(keys[c - '0']).performClick();
        lock.findViewById(R.id.btn_parentlock_ok).performClick();
    }

    /** Opens the parent tab of the main screen through the parents' lock. */
    public static MeFragment parentTab(MainActivity main) throws InterruptedException {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(2).performClick();
        answer(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), true);
        assertEquals(2, tabs.getCurrentTab());
        run(500);
        return (MeFragment) main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    /** A media as the app's lists hand it to the player. */
    public static MediaPub media(int id, String vid, int type, int albumId, String name) {
        MediaPub media = new MediaPub();
        media.setId(id);
        media.setMedPubId(id);
        media.setAlbumId(albumId);
        media.setDataPath(vid);
        media.setType(type);
        media.setName(name);
        media.setDuration(60);
        media.setPictureUrl("http://127.0.0.1:18080/raw/file/" + vid + ".png");
        return media;
    }

    /** Opens the media as every list of the app does; gives the intent of the screen it started. */
    public static Intent play(MediaPub media) {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayManager.getInstance(app).setMediaPub(media);
        MediaPlayManager.getInstance(app).startPlayback();
        return shadowOf(app).getNextStartedActivity();
    }
}
