/*
 * Exercises the parent side under Robolectric. Before each test a BackendServer is started on port
 * 18080, singletons are reset and a user is signed in; each test then builds MainActivity
 * directly. The first test drives MeFragment and its MyOneFragment page with raw touches and
 * checks preferences, the server's stats, a toast and the watch cache. The second calls
 * ExpiryDialogHelper with the album built in album() and reads the dialog buttons and the intents
 * it starts. tap and touch send hand-built MotionEvents to the switches and the picker wheel.
 */
package com.qh.tesla.fragment;

import static com.qh.tesla.TestApp.answer;
import static com.qh.tesla.TestApp.parentTab;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Media;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.ui.SinglePointActivity;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.ExpiryDialogHelper;
import com.qh.tesla.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** The parents' side: the lock before the parent tab, its settings, and the expired-trial dialog. */
@RunWith(RobolectricTestRunner.class)
public class ParentJobsTest {
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(18080);
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // signIn runs after the reset, so the login it makes is the one the fresh singletons hold.
        signIn(backend, "13800000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void parentSettingsKeepTheTimeLimitEarDownloadSwitchesAndClearTheCache() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(500);
        MeFragment me = parentTab(main);

        // Time limit: the wheel turned three steps (5 minutes each), confirmed.
        me.getView().findViewById(R.id.rl_look_time).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        View wheel = picker.findViewById(R.id.picker_minute);
        // One wheel step is taken as 18sp in pixels times 2.2. A drag up of three steps from y=500
        // then gives 3 × 5 = 15 minutes.
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, main.getResources().getDisplayMetrics()) * 2.2f;
        touch(wheel, MotionEvent.ACTION_DOWN, 500);
        touch(wheel, MotionEvent.ACTION_MOVE, 500 - 3 * step);
        touch(wheel, MotionEvent.ACTION_UP, 500 - 3 * step);
        picker.findViewById(R.id.btn_confirm).performClick();
        // One second lets the wheel settle and the new limit be saved locally and sent to the
        // server.
        run(1000);
        assertEquals("15分钟", ((TextView) me.getView().findViewById(R.id.tv_time_limit)).getText().toString());
        assertEquals(15, PreferenceUtil.getIntOrDefault(main, "sp_time_limit", 0));
        // The server's stats are used as the failure message and must record a set-time-limit
        // call.
        assertTrue(backend.stats.toString(), backend.stats.toString().contains("set-time-limit"));

        // The settings page: ear protection and download over mobile data are switched on.
        MyOneFragment page = (MyOneFragment) find(me.getChildFragmentManager().getFragments(), MyOneFragment.class);
        tap(page.getView().findViewById(R.id.my_switch_ear));
        tap(page.getView().findViewById(R.id.button_access_download));
        assertTrue(PreferenceUtil.getBoolean(main, AppConstants.earHealthPage, false));
        assertTrue(PreferenceUtil.getBoolean(main, "allow_download_monet", false));
        // With ear protection on, a volume raised to the maximum on the main screen is answered with its notice.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to the maximum and the volume-changed action is then broadcast by
        // hand, so the main screen's receiver sees the change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // Idling the main looper runs the receiver, which shows the ear-protection toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您已开启了护耳模式", ShadowToast.getTextOfLatestToast());

        // Clear cache: the user's watch cache goes after the confirmation.
        File cache = new File(main.getFilesDir(), "watchcache/" + AppContext.getInstance().getUserSub());
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "v2001.mp4"))) {
            out.write(new byte[4096]);
        }
        page.getView().findViewById(R.id.rl_clean_cache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the folder's files go; the folder itself stays, and the size label reads 已使用0B.
        assertEquals(0, cache.listFiles().length);
        assertEquals("已使用0B", ((TextView) page.getView().findViewById(R.id.tv_volume)).getText().toString());
    }

    @Test
    public void expiredTrialOffersOnlyTheAllowedVideoAndUnlocksAfterTheParentsAnswer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(500);
        AppContext.getInstance().loginType = "A";
        // With the allowed positions cleared, the dialog may offer only "返回" as its negative
        // button.
        AppContext.getInstance().allowedTypes.clear();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // No allowed position: only "返回" besides the unlock.
        ExpiryDialogHelper.showAlbumExpiredDialog(album(), main);
        assertEquals("返回", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Position 1 of the videos (the audio is left out) may be tried.
        AppContext.getInstance().allowedTypes.add(1);
        ExpiryDialogHelper.showAlbumExpiredDialog(album(), main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("家长：您已到期，可以试看部分下期视频。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("v2003", ((com.qh.tesla.bean.MediaPub) play.getSerializableExtra("MediaPub")).getDataPath());

        // "前往解锁": the sign-in page opens only after the parent's right answer.
        ExpiryDialogHelper.showAlbumExpiredDialog(album(), main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View lock = shadowOf(app).getLatestPopupWindow().getContentView();
        // A wrong answer must start nothing; only the right one opens SinglePointActivity.
        answer(lock, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        answer(lock, true);
        assertEquals(SinglePointActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** An album of the next stage: an audio, then two videos. */
    private static AlbumXMedias album() {
        AlbumXMedias album = new AlbumXMedias();
        album.setId(202);
        album.setName("下期到期试看");
        album.setYearsMonth("201801");
        List<Media> medias = new ArrayList<>();
        String[] vids = {"v2002", "v2001", "v2003"};
        for (int i = 0; i < vids.length; i++) {
            Media m = new Media();
            // The ids and MedPub ids follow the index (2001 to 2003), not the digits in the vid.
            m.setId(2001 + i);
            m.setMedPubId(2001 + i);
            m.setName(vids[i]);
            m.setDataPath(vids[i]);
            // Only index 0, v2002, is given type 1; the two videos are type 0.
            m.setType(i == 0 ? 1 : 0);
            medias.add(m);
        }
        album.setMedias(medias);
        return album;
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) if (type.isInstance(f)) return f;
        // The error lists the fragments that were searched, to show what was there instead.
        throw new AssertionError("no " + type.getSimpleName() + " in " + fragments);
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1);
        touch(view, MotionEvent.ACTION_UP, 1);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 1; the down time and the event time are both now, so each event is
        // self-contained.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
    }
}
