/*
 * Robolectric tests that drive the account screens end to end against stub servers: the guide with
 * its area download, three-step registration, login with push id and upload resume,
 * forgotten-password reset, the two routes to a forced logout, and the input checks with their
 * toasts. A started activity or service is only recorded, so each test opens the next screen from
 * the recorded intent and hands results back with passResult. Waits go through idleUntil, and api
 * supplies the server side: stub users, sent codes and canned answers.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.velritor.smartframe.mobile.activity.ForgotPwdActivity;
import com.velritor.smartframe.mobile.activity.GuideActivity;
import com.velritor.smartframe.mobile.activity.LoginActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.RegisterActivity;
import com.velritor.smartframe.mobile.activity.ResetLoginPwdActivity;
import com.velritor.smartframe.mobile.activity.StartUpActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.SmartFrameService;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel;
import com.velritor.smartframe.stub.StubServers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** J2–J6: the guide, registering, logging in, resetting a forgotten password and the forced logout. */
public class AccountJobTest extends JobTestBase {

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup creates, starts and resumes the screen, so its views exist and its start-up work
        // is queued.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private Intent login(int mode) {
        // The mode the login screen opens in: 1 from the guide or the app, 2 after registering, 3
        // after a forced logout.
        return new Intent(context, LoginActivity.class).putExtra("key_to_login", mode);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the main looper's pending work so whatever the click posted has happened before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    private static String toastOf(Activity a, int id) {
        // Counting toasts before the click means an older toast with the same text is never taken
        // for this one.
        int before = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fills a form whose button then stays disabled, presses it anyway and answers the toast. */
    private String press(Activity a, int button, Object... idsAndTexts) {
        // Takes id, text pairs; fields not named keep what an earlier call typed, which the
        // validation tests rely on.
        for (int i = 0; i < idsAndTexts.length; i += 2) fill(a, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
        // performClick calls the listener even on a disabled button, so the screen's own check
        // still runs and shows its toast.
        assertFalse(a.findViewById(button).isEnabled());
        return toastOf(a, button);
    }

    private void expect(int msg, String toast) {
        assertEquals(string(msg), toast);
    }

    private static void logIn(LoginActivity login, String tel, String pwd) {
        fill(login, R.id.edit_phone, tel);
        fill(login, R.id.edit_pwd, pwd);
        click(login, R.id.btn_login);
        // Login ends by finishing the screen, so this waits for the whole round trip to the
        // server.
        idleUntil(login::isFinishing);
    }

    private static void passResult(Activity from, IntentForResult request, Activity to) {
        // Hands the finished screen's result code and data to the caller as the answer to the
        // recorded request.
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The guide's "log in": the login screen in mode 1, then the main screen. */
    @Test
    public void guideFetchesAreasAndLogsIn() throws Exception {
        // The stub user's password is its MD5, the same form the app keeps in its preferences
        // after login.
        api.addUser("13800000021", StringUtils.getMD5("secret21"));
        GuideActivity guide = open(GuideActivity.class, new Intent());
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.pager)).getAdapter().getCount());
        // The service the guide started is only recorded, so the test builds it from that intent
        // and runs one start command.
        Robolectric.buildService(SmartFrameService.class, shadowOf(guide).getNextStartedService()).create().startCommand(0, 1);
        DbUtils global = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
        // The fetch is done once the global database holds 14 area rows.
        idleUntil(() -> areas(global) == 14);

