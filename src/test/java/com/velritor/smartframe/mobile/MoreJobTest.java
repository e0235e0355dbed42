package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;

import com.velritor.smartframe.mobile.activity.AboutusActivity;
import com.velritor.smartframe.mobile.activity.FeedBackActivity;
import com.velritor.smartframe.mobile.activity.FixLoginPwdActivity;
import com.velritor.smartframe.mobile.activity.GuideActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

/** J7 log out, J8 change password and J28 the More tab's rows, each reached from the main screen. */
public class MoreJobTest extends JobTestBase {

    static final String TEL = "13800000001";
    MainActivity main;
    FixLoginPwdActivity fix;

    /** The More tab of a new main screen; answers its window's views. */
    View more() {
        main = mainOnTab(4);
        return main.getWindow().getDecorView();
    }

    static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Opens the change-password screen from More, fills it in and sends it; answers the toast. */
    String changePassword(View more, String old, String pwd1, String pwd2) {
        more.findViewById(R.id.more_fix_loginpassword_layout).performClick();
        fix = next(main, FixLoginPwdActivity.class);
        View v = fix.getWindow().getDecorView();
        type(v, R.id.edit_fix_login_old_pwd, old);
        type(v, R.id.edit_reset_login_pwd1, pwd1);
        type(v, R.id.edit_reset_login_pwd2, pwd2);
        assertTrue(v.findViewById(R.id.btn_reset_login_next).isEnabled());
        return toastOf(v.findViewById(R.id.btn_reset_login_next));
    }

    @Test
    public void changePasswordKeepsTheNewOneForTheChatLogin() {
        loggedIn(TEL, "secret1");
        assertEquals(string(R.string.toast_fix_pwd_success), changePassword(more(), "secret1", "secret2", "secret2"));
        assertTrue(fix.isFinishing());
        String md5 = StringUtils.getMD5("secret2");
        assertEquals(md5, api.user(TEL).password);
        assertEquals(md5, PreferenceHelper.readString(context, "global_preference", "password"));
        assertEquals(md5, GlobalConfig.getInstance().getUserModel().getPassword());
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        loggedIn(TEL, "secret1");
        View more = more();
        String[][] tries = {{"", "secret2", "secret2", string(R.string.user_login_validate_pwd_is_null)},
                {"12345", "secret2", "secret2", string(R.string.user_login_pwd_validate_length, 6, 16)},
                {"secret1", "secret2", "secret3", string(R.string.toast_confirm_identity_pwd)},
                {"wrong11", "secret2", "secret2", "原密码错误"}};
        for (String[] t : tries) {
            assertEquals(t[3], changePassword(more, t[0], t[1], t[2]));
            assertFalse(fix.isFinishing());
        }
        String md5 = StringUtils.getMD5("secret1");
        assertEquals(md5, api.user(TEL).password);
        assertEquals(md5, GlobalConfig.getInstance().getUserModel().getPassword());
    }

