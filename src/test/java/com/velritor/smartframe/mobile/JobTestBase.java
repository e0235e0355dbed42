package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.velritor.smartframe.mobile.activity.LoginActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.stub.ApiStub;
import com.velritor.smartframe.stub.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the job tests: the stand-in servers, a fresh app state, the app shown as the
 * foreground task, and a main looper that is run while the app's requests are on the wire.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected ApiStub api;
    protected Context context;

    @Before
    public void setUpHost() throws Exception {
        // The servers are shared by every test in this JVM; reset clears the users, frames, shares
        // and refusals an earlier test left.
        api = StubServers.api();
        api.reset();
        context = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        // Reports external storage as mounted, so the app's storage checks find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Done before any activity is built, so screens created in the test already find the app
        // on top.
        showAsForeground(context);
        // The app's singletons outlive a test in this JVM; each test starts from a fresh install.
        Constructor<GlobalConfig> c = GlobalConfig.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = GlobalConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A new instance made through the private constructor replaces the old one, so no user
        // model or switch setting carries over.
        instance.set(null, c.newInstance());
        // Empties the shared upload manager's queue left by an earlier test.
        UploadFileManager.getInstance().clear();
        // xUtils keeps GET answers and their expiry in statics, which a new process starts without.
        ((Map<?, ?>) staticField(HttpHandler.class, "CACHE").get(null)).clear();
        // 60 * 1000 = 60000 ms, a one-minute default expiry, so a test that changed it does not
        // shape the next.
        staticField(HttpUtils.class, "defaultExpiry").setLong(null, 60 * 1000);
    }

    /** The app sends its Authorization header, passwords and personal data only over TLS. */
    @After
    public void noPlainHttpCalls() {
        // Runs after every test; any request sent over plain http fails the test and lists the
        // calls.
        assertEquals(Collections.emptyList(), api.plainCalls());
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The recent-task list the system keeps, with the app on top, as when it is in front. */
    public static void showAsForeground(Context context) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // The package comes from the context; the class is the bare name "StartUpActivity", as
        // given.
        task.baseIntent = new Intent().setComponent(new ComponentName(context, "StartUpActivity"));
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Collections.singletonList(task));
    }

    /** Runs the main looper until the condition holds; the app's HTTP runs on worker threads. */
    public static void idleUntil(BooleanSupplier done) {
        // A wall-clock limit, not the looper's clock, because the worker threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the main-thread work the workers have posted so far, which is where the app's
            // callbacks land.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // A 10 ms pause lets the worker threads progress without a busy spin.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next toast and answers its text. */
    public static String awaitToast() {
        // The count is taken first, so a toast shown earlier cannot satisfy the wait.
        int before = ShadowToast.shownToastCount();
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and waits for the toast it shows, at once or after a request; answers its text. */
    public static String toastOf(View clicked) {
        // Counted before the click, so a toast the click shows at once is seen as well as one
        // after a request.
        int before = ShadowToast.shownToastCount();
        clicked.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs what the click posted, such as the dialog's dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the app's common dialog shown last. */
    public static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_content)).getText().toString();
    }

    /** The main screen with a bottom tab chosen, as a tap on it does (Robolectric keeps tabs out of the TabWidget). */
    protected MainActivity mainOnTab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Sets up the activity the given one started last; it must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the intent off the started list; with none started it is null and the next
        // line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        // The id may name a container around the field; the first EditText inside it, depth first,
        // is used. If there is none, setText throws.
        EditText edit = v instanceof EditText ? (EditText) v : findEdit(v);
        edit.setText(text);
    }

    /**
     * Depth first, in child order; null when the subtree holds no EditText.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public String string(int id, Object... args) {
        return context.getString(id, args);
    }

    /** A user registered at the stand-in and logged in through the app's own login screen. */
    protected void loggedIn(String tel, String pwd) {
        // The user is stored with the MD5 of the password, the form the password checks compare.
        api.addUser(tel, StringUtils.getMD5(pwd));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("key_to_login", 1)).setup().get();
        type(login.getWindow().getDecorView(), R.id.edit_phone, tel);
        type(login.getWindow().getDecorView(), R.id.edit_pwd, pwd);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes only after the login answer; a refused login ends in the 15 s
        // timeout.
        idleUntil(login::isFinishing);
    }
}
