/*
 * Exercises the More tab, tab 4 of the main screen, against the stub API: logging out, changing
 * the password, the Wi-Fi-only switch, clearing the cache, the update, rating and about rows, and
 * feedback. Most tests log in through loggedIn, open the tab with more(), which keeps the screen
 * in main, then follow started screens with next() and check toasts, dialogs, the stub's records
 * and the "global_preference" store. changePassword keeps its opened screen in fix, and logout
 * returns the intent of the screen started once the logout dialog is confirmed. A test that
 * changes the static update status restores it in finally.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.velritor.smartframe.mobile.activity.AboutusActivity;
import com.velritor.smartframe.mobile.activity.FeedBackActivity;
import com.velritor.smartframe.mobile.activity.FixLoginPwdActivity;
import com.velritor.smartframe.mobile.activity.GuideActivity;
import com.velritor.smartframe.mobile.activity.LoginActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.igexin.sdk.PushManager;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** J7 log out, J8 change password and J28 the More tab's rows, each reached from the main screen. */
public class MoreJobTest extends JobTestBase {

    /**
     * The phone number every test here registers and logs in with.
     */
    static final String TEL = "13800000001";
    MainActivity main;
    FixLoginPwdActivity fix;

    /**
     * Builds a new MainActivity on tab 4 on every call and replaces main, so helpers that read
     * main afterwards act on this latest screen.
     */
    View more() {
        main = mainOnTab(4);
        return main.getWindow().getDecorView();
    }

    /**
     * Sends a real down and up touch pair at (5,5), 50 ms apart, through dispatchTouchEvent, so
     * the view's touch handling runs rather than only a click listener.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Fills in and sends the change-password screen opened from More; answers the toast. */
    String changePassword(View more, String old, String pwd1, String pwd2) {
        // Each call opens a new change screen from the More row and overwrites fix with it.
        more.findViewById(R.id.more_fix_loginpassword_layout).performClick();
        fix = next(main, FixLoginPwdActivity.class);
        View v = fix.getWindow().getDecorView();
        type(v, R.id.edit_fix_login_old_pwd, old);
        type(v, R.id.edit_reset_login_pwd1, pwd1);
        type(v, R.id.edit_reset_login_pwd2, pwd2);
        // The send button must be enabled once all three fields are filled.
        assertTrue(v.findViewById(R.id.btn_reset_login_next).isEnabled());
        return toastOf(v.findViewById(R.id.btn_reset_login_next));
    }

    @Test
    public void changePasswordKeepsTheNewOneForTheChatLogin() {
        loggedIn(TEL, "secret1");
        assertEquals(string(R.string.toast_fix_pwd_success), changePassword(more(), "secret1", "secret2", "secret2"));
        assertTrue(fix.isFinishing());
        // The new hash must be stored in three places: the stub server, the in-memory user model
        // and the preference used for the chat login; joining the three lets one assertion compare
        // them all.
        String md5 = StringUtils.getMD5("secret2"); // the chat login's password too
        assertEquals(md5 + md5 + md5, api.user(TEL).password + GlobalConfig.getInstance().getUserModel().getPassword()
                + PreferenceHelper.readString(context, "global_preference", "password"));
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        loggedIn(TEL, "secret1");
        View more = more();
        // Each row gives the old password, the two new ones and the expected toast: an empty old
        // password, one shorter than the 6 to 16 range, new passwords that differ, and a wrong old
        // password whose message comes from the server.
        String[][] tries = {{"", "secret2", "secret2", string(R.string.user_login_validate_pwd_is_null)},
                {"12345", "secret2", "secret2", string(R.string.user_login_pwd_validate_length, 6, 16)},
                {"secret1", "secret2", "secret3", string(R.string.toast_confirm_identity_pwd)},
                {"wrong11", "secret2", "secret2", "原密码错误"}};
        for (String[] t : tries) {
            assertEquals(t[3], changePassword(more, t[0], t[1], t[2]));
            assertFalse(fix.isFinishing());
        }
        // After every failed try, both the server and the user model still hold the old password's
        // hash.
        String md5 = StringUtils.getMD5("secret1");
        assertEquals(md5 + md5, api.user(TEL).password + GlobalConfig.getInstance().getUserModel().getPassword());
    }

