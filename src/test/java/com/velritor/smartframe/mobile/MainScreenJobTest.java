/*
 * Drives the logged-in main screen under Robolectric against the stub API. Each test calls
 * mainScreen, which logs a fresh user in through the login screen, records the user's id in userId
 * and builds a new MainActivity to act on. The tests cover the chat login and which fragment each
 * tab shows, the "+" menu's three share screens and the results they return, the first-run hints
 * kept in preferences, the back key closing the menu or leaving the app, and the toast for each
 * call outcome. idleFor moves the paused main looper's clock forward, while idleUntil polls for
 * work finished on worker threads.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.SharePictureActivity;
import com.velritor.smartframe.mobile.activity.ShareVideoActivity;
import com.velritor.smartframe.mobile.activity.ShareVoiceActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.fragment.FrameFragment;
import com.velritor.smartframe.mobile.fragment.MoreFragment;
import com.velritor.smartframe.mobile.fragment.MyFragment;
import com.velritor.smartframe.mobile.fragment.ShareFragment;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.stub.LoopbackGuard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J9: the main screen, its tabs, the "+" menu, the first-run hints, leaving, and call results. */
public class MainScreenJobTest extends JobTestBase {

    /**
     * Set by mainScreen from the stub's record of the logged-in user, so it is only valid after
     * mainScreen has run in the same test; later steps use it to link frames and to name the chat
     * user.
     */
    private long userId;

