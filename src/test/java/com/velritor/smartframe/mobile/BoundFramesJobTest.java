/*
 * Exercises the frames tab and the frame screens with Robolectric, setting up and checking server
 * state through the inherited api object. Screens are reached by the chain a user takes: frameTab
 * builds MainActivity on the frames tab, tabPage finds a page among that tab's child fragments,
 * and follow builds whichever activity the previous one started, with the same intent. List rows
 * are located by their text through row, which retries until the list shows the row, and dialogs
 * are reached as the latest one shown. Setup helpers such as bound and action go through the real
 * add or bind screen rather than only writing server state.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.igexin.sdk.PushManager;
import com.velritor.smartframe.mobile.activity.BindFrameFriendActivity;
import com.velritor.smartframe.mobile.activity.FrameActionActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.MyFrameActivity;
import com.velritor.smartframe.mobile.activity.MyframeControlActivity;
import com.velritor.smartframe.mobile.fragment.BindFrameFragment;
import com.velritor.smartframe.mobile.fragment.BindFrameFrameFragment;
import com.velritor.smartframe.mobile.fragment.BindFramePhoneFragment;
import com.velritor.smartframe.mobile.fragment.MyFriendFragment;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J20-J24: add or bind a frame, the bound frames and their requests, one bound frame, its friends, its settings. */
public class BoundFramesJobTest extends JobTestBase {

    /**
     * Phone numbers for two users; in every test A is the account logged in last before the tab
     * opens, and B is a second user who sends a request or is added as a friend.
     */
    private static final String A = "13800000001", B = "13800000002";
    /**
     * Set only by frameTab, and read by framesTab, popup and myFrame, so frameTab must run before
     * any of them.
     */
    private MainActivity main;

    // ---- the program's paths ----