    /** Confirms the More tab's logout dialog (after whileAsking) and answers the screen it opens. */
    Intent logout(Runnable whileAsking) {
        // Tapping the row opens a confirm dialog; whileAsking runs while it is open, before the
        // confirm button is clicked.
        more().findViewById(R.id.layout_login_out).performClick();
        whileAsking.run();
        clickDialog(R.id.dialog_btn_sure);
        // Logging out finishes the main screen, and the in-memory user model must then be cleared.
        idleUntil(main::isFinishing);
        assertNull(GlobalConfig.getInstance().getUserModel());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void logoutStopsUploadsAndOpensTheGuideWithTheNumber() throws Exception {
        // The push client is set up so the login sends a client id to the server, which a
        // successful logout resets to "".
        PushManager.getInstance().initialize(context); // as the start does: the push client id
        loggedIn(TEL, "secret1");
        assertFalse(api.user(TEL).clientId.isEmpty());
        File pic = new File(context.getCacheDir(), "p.png");
        Files.write(pic.toPath(), new byte[4096]);
        // The upload task is queued while the confirm dialog is open, so it is still in progress
        // when the logout runs.
        Intent guide = logout(() -> { // a share being uploaded when the user confirms
            UploadListModel share = new UploadListModel();
            share.setShareId("7");
            share.setUserId(api.user(TEL).id + "");
            UploadFile file = new UploadFile();
            file.setFileName("p.png");
            file.setFilePath(pic.getPath());
            share.setUploadFile(Collections.singletonList(file));
            UploadFileManager.getInstance().setContext(context);
            UploadFileManager.getInstance().addTask(share);
        });
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(TEL, guide.getStringExtra("phoneNum"));
        assertEquals("", api.user(TEL).clientId);
        // is_logout stays false because the logout request succeeded and nothing is kept for a
        // retry.
        assertFalse(PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        // the upload ends without the share reaching the server
        idleUntil(() -> UploadFileManager.getInstance().getCurrentLists().isEmpty());
        assertNull(api.share(api.user(TEL).id, 7));
    }

    @Test
    public void failedLogoutIsSentAgainOnTheNextConnectivityChange() {
        PushManager.getInstance().initialize(context);
        loggedIn(TEL, "secret1");
        // The stub refuses the next logout call; the app still opens the guide, keeps is_logout
        // true and leaves the client id on the server.
        api.refuseNext("Users/Logout");
        assertEquals(GuideActivity.class.getName(), logout(() -> { }).getComponent().getClassName());
        assertTrue(PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        assertFalse(api.user(TEL).clientId.isEmpty());
        api.refuseNext("Users/Logout"); // refused again: kept for the next change, not sent at once
        // The first change sends the kept logout, which is refused, so the flag is still set a
        // second later; the second change succeeds, clearing both the flag and the client id.
        connectivityChange();
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        connectivityChange();
        idleUntil(() -> !PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        assertEquals("", api.user(TEL).clientId);
    }

    /**
     * Broadcasts CONNECTIVITY_ACTION carrying a connected Wi-Fi NetworkInfo, the event on which
     * the kept logout is sent again.
     */
    void connectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }

    @Test
    public void aLoginAfterAFailedLogoutIsNotEndedByIt() {
        PushManager.getInstance().initialize(context);
        loggedIn(TEL, "secret1");
        api.refuseNext("Users/Logout");
        // The guide is built from logout's intent, so the phone number travels on to the login
        // screen it opens.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, logout(() -> { })).setup().get();
        guide.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(guide, LoginActivity.class); // the number is filled in
        type(login.getWindow().getDecorView(), R.id.edit_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
        // After the new login, a connectivity change must leave the user logged in and the
        // server's client id set.
        connectivityChange();
        long end = System.currentTimeMillis() + 1000; // the online check's answer, and a logout's if one were sent
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNotNull(GlobalConfig.getInstance().getUserModel());
        assertFalse(api.user(TEL).clientId.isEmpty());
    }

    /** Taps a bottom tab of the main screen; answers the view with the given id once it is there. */
    View onTab(int index, int id) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // The tab's views appear only after its fragment has been added, so the wait covers that.
        idleUntil(() -> main.findViewById(id) != null);
        return main.findViewById(id);
    }

    @Test
    public void wifiOnlySwitchGovernsTheMobileDataPrompts() {
        loggedIn(TEL, "secret1");
        api.frameAddsUser(api.addFrame("100001", "客厅"), api.user(TEL).id);
        // Mobile data is made the active network, the condition under which the switch and calls
        // ask first.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        View sw = more().findViewById(R.id.swit_wifi);
        // Turning the switch off over mobile data asks with toast_net_upload; cancelling leaves
        // isSwitchWifi true.
        tap(sw);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.toast_net_upload), dialogText());
        clickDialog(R.id.dialog_btn_cancel);
        assertTrue(GlobalConfig.getInstance().isSwitchWifi());
        tap(sw); // put back on, so it asks again
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        // Confirming turns it off, and the stored "switchWifi", read with a default of true,
        // becomes false.
        clickDialog(R.id.dialog_btn_sure);
        assertFalse(PreferenceHelper.readBoolean(context, "global_preference", "switchWifi", true));
        // off: a call over mobile data starts without asking
        onTab(1, R.id.btn_framelist_voice).performClick();
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // on again: it asks first
        tap(onTab(4, R.id.swit_wifi));
        assertTrue(GlobalConfig.getInstance().isSwitchWifi());
        ask = ShadowDialog.getLatestDialog();
        onTab(1, R.id.btn_framelist_voice).performClick();
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.toast_net_upload), dialogText());
        // While the prompt is open, no call screen has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        // A 2048-byte file in the camera folder shows in the row as "2.0K" (2048 / 1024 = 2.0).
        new File(FileUtils.CAMERA_PIC).mkdirs();
        File cached = new File(FileUtils.CAMERA_PIC, "old.png");
        Files.write(cached.toPath(), new byte[2048]);
        loggedIn(TEL, "secret1");
        View more = more();
        assertEquals("2.0K", text(more, R.id.more_wipecache_text));
        assertEquals(string(R.string.empty_cache_success_label), toastOf(more.findViewById(R.id.layout_clear_cache)));
        // After clearing, the row shows the cache_num text and the file is gone.
        assertEquals(string(R.string.cache_num), text(more, R.id.more_wipecache_text));
        assertFalse(cached.exists());
    }

    @Test
    public void updateRateAndAboutRows() {
        loggedIn(TEL, "secret1");
        View more = more();
        // The update check answers "no update", so the row shows the current version "1.0" and its
        // text is disabled.
        more.findViewById(R.id.layout_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the update stand-in answers "no update"
        assertEquals(string(R.string.current_version) + "1.0", text(more, R.id.more_version_text));
        assertFalse(more.findViewById(R.id.layout_update_text).isEnabled());

        // rating: the store's web page, or the store app once there is one
        more.findViewById(R.id.more_score_layout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // Without a store app installed, rating opens the store's web page for this package.
        assertEquals("http://play.google.com/store/apps/details?id=" + context.getPackageName(), web.getDataString());
        ComponentName store = new ComponentName("com.android.vending", "Store");
        // Registering a com.android.vending activity with a MAIN and LAUNCHER filter makes the
        // package manager report the store app, so the next tap targets that package with a
        // market: URI.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, launcher);
        more.findViewById(R.id.more_score_layout).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.vending market://details?id=" + context.getPackageName(),
                market.getComponent().getPackageName() + " " + market.getDataString());

        more.findViewById(R.id.layout_aboutus).performClick();
        // The about screen shows the same version "1.0" after its label.
        assertEquals(string(R.string.version) + "1.0", text(next(main, AboutusActivity.class).getWindow().getDecorView(),
                R.id.aboutus_version_text));
    }

    @Test
    public void aNewVersionIsShownAndItsLateAnswerToAClosedTabIsLeft() {
        loggedIn(TEL, "secret1");
        // UmengUpdateAgent.status is static and outlives the test, so it is set to report a new
        // version here and put back to NO_UPDATE in finally.
        UmengUpdateAgent.status = 0; // the update stand-in finds a new version
        try {
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            ((TabHost) first.get().findViewById(android.R.id.tabhost)).setCurrentTab(4);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(string(R.string.has_new_version), text(first.get().getWindow().getDecorView(), R.id.more_version_text));
            // After this the test asserts nothing: it passes if the answer delivered to the
            // destroyed screen's tab raises nothing while the looper runs.
            first.pause().stop().destroy(); // as after a logout
            // the next main screen checks at its start; the closed tab's listener gets the answer
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            UmengUpdateAgent.status = UmengUpdateAgent.NO_UPDATE;
        }
    }

    @Test
    public void feedbackIsSentWithTheUserId() {
        loggedIn(TEL, "secret1");
        more().findViewById(R.id.layout_feedback).performClick();
        FeedBackActivity feedback = next(main, FeedBackActivity.class);
        View v = feedback.getWindow().getDecorView();
        // Sending with an empty text shows toast_feedback_is_null and leaves the screen open.
        assertEquals(string(R.string.toast_feedback_is_null), toastOf(v.findViewById(R.id.btn_feedback_send)));
        type(v, R.id.edit_feedback_content, "相册很好用");
        assertEquals(string(R.string.toast_feedback_success), toastOf(v.findViewById(R.id.btn_feedback_send)));
        assertTrue(feedback.isFinishing());
        // The stub keeps each feedback as an entry whose text form is "{userId=..., content=...}";
        // the first one must carry this user's id and the typed content.
        assertEquals("{userId=" + api.user(TEL).id + ", content=相册很好用}", api.feedback().get(0).toString());
    }
}
