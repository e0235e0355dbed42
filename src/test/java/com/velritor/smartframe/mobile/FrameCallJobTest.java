/*
 * Tests the frames tab's friend-frame list and the video and voice call screens with Robolectric,
 * against server state kept by the inherited api and the chat manager singleton, on which the
 * tests invoke the far side's answer, refusal, hang-up and incoming call. onMainScreen must run
 * first: it sets the user, the frame and the main activity the other helpers read. dial confirms
 * the mobile-data notice and returns the started-for-result intent, from which each test builds
 * the call screen. Time is driven by pass once framesAsTimePasses has paused the choreographer,
 * and endOf or closed destroy the screen and read the code it returned.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.DbUtils;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.VideoWaitActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.fragment.MyFriendFragment;
import com.velritor.smartframe.mobile.model.MyFriendsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J17-J19: the friend frames of the Frames tab, and video and voice calls with them. */
public class FrameCallJobTest extends JobTestBase {

    /**
     * One manager for the whole class; each test that adds a call-state listener removes it before
     * it ends.
     */
    private final EMChatManager chat = EMChatManager.getInstance();
    /**
     * Set by onMainScreen; dial checks frameId against the call intent's VIDEOID extra.
     */
    private long userId, frameId;
    private MainActivity main;

    /** A logged-in user on the main screen, with the frame "100200" as a friend or not. */
    private void onMainScreen(boolean withFriend) {
        loggedIn("13800000001", "secret1");
        userId = api.user("13800000001").id;
        frameId = api.addFrame("100200", "客厅");
        // With withFriend false the frame exists on the server but isn't the user's friend, so the
        // tab opens on its empty note.
        if (withFriend) api.frameAddsUser(frameId, userId);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The user taps the Frames tab; its first page is the friend frames. (The host's TabHost keeps
     * the tabs in itself, not as views to tap, so the tab is chosen by its index as a tap does.)
     */
    private ListView openFramesTab() {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // friends() stays null until the tab fragment and its child page exist, and the page's
        // view comes later still, so both are waited for.
        idleUntil(() -> friends() != null && friends().getView() != null);
        return friends().getView().findViewById(R.id.data_list);
    }

    private MyFriendFragment friends() {
        // The tab fragment is tagged with its bar label's string, and the friend page is one of
        // its child fragments.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(string(R.string.function_bar_frame));
        if (tab != null)
            for (Fragment f : tab.getChildFragmentManager().getFragments())
                if (f instanceof MyFriendFragment) return (MyFriendFragment) f;
        return null;
    }

    private static View firstRow(ListView list) {
        // Child views show the rows are laid out, and the adapter count shows there is data behind
        // them.
        idleUntil(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 0);
        return list.getChildAt(0);
    }

    private static View dialog() {
        // The decor view of the most recent dialog, so a lookup after a click that opens a new
        // dialog sees that one.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Counts MyFriend rows in the user's local database, with a null findAll result counted as
     * zero; a database error fails the test instead of being thrown as a checked exception.
     */
    private static int cached() {
        try {
            List<?> rows = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig()).findAll(MyFriendsModel.MyFriend.class);
            return rows == null ? 0 : rows.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a call button of the friend frame's row and confirms the mobile-data notice. */
    private Intent dial(ListView list, int button) {
        firstRow(list).findViewById(button).performClick();
        // The row's call button first shows the mobile-data notice, and the call starts only once
        // it is confirmed.
        assertEquals(string(R.string.toast_net_upload), text(dialog(), R.id.dialog_title_content));
        dialog().findViewById(R.id.dialog_btn_sure).performClick();
        // The screen is started for a result, which endOf later hands back to main against this
        // intent.
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        // VIDEOID carries the frame's numeric id as text.
        assertEquals(frameId + "", call.getStringExtra("VIDEOID"));
        return call;
    }

    /**
     * The call screens ripple without end; the host then draws a frame only as its clock moves on
     * (otherwise it draws them all at once, for ever), and the tests move it on in frame steps.
     */
    private static void framesAsTimePasses() {
        ShadowChoreographer.setPaused(true);
    }

    private static void pass(long ms) {
        // Steps the main looper in 16 ms slices, about one frame each, so animations and delayed
        // posts run in order instead of all at once: 1100 ms is 69 steps (t = 0 to 1088), ending
        // at 1104 ms.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void passUntil(BooleanSupplier done) throws InterruptedException {
        // Real time bounds the wait at 15 s, while looper time moves 16 ms per round, and a 10 ms
        // real sleep between rounds gives work off the main looper time to finish.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            pass(16);
        }
    }

    private static String state(Activity call) {
        return text(call.getWindow().getDecorView(), R.id.tv_call_state);
    }

    /** The screen has closed itself and the system destroys it; the code it returns. */
    private static int closed(ActivityController<? extends Activity> call) {
        // The screen must already have finished itself; its result is read first and the lifecycle
        // is then run down to destroy so its cleanup runs. Without a result intent the code is 0.
        assertTrue(call.get().isFinishing());
        Intent result = shadowOf(call.get()).getResultIntent();
        call.pause().stop().destroy();
        return result == null ? 0 : result.getIntExtra("endCall", 0);
    }

    /** The screen closes a second after the call ends; the code it returns, and MainActivity's toast. */
    private String endOf(ActivityController<? extends Activity> call, Intent request) {
        // 1100 ms (69 steps, 1104 ms) passes the one-second close delay with time to spare.
        pass(1100);
        ShadowActivity a = shadowOf(call.get());
        int code = closed(call);
        // main receives the result against its original request and shows its toast; the returned
        // string is the code, a space and that toast's text.
        shadowOf(main).receiveResult(request, a.getResultCode(), a.getResultIntent());
        return code + " " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void friendFrameListedRenamedAndDeleted() {
        onMainScreen(true);
        ListView list = openFramesTab();
        assertEquals("100200", text(firstRow(list), R.id.tv_bindframeframe_num));
        // The list is also written to the local database: one row for the one friend.
        idleUntil(() -> cached() == 1);

        firstRow(list).performLongClick();
        dialog().findViewById(R.id.tv_frame_name).performClick();
        View edit = dialog();
        // A remark of only spaces is refused with a toast, and the same dialog stays open for the
        // second try.
        type(edit, R.id.et_frame_edit, "  ");
        edit.findViewById(R.id.dialog_btn_sure).performClick();
        assertEquals(string(R.string.toast_remark_is_null), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_frame_edit, "奶奶家");
        edit.findViewById(R.id.dialog_btn_sure).performClick();
        idleUntil(() -> "奶奶家".equals(text(firstRow(list), R.id.tv_bindframeframe_name)));
        // The remark reaches the server as well as the row.
        assertEquals("奶奶家", api.remark(1, userId, frameId));

        firstRow(list).performLongClick();
        dialog().findViewById(R.id.tv_frame_del).performClick();
        View empty = friends().getView().findViewById(R.id.layout_empty);
        // After deletion the empty note replaces the list, the server friendship is gone, and the
        // local cache empties too.
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(api.isFriend(userId, frameId));
        assertEquals(string(R.string.empty_frame_toast), text(empty, R.id.tv_empty));
        idleUntil(() -> cached() == 0);
    }

    @Test
    public void emptyListFilledWhenThePushTellsOfANewFriend() {
        onMainScreen(false);
        ListView list = openFramesTab();
        View empty = friends().getView().findViewById(R.id.layout_empty);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.empty_frame_toast), text(empty, R.id.tv_empty));
        // the frame accepts the user's request, and the push service tells the app (type 10011)
        api.frameAddsUser(frameId, userId);
        // Sent only to this app's package, with the action code and JSON payload bytes naming the
        // user that the app's push receiver reads.
        context.sendBroadcast(new Intent("com.igexin.sdk.action.smartframe").setPackage(context.getPackageName())
                .putExtra("action", 10001)
                .putExtra("payload", ("{\"type\":10011,\"userId\":" + userId + "}").getBytes()));
        // No wait is needed first, since firstRow itself waits for the list to fill.
        assertEquals("100200", text(firstRow(list), R.id.tv_bindframeframe_num));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void videoCallToAFriendFrame() {
        onMainScreen(true);
        Intent request = dial(openFramesTab(), R.id.btn_framelist_video);
        framesAsTimePasses();
        ActivityController<VideoWaitActivity> c = Robolectric.buildActivity(VideoWaitActivity.class, request).setup();
        VideoWaitActivity call = c.get();
        // the window gives the far side's video its size: the call is placed then
        ShadowSurfaceView far = Shadow.extract(call.findViewById(R.id.opposite_surface));
        far.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        pass(320);
        assertEquals(string(R.string.have_connected_with), state(call));
        // soundPool is a private field read by reflection, checked for the outgoing tone.
        SoundPool tone = ReflectionHelpers.getField(call, "soundPool");
        assertTrue(shadowOf(tone).wasResourcePlayed(R.raw.outgoing));
        // The global video-call flag is set during the call and cleared after it ends.
        assertTrue(GlobalConfig.getInstance().isVideoCall());

        chat.remoteAnswer();
        pass(32);
        assertEquals(string(R.string.In_the_call), state(call));
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        call.findViewById(R.id.root_layout).performClick(); // a tap hides the bars
        assertEquals(View.GONE, call.findViewById(R.id.fl_bottom_container).getVisibility());
        // A second tap brings the bars back, so the buttons below can be clicked.
        call.findViewById(R.id.root_layout).performClick();
        call.findViewById(R.id.qav_send_mute).performClick();
        call.findViewById(R.id.qav_send_handfree).performClick();
        // Mute sets the microphone mute, and hands-free turns off the speaker that was on once the
        // call was answered.
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.qav_send_hangup).performClick();
        pass(32);
        assertEquals(string(R.string.hang_up), state(call));
        assertEquals("20155 " + string(R.string.hang_up), endOf(c, request));
        assertFalse(GlobalConfig.getInstance().isVideoCall());
        // Ending the call undoes the mute and returns the audio mode to normal.
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void voiceCallEndsAsTheFarSideDoes() {
        onMainScreen(true);
        ListView list = openFramesTab();
        framesAsTimePasses();
        // Each case pairs a chat-manager method, called by reflection, with the expected code and
        // toast; a rejection and an answered call later hung up give the same result.
        String[][] cases = {
                {"remoteReject", "20151 " + string(R.string.call_3g_remind)},
                {"remoteBusy", "20153 " + string(R.string.The_other_is_on_the_phone_please)},
                {"remoteNoAnswer", "20156 " + string(R.string.did_not_answer)},
                {"remoteAnswer", "20151 " + string(R.string.call_3g_remind)}}; // then hangs up
        for (String[] farSide : cases) {
            // Each round dials again from the same list, and endOf destroys its screen before the
            // next round.
            Intent request = dial(list, R.id.btn_framelist_voice);
            ActivityController<VoiceCallActivity> c = Robolectric.buildActivity(VoiceCallActivity.class, request).setup();
            pass(32);
            assertEquals(string(R.string.have_connected_with), state(c.get()));
            ReflectionHelpers.callInstanceMethod(chat, farSide[0]);
            // An answered call is hung up by the far side only after the screen shows it as in the
            // call.
            if (farSide[0].equals("remoteAnswer")) {
                pass(32);
                assertEquals(string(R.string.In_the_call), state(c.get()));
                chat.remoteHangUp();
            }
            pass(32);
            // The method name is the assertion's message, so a failure names the far-side action.
            assertEquals(farSide[0], farSide[1], endOf(c, request));
        }

        // the back key asks first; yes hangs up
        List<CallState> far = new ArrayList<>();
        // Records every call state the manager reports, so the last one shows what the hang-up
        // sent.
        EMCallStateChangeListener observer = (s, e) -> far.add(s);
        chat.addCallStateChangeListener(observer);
        Intent request = dial(list, R.id.btn_framelist_voice);
        ActivityController<VoiceCallActivity> c = Robolectric.buildActivity(VoiceCallActivity.class, request).setup();
        pass(32);
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the dialog takes the focus, so the system cancels the key's release for the screen
        c.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0,
                KeyEvent.FLAG_CANCELED));
        assertEquals(string(R.string.toast_end_call), text(dialog(), R.id.dialog_title_content));
        // The back key only asks; the screen stays open until the dialog is confirmed.
        assertFalse(c.get().isFinishing());
        dialog().findViewById(R.id.dialog_btn_sure).performClick();
        pass(32);
        closed(c);
        // The last reported state is a disconnect, so confirming ended the call on the far side
        // too.
        assertEquals(CallState.DISCONNNECTED, far.get(far.size() - 1));
        chat.removeCallStateChangeListener(observer);
    }

