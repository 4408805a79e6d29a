/*
 * Launches the app's launcher activity while a local backend server runs, and steps the main
 * looper until a MainActivity is reached. Each new screen is started from the intent it recorded,
 * and a consent button shown on the current screen is clicked. Every screen is logged and saved as
 * a PNG by show. The final check requires the category texts to appear on the main screen.
 */
package com.qh.tesla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qh.tesla.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
    /**
     * Numbers the screenshots so the file names sort in the order the screens appeared.
     */
    private int shot;

    @Before
    public void startServer() throws Exception {
        // Starts a new server before each test, and stopServer shuts it down after, so no state
        // carries from one test to the next.
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherLeadsToTheMainScreenWithTheCategories() throws Exception {
        Activity activity = TestApp.launch();
        // With 100 ms of looper time per step, the 600-step limit gives the flow about 60 seconds
        // of app time.
        for (int step = 0; step < 600 && !(activity instanceof MainActivity); step++) {
            TestApp.run(100);
            // getNextStartedActivity consumes the recorded intent, so each started screen is
            // launched only once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                show(activity);
                activity = TestApp.start(next);
            } else {
                View consent = TestApp.shown(activity, "btn_commit");
                // The first consent button found is clicked: btn_commit when it is shown,
                // otherwise btn_gogogo.
                if (consent == null) consent = TestApp.shown(activity, "btn_gogogo");
                if (consent != null) {
                    show(activity);
                    consent.performClick();
                }
            }
        }
        assertTrue("main screen reached", activity instanceof MainActivity);
        String texts = TestApp.waitFor(activity, "小星星");
        show(activity);
        // The message holds every text that was shown, so a failure reveals what the main screen
        // actually displayed.
        assertTrue(texts, texts.contains("体验专区") && texts.contains("儿歌") && texts.contains("小星星"));
    }

    private void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        String name = (++shot) + "-" + activity.getClass().getSimpleName();
        System.out.println("== screen " + name + ": " + TestApp.texts(root));
        // Bitmap.createBitmap fails when a dimension is 0, so an unlaid root still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // An error writing the file is rethrown as an AssertionError, which fails the test.
            throw new AssertionError(e);
        }
    }
}