    /**
     * Ends any chat session before logging in, then records the user's id and builds a fresh main
     * screen; the chat login that screen starts runs asynchronously.
     */
    private MainActivity mainScreen() {
        EMChatManager.getInstance().logout();
        loggedIn("13800000001", "secret1");
        userId = api.user("13800000001").id;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then, so delayed posts
     * such as the menu animation, the hint timers and the two-second back window fire without real
     * waiting.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each poll advances the looper clock by 100 ms before checking, so delayed UI work keeps
     * moving while worker-thread replies arrive; it fails through idleUntil's 15-second limit if
     * the view never becomes visible.
     */
    private static void awaitShown(Activity a, int id) {
        idleUntil(() -> {
            idleFor(100);
            return a.findViewById(id).getVisibility() == View.VISIBLE;
        });
    }

    /**
     * Reads a flag from the "global_preference" store, where the app keeps its hint and network
     * flags.
     */
    private boolean prefTrue(String key) {
        return PreferenceHelper.readBoolean(context, "global_preference", key);
    }

    /**
     * Sends only the ACTION_DOWN half of a back key press; every back step in the tests relies on
     * the screen reacting to key down.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private FragmentTabHost tabs(MainActivity main) {
        return main.findViewById(android.R.id.tabhost);
    }

    @Test
    public void mainScreenLogsInToChatAndShowsFourTabsAroundTheGap() {
        MainActivity main = mainScreen();
        // The chat user name is the app's user id prefixed with "a", e.g. id 5 gives "a5"; the
        // wait covers the asynchronous chat login.
        idleUntil(() -> ("a" + userId).equals(EMChatManager.getInstance().getCurrentUser()));
        // Slot 2 is null because that index is the blank gap tab, which the loop never visits.
        Class<?>[] shown = {ShareFragment.class, FrameFragment.class, null, MyFragment.class, MoreFragment.class};
        assertEquals(" ", string(main.titleArray[2])); // the gap under the "+" button: a blank tab no one can pick
        // Tab 0 is visited last, so it is checked after switching back to it rather than only as
        // the starting tab.
        for (int i : new int[]{1, 3, 4, 0}) {
            tabs(main).setCurrentTab(i);
            idleFor(100);
            assertEquals(shown[i], main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
            assertEquals(string(main.titleArray[i]), tabs(main).getCurrentTabTag());
        }
    }

    @Test
    public void plusMenuOpensTheThreeShareScreens() {
        MainActivity main = mainScreen();
        View menu = main.findViewById(R.id.menu_layout);
        int[] items = {R.id.iv_pic, R.id.iv_voice, R.id.iv_video};
        Class<?>[] screens = {SharePictureActivity.class, ShareVoiceActivity.class, ShareVideoActivity.class};
        // Each round taps "+" again, because picking an item and receiving its result leave the
        // menu hidden.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.iv_menu).performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            main.findViewById(items[i]).performClick();
            idleFor(500);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            // All three share screens are started with request code 0.
            assertEquals(0, started.requestCode);
            // A RESULT_OK answer must leave the menu INVISIBLE, not GONE.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
            assertEquals(View.INVISIBLE, menu.getVisibility());
        }
        // a share screen closed from outside (a push reopening this singleTask screen) answers RESULT_CANCELED
        main.findViewById(R.id.iv_menu).performClick();
        main.findViewById(R.id.iv_pic).performClick();
        idleFor(500);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // After a cancelled result the picture item must carry no animation left over from the
        // menu.
        assertNull(main.findViewById(R.id.iv_pic).getAnimation());
    }

    @Test
    public void firstRunHintsShowOnceAndAreRemembered() {
        MainActivity main = mainScreen();
        // Linking a frame to this user is the setup before the main hint is expected to appear.
        api.frameAddsUser(api.addFrame("1001", "奶奶"), userId);
        awaitShown(main, R.id.guidance_main);
        main.findViewById(R.id.guidance_main).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.guidance_main).getVisibility());
        tabs(main).setCurrentTab(1);
        awaitShown(main, R.id.guidance_frame);
        main.findViewById(R.id.guidance_frame_img).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.guidance_frame).getVisibility());
        // Both flags are stored as the two hints are dismissed.
        assertTrue(prefTrue("isGuidanceMain") && prefTrue("isGuidanceFrame"));

        // A second main screen reads those stored flags: once its empty history layout shows, and
        // one more second has passed, the main hint must still be hidden.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitShown(again, R.id.layout_empty); // the history has loaded, after which the hint would show
        idleFor(1000);
        assertEquals(View.GONE, again.findViewById(R.id.guidance_main).getVisibility());
    }

    @Test
    public void backClosesTheMenuAndTwoPressesWithinTwoSecondsLeave() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.iv_menu).performClick();
        back(main);
        // Gives the menu's closing half a second before its visibility is checked.
        idleFor(500);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.menu_layout).getVisibility());

        // Counted here so the two "press again" toasts below add exactly two: one now, and one
        // after the two-second window lapses.
        int toasts = ShadowToast.shownToastCount();
        back(main);
        assertEquals(string(R.string.toast_double_back_logout), ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        back(main); // the first press has expired: this is a first press again
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // The flag is set false in memory only; after leaving, the stored "net3GStatus" reads
        // true, so the exit path writes it back.
        GlobalConfig.getInstance().setNet3GStatus(false);
        // The app ends its process with System.exit(0); a SecurityManager whose checkExit throws
        // turns that into an exception the test can catch, and the previous manager is put back in
        // finally.
        SecurityManager guard = System.getSecurityManager();
        System.setSecurityManager(new LoopbackGuard() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            fail("the app did not end its process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(guard);
        }
        // The activity is finished before the process exit is attempted.
        assertTrue(main.isFinishing());
        assertTrue(prefTrue("net3GStatus"));
    }

    @Test
    public void endedCallsToastTheirOutcome() {
        MainActivity main = mainScreen();
        // Wi-Fi is made the active network so the voice call below starts without a mobile-data
        // prompt.
        ShareHistoryJobTest.network(context, ConnectivityManager.TYPE_WIFI);
        api.frameAddsUser(api.addFrame("1001", "奶奶"), userId);
        tabs(main).setCurrentTab(1);
        // The frame list loads over HTTP, so the voice button exists only once the reply has been
        // applied.
        idleUntil(() -> main.findViewById(R.id.btn_framelist_voice) != null);
        main.findViewById(R.id.btn_framelist_voice).performClick();
        IntentForResult call = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VoiceCallActivity.class.getName(), call.intent.getComponent().getClassName());
        // Voice calls are started with request code 20160, the code under which the results below
        // are delivered.
        assertEquals(20160, call.requestCode);

        // the codes no call test brings back (FrameCallJobTest: 20151, 20153, 20155, 20156)
        int[][] codes = {{20152, R.string.Connection_failure}, {20154, R.string.The_other_party_did_not_answer_new}};
        for (int[] code : codes) {
            // Each result is delivered to the same request with an endCall extra, and its toast is
            // shown synchronously inside receiveResult.
            shadowOf(main).receiveResult(call.intent, Activity.RESULT_OK, new Intent().putExtra("endCall", code[0]));
            assertEquals(string(code[1]), ShadowToast.getTextOfLatestToast());
        }
        // A result without an endCall extra is treated as the user hanging up.
        shadowOf(main).receiveResult(call.intent, Activity.RESULT_OK, new Intent()); // no code: hung up
        assertEquals(string(R.string.hang_up), ShadowToast.getTextOfLatestToast());
    }
}