    /** Confirms the logout dialog of the More tab and answers the screen it opens. */
    Intent logout() {
        more().findViewById(R.id.layout_login_out).performClick();
        clickDialog(R.id.dialog_btn_sure);
        idleUntil(main::isFinishing);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void logoutStopsUploadsAndOpensTheGuideWithTheNumber() throws Exception {
        PushManager.getInstance().initialize(context); // as the start does: the push client id
        loggedIn(TEL, "secret1");
        assertFalse(api.user(TEL).clientId.isEmpty());
        more().findViewById(R.id.layout_login_out).performClick();
        // a share being uploaded when the user confirms
        File pic = new File(context.getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[4096]);
        }
        UploadListModel share = new UploadListModel();
        share.setShareId("7");
        share.setUserId(api.user(TEL).id + "");
        share.setFrameId("1");
        UploadFile file = new UploadFile();
        file.setShareId("7");
        file.setFileName("p.png");
        file.setFilePath(pic.getPath());
        file.setFileSize(pic.length());
        share.setUploadFile(Collections.singletonList(file));
        DbUtils db = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
        db.save(share);
        db.save(file);
        UploadFileManager.getInstance().setContext(context);
        UploadFileManager.getInstance().addTask(share);
        clickDialog(R.id.dialog_btn_sure);
        idleUntil(main::isFinishing);
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(TEL, guide.getStringExtra("phoneNum"));
        assertEquals("", api.user(TEL).clientId);
        assertNull(GlobalConfig.getInstance().getUserModel());
        assertFalse(PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        // the upload stops (paused, not finished) and the share never reaches the server
        idleUntil(() -> uploadRecord(db) == null || uploadRecord(db).getStatus() == 1);
        assertEquals(1, uploadRecord(db).getStatus());
        assertNull(api.share(api.user(TEL).id, 7));
    }

    static UploadListModel uploadRecord(DbUtils db) {
        try {
            return db.findFirst(Selector.from(UploadListModel.class));
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedLogoutIsSentAgainOnTheNextConnectivityChange() {
        PushManager.getInstance().initialize(context);
        loggedIn(TEL, "secret1");
        api.refuseNext("Users/Logout");
        assertEquals(GuideActivity.class.getName(), logout().getComponent().getClassName());
        assertNull(GlobalConfig.getInstance().getUserModel());
        assertTrue(PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        assertFalse(api.user(TEL).clientId.isEmpty());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idleUntil(() -> !PreferenceHelper.readBoolean(context, "global_preference", "is_logout"));
        assertEquals("", api.user(TEL).clientId);
    }

    /** The voice-call button of the first friend frame on the Frame tab. */
    View friendVoiceButton() {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idleUntil(() -> main.findViewById(R.id.btn_framelist_voice) != null);
        return main.findViewById(R.id.btn_framelist_voice);
    }

    @Test
    public void wifiOnlySwitchGovernsTheMobileDataPrompts() {
        loggedIn(TEL, "secret1");
        api.frameAddsUser(api.addFrame("100001", "客厅"), api.user(TEL).id);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        View sw = more().findViewById(R.id.swit_wifi);
        assertTrue(GlobalConfig.getInstance().isSwitchWifi());
        tap(sw);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.toast_net_upload), ((TextView) ask.findViewById(R.id.dialog_title_content)).getText().toString());
        clickDialog(R.id.dialog_btn_cancel);
        assertTrue(GlobalConfig.getInstance().isSwitchWifi());
        tap(sw); // put back on, so it asks again
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        clickDialog(R.id.dialog_btn_sure);
        assertFalse(GlobalConfig.getInstance().isSwitchWifi());
        assertFalse(PreferenceHelper.readBoolean(context, "global_preference", "switchWifi", true));
        // off: a call over mobile data starts without asking
        friendVoiceButton().performClick();
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // on again: it asks first
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        tap(sw);
        assertTrue(GlobalConfig.getInstance().isSwitchWifi());
        ask = ShadowDialog.getLatestDialog();
        friendVoiceButton().performClick();
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.toast_net_upload),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_content)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        new File(FileUtils.CAMERA_PIC).mkdirs();
        File cached = new File(FileUtils.CAMERA_PIC, "old.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        loggedIn(TEL, "secret1");
        View more = more();
        assertEquals("2.0K", text(more, R.id.more_wipecache_text));
        assertEquals(string(R.string.empty_cache_success_label), toastOf(more.findViewById(R.id.layout_clear_cache)));
        assertEquals(string(R.string.cache_num), text(more, R.id.more_wipecache_text));
        assertFalse(cached.exists());
    }

    @Test
    public void updateRateAndAboutRows() {
        loggedIn(TEL, "secret1");
        View more = more();
        more.findViewById(R.id.layout_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the update stand-in answers "no update": the current version is shown
        assertEquals(string(R.string.current_version) + "1.0", text(more, R.id.more_version_text));
        assertFalse(more.findViewById(R.id.layout_update_text).isEnabled());

        more.findViewById(R.id.more_score_layout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + context.getPackageName(), web.getDataString());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, launcher);
        more.findViewById(R.id.more_score_layout).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getComponent().getPackageName());

        more.findViewById(R.id.layout_aboutus).performClick();
        AboutusActivity about = next(main, AboutusActivity.class);
        assertEquals(string(R.string.version) + "1.0", text(about.getWindow().getDecorView(), R.id.aboutus_version_text));
    }

    @Test
    public void feedbackIsSentWithTheUserId() {
        loggedIn(TEL, "secret1");
        more().findViewById(R.id.layout_feedback).performClick();
        FeedBackActivity feedback = next(main, FeedBackActivity.class);
        View v = feedback.getWindow().getDecorView();
        assertEquals(string(R.string.toast_feedback_is_null), toastOf(v.findViewById(R.id.btn_feedback_send)));
        assertFalse(feedback.isFinishing());
        type(v, R.id.edit_feedback_content, "相册很好用");
        assertEquals(string(R.string.toast_feedback_success), toastOf(v.findViewById(R.id.btn_feedback_send)));
        assertTrue(feedback.isFinishing());
        Map<String, String> sent = api.feedback().get(0);
        assertEquals(api.user(TEL).id + "", sent.get("userId"));
        assertEquals("相册很好用", sent.get("content"));
    }
}
