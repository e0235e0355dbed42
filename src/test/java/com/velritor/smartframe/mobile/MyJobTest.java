/*
 * Drives the Me tab, the profile edit screen and the phone-change screen under Robolectric against
 * the server held in api, and checks what each screen shows, what the server keeps and what lands
 * in the global_preference store. The helpers build on one another. loggedInWithProfile seeds the
 * server's user, and meAfterTwoDays backdates the last refresh so the tab fetches the user again,
 * storing the screen in main. openEdit taps from that tab into the edit screen, and pickAvatar
 * plays the album and crop replies through answer. main is set by meAfterTwoDays or mainOnTab and
 * read by later steps of the same test.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.activity.FixPhoneActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.MyEditActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.SmartFrameService;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.wheel.WheelView;
import com.velritor.smartframe.stub.ApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J25 the profile tab, J26 editing the profile and J27 changing the phone number, from the main screen. */
public class MyJobTest extends JobTestBase {

    /**
     * TEL is the logged-in number and NEW_TEL differs from it, so the phone-change screen accepts
     * it; CROP is the action answer expects on the avatar's second request.
     */
    static final String TEL = "13800000001", NEW_TEL = "13900000002", CROP = "com.android.camera.action.CROP";
    /**
     * The album's reply to the ACTION_PICK request, carrying only the picked image's content URI.
     */
    static final Intent PICKED = new Intent().setData(Uri.parse("content://media/external/images/media/5"));
    /**
     * Reassigned by meAfterTwoDays and by the first test; the edit and phone tests read the tab's
     * views from it after the edit screen returns.
     */
    MainActivity main;

    String pref(String key) {
        return PreferenceHelper.readString(context, "global_preference", key);
    }

    /** Logged in, with a profile the server keeps (as set on another phone). */
    void loggedInWithProfile() {
        loggedIn(TEL, "secret1");
        // Fields set on this user are what the next user fetch answers, as the asserts on the tab
        // and the edit wheels show.
        ApiStub.User u = api.user(TEL);
        u.userName = "李明";
        // The tests read userSex 2 as female and 1 as male in the gender text.
        u.userSex = 2;
        u.birthday = "1990-05-06";
        u.province = 2; // 广东省-广州市-天河区
        // The city and area codes carry the province code as a prefix (2, 21, 211); the edit
        // wheels open at 1 0 0 for them.
        u.city = 21;
        u.area = 211;
    }

    /** The Me tab two days after the login, once it has refreshed the user; answers its views. */
    View meAfterTwoDays() {
        // The last refresh day is set two days back (86400000 ms per day), so it differs from
        // today and the tab fetches the user again.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        PreferenceHelper.write(context, "global_preference", "user_preference_time", day);
        main = mainOnTab(3);
        // The refresh counts as done once the stored day has been reset to the current day.
        idleUntil(() -> DateUtil.getCurrentTime().equals(pref("user_preference_time")));
        return main.getWindow().getDecorView();
    }

    MyEditActivity openEdit() {
        meAfterTwoDays().findViewById(R.id.tv_user_edit).performClick();
        return next(main, MyEditActivity.class);
    }