    /** The main screen on its frames tab (Robolectric's TabHost draws no indicators: selected as a tap does). */
    private void frameTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(string(R.string.function_bar_frame));
        // The tab fragment is looked up by tag after the tab switch; waiting for it keeps later
        // helpers from calling framesTab while it still returns null.
        idleUntil(() -> framesTab() != null);
    }

    private Fragment framesTab() {
        // The same string resource is both the TabHost tag chosen in frameTab and this fragment's
        // tag.
        return main.getSupportFragmentManager().findFragmentByTag(string(R.string.function_bar_frame));
    }

    private static <T extends Fragment> T page(FragmentManager fm, Class<T> type) {
        // Returns the first fragment of the type in the manager's list order; if none matches it
        // fails at once with an AssertionError instead of waiting.
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    private <T extends Fragment> T tabPage(Class<T> type) {
        // The my-frames and friends pages are children of the frames tab fragment, so they are
        // looked up in its child manager, not the activity's.
        return page(framesTab().getChildFragmentManager(), type);
    }

    /**
     * Builds the activity that from most recently asked to start, with that intent so its extras
     * arrive, and takes the intent off the queue. The cast is unchecked, so naming the wrong type
     * fails with a ClassCastException at the caller's assignment; if nothing was started, next is
     * null and getComponent throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
    }

    /** An item of the frames tab's "more" popup. */
    private FrameActionActivity popup(int item) throws Exception {
        // The popup is opened by the tab's top-bar right text, and the item is clicked in the
        // latest popup window the application's shadow recorded; the item is expected to start
        // FrameActionActivity from main.
        framesTab().getView().findViewById(R.id.topbar_right_tv).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return follow(main);
    }

    /**
     * Types the number and presses the button; the outcome (a toast or a server change) comes
     * later, so callers wait for it themselves.
     */
    private static void send(Activity action, String num) {
        type(action.getWindow().getDecorView(), R.id.edit_frame_action, num);
        action.findViewById(R.id.btn_action).performClick();
    }

    /** The add (1) or bind (3) screen, sent for a frame number (to set the stage for the later jobs). */
    private void action(int type, String num) {
        // Built directly with the extra, so no MainActivity is needed; waiting for isFinishing
        // makes sure the request has completed before the caller changes server state again.
        FrameActionActivity a = Robolectric.buildActivity(FrameActionActivity.class,
                new Intent(context, FrameActionActivity.class).putExtra("frame_action_type", type)).setup().get();
        send(a, num);
        idleUntil(a::isFinishing);
    }

    /** A user logged in, with a new frame bound; answers the frame's id. */
    private long bound(String tel, String num) {
        // Logs in only a user the server doesn't know yet, so a known user is taken to be logged
        // in already. The frame is created on the server before the bind is sent, since an unknown
        // number is refused.
        if (api.user(tel) == null) loggedIn(tel, "secret");
        long f = api.addFrame(num, "相框" + num);
        action(3, num);
        return f;
    }

    /** A frame's page, opened from its row in "my frames". */
    private MyFrameActivity myFrame(String num) throws Exception {
        // The row is matched by its number in tv_bind_num, and the click goes to its rl_bind area,
        // which opens the frame's page from main.
        row(list(tabPage(BindFrameFragment.class)), R.id.tv_bind_num, num).findViewById(R.id.rl_bind).performClick();
        return follow(main);
    }

    private static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.data_list);
    }

    /** The shown row whose view id holds the text, once the list shows it. */
    private static View row(ListView list, int id, String text) {
        // A one-element array lets the lambda hand out the row it found, since a lambda may only
        // capture effectively final locals.
        View[] hit = new View[1];
        idleUntil(() -> (hit[0] = find(list, id, text)) != null);
        return hit[0];
    }

    private static View find(ListView list, int id, String text) {
        // Only the rows laid out as children are searched, so a row scrolled out of view isn't
        // found. The match is a substring test, so an empty text matches every row whose view is
        // shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t.isShown() && t.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static Dialog dialog() {
        // Re-read on each call, so after a click that opens another dialog it returns the new one.
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.topbar_title_tv);
    }

    // ---- J20 ----

    @Test
    public void addOrBindAFrameFromTheFramesTab() throws Exception {
        loggedIn(A, "secret");
        // f and g both exist on the server unbound: f gets an add request and g gets bound.
        long uid = api.user(A).id, f = api.addFrame("100200", "客厅"), g = api.addFrame("100300", "卧室");
        frameTab();
        View bindPage = tabPage(BindFrameFragment.class).getView();
        // With nothing bound, the my-frames page shows the empty note before any action.
        idleUntil(() -> text(bindPage, R.id.tv_empty).equals(string(R.string.empty_myframe_toast)));

        FrameActionActivity add = popup(R.id.tv_more_add_frame);
        assertEquals(string(R.string.add_jiabao), title(add));
        send(add, "100200");
        assertEquals(string(R.string.toast_request_has_send), awaitToast());
        assertTrue(add.isFinishing());
        // Adding only sends a request: the frame has one pending request and the screen closes.
        assertEquals(1, api.pendingRequests(f));

        // The tv_more_unbind item opens the bind screen, as its title and note confirm.
        FrameActionActivity bind = popup(R.id.tv_more_unbind);
        assertEquals(string(R.string.binding_jiabao), title(bind));
        assertEquals(string(R.string.toast_bind_frame), text(bind.getWindow().getDecorView(), R.id.tv_frame_toast));
        send(bind, "100300");
        assertEquals(string(R.string.toast_request_has_send), awaitToast());
        // Binding, unlike adding, shows on the server as soon as the toast appears.
        assertTrue(api.isBound(uid, g));

        // back on "my frames", a retry lists the frame in place of the empty note
        bindPage.findViewById(R.id.tv_empty).performClick();
        // The row lookup waits for the reloaded list, and then the empty layout must be gone.
        row(list(tabPage(BindFrameFragment.class)), R.id.tv_bind_num, "100300");
        assertEquals(View.GONE, bindPage.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void anEmptyOrUnknownNumberIsRefused() throws Exception {
        loggedIn(A, "secret");
        frameTab();
        FrameActionActivity add = popup(R.id.tv_more_add_frame);
        // A digit is typed and then cleared, so the field goes through a non-empty state before it
        // ends empty.
        type(add.getWindow().getDecorView(), R.id.edit_frame_action, "1");
        type(add.getWindow().getDecorView(), R.id.edit_frame_action, "");
        // a cleared number greys the button out, and the screen's own check refuses it too
        assertFalse(add.findViewById(R.id.btn_action).isEnabled());
        // performClick runs the click listener even on a disabled view, which is how the screen's
        // own check is reached.
        add.findViewById(R.id.btn_action).performClick();
        // Read as the latest toast right away, not awaited, so the refusal is shown on the click
        // itself, before any request.
        assertEquals(string(R.string.toast_jiabaonum_is_null), ShadowToast.getTextOfLatestToast());

        send(add, "999999");
        // An unknown number comes back as a server message toast, and the screen stays open for
        // another try.
        assertEquals("相框不存在，请检查相框号", awaitToast());
        assertFalse(add.isFinishing());
    }

    // ---- J21 ----

    /** User B asks frame 100200 for friendship and frame 100300 asks it too; then A binds it and opens the tab. */
    private long requestsToABoundFrame() {
        loggedIn(B, "secret");
        long f = api.addFrame("100200", "客厅"), g = api.addFrame("100300", "卧室");
        // B must send the request while logged in and before A logs in, since the add screen sends
        // as the current user.
        action(1, "100200");
        api.frameAddsFrame(g, f);
        loggedIn(A, "secret");
        // A binds the frame only after both requests exist, so A's tab lists them with the frame.
        action(3, "100200");
        frameTab();
        return f;
    }

    @Test
    public void agreedRequestsBecomeTheFramesFriends() throws Exception {
        long f = requestsToABoundFrame();
        ListView list = list(tabPage(BindFrameFragment.class));
        // Agreeing removes B's row; waiting for it to go keeps the next lookup off a list that is
        // being refreshed.
        row(list, R.id.tv_bind_name, B).findViewById(R.id.btn_bind_agree).performClick();
        idleUntil(() -> find(list, R.id.tv_bind_name, B) == null);
        row(list, R.id.tv_bind_name, "100300").findViewById(R.id.btn_bind_agree).performClick();
        // An empty text matches any row with a shown tv_bind_name, so this waits until no row
        // shows that view at all.
        idleUntil(() -> find(list, R.id.tv_bind_name, "") == null);
        assertTrue(api.isFriend(api.user(B).id, f));
        // f + 1 is the id of frame 100300, which requestsToABoundFrame created right after f; the
        // check relies on those consecutive ids.
        assertTrue(api.isFrameFriend(f, f + 1));

        MyFrameActivity my = myFrame("100200");
        my.findViewById(R.id.layout_myframe_friend_manage).performClick();
        // Both friend pages share the friend screen's fragment manager, frames in
        // BindFrameFrameFragment and users in BindFramePhoneFragment, and both show their key in
        // tv_bindframeframe_num.
        FragmentManager friends = ((FragmentActivity) follow(my)).getSupportFragmentManager();
        row(list(page(friends, BindFrameFrameFragment.class)), R.id.tv_bindframeframe_num, "100300");
        row(list(page(friends, BindFramePhoneFragment.class)), R.id.tv_bindframeframe_num, B);
    }

    // ---- J22 ----

    /** Answers the crop the screen asks for as the system's crop app does: the 160×160 picture in "data". */
    private static void crop(Activity a, Uri picture) {
        // Takes the next started-for-result intent off the queue, so it must come right after the
        // album or camera result that triggers the crop.
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        // The result is handed back against the crop's own request intent, so the activity gets
        // the request code it used for the crop.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
    }

    /** The system's media store as far as the camera hand-off needs it: a scanned file keeps its file URI. */
    public static class MediaScan extends android.content.ContentProvider {
        /**
         * Whatever method is named, the path argument comes back as a file URI under EXTRA_STREAM;
         * the other operations answer null, 0 or true and keep nothing.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void manageABoundFrame() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's calls to the media store during the
        // camera path reach MediaScan.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        // bound logs A in, so the left-to-right order of the declarators has uid read only after
        // the user exists.
        long f = bound(A, "100200"), uid = api.user(A).id;
        frameTab();
        MyFrameActivity my = myFrame("100200");
        // Without a remark, the page's title is the frame's number.
        assertEquals("100200", title(my));

        my.findViewById(R.id.layout_myframe_head).performClick();
        dialog().findViewById(R.id.tv_dialog_select1).performClick();
        ShadowActivity.IntentForResult album = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // Any content URI will do as the picked picture; the crop request must carry the same URI
        // unchanged.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(my).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(my, picked);
        // The server's avatar starts empty and changes once the cropped picture is uploaded; it is
        // kept so the camera path's upload can be told apart from it.
        idleUntil(() -> !api.frame(f).avatar.isEmpty());
        String fromAlbum = api.frame(f).avatar;

        my.findViewById(R.id.layout_myframe_head).performClick();
        dialog().findViewById(R.id.tv_dialog_select2).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result intent is empty, since the camera writes to the EXTRA_OUTPUT URI the request
        // gave, and the crop must then ask for that URI.
        shadowOf(my).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        crop(my, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        idleUntil(() -> !api.frame(f).avatar.equals(fromAlbum));

        my.findViewById(R.id.layout_myframe_remark).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.et_frame_edit)).setText("奶奶家");
        edit.findViewById(R.id.dialog_btn_sure).performClick();
        idleUntil(() -> title(my).equals("奶奶家"));
        // The remark is checked on the server as well as in the title.
        assertEquals("奶奶家", api.remark(1, uid, f));

        my.findViewById(R.id.layout_myframe_birthday).performClick();
        // The date picker is a DialogFragment found by its tag only after it is shown, hence the
        // wait before its dialog is taken.
        idleUntil(() -> my.getSupportFragmentManager().findFragmentByTag("tagSlideDatePicker") != null);
        AlertDialog date = (AlertDialog) ((DialogFragment) my.getSupportFragmentManager()
                .findFragmentByTag("tagSlideDatePicker")).getDialog();
        ((DatePicker) ((ViewGroup) date.findViewById(android.R.id.custom)).getChildAt(0)).updateDate(2001, 2, 5);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(my.getWindow().getDecorView(), R.id.tv_myframe_birthday).equals("2001-03-05"));
        assertEquals("2001-03-05", api.frame(f).birthday);

        my.findViewById(R.id.layout_myframe_friend_manage).performClick();
        // Only the started intent is checked, without building the screen, and the remark set
        // above travels in its frame_remark extra.
        assertEquals("奶奶家", shadowOf(my).getNextStartedActivity().getStringExtra("frame_remark"));
        my.findViewById(R.id.layout_myframe_control).performClick();
        // Only the target class is checked here; aBoundFramesSettings follows this intent into the
        // control screen.
        assertEquals(MyframeControlActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());

        my.findViewById(R.id.btn_unbind_frame).performClick();
        dialog().findViewById(R.id.dialog_btn_sure).performClick();
        assertEquals(string(R.string.unbind_jiabao_success), awaitToast());
        assertTrue(my.isFinishing());
        // The toast comes before the page closes, and the binding is gone on the server.
        assertFalse(api.isBound(uid, f));
        // both lists of the frames tab refresh without it
        View bindPage = tabPage(BindFrameFragment.class).getView(), friendPage = tabPage(MyFriendFragment.class).getView();
        // The tab's two pages belong to the main activity that is still open, so their empty notes
        // must come from a refresh, not from a rebuilt tab.
        idleUntil(() -> text(bindPage, R.id.tv_empty).equals(string(R.string.empty_myframe_toast))
                && text(friendPage, R.id.tv_empty).equals(string(R.string.empty_frame_toast)));
    }

    /** Renamed, opened again, renamed and given the earlier name back: each change reaches the server. */
    @Test
    public void aFrameGivenItsEarlierNameBack() throws Exception {
        long f = bound(A, "100200"), uid = api.user(A).id;
        frameTab();
        MyFrameActivity my = myFrame("100200");
        remark(my, "奶奶家");
        // The top bar's back returns to the tab, whose row now shows the remark, so it is found by
        // tv_bind_remark.
        my.findViewById(R.id.topbar_left_img).performClick();
        row(list(tabPage(BindFrameFragment.class)), R.id.tv_bind_remark, "奶奶家").findViewById(R.id.rl_bind).performClick();
        MyFrameActivity again = follow(main);
        remark(again, "外婆家");
        remark(again, "奶奶家");
        // The last remark equals the first, so this only holds if the final change was sent after
        // the intermediate one.
        assertEquals("奶奶家", api.remark(1, uid, f));
        assertEquals("奶奶家", title(again));
    }

    private static void remark(MyFrameActivity my, String remark) {
        my.findViewById(R.id.layout_myframe_remark).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.et_frame_edit)).setText(remark);
        edit.findViewById(R.id.dialog_btn_sure).performClick();
        // Waiting for the edit dialog to close keeps back-to-back calls from acting on the same
        // latest dialog.
        idleUntil(() -> !edit.isShowing());
    }

    // ---- J23 ----

    @Test
    public void aBoundFramesFriends() throws Exception {
        // g and h stay unbound; h is only the target of the "+" request later on.
        long f = bound(A, "100200"), g = api.addFrame("100300", "卧室"), h = api.addFrame("100400", "书房");
        api.frameAddsFrame(g, f);
        // g asks f and f agrees, so they are frame friends before the screen opens.
        api.frameAnswersFrame(f, g, true);
        // B exists only on the server and is added by f directly, so B shows as a phone friend
        // without ever logging in.
        long b = api.addUser(B, "md5");
        api.frameAddsUser(f, b);
        frameTab();
        MyFrameActivity my = myFrame("100200");
        my.findViewById(R.id.layout_myframe_friend_manage).performClick();
        FragmentActivity friends = follow(my);
        // The title joins the frame's number and a resource string.
        assertEquals("100200" + string(R.string.title_jiabao), title(friends));

        // a frame friend renamed, then deleted
        View framePage = page(friends.getSupportFragmentManager(), BindFrameFrameFragment.class).getView();
        ListView frames = framePage.findViewById(R.id.data_list);
        rename(row(frames, R.id.tv_bindframeframe_num, "100300"), "老邻居");
        // The renamed row is found by its new name in tv_bindframeframe_name, which confirms the
        // rename reached the list.
        row(frames, R.id.tv_bindframeframe_name, "老邻居").performLongClick();
        dialog().findViewById(R.id.tv_frame_del).performClick();
        // Deleting the only frame friend empties the frame page, which shows its own empty note.
        idleUntil(() -> text(framePage, R.id.tv_empty).equals(string(R.string.empty_myframe_friends_toast)));
        assertEquals("老邻居", api.remark(2, f, g));
        assertFalse(api.isFrameFriend(f, g));

        // a phone friend the same way
        View phonePage = page(friends.getSupportFragmentManager(), BindFramePhoneFragment.class).getView();
        ListView phones = phonePage.findViewById(R.id.data_list);
        rename(row(phones, R.id.tv_bindframeframe_num, B), "小王");
        row(phones, R.id.tv_bindframeframe_name, "小王").performLongClick();
        dialog().findViewById(R.id.tv_frame_del).performClick();
        // The phone page's emptiness is checked through its adapter count rather than its note.
        idleUntil(() -> phones.getAdapter().getCount() == 0);
        assertEquals("小王", api.remark(3, f, b));
        assertFalse(api.isFriend(b, f));
        // the frame adds the user again; a tap on the empty note retries
        api.frameAddsUser(f, b);
        phonePage.findViewById(R.id.layout_empty).performClick();
        row(phones, R.id.tv_bindframeframe_num, B);
        // The retry refills the list from the server and hides the empty layout.
        assertEquals(View.GONE, phonePage.findViewById(R.id.layout_empty).getVisibility());

        // "+" asks another frame, and refuses this frame's own number
        friends.findViewById(R.id.topbar_right_tv).performClick();
        // The "+" starts the same action screen used from the frames tab.
        FrameActionActivity add = follow(friends);
        send(add, "100200");
        // The refusal is read as the latest toast right after the click, and the screen stays open
        // for the next send.
        assertEquals(string(R.string.error_jiabao), ShadowToast.getTextOfLatestToast());
        send(add, "100400");
        assertEquals(string(R.string.toast_request_has_send), awaitToast());
        // As with the add from the tab, the request leaves one pending request at h.
        assertEquals(1, api.pendingRequests(h));
        // that frame agrees, and its push refreshes the list
        api.frameAnswersFrame(h, f, true);
        // The broadcast is limited to this app's package and carries the fields the app's push
        // receiver reads: the action extra and JSON payload bytes naming the logged-in user.
        context.sendBroadcast(new Intent(PushManager.ACTION).setPackage(context.getPackageName())
                .putExtra("action", PushManager.GET_MSG_DATA)
                .putExtra("payload", ("{\"userId\":" + api.user(A).id + ",\"type\":10012}").getBytes()));
        // The frame page reloads from the server, where h is now a friend, so its row appears and
        // the empty layout goes.
        row(frames, R.id.tv_bindframeframe_num, "100400");
        assertEquals(View.GONE, framePage.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void aBoundFramesFriendsAfterTheScreenIsRebuilt() throws Exception {
        long f = bound(A, "100200"), g = api.addFrame("100300", "卧室");
        api.frameAddsFrame(g, f);
        api.frameAnswersFrame(f, g, true);
        api.frameAddsUser(f, api.addUser(B, "md5"));
        frameTab();
        MyFrameActivity my = myFrame("100200");
        my.findViewById(R.id.layout_myframe_friend_manage).performClick();
        // Built from the intent my started, so the friend screen gets the extras it needs.
        ActivityController<BindFrameFriendActivity> friends = Robolectric.buildActivity(BindFrameFriendActivity.class,
                shadowOf(my).getNextStartedActivity()).setup();
        friends.recreate(); // as after a rotation: the system makes both pages anew
        FragmentManager fm = friends.get().getSupportFragmentManager();
        // Rows are looked up through the recreated activity's fragment manager; the earlier one
        // belongs to the destroyed instance.
        row(list(page(fm, BindFrameFrameFragment.class)), R.id.tv_bindframeframe_num, "100300");
        row(list(page(fm, BindFramePhoneFragment.class)), R.id.tv_bindframeframe_num, B);
    }

    /** Renames a friend through the long-press sheet. */
    private static void rename(View row, String remark) {
        // The long-press sheet's rename item opens the edit dialog, which dialog() then returns.
        // Nothing here waits for the save; callers find the row by its new name instead.
        row.performLongClick();
        dialog().findViewById(R.id.tv_frame_name).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.et_frame_edit)).setText(remark);
        edit.findViewById(R.id.dialog_btn_sure).performClick();
    }

    // ---- J24 ----

    private static void tap(View v) {
        // A down and then an up at (5, 5) inside the view, so the view's own touch handling
        // decides what the tap does, as with a finger; both events use time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void aBoundFramesSettings() throws Exception {
        long f = bound(A, "100200");
        // Setting 1 is the sleep delay in milliseconds: 300000 ms is 5 minutes, as the first
        // screen check shows.
        api.frame(f).settings.put(1, "300000");
        // Setting 2 is the no-disturb range written as start-end in hours and minutes.
        api.frame(f).settings.put(2, "22:30-7:00");
        frameTab();
        MyFrameActivity my = myFrame("100200");
        my.findViewById(R.id.layout_myframe_control).performClick();
        MyframeControlActivity ctl = follow(my);
        View screen = ctl.getWindow().getDecorView();
        // The screen shows the server's settings only after loading them, hence the wait before
        // the first check.
        idleUntil(() -> text(screen, R.id.screen_on_detials_tv).equals("无操作后5分钟休眠"));
        assertEquals("开启后，无消息弹出，每日22:30-次日7:00", text(screen, R.id.myframe_control_no_disturb_time_tv));

        ctl.findViewById(R.id.screen_on_ll).performClick();
        Dialog sleep = dialog();
        ((RadioGroup) sleep.findViewById(R.id.dialog_change_screen_rg)).check(R.id.dialog_change_screen_rb_04);
        sleep.findViewById(R.id.dialog_btn_sure).performClick();
        assertEquals("操作成功!", awaitToast());
        assertEquals("1800000", api.frame(f).settings.get(1));
        assertEquals("无操作后30分钟休眠", text(screen, R.id.screen_on_detials_tv));

        // the start hour turned on, the end minutes one 15-minute step on
        ctl.findViewById(R.id.no_distrub_ll).performClick();
        Dialog range = dialog();
        ((TimePicker) range.findViewById(R.id.wv_start_time)).setHour(23);
        ((TimePicker) range.findViewById(R.id.wv_end_time)).setMinute(1);
        range.findViewById(R.id.dialog_btn_sure).performClick();
        assertEquals("操作成功!", awaitToast());
        // With 15-minute steps, minute value 1 on the end picker is 15, so 22:30-7:00 with the
        // start hour set to 23 becomes 23:30-7:15.
        assertEquals("23:30-7:15", api.frame(f).settings.get(2));
        assertEquals("开启后，无消息弹出，每日23:30-次日7:15", text(screen, R.id.myframe_control_no_disturb_time_tv));

        // Switched off, the server keeps an empty range, and the screen falls back to the default
        // text.
        tap(ctl.findViewById(R.id.swit_no_disturb));
        assertEquals("操作成功!", awaitToast());
        assertEquals("", api.frame(f).settings.get(2));
        assertEquals("开启后，无消息弹出，默认为每日21:00-次日6:00", text(screen, R.id.myframe_control_no_disturb_time_tv));

        // one switch state, kept for all frames
        assertFalse(PreferenceHelper.readBoolean(context, "global_preference", "no_disturb_status", true));

        // switched off, the dialog opens on the default range; a change then cancelled is not sent when switched on
        ctl.findViewById(R.id.no_distrub_ll).performClick();
        range = dialog();
        TimePicker start = range.findViewById(R.id.wv_start_time), end = range.findViewById(R.id.wv_end_time);
        // The pickers' minutes are plain numbers, so 21:00-6:00 reads as 21:0-6:0.
        assertEquals("21:0-6:0", start.getHour() + ":" + start.getMinute() + "-" + end.getHour() + ":" + end.getMinute());
        start.setHour(20);
        clickDialog(R.id.dialog_btn_cancel);
        tap(ctl.findViewById(R.id.swit_no_disturb));
        assertEquals("操作成功!", awaitToast());
        // Switching on sends the default range, not the 20:00 start that was cancelled.
        assertEquals("21:00-6:00", api.frame(f).settings.get(2));
    }
}