        click(guide, R.id.btn_login);
        IntentForResult toLogin = shadowOf(guide).getNextStartedActivityForResult();
        // Mode 1 comes from the guide's login button.
        assertEquals(1, toLogin.intent.getIntExtra("key_to_login", 0));
        LoginActivity login = open(LoginActivity.class, toLogin.intent);
        logIn(login, "13800000021", "secret21");
        passResult(login, toLogin, guide);
        // Once the login result comes back, the guide opens the main screen and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /** The area list is fetched again once its cache days (the server's cacheTime) have passed since the last fetch. */
    @Test
    public void areasAreFetchedAgainAfterTheirCacheDays() {
        // A cache of 7 days last filled 8 days ago (86400000 ms per day) is out of date, so
        // start-up fetches again.
        PreferenceHelper.write(context, "global_preference", "city_cacheTime", "7");
        PreferenceHelper.write(context, "global_preference", "city_cacheDay", DateUtil.FORMAT_DATE.format(new Date(System.currentTimeMillis() - 8 * 86400000L)));
        GuideActivity guide = open(GuideActivity.class, new Intent());
        Robolectric.buildService(SmartFrameService.class, shadowOf(guide).getNextStartedService()).create().startCommand(0, 1);
        DbUtils global = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
        idleUntil(() -> areas(global) == 14);
    }

    private static int areas(DbUtils db) {
        try {
            List<?> rows = db.findAll(CityModel.AreaModel.class);
            // A null result counts as no rows, so the poll keeps waiting instead of failing.
            return rows == null ? 0 : rows.size();
        } catch (DbException e) {
            // A database error fails the test at once instead of being polled again.
            throw new AssertionError(e);
        }
    }

    /** The guide's "register": phone, code (with its countdown), password; then the login screen in mode 2. */
    @Test
    public void registerFromGuideThenLogIn() {
        String tel = "13800000031";
        GuideActivity guide = open(GuideActivity.class, new Intent());
        click(guide, R.id.btn_register);
        IntentForResult toRegister = shadowOf(guide).getNextStartedActivityForResult();
        RegisterActivity reg = open(RegisterActivity.class, toRegister.intent);
        fill(reg, R.id.edit_register_phone, tel);
        // Step 1 sends the code and moves on to step 2.
        expect(R.string.toast_get_vcode_suc, toastOf(reg, R.id.btn_register1_action));

        assertTrue(text(reg.getWindow().getDecorView(), R.id.tv_register2_phone).endsWith(tel));
        TextView resend = reg.findViewById(R.id.btn_get_verification_code);
        // Right after sending, the resend button is disabled and shows the countdown ending in the
        // resend text.
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().endsWith(string(R.string.resend_vcode)));
        // Sixty seconds of main looper time run the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        expect(R.string.toast_get_vcode_suc, toastOf(reg, R.id.btn_get_verification_code));
        assertFalse(resend.isEnabled());
        // The stub hands out the code it sent to this number.
        fill(reg, R.id.edit_verification_code, api.verifyCode(tel));
        click(reg, R.id.btn_register2_action);
        // Step 3's views exist only once the code is accepted.
        idleUntil(() -> reg.findViewById(R.id.edit_register3_pwd1) != null);

        fill(reg, R.id.edit_register3_pwd1, "secret31");
        fill(reg, R.id.edit_register3_pwd2, "secret31");
        expect(R.string.toast_register_success, toastOf(reg, R.id.btn_register3_action));
        assertTrue(reg.isFinishing());
        // The stub keeps the password as sent, the MD5 of what was typed.
        assertEquals(StringUtils.getMD5("secret31"), api.user(tel).password);

