package com.qh.tesla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * The start: launches the manifest's launcher with the backend stand-in running, follows the app to its
 * main screen as a user would (privacy consent, guide, ad), and for each screen prints the texts of the
 * visible views and writes a PNG to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private BackendServer server;
    private int shot;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherLeadsToTheMainScreenWithTheCategories() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.qh.tesla");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int step = 0; step < 600 && !(activity instanceof MainActivity); step++) {
            run(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                show(activity);
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (click(activity, "btn_commit") || click(activity, "btn_gogogo")) {
                continue;
            }
        }
        assertTrue("main screen reached", activity instanceof MainActivity);
        String texts = "";
        for (int step = 0; step < 100 && !texts.contains("小星星"); step++) {
            run(100);
            texts = String.valueOf(texts(activity.getWindow().getDecorView()));
        }
        show(activity);
        assertTrue(texts, texts.contains("体验专区") && texts.contains("儿歌") && texts.contains("小星星"));
    }

    /** Lets the main looper run for the given time, with room for the network threads' answers. */
    private static void run(long millis) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a shown view of that id name on the screen or in a dialog fragment, as a user would. */
    private boolean click(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("123");
        if (dialog != null && dialog.getDialog() != null) roots.add(dialog.getDialog().getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                show(activity);
                return view.performClick();
            }
        }
        return false;
    }

    private void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        String name = (++shot) + "-" + activity.getClass().getSimpleName();
        System.out.println("== screen " + name + ": " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