    @Test
    public void anOfflineFrameIsNotCalledAgainOnceTheUserHasEnded() {
        onMainScreen(true);
        ListView list = openFramesTab();
        framesAsTimePasses();
        List<CallState> far = new ArrayList<>();
        EMCallStateChangeListener observer = (s, e) -> far.add(s);
        chat.addCallStateChangeListener(observer);
        // the screens call an offline frame again after 3 s: the video one is left by the back key meanwhile
        ActivityController<VideoWaitActivity> video =
                Robolectric.buildActivity(VideoWaitActivity.class, dial(list, R.id.btn_framelist_video)).setup();
        ShadowSurfaceView surface = Shadow.extract(video.get().findViewById(R.id.opposite_surface));
        surface.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        pass(32);
        // The frame is unavailable; 1100 ms later the 3 s redial is still pending when the user
        // leaves by the back key.
        chat.remoteUnavailable();
        pass(1100);
        video.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        video.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0,
                KeyEvent.FLAG_CANCELED));
        dialog().findViewById(R.id.dialog_btn_sure).performClick();
        closed(video);
        // States from the hang-up itself are cleared, and 2000 ms more takes looper time to 1104 +
        // 2000 = 3104 ms after the report, past the redial point, so any redial would add a state.
        far.clear();
        pass(2000);
        assertEquals(new ArrayList<>(), far);
        // and the voice one is hung up meanwhile
        ActivityController<VoiceCallActivity> voice =
                Robolectric.buildActivity(VoiceCallActivity.class, dial(list, R.id.btn_framelist_voice)).setup();
        pass(32);
        chat.remoteUnavailable();
        pass(1100);
        // The voice screen is left with its own hang-up button during the same 3 s window.
        voice.get().findViewById(R.id.qav_voice_send_hangup).performClick();
        far.clear();
        pass(2000);
        assertEquals(new ArrayList<>(), far);
        voice.pause().stop().destroy();
        chat.removeCallStateChangeListener(observer);
    }

    @Test
    public void callPlacedWhileTheChatLoginIsGone() throws InterruptedException {
        onMainScreen(true);
        ListView list = openFramesTab();
        // The chat login made for the main screen must have completed, or the logout below would
        // undo nothing.
        idleUntil(() -> chat.getCurrentUser() != null);
        framesAsTimePasses();
        chat.logout();
        // With the chat logged out, the call screen finishes at once, as closed requires, and the
        // app logs back in as "a" followed by the user id.
        closed(Robolectric.buildActivity(VoiceCallActivity.class, dial(list, R.id.btn_framelist_voice)).setup());
        passUntil(() -> ("a" + userId).equals(chat.getCurrentUser()));

        chat.logout();
        ActivityController<VideoWaitActivity> video =
                Robolectric.buildActivity(VideoWaitActivity.class, dial(list, R.id.btn_framelist_video)).setup();
        ShadowSurfaceView far = Shadow.extract(video.get().findViewById(R.id.opposite_surface));
        // The video screen only places the call once its far surface is sized, so the logout is
        // met only then.
        far.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        closed(video);
        passUntil(() -> ("a" + userId).equals(chat.getCurrentUser()));
    }

    /** The frame calls in; the chat service's broadcast reaches the app's call receiver. */
    private ActivityController<? extends Activity> ring(String type) {
        // the phone's default ringtone, as a device has one
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The caller's chat name is "f" followed by the frame id, and the type decides which
        // screen is started.
        chat.remoteCall("f" + frameId, type);
        pass(16);
        // The call receiver starts the screen from the application context, so the intent is read
        // from the application's shadow rather than main's.
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(in.getBooleanExtra("isComingCall", false));
        assertEquals("f" + frameId, in.getStringExtra("VIDEOID"));
        Class<? extends Activity> screen = type.equals("video") ? VideoWaitActivity.class : VoiceCallActivity.class;
        assertEquals(screen.getName(), in.getComponent().getClassName());
        // Built with that intent, so its isComingCall extra puts the screen in the answering
        // state.
        return Robolectric.buildActivity(screen, in).setup();
    }

    @Test
    public void incomingVideoCallAnswered() throws InterruptedException {
        onMainScreen(true);
        framesAsTimePasses();
        ActivityController<? extends Activity> c = ring("video");
        Activity call = c.get();
        assertTrue(GlobalConfig.getInstance().isVideoCall());
        // The remark appears only after looper time moves; with the choreographer paused, the wait
        // has to advance it in frame steps.
        passUntil(() -> "100200".equals(text(call.getWindow().getDecorView(), R.id.tv_remark)));
        // Ringing switches the audio mode to ringtone, using the default ringtone registered in
        // ring.
        assertEquals(AudioManager.MODE_RINGTONE,
                ((AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE)).getMode());

        call.findViewById(R.id.qav_receive_hangon).performClick();
        dialog().findViewById(R.id.dialog_btn_sure).performClick(); // on mobile data
        pass(32);
        assertEquals(string(R.string.In_the_call), state(call));
        // Once answered, the local camera view is shown.
        assertEquals(View.VISIBLE, call.findViewById(R.id.local_surface).getVisibility());
        chat.remoteHangUp();
        pass(1100);
        assertEquals(20151, closed(c));
        // The global video-call flag is cleared once the call ends.
        assertFalse(GlobalConfig.getInstance().isVideoCall());
    }

    @Test
    public void incomingVoiceCallRefusedOrGivenUp() {
        onMainScreen(true);
        framesAsTimePasses();
        ActivityController<? extends Activity> c = ring("voice");
        // Refusing ends the call, and the screen closes a second later.
        c.get().findViewById(R.id.qav_voice_receive_refuse).performClick();
        pass(1100);
        assertEquals(20155, closed(c));

        // A second incoming call reuses c; the first screen was already destroyed by closed.
        c = ring("voice");
        chat.remoteNoAnswer(); // the caller gives up
        pass(32);
        // The give-up shows on the screen before it closes.
        assertEquals(string(R.string.The_other_party_did_not_answer_new), state(c.get()));
        pass(1100);
        assertEquals(20154, closed(c));
    }
}
