/*
 * Walks the app one activity at a time inside a single Robolectric test, using the main looper's
 * shadow to control time. The loop holds one current activity: it settles the looper, records that
 * activity, advances two seconds, builds and starts each service the activity queued, then
 * replaces it with the activity it started next. Setup must come before the first activity is
 * built, because the launcher reads that state during setup(). The loop ends as soon as an
 * activity has started no further activity, and the PNGs are numbered from 1 in the order the
 * screens came.
 */
package com.velritor.smartframe.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velritor.smartframe.mobile.activity.StartUpActivity;
import com.velritor.smartframe.stub.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part only. Runs the stand-ins, launches the launcher activity, lets the
 * splash pass, then follows the activities (and runs the services) the app starts, printing each
 * screen's texts and saving a picture of it under target/screens/. Run: mvn -B test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        StubServers.start();
        // The override and the mounted storage state are both set before any activity exists, so
        // every screen, the launcher included, sees them when it is created.
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobTestBase.showAsForeground(RuntimeEnvironment.getApplication());
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
            // Advancing the clock by 2000 ms lets delayed tasks the screen posted run, so the
            // service and activity intents it queues are there when they are collected just below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Intent service;
            // Drains the queue of started services: each is built from its component's class name
            // with the same intent, created, and sent one start command with start id 1.
            while ((service = shadowOf(screen).getNextStartedService()) != null) {
                Class<? extends Service> c = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(c, service).create().startCommand(0, 1);
                System.out.println("service: " + c.getName());
            }
            // Only the next queued activity intent is taken; if there is none, screen becomes null
            // and the loop's condition ends it.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity a, File png) throws Exception {
        View decor = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(decor, texts);
        System.out.println("screen: " + a.getClass().getName() + " " + texts);
        // The bitmap takes the decor view's laid-out size, which under the class's qualifiers
        // (360×640 dp at xhdpi, scale 2) is 720×1280 px.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png);
    }

    /**
     * Depth-first in child order; a view that isn't shown cuts off its whole subtree, and
     * TextViews (buttons and edit fields included) with empty text are skipped.
     */
    private static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