        passResult(reg, toRegister, guide);
        IntentForResult toLogin = shadowOf(guide).getNextStartedActivityForResult();
        // After registering, the guide opens login in mode 2 with the new number filled in.
        assertEquals(2, toLogin.intent.getIntExtra("key_to_login", 0));
        LoginActivity login = open(LoginActivity.class, toLogin.intent);
        assertEquals(tel, ((DeleteableEditText) login.findViewById(R.id.edit_phone)).getText());
    }

    /** Log in: the push client id from the splash is sent; the user is saved; unfinished uploads go out again. */
    @Test
    public void loginSendsPushIdAndResumesUploads() throws Exception {
        // The splash screen saves the push client id that login later sends.
        open(StartUpActivity.class, new Intent());
        String cid = PreferenceHelper.readString(context, "global_preference", "client_id");
        assertFalse(StringUtils.isEmpty(cid));
        long uid = api.addUser("13800000041", StringUtils.getMD5("secret41"));
        // a share this user left unfinished in an earlier session
        DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
        // Each user's data lives in a database named after that user's id.
        config.setDbName(GlobalConfig.DBNAME_USER + "_" + uid);
        DbUtils db = DbUtils.create(config);
        File pic = new File(context.getFilesDir(), "pic.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        UploadListModel share = new UploadListModel();
        // The share and its file are linked by the share id 77.
        share.setShareId("77");
        share.setUserId(uid + "");
        share.setStatus(1);
        db.save(share);
        UploadFile file = new UploadFile();
        file.setShareId("77");
        file.setFileName("k77.jpg");
        file.setFilePath(pic.getPath());
        db.save(file);

        LoginActivity login = open(LoginActivity.class, login(1));
        logIn(login, "13800000041", "secret41");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stub user now carries the splash's client id.
        assertEquals(cid, api.user("13800000041").clientId);
        assertEquals(uid, GlobalConfig.getInstance().getUserModel().getId());
        assertEquals(StringUtils.getMD5("secret41"), PreferenceHelper.readString(context, "global_preference", "password"));
        // the unfinished share is back in the queue, marked as uploading
        assertEquals(0, db.<UploadListModel>findAll(UploadListModel.class).get(0).getStatus());
        // Login put exactly this share in the upload manager's queue.
        assertEquals(1, UploadFileManager.getInstance().getCurrentLists().size());
        // The stub accepts the file and the queue empties.
        idleUntil(() -> UploadFileManager.getInstance().getCurrentLists().isEmpty());
    }

    /** Forgot password: code, new password; the new one then logs in and the old one is refused. */
    @Test
    public void forgotPasswordIsReset() {
        String tel = "13800000051";
        api.addUser(tel, StringUtils.getMD5("oldpass5"));
        LoginActivity login = open(LoginActivity.class, login(1));
        click(login, R.id.tv_forgot_pwd);
        // The forgot screen is built from the intent the login screen recorded.
        ForgotPwdActivity forgot = open(ForgotPwdActivity.class, shadowOf(login).getNextStartedActivity());
        fill(forgot, R.id.edit_forgot_pwd_phone, tel);
        expect(R.string.toast_get_vcode_suc, toastOf(forgot, R.id.btn_get_verification_code));
        // Sending the code disables its button for the countdown.
        assertFalse(forgot.findViewById(R.id.btn_get_verification_code).isEnabled());
        fill(forgot, R.id.edit_verification_code, api.verifyCode(tel));
        click(forgot, R.id.btn_forgot_pwd_next);
        // Robolectric logs every start here, the login screen's start of this one too: wait for the reset screen
        idleUntil(() -> shadowOf(forgot).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(ResetLoginPwdActivity.class.getName()));
        IntentForResult toReset = shadowOf(forgot).getNextStartedActivityForResult();
        ResetLoginPwdActivity reset = open(ResetLoginPwdActivity.class, toReset.intent);
        fill(reset, R.id.edit_reset_login_pwd1, "newpass5");
        fill(reset, R.id.edit_reset_login_pwd2, "newpass5");
        expect(R.string.toast_reset_pwd_success, toastOf(reset, R.id.btn_reset_login_next));
        // The reset result finishes the forgot screen, leaving login on top.
        passResult(reset, toReset, forgot);
        assertTrue(forgot.isFinishing());

        fill(login, R.id.edit_phone, tel);
        fill(login, R.id.edit_pwd, "oldpass5");
        // The server's own message for a wrong password, shown as sent.
        assertEquals("密码错误", toastOf(login, R.id.btn_login));
        assertFalse(login.isFinishing());
        logIn(login, tel, "newpass5");
    }

    /** A push of type 10001 for this user (one for another user is ignored) ends the session. */
    @Test
    public void pushLogsOut() {
        // After loggedIn the global user model is set, which the ids below come from.
        loggedIn("13800000061", "secret61");
        MainActivity main = open(MainActivity.class, new Intent());
        long id = GlobalConfig.getInstance().getUserModel().getId();
        // A user id one past this one must leave the session alone, so no dialog shows.
        push("{\"userId\":" + (id + 1) + ",\"type\":10001}");
        assertNull(logoutDialog(main));
        push("{\"userId\":" + id + ",\"type\":10001}");
        confirmLogout(main, "13800000061");
    }

    private void push(String payload) {
        // Builds a push message broadcast from the SDK's action and message-data constants,
        // limited to this package, with the JSON as bytes in its payload extra.
        context.sendBroadcast(new Intent(PushManager.ACTION).setPackage(context.getPackageName())
                .putExtra("action", PushManager.GET_MSG_DATA).putExtra("payload", payload.getBytes()));
        // Registered receivers are run on the main looper, so idling delivers the push before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A connectivity change whose CheckOnLine says the account is in use elsewhere ends the session. */
    @Test
    public void checkOnlineLogsOut() {
        // The splash supplies the client id this device reports.
        open(StartUpActivity.class, new Intent());
        loggedIn("13800000071", "secret71");
        MainActivity main = open(MainActivity.class, new Intent());
        // With another client id on the server, the online check finds the account in use
        // elsewhere.
        api.user("13800000071").clientId = "another-device";
        // A connectivity change carrying the current network info starts the online check.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()));
        idleUntil(() -> logoutDialog(main) != null);
        confirmLogout(main, "13800000071");
    }

    /** The screen's dialog telling that the account is used elsewhere, if shown. */
    private static Dialog logoutDialog(Activity screen) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (((ContextWrapper) d.getContext()).getBaseContext() == screen && d.isShowing() && d.findViewById(R.id.dialog_title_content) != null) return d;
        return null;
    }

    private void confirmLogout(Activity screen, String tel) {
        View v = logoutDialog(screen).getWindow().getDecorView();
        expect(R.string.content_login_in_other_device, text(v, R.id.dialog_title_content));
        // The middle button confirms; the session is cleared and the screen finishes.
        v.findViewById(R.id.dialog_btn_middle).performClick();
        assertTrue(screen.isFinishing());
        assertNull(GlobalConfig.getInstance().getUserModel());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // the screens under login go too
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags and comparing to both checks that each one is set, not just
        // either.
        assertEquals(newTask, next.getFlags() & newTask);
        // Mode 3, with the logged-out number passed along.
        assertEquals(3, next.getIntExtra("key_to_login", 0));
        assertEquals(tel, next.getStringExtra("phoneNum"));
        LoginActivity login = open(LoginActivity.class, next);
        // In mode 3 the login screen's back arrow is hidden.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.topbar_left_img).getVisibility());
    }

    @Test
    public void loginChecksItsInput() {
        LoginActivity login = open(LoginActivity.class, login(1));
        int phone = R.id.edit_phone, pwd = R.id.edit_pwd, button = R.id.btn_login;
        // An empty phone is reported before the password is looked at.
        expect(R.string.user_login_validate_phone_is_null, press(login, button, phone, "", pwd, "secret"));
        // The password keeps secret from the call before, so only the phone starting with 12 is at
        // fault.
        expect(R.string.user_login_validate_phone_is_error, press(login, button, phone, "12800000000"));
        expect(R.string.user_login_validate_pwd_is_null, press(login, button, phone, "13800000081", pwd, ""));
        // Five characters against the 6 to 16 range named in the message.
        assertEquals(string(R.string.user_login_pwd_validate_length, 6, 16), press(login, button, pwd, "12345"));
    }

    /** Each step's checks; a number already registered is refused by the server with its message. */
    @Test
    public void registerChecksEachStep() {
        api.addUser("13800000091", StringUtils.getMD5("secret91"));
        RegisterActivity reg = open(RegisterActivity.class, new Intent());
        int phone = R.id.edit_register_phone, next1 = R.id.btn_register1_action;
        expect(R.string.user_login_validate_phone_is_null, press(reg, next1, phone, ""));
        // Ten digits fail the phone check.
        expect(R.string.user_login_validate_phone_is_error, press(reg, next1, phone, "1380000009"));
        fill(reg, phone, "13800000091");
        // The server's message for a number already taken, shown as sent.
        assertEquals("该手机号已注册", toastOf(reg, next1));
        fill(reg, phone, "13800000092");
        // A fresh number gets its code and step 2 opens; the toast itself is not checked.
        toastOf(reg, next1);

        int code = R.id.edit_verification_code, next2 = R.id.btn_register2_action;
        expect(R.string.toast_vcode_is_null, press(reg, next2, code, ""));
        // 123 is not the code the stub sent.
        expect(R.string.toast_vcode_failure, press(reg, next2, code, "123"));
        fill(reg, code, api.verifyCode("13800000092"));
        click(reg, next2);
        idleUntil(() -> reg.findViewById(R.id.edit_register3_pwd1) != null);

        int p1 = R.id.edit_register3_pwd1, p2 = R.id.edit_register3_pwd2, next3 = R.id.btn_register3_action;
        expect(R.string.user_login_validate_pwd_is_null, press(reg, next3, p1, "", p2, "secret92"));
        assertEquals(string(R.string.user_login_pwd_validate_length, 6, 16), press(reg, next3, p1, "12345"));
        fill(reg, p1, "secret92");
        fill(reg, p2, "secret93");
        // Two different passwords are refused.
        expect(R.string.toast_confirm_identity_pwd, toastOf(reg, next3));
        // None of the refused steps created an account.
        assertNull(api.user("13800000092"));
    }

    @Test
    public void forgotAndResetCheckTheirInput() {
        ForgotPwdActivity forgot = open(ForgotPwdActivity.class, new Intent());
        int phone = R.id.edit_forgot_pwd_phone, code = R.id.edit_verification_code, getCode = R.id.btn_get_verification_code;
        // The code button checks the phone itself, with the field empty and then with a number
        // starting with 2.
        fill(forgot, phone, "");
        expect(R.string.user_login_validate_phone_is_null, toastOf(forgot, getCode));
        fill(forgot, phone, "23800000000");
        expect(R.string.user_login_validate_phone_is_error, toastOf(forgot, getCode));
        // A valid number with no code.
        expect(R.string.toast_vcode_is_null, press(forgot, R.id.btn_forgot_pwd_next, phone, "13800000101", code, ""));
        expect(R.string.toast_vcode_failure, press(forgot, R.id.btn_forgot_pwd_next, code, "123"));

        ResetLoginPwdActivity reset = open(ResetLoginPwdActivity.class,
                new Intent(context, ResetLoginPwdActivity.class).putExtra("phoneNum", "13800000101"));
        int p1 = R.id.edit_reset_login_pwd1, p2 = R.id.edit_reset_login_pwd2, next = R.id.btn_reset_login_next;
        // An empty confirmation; then a 5-character one against the 6 to 16 range.
        expect(R.string.user_login_validate_pwd_is_null, press(reset, next, p1, "secret10", p2, ""));
        assertEquals(string(R.string.user_login_pwd_validate_length, 6, 16), press(reset, next, p2, "12345"));
        fill(reset, p2, "secret11");
        // The two fields now differ.
        expect(R.string.toast_confirm_identity_pwd, toastOf(reset, next));
    }

    /** A web page in place of the answer ends the wait with the "unknown error" message; with the server unreachable, the request fails with the "no network" message. */
    @Test
    public void refusedConnectionIsReported() throws Exception {
        api.addUser("13800000111", StringUtils.getMD5("secret111"));
        LoginActivity login = open(LoginActivity.class, login(1));
        fill(login, R.id.edit_phone, "13800000111");
        fill(login, R.id.edit_pwd, "secret111");
        // The stub answers the next Users/Login with a web page instead of its usual answer.
        api.pageNext("Users/Login");
        expect(R.string.validator_unkonw_error, toastOf(login, R.id.btn_login));
        // The waiting dialog is closed once the error toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        StubServers.stop(); // the next set-up starts them again
        // With the servers stopped the same login fails as having no network.
        expect(R.string.network_not_exist, toastOf(login, R.id.btn_login));
        // Neither failure finishes the login screen.
        assertFalse(login.isFinishing());
    }
}
