/*
 * Drives the app's login, registration, password, logout, token-refresh and nickname screens under
 * Robolectric, against a local BackendServer that is started fresh for each test. Each test opens
 * screens with open(), reaches the login fragments through fragment(), types into fields and
 * clicks, then waits with until() or run() and reads the intent a screen started with
 * nextStarted(). startServer clears the login state held in the app's singletons, so every test
 * begins signed out and with a zero captcha count. The helpers logInWithPassword and parentTab
 * give the tests shared starting points: a submitted password login and the signed-in parent tab.
 */
package com.qh.tesla.ui;

import static com.qh.tesla.TestApp.nextStarted;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.signIn;
import static com.qh.tesla.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.fragment.AccountLoginFragment;
import com.qh.tesla.fragment.PhoneLoginFragment;
import com.qh.tesla.util.ImageCheckUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

/** Account jobs J6-J13 and J34: login, sync, register, password reset/change, logout, token refresh, nickname. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A new server per test, so SMS codes, captchas and granted versions recorded by one test are
     * not seen by the next.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Started before and stopped after every test on the same port, so only one server is
        // running at a time.
        server = BackendServer.start(18080);
        // Zeroes the failed-try count, so a login in this test is not sent to the captcha step by
        // failures from an earlier test; the captcha test sets the count itself.
        ImageCheckUtil.getInstance().resetCount();
        MediaDbManager.getInstance().clearLoginUser(); // singletons outlive a test: start logged out
        // The login is held both in the database row cleared above and in AppContext, so both are
        // reset.
        AppContext.getInstance().logout();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // J6
    @Test
    public void phoneAndSmsCodeLogInAndOpenTheMainScreen() throws Exception {
        // A null intent opens the login screen as a plain launch, and fragment() then finds the
        // phone tab's fragment in it.
        PhoneLoginFragment f = fragment(open(LoginActivity.class, null), PhoneLoginFragment.class);
        f.mPhoneView.setText("13800000002");
        f.mGetCodeBtn.performClick();
        // The code reaches the server only after an asynchronous request, so this polls until the
        // server has recorded one for this phone.
        until(() -> server.smsCode("13800000002") != null);
        f.mMsgCodeView.setText(server.smsCode("13800000002"));
        // Every login in this file ticks this checkbox before tapping login.
        f.checkboxLogin.setChecked(true);
        f.mBtnLogin.performClick();
        // The login screen's next started intent must name MainActivity; the sub then shows which
        // account is in.
        assertEquals(MainActivity.class.getName(), nextStarted(f.getActivity()).getComponent().getClassName());
        assertEquals("10002", AppContext.getInstance().getUserSub());
    }

    // J6 rule: a wrong SMS code is refused with the app's message
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        PhoneLoginFragment f = fragment(open(LoginActivity.class, null), PhoneLoginFragment.class);
        f.mPhoneView.setText("13800000002");
        f.mGetCodeBtn.performClick();
        until(() -> server.smsCode("13800000002") != null);
        // Picks a code that is sure to differ from the real one: if the server sent "000000" the
        // test types "111111", otherwise "000000".
        f.mMsgCodeView.setText(server.smsCode("13800000002").equals("000000") ? "111111" : "000000");
        f.checkboxLogin.setChecked(true);
        f.mBtnLogin.performClick();
        // Before any toast exists the latest text is null; String.valueOf turns that into "null",
        // so the comparison just fails and polling goes on.
        until(() -> "\u624b\u673a\u53f7\u6216\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppContext.getInstance().isLoggedIn());
    }

    // J6 rule: after three failed tries a captcha comes first; its answer reaching a closed login screen sends no code
    @Test
    public void captchaCheckedAfterTheLoginScreenClosedSendsNoCode() throws Exception {
        // The controller is kept so the test can drive the screen through pause, stop and destroy
        // while the captcha step is pending.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        PhoneLoginFragment f = fragment(login.get(), PhoneLoginFragment.class);
        // A count of 3 stands for three failed tries, so tapping get-code starts the captcha step
        // instead of asking for a code.
        ImageCheckUtil.getInstance().count.set(3);
        f.mPhoneView.setText("13800000002");
        f.mGetCodeBtn.performClick();
        // Runs the main looper's queued work so the captcha step has begun before the screen is
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        // Closes the screen while the captcha answer is still pending.
        login.pause().stop().destroy();
        // Gives any late captcha answer a second in which it could still request a code.
        run(1000);
        // A null code means the server received no SMS request for this number.
        assertNull(server.smsCode("13800000002"));
    }

    // J7
    @Test
    public void accountAndPasswordLogIn() throws Exception {
        // The helper returns the login screen, not the main screen, so the next intent started by
        // that screen is checked here.
        Activity main = logInWithPassword("13800000001", "test1234");
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("10001", AppContext.getInstance().getUserSub());
        // The nickname comes from the server's account data and is stored in AppContext by the
        // login.
        assertEquals("小明妈妈", AppContext.getInstance().getNickname());
    }

    // J7 rule: a wrong password is refused with the app's message
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logInWithPassword("13800000001", "wrong999");
        // A wrong password is reported in a dialog, not a toast; dialogMessage() gives null until
        // a dialog with a message view exists.
        until(() -> "用户名或密码不正确".equals(dialogMessage()));
        assertFalse(AppContext.getInstance().isLoggedIn());
    }

    // J8
    @Test
    public void loginSyncsThePurchasedVersions() throws Exception {
        // The purchase is recorded before login, so the sync that runs during login can find it.
        server.grantVersion("13800000001", "快乐版", "201907");
        // Waiting for the started main screen makes sure login, and the sync with it, has finished
        // before the checks.
        nextStarted(logInWithPassword("13800000001", "test1234"));
        // The map goes from version name to its months, and only the one granted month is
        // expected: ["201907"].
        assertEquals(Collections.singletonList("201907"), AppContext.getInstance().getCategoryMonthMap().get("快乐版"));
        assertTrue(AppContext.getInstance().getCookieKeys().contains("快乐版"));
        // The push binding reaches the server asynchronously after login, so the test waits for it
        // rather than asserting at once.
        until(() -> !server.pushBindings.isEmpty());
    }

    // J9
    @Test
    public void registerAndActivateAnAccount() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The register link is on the account tab, so that tab is selected first and the link must
        // be shown before it is clicked.
        login.selectAccountTab();
        assertTrue(login.findViewById(R.id.tv_register).isShown());
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = open(RegisterActivity.class, nextStarted(login));
        EditText phone = register.findViewById(R.id.et_phone);
        phone.setText("13900000009");
        // Calls the field's focus listener as if the phone field lost focus; the following wait
        // shows that this is what makes the server issue a captcha.
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        until(() -> server.captcha() != null);
        ((EditText) register.findViewById(R.id.et_valicate)).setText(server.captcha());
        ((TextView) register.findViewById(R.id.register_agreement)).performClick();
        // Gives the agreement click time to take effect before next is tapped.
        run(500);
        register.findViewById(R.id.btn_next).performClick();
        Intent next = nextStarted(register);
        assertEquals(PassWordActivity.class.getName(), next.getComponent().getClassName());

        PassWordActivity password = open(PassWordActivity.class, next);
        EditText code = password.findViewById(R.id.et_pwd);
        // Same trick as for SMS codes: a code that differs from the server's, so this first
        // attempt must fail with a toast.
        code.setText("000000".equals(server.activationCode()) ? "111111" : "000000");
        password.findViewById(R.id.btn_compelete).performClick();
        until(() -> "激活失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Then the real activation code, which must lead on to RegisterOkActivity.
        code.setText(server.activationCode());
        password.findViewById(R.id.btn_compelete).performClick();
        next = nextStarted(password);
        assertEquals(RegisterOkActivity.class.getName(), next.getComponent().getClassName());
        // The default nickname ends with the phone's last four digits: phone 13900000009 gives a
        // nickname ending in 0009.
        assertEquals("用户0009", next.getStringExtra("nickName"));
    }

    // J10
    @Test
    public void resetAForgottenPassword() throws Exception {
        AccountLoginFragment login = fragment(open(LoginActivity.class, null), AccountLoginFragment.class);
        login.tvForgetPwd.performClick();
        // The forgot-password link opens ResetPasswordActivity, built here from the intent the
        // login screen started.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, nextStarted(login.getActivity()));
        ((EditText) reset.findViewById(R.id.et_reset_phone)).setText("13800000001");
        reset.findViewById(R.id.reset_bt_getcode).performClick();
        until(() -> server.smsCode("13800000001") != null);
        ((EditText) reset.findViewById(R.id.reset_et_messager)).setText(server.smsCode("13800000001"));
        reset.findViewById(R.id.reset_btn_next).performClick();
        Intent next = nextStarted(reset);

        NewPassWordActivity newPassword = open(NewPassWordActivity.class, next);
        ((EditText) newPassword.findViewById(R.id.et_newpwd)).setText("neu12345");
        ((EditText) newPassword.findViewById(R.id.et_repassword)).setText("neu12345");
        newPassword.findViewById(R.id.btn_ok).performClick();
        // After the new password is saved the user is sent back to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(newPassword).getComponent().getClassName());
        // Logging in with the new password proves the server took it; the sub check confirms the
        // account.
        nextStarted(logInWithPassword("13800000001", "neu12345"));
        assertEquals("10001", AppContext.getInstance().getUserSub());
    }

    // J11
    @Test
    public void changeThePassword() throws Exception {
        // The signed-in account 13800000001 has the password test1234, which is typed below as the
        // old password.
        MainActivity main = parentTab();
        main.findViewById(R.id.rl_change_pwd).performClick();
        ChangePwdActivity change = open(ChangePwdActivity.class, nextStarted(main));
        ((EditText) change.findViewById(R.id.change_et_old)).setText("test1234");
        ((EditText) change.findViewById(R.id.change_et_newpwd)).setText("abc12345");
        ((EditText) change.findViewById(R.id.change_et_repwd)).setText("abc12345");
        change.findViewById(R.id.btn_change_ok).performClick();
        // A successful change sends the user to the login screen, where the new password must then
        // work.
        assertEquals(LoginActivity.class.getName(), nextStarted(change).getComponent().getClassName());
        nextStarted(logInWithPassword("13800000001", "abc12345"));
        assertEquals("10001", AppContext.getInstance().getUserSub());
    }

    // J12
    @Test
    public void logOutFromTheParentTab() throws Exception {
        MainActivity main = parentTab();
        main.findViewById(R.id.tv_logout).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the logout work time to finish before the state is checked.
        run(200);
        assertFalse(AppContext.getInstance().isLoggedIn());
        assertNull(AppContext.getInstance().getAccessToken());
        List<String> started = new ArrayList<>();
        // Drains every intent the screen started, because logout may start more than one; the list
        // is also the failure message.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
    }

    // J13: an expired token is refreshed and the request replayed
    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
        signIn(server, "13800000001");
        String old = AppContext.getInstance().getAccessToken();
        // After this the server refuses the access token the app holds, so the next request must
        // refresh it.
        server.expireTokens();
        MessageActivity messages = open(MessageActivity.class, null);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                messages.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // A count of 1 is the pull-to-refresh header alone, so 2 or more means a message list came
        // back despite the expired token.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // A new token shows that the refresh happened and was not merely skipped.
        assertNotEquals(old, AppContext.getInstance().getAccessToken());
    }

    // J34
    @Test
    public void editTheNickname() throws Exception {
        MainActivity main = parentTab();
        main.findViewById(R.id.rl_user_name).performClick();
        NickNameActivity nick = open(NickNameActivity.class, nextStarted(main));
        ((EditText) nick.findViewById(R.id.et_nickname)).setText("明明的妈妈");
        nick.findViewById(R.id.btn_nickname_ok).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The nickname screen closes once the save has gone through, so the test waits for it to
        // finish.
        until(nick::isFinishing);
        assertEquals("明明的妈妈", AppContext.getInstance().getNickname());
    }

    // ---- helpers ----

    /** Fills the account tab of the login screen and taps login; returns the login screen. */
    private Activity logInWithPassword(String account, String password) throws Exception {
        // Resets the failed-try count so this login is not sent to the captcha step by a wrong
        // password tried earlier in the same test.
        ImageCheckUtil.getInstance().resetCount();
        AccountLoginFragment f = fragment(open(LoginActivity.class, null), AccountLoginFragment.class);
        f.mAccountView.setText(account);
        f.mPasswdView.setText(password);
        f.checkboxLogin.setChecked(true);
        f.mBtnLogin.performClick();
        // Returns the login screen so the caller can wait for the screen it starts, or for the
        // dialog it shows.
        return f.getActivity();
    }

    /** The parent centre (tab 2) of the main screen of a signed-in user. */
    private MainActivity parentTab() throws Exception {
        signIn(server, "13800000001");
        // The extra "tab" = 2 opens the main screen on the parent tab.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("tab", 2));
        // The logout view is shown only once the parent tab is laid out, so tests can click its
        // rows after this returns.
        until(() -> main.findViewById(R.id.tv_logout) != null && main.findViewById(R.id.tv_logout).isShown());
        return main;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // setup() runs create, start and resume; run(100) then lets posted work and quick network
        // replies finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(100);
        return activity;
    }

    private static <T extends Fragment> T fragment(LoginActivity login, Class<T> type) {
        // Returns the first attached fragment of the wanted type; if there is none, the test fails
        // with that type's name.
        for (Fragment f : login.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String dialogMessage() {
        // Null-safe at each step: no dialog, no message view, or a view that is not a TextView all
        // give null.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : d.findViewById(android.R.id.message);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