    /** Answers the activity's last request for a result as the other app would. */
    static void answer(Activity from, String action, Intent data) {
        // Takes the pending startActivityForResult request and checks its action, so a request of
        // another kind fails the test instead of being answered.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        // Delivers RESULT_OK with data as the reply to that same intent, then runs the main looper
        // so the result is handled before the next step.
        shadowOf(from).receiveResult(asked.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent cropped() {
        // The crop reply carries a 160 by 160 bitmap in the data extra; the first test waits for
        // the avatar to be 160 wide, which ties the shown image to this reply.
        return new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
    }

    /** After a tap on the avatar: the album, the crop, and the address the server keeps for it. */
    void pickAvatar(Activity screen) {
        // Chooses the album entry of the avatar dialog, then answers the pick and the crop in the
        // order the screen asks for them.
        clickDialog(R.id.tv_dialog_select1);
        answer(screen, Intent.ACTION_PICK, PICKED);
        answer(screen, CROP, cropped());
        idleUntil(() -> !StringUtils.isEmpty(pref("photo")));
        // The stored photo must equal the address the server kept, so the upload and the local
        // record agree.
        assertEquals(pref("photo"), api.user(TEL).photo);
    }

    @Test
    public void profileIsRefreshedAfterADayWithAreaNamesAndTheNewAvatar() {
        loggedInWithProfile();
        View me = meAfterTwoDays();
        assertEquals("李明", text(me, R.id.tv_user_name));
        assertEquals(string(R.string.female), text(me, R.id.tv_myedit_gender));
        assertEquals("1990-05-06", text(me, R.id.tv_my_birthday));
        String md5 = StringUtils.getMD5("secret1"); // the chat login's password is kept
        // Joining the two values checks in one assert that both the user model and the stored
        // password hold the MD5 of secret1.
        assertEquals(md5 + md5, GlobalConfig.getInstance().getUserModel().getPassword() + pref("password"));

        // no area names yet: the area table is fetched, and the names show the next time
        Intent[] fetch = new Intent[1]; // the area lookup starts the service when its background read ends
        // Each pass takes the next started service off the application's queue and keeps the first
        // one aimed at SmartFrameService, since other services may be started before it.
        idleUntil(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(SmartFrameService.class.getName())) fetch[0] = started;
            return fetch[0] != null;
        });
        // Robolectric does not run started services, so the service is built from the captured
        // intent and given one start command to do the fetch.
        Robolectric.buildService(SmartFrameService.class, fetch[0]).create().startCommand(0, 1);
        // city_cacheTime being set marks the area table as stored.
        idleUntil(() -> !StringUtils.isEmpty(pref("city_cacheTime")));
        // The tab is built again, because the names only show on the next opening.
        main = mainOnTab(3);
        idleUntil(() -> "广东省-广州市-天河区".equals(text(main.getWindow().getDecorView(), R.id.tv_my_city)));

        // a picture from the album, cropped, sent as the avatar, then shown from its address
        main.findViewById(R.id.iv_user_head).performClick();
        pickAvatar(main);
        // A fresh tab loads the avatar from its address; a width of 160 means the bitmap from
        // cropped() came back.
        ImageView icon = mainOnTab(3).findViewById(R.id.iv_user_head);
        idleUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void editProfileSavesEachFieldAndRefreshesTheTab() {
        loggedInWithProfile();
        // opened before the area table's download has finished
        MyEditActivity edit = openEdit();
        View v = edit.getWindow().getDecorView();
        type(v, R.id.edit_myedit_user, "王芳");
        v.findViewById(R.id.rb_myedit_male).performClick();
        v.findViewById(R.id.layout_myedit_birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(1991, 2, 4);
        // The picker counts months from 0, so 1991, 2, 4 is 4 March and the row then reads
        // 1991-03-04.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1991-03-04", text(v, R.id.tv_myedit_birthday));
        // the first tap on the area row fetches the areas, the next one shows the wheels at the saved area
        v.findViewById(R.id.layout_myedit_city).performClick();
        idleUntil(() -> !StringUtils.isEmpty(pref("city_cacheTime")));
        v.findViewById(R.id.layout_myedit_city).performClick();
        Dialog areas = ShadowDialog.getLatestDialog();
        WheelView province = areas.findViewById(R.id.province), city = areas.findViewById(R.id.city), area = areas.findViewById(R.id.area);
        // The saved codes 2, 21 and 211 open the wheels at indexes 1, 0 and 0.
        assertEquals("1 0 0", province.getCurrentItem() + " " + city.getCurrentItem() + " " + area.getCurrentItem());
        // Index 1 on the city and area wheels picks codes 22 and 222, which the server record must
        // then hold.
        city.setCurrentItem(1);
        area.setCurrentItem(1);
        areas.findViewById(R.id.list_dialog_confirm).performClick();
        assertEquals("广东省-深圳市-福田区", text(v, R.id.tv_myedit_city));
        v.findViewById(R.id.img_user_head).performClick();
        pickAvatar(edit);
        type(v, R.id.edit_myedit_address, "深南大道2号");
        // The profession is left empty and is saved as an empty string, so the expected record
        // ends with a slash.
        type(v, R.id.edit_myedit_profession, "");
        assertEquals(string(R.string.toast_save_userinfo_suc), toastOf(edit.topbarRightTv));
        assertTrue(edit.isFinishing());
        ApiStub.User u = api.user(TEL);
        // The fields are joined with slashes so that one assert covers the whole saved record; sex
        // 1 is the male button.
        assertEquals("王芳/1/1991-03-04/2/22/222/深南大道2号/", u.userName + "/" + u.userSex + "/" + u.birthday + "/"
                + u.province + "/" + u.city + "/" + u.area + "/" + u.address + "/" + u.profession);
        // The local name and photo match the server's after the save.
        assertEquals("王芳" + api.user(TEL).photo, pref("userName") + pref("photo"));
        View me = main.getWindow().getDecorView();
        // The tab updates after the edit screen finishes, so its city is awaited before the other
        // fields are read.
        idleUntil(() -> "广东省-深圳市-福田区".equals(text(me, R.id.tv_my_city)));
        assertEquals("王芳", text(me, R.id.tv_user_name));
        assertEquals(string(R.string.male), text(me, R.id.tv_myedit_gender));
    }

    @Test
    public void editProfileRefusesAnEmptyNameAndAsksBeforeDroppingChanges() {
        loggedInWithProfile();
        MyEditActivity edit = openEdit();
        type(edit.getWindow().getDecorView(), R.id.edit_myedit_user, "");
        // With an empty name, the save tap gives this toast instead of saving.
        assertEquals(string(R.string.toast_name_is_null), toastOf(edit.topbarRightTv));
        edit.topbarLeftImg.performClick();
        // Leaving with unsaved changes asks first, and cancel keeps the screen open.
        assertEquals(string(R.string.toast_cancel_fix), dialogText());
        clickDialog(R.id.dialog_btn_cancel);
        assertFalse(edit.isFinishing());
        // The back key raises the same question, and confirming it closes the screen without
        // saving.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialog(R.id.dialog_btn_sure);
        assertTrue(edit.isFinishing());
        // Both the server and the user model still hold the first name, so the dropped edit
        // reached neither.
        assertEquals("李明李明", api.user(TEL).userName + GlobalConfig.getInstance().getUserModel().getUserName());
    }

    @Test
    public void changePhoneNumberFromTheEditScreen() {
        loggedIn(TEL, "secret1");
        MyEditActivity edit = openEdit();
        edit.findViewById(R.id.layout_myedit_tel).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        // The phone screen is built by hand from the requested intent, because Robolectric does
        // not start the requested activity itself.
        FixPhoneActivity fix = Robolectric.buildActivity(FixPhoneActivity.class, asked.intent).setup().get();
        View v = fix.getWindow().getDecorView();
        View getCode = v.findViewById(R.id.btn_get_verification_code);
        // The get-code checks run in turn: an empty number, a seven-digit one, the current number,
        // then a new one that gets a code.
        assertEquals(string(R.string.user_login_validate_phone_is_null), toastOf(getCode));
        type(v, R.id.edit_fix_new_phone, "1380000");
        assertEquals(string(R.string.user_login_validate_phone_is_error), toastOf(getCode));
        type(v, R.id.edit_fix_new_phone, TEL);
        assertEquals(string(R.string.toast_confirm_same_phone), toastOf(getCode));
        type(v, R.id.edit_fix_new_phone, NEW_TEL);
        assertEquals(string(R.string.toast_get_vcode_suc), toastOf(getCode));
        // verifyCode gives the code the server sent to NEW_TEL.
        type(v, R.id.edit_verification_code, api.verifyCode(NEW_TEL));
        v.findViewById(R.id.btn_fixphone_next).performClick();
        // The password field shows only once the code has been accepted.
        idleUntil(() -> v.findViewById(R.id.layout_input_pwd).getVisibility() == View.VISIBLE);
        type(v, R.id.edit_pwd, "secret1");
        assertEquals(string(R.string.toast_fix_phonenum_correct), toastOf(v.findViewById(R.id.btn_fixphone_submit)));
        assertTrue(fix.isFinishing());
        // The server, the tel preference and the user model all carry the new number.
        assertEquals(NEW_TEL + NEW_TEL + NEW_TEL, api.user(NEW_TEL).tel + pref("tel") + GlobalConfig.getInstance().getUserModel().getTel());
        // The phone screen's result is passed back to the edit screen by hand, and the edit screen
        // shows the new number from it.
        shadowOf(edit).receiveResult(asked.intent, shadowOf(fix).getResultCode(), shadowOf(fix).getResultIntent());
        assertEquals(NEW_TEL, text(edit.getWindow().getDecorView(), R.id.tv_myedit_tel));
        // Running the looper lets the tab take up the change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEW_TEL, text(main.getWindow().getDecorView(), R.id.tv_user_tel));
    }
}
