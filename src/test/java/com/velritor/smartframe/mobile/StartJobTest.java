/*
 * Checks where the splash screen goes after its delay, depending on the saved login: none, one
 * dated 15 or 16 days back, or one whose date was removed. Each test seeds state through the base
 * class's loggedIn and PreferenceHelper, runs the splash through startAfterSplash, and compares
 * the class of the activity it started. The stale cases also check that GlobalConfig no longer
 * holds a user.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velritor.smartframe.mobile.activity.GuideActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.StartUpActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** J1: the splash decides between the guide and the main screen from the saved login. */
public class StartJobTest extends JobTestBase {

    private Intent startAfterSplash() {
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Advancing the paused main looper by 2000 ms runs the tasks the splash posted with delays
        // up to that; without it, a delayed start would not have happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(splash).getNextStartedActivity();
    }

    private void loginDaysAgo(int days) {
        loggedIn("13800000001", "secret1");
        // The long literal keeps days times 86400000 from overflowing int past 24 days. For 16
        // days the offset is 1,382,400,000 ms, and that day is stored as yyyyMMdd in the default
        // time zone.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - days * 86400000L));
        PreferenceHelper.write(context, "global_preference", "user_preference_time", day);
    }

    @Test
    public void freshInstallOpensGuide() {
        assertEquals(GuideActivity.class.getName(), startAfterSplash().getComponent().getClassName());
    }

    @Test
    public void recentLoginOpensMainScreen() {
        loginDaysAgo(15);
        assertEquals(MainActivity.class.getName(), startAfterSplash().getComponent().getClassName());
    }

    @Test
    public void loginOlderThanFifteenDaysIsForgotten() {
        loginDaysAgo(16);
        assertEquals(GuideActivity.class.getName(), startAfterSplash().getComponent().getClassName());
        assertNull(GlobalConfig.getInstance().getUserModel());
    }

    @Test
    public void loginWithoutADayIsForgotten() {
        loggedIn("13800000001", "secret1");
        PreferenceHelper.remove(context, "global_preference", "user_preference_time");
        assertEquals(GuideActivity.class.getName(), startAfterSplash().getComponent().getClassName());
        assertNull(GlobalConfig.getInstance().getUserModel());
    }
}
