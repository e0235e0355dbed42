/*
 * Robolectric tests that drive the app's screens for sharing pictures, voice and video to a frame,
 * and its background upload queue, then check what the `api` object recorded and what is left in
 * the local database. Setup logs a user in, links one frame, reports a connected Wi-Fi network,
 * serves twelve JPEG paths through a media-store provider, registers a camera and shows
 * MainActivity. The helpers `open` and `child` follow each started intent into a real activity and
 * feed its result back to the parent. The helpers `waitFor` and `idleUntil` advance the main
 * looper until the expected state appears. `MediaRows.paths` and `Recorder.micBusy` are static, so
 * they outlive a test instance and are reset or set by the tests.
 */
package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.velritor.smartframe.mobile.activity.GalleryPictureActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.MyCameraActivity;
import com.velritor.smartframe.mobile.activity.PhotoWallActivity;
import com.velritor.smartframe.mobile.activity.SelectFrameActivity;
import com.velritor.smartframe.mobile.activity.SharePictureActivity;
import com.velritor.smartframe.mobile.activity.ShareVideoActivity;
import com.velritor.smartframe.mobile.activity.ShareVoiceActivity;
import com.velritor.smartframe.mobile.activity.ShowVideoActivity;
import com.velritor.smartframe.mobile.activity.UploadListActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.recordvoice.MediaRecordFunc;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.velritor.smartframe.mobile.view.camera.CameraContainer;
import com.velritor.smartframe.mobile.view.pb.RoundCornerProgressBar;
import com.velritor.smartframe.stub.ApiStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** J13-J16: sharing pictures, voice and video from the main screen, and the upload queue. */
public class ShareJobTest extends JobTestBase {

    /** The phone's media store: one row per picture, as the system's provider answers. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share one list; setup
         * clears it because the list would otherwise keep earlier tests' paths.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the DATA column, and projection, selection and order are
            // ignored, so every query the app makes gets all paths in list order: row 3 is always
            // `paths.get(3)`.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String p : paths) c.addRow(new Object[]{p});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI, and delete and update report zero rows,
            // so `paths` only changes through the test.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's recorder: start fails while the mic is busy (and leaves it unusable); stop fails before any sound. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static because a shadow is created for each MediaRecorder the app builds; a test sets
         * this before the app creates its recorder.
         */
        static boolean micBusy;
        /**
         * Set by each start, so a recorder whose start threw keeps refusing prepare, and recording
         * again needs a new MediaRecorder.
         */
        private boolean failed;

        @Implementation
        protected void prepare() {
            if (failed) throw new IllegalStateException("prepare in error state");
            super.prepare();
        }

        @Implementation
        protected void start() {
            failed = micBusy;
            if (failed) throw new RuntimeException("start failed");
            super.start();
        }

        @Implementation
        protected void stop() {
            // A stop only succeeds once the output file exists on disk; tests write that file
            // themselves, so a stop with no file written throws as a real recorder does with no
            // sound captured.
            if (!new File(getOutputPath()).exists()) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    /**
     * `frameId` is checked later against the share's `frameIds` string, and `userId` links this
     * user to that frame.
     */
    private long userId, frameId;
    private MainActivity main;
    /**
     * Shadow of every MediaPlayer created during the test, filled by the create listener in setup
     * and searched by `played`.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Logged in on Wi-Fi with one friend frame, twelve pictures and a camera; the main screen shown. */
    @Before
    public void mainScreen() throws Exception {
        loggedIn("13800000002", "secret2");
        userId = api.user("13800000002").id;
        // The frame's name "100001" is what `chooseFrame` expects the share screen to show once
        // the frame is picked.
        frameId = api.addFrame("100001", "客厅");
        api.frameAddsUser(frameId, userId);
        // ConnectivityManager now reports a connected Wi-Fi network, so any network check the app
        // makes before uploading sees a connection of that type.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MediaRows.paths.clear();
        // Twelve 40x30 JPEGs named p0 to p11 under external storage; twelve is more than the
        // nine-picture limit that `pictureShareRules` runs into.
        for (int i = 0; i < 12; i++) MediaRows.paths.add(write("DCIM/p" + i + ".jpg", null));
        // Registered under MediaStore.AUTHORITY so the app's media-store image queries are
        // answered by MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // One camcorder profile for camera 0 at quality 1, so video recording on the camera screen
        // finds a profile to configure the recorder with.
        ShadowCamcorderProfile.addProfile(0, 1, ShadowCamcorderProfile.createProfile(30, 1, 2, 3, 30, 3000000, 320, 240, 3, 64000, 1, 8000));
        // Every media source reports a 3000 ms duration; the long-voice test overrides this with
        // 60000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup() runs the activity through create, start and resume, so its views are laid out
        // before any click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps an item of the main screen's arc menu and runs the screen it opens. */
    private <T extends Activity> T open(int item, Class<T> cls) {
        // Opens the arc menu first; 500 ms of looper time then lets any delayed work posted by the
        // click run before a menu item is tapped.
        main.findViewById(R.id.iv_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Takes the intent the main screen started, so exactly this tap must have started one
        // activity; the class check makes a wrong target fail here.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Built from the started intent so the new screen sees the extras the main screen put in
        // it.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Runs the screen the parent started, lets drive use it, and hands its result back. */
    private <T extends Activity> T child(Activity parent, Class<T> cls, Consumer<T> drive) {
        // The caller must have just made the parent start an activity; otherwise the next started
        // intent belongs to something else.
        Intent started = shadowOf(parent).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        T c = Robolectric.buildActivity(cls, started).setup().get();
        drive.accept(c);
        // Waits for the child to finish itself, as its own confirm or back button would do;
        // `drive` must lead it there.
        idleUntil(c::isFinishing);
        // Hands the child's result code and data to the parent's onActivityResult, matched by the
        // started intent's request code, which the test harness does not do on its own.
        shadowOf(parent).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return c;
    }

    private void chooseFrame(Activity share) {
        share.findViewById(R.id.ll_select_frame).performClick();
        child(share, SelectFrameActivity.class, select -> {
            ListView list = select.findViewById(R.id.lv_select_frame);
            // The frame list fills after an asynchronous fetch, so the clock runs until its first
            // row is laid out.
            waitFor(() -> list.getChildCount() > 0);
            list.getChildAt(0).findViewById(R.id.cb_select_frame).performClick();
            select.findViewById(R.id.topbar_right_tv).performClick();
        });
        // The share screen now shows the picked frame's name, which proves the result came back
        // through `child`.
        assertEquals("100001", text(share.getWindow().getDecorView(), R.id.tv_select_frame));
    }

    /** The add tile's album choice: picks the given rows of the photo wall. */
    private void fromAlbum(SharePictureActivity share, int... rows) {
        GridView grid = share.findViewById(R.id.main_gridView);
        // The add tile is always the grid's last position, after any pictures already chosen.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // The dialog's first choice opens the photo wall; its second choice opens the camera, as
        // in `sharePictures`.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_select1).performClick();
        child(share, PhotoWallActivity.class, wall -> {
            GridView photos = wall.findViewById(R.id.photo_wall_grid);
            // Position and id are both the row index, which is also the index in
            // `MediaRows.paths`.
            for (int r : rows) photos.performItemClick(null, r, r);
            wall.findViewById(R.id.topbar_right_tv).performClick();
        });
    }

    private void send(Activity share) {
        // The top bar's right button sends; the screen must then finish with RESULT_OK.
        share.findViewById(R.id.topbar_right_tv).performClick();
        idleUntil(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
    }

    /** The only share the upload stand-in has recorded, once all its files are in. */
    private ApiStub.Share uploaded() {
        // Requires exactly one recorded share and waits for its complete flag, so a second share
        // going out would keep this waiting.
        idleUntil(() -> api.shares().size() == 1 && api.shares().get(0).complete);
        return api.shares().get(0);
    }

    /** A file as the camera, recorder or album left it (a picture when data is null). */
    private static String write(String name, byte[] data) throws Exception {
        // Absolute names, such as recorder output paths, are used as they are; relative names go
        // under external storage.
        File f = name.startsWith("/") ? new File(name) : new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // With no data the file is a real 40x30 JPEG at quality 90, so code that decodes it as
            // a bitmap succeeds; otherwise the raw bytes are written.
            if (data == null) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write(data);
        }
        return f.getPath();
    }

    /** A finger on the view: clicks only while the view is clickable. */
    private static void tap(View v) {
        // Unlike performClick, this goes through touch dispatch, so a disabled or unclickable view
        // ignores it and touch listeners run; both events share one time stamp at point (1,1).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // View posts its click on ACTION_UP, so the looper must run for the click handler to fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and its clock (frames, layout) until the condition holds. */
    private static void waitFor(BooleanSupplier done) {
        idleUntil(() -> {
            // Each poll moves the clock 20 ms, which lets delayed posts and frame callbacks run,
            // unlike a plain idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    /** A media player of the app has started on the file (and may have reached its end). */
    private boolean played(String path) {
        // The player must hold exactly this path as its source; PLAYBACK_COMPLETED also counts,
        // because a 3000 ms clip may end before the check runs.
        return players.stream().anyMatch(p -> p.getDataSource() != null && p.getDataSource().equals(DataSource.toDataSource(path))
                && (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED));
    }

    /** The toast the action shows at once. */
    private static String toastAfter(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        // Exactly one new toast must appear during the action; none or two fail the assertion.
        assertEquals(before + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** The camera screen once its preview surface is there. */
    private static void preview(MyCameraActivity cam) {
        // The preview SurfaceView is the container's first child; a surface change of 480 by 640
        // is sent to its holder callbacks, as a real surface would do after layout.
        SurfaceView sv = (SurfaceView) ((ViewGroup) cam.findViewById(R.id.container)).getChildAt(0);
        shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
    }

    private static List<?> rows(Class<?> table) {
        try {
            // Opens the user's database through GlobalConfig's DAO config; findAll may give null
            // for an empty table, which becomes an empty list so `isEmpty` and `size` checks work.
            List<?> l = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig()).findAll(table);
            return l == null ? new ArrayList<>() : l;
        } catch (DbException e) {
            // A database error fails the test instead of being treated as an empty table.
            throw new AssertionError(e);
        }
    }

    @Test
    public void sharePictures() throws Exception {
        SharePictureActivity share = open(R.id.iv_pic, SharePictureActivity.class);
        chooseFrame(share);
        // Two album pictures plus the add tile make three grid positions, so the add tile is now
        // at position 2.
        fromAlbum(share, 0, 2);
        GridView grid = share.findViewById(R.id.main_gridView);
        grid.performItemClick(null, 2, 2);
        // The second dialog choice goes to the camera screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_select2).performClick();
        child(share, MyCameraActivity.class, cam -> {
            preview(cam);
            // The shutter only works through `tap` once `preview` has sent the surface change.
            tap(cam.findViewById(R.id.btn_shutter_camera));
        });
        // Four positions: the two album pictures, the camera picture and the add tile.
        assertEquals(4, grid.getCount());
        // Position 2 is now the camera picture; the gallery screen's top-bar button removes it,
        // leaving two pictures and the tile.
        grid.performItemClick(null, 2, 2);
        child(share, GalleryPictureActivity.class, g -> g.findViewById(R.id.topbar_right_tv).performClick());
        assertEquals(3, grid.getCount());
        type(share.getWindow().getDecorView(), R.id.add_pic_remark, "周末");
        send(share);
        ApiStub.Share sh = uploaded();
        // Type 0 is a picture share; the voice and video tests expect 1 and 2.
        assertEquals(0, sh.type);
        assertEquals("周末", sh.remark);
        // A single frame gives `frameIds` as just that id's digits.
        assertEquals(frameId + "", sh.frameIds);
        // Two files, not three: the camera picture removed in the gallery is not uploaded.
        assertEquals(2, sh.files.size());
        assertTrue(sh.files.get(0)[0].endsWith(".jpg") && sh.files.get(1)[0].endsWith(".jpg"));
        // Once the share is complete, both the file rows and the share rows are cleared from the
        // local queue.
        idleUntil(() -> rows(UploadFile.class).isEmpty() && rows(UploadListModel.class).isEmpty());
    }

    @Test
    public void aPictureNamedWithoutExtensionIsSent() throws Exception {
        // Row 3 now points to a picture file whose name has no extension.
        MediaRows.paths.set(3, write("DCIM/p3", null));
        SharePictureActivity share = open(R.id.iv_pic, SharePictureActivity.class);
        chooseFrame(share);
        fromAlbum(share, 3);
        send(share);
        // The share still goes out with its one file.
        assertEquals(1, uploaded().files.size());
        assertEquals(36, uploaded().files.get(0)[0].length()); // the random key alone
    }

    @Test
    public void pictureShareRules() {
        SharePictureActivity share = open(R.id.iv_pic, SharePictureActivity.class);
        // Sending before any frame is chosen is refused with a toast.
        assertEquals(string(R.string.share_voice_select_frame), toastAfter(share.findViewById(R.id.topbar_right_tv)::performClick));
        share.findViewById(R.id.ll_select_frame).performClick();
        child(share, SelectFrameActivity.class, select -> {
            ListView list = select.findViewById(R.id.lv_select_frame);
            waitFor(() -> list.getChildCount() > 0);
            list.getChildAt(0).findViewById(R.id.cb_select_frame).performClick();
            // A second tap unticks the only frame, so confirming with nothing chosen is refused.
            list.getChildAt(0).findViewById(R.id.cb_select_frame).performClick();
            assertEquals(string(R.string.toast_choose_jiabao), toastAfter(select.findViewById(R.id.topbar_right_tv)::performClick));
            // Finishing by hand lets `child` return; the share screen gets the default canceled
            // result and keeps no frame.
            select.finish();
        });
        chooseFrame(share);
        // With a frame but no pictures, sending is refused.
        assertEquals(string(R.string.toast_choose_min_img), toastAfter(share.findViewById(R.id.topbar_right_tv)::performClick));
        // nine at most: the tenth tap is refused, and the add tile goes
        GridView grid = share.findViewById(R.id.main_gridView);
        // With no pictures chosen, position 0 is the add tile.
        grid.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_select1).performClick();
        child(share, PhotoWallActivity.class, wall -> {
            GridView photos = wall.findViewById(R.id.photo_wall_grid);
            for (int r = 0; r < 9; r++) photos.performItemClick(null, r, r);
            // After nine picks the tenth row gives a toast with the limit 9 in it.
            assertEquals(string(R.string.toast_choose_max_img, 9), toastAfter(() -> photos.performItemClick(null, 9, 9)));
            wall.findViewById(R.id.topbar_right_tv).performClick();
        });
        // Nine pictures and no add tile: the count is 9, not 10.
        assertEquals(9, grid.getCount());
        // Position 8 is a picture, so tapping it opens the gallery rather than the add dialog.
        grid.performItemClick(null, 8, 8);
        assertEquals(GalleryPictureActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFrameListShowsWhenItsRetryFindsFrames() {
        // This user is linked to no frame, so the list first comes back empty.
        loggedIn("13800000003", "secret3"); // a user with no frame yet
        SelectFrameActivity select = Robolectric.buildActivity(SelectFrameActivity.class,
                new Intent(context, SelectFrameActivity.class).putExtra("comefrom", "fromPicture")).setup().get();
        View empty = select.findViewById(R.id.layout_empty);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // The user is linked to the frame after the empty view shows, so only the retry can find
        // it.
        api.frameAddsUser(frameId, api.user("13800000003").id);
        // The empty layout's button, id btn_login, reloads the frame list.
        select.findViewById(R.id.btn_login).performClick();
        ListView list = select.findViewById(R.id.lv_select_frame);
        // One frame arrives; the list must then replace the empty layout.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void shareVoice() throws Exception {
        ShareVoiceActivity share = open(R.id.iv_voice, ShareVoiceActivity.class);
        chooseFrame(share);
        // Starts recording; the recorder sits in MediaRecordFunc's singleton and is read by
        // reflection to learn its output path.
        share.findViewById(R.id.btn_record_voice).performClick();
        // the sound the recorder writes to its output file
        MediaRecorder recorder = ReflectionHelpers.getField(MediaRecordFunc.getInstance(), "mMediaRecorder");
        // 1600 bytes on disk act as the recorded sound, so stopping and playing find a file.
        String path = write(shadowOf(recorder).getOutputPath(), new byte[1600]);
        // 3200 ms on the clock shows "00:03": the timer counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertEquals("00:03", text(share.getWindow().getDecorView(), R.id.tv_record_time));
        share.findViewById(R.id.btn_record_voice).performClick();
        // Plays the recording back; the match in `played` is on the same path that was written.
        share.findViewById(R.id.btn_play_voice).performClick();
        idleUntil(() -> played(path));
        type(share.getWindow().getDecorView(), R.id.add_voice_remark, "晚安");
        send(share);
        ApiStub.Share sh = uploaded();
        assertEquals(1, sh.type);
        // The length sent is 3 seconds, matching the timer shown.
        assertEquals(3, sh.longTime);
        assertEquals("晚安", sh.remark);
        assertEquals(1, sh.files.size());
        assertTrue(sh.files.get(0)[0].endsWith(".amr"));
    }

    /** Recording works again after the mic was busy, and a stop right after the start ends it. */
    @Test
    @Config(shadows = Recorder.class)
    public void recordingAfterRecorderErrors() throws Exception {
        ShareVoiceActivity share = open(R.id.iv_voice, ShareVoiceActivity.class);
        View record = share.findViewById(R.id.btn_record_voice);
        // The recorder's start now throws, which the screen reports with a toast.
        Recorder.micBusy = true;
        assertEquals(string(R.string.toast_record_failed), toastAfter(record::performClick));
        Recorder.micBusy = false;
        // This only works if the screen builds a new recorder, because the failed one refuses
        // prepare.
        record.performClick();
        // The button label turns to stop while recording.
        assertEquals(string(R.string.stop_record), text(share.getWindow().getDecorView(), R.id.btn_record_voice));
        // Stopping with no output file makes the recorder's stop throw; the screen must still
        // reset the label and drop its recorder.
        record.performClick();
        assertEquals(string(R.string.start_record), text(share.getWindow().getDecorView(), R.id.btn_record_voice));
        // The singleton holds no recorder afterwards, so the next recording starts from a fresh
        // one.
        assertNull(ReflectionHelpers.getField(MediaRecordFunc.getInstance(), "mMediaRecorder"));
    }

    @Test
    public void aLongVoiceTrialShowsItsProgressAndItsTimerEndsWithTheScreen() throws Exception {
        // Every clip now reports 60000 ms, long enough that playback is still running at the end
        // of the checks.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowChoreographer.setPaused(true); // the player's label changes every 10 ms: frames only as the clock goes
        ActivityController<ShareVoiceActivity> screen = Robolectric.buildActivity(ShareVoiceActivity.class).setup();
        View voice = screen.get().findViewById(R.id.voice_player);
        // Records and stops with a file written in between, so there is something to play.
        screen.get().findViewById(R.id.btn_record_voice).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(MediaRecordFunc.getInstance(), "mMediaRecorder");
        write(shadowOf(recorder).getOutputPath(), new byte[1600]);
        screen.get().findViewById(R.id.btn_record_voice).performClick();
        ProgressBar bar = voice.findViewById(R.id.layout_video_player_pb);
        for (int play = 0; play < 2; play++) { // a second trial starts the minute-long clip again
            screen.get().findViewById(R.id.btn_play_voice).performClick();
            // Waits for the first progress update inside the first second of playback.
            waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The second trial has now run for about 2 s plus 48 s, so progress near 50500 within 600
        // shows it restarted from zero; a first trial left running would be past 52000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(48));
        assertEquals(50500, bar.getProgress(), 600);
        // Tears the screen down, then gives the clock 20 ms for any tick still due.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Handler ticks = ReflectionHelpers.getField(voice, "mHandler");
        // The player view's handler holds no pending `update` runnable, so its ticking stopped
        // with the screen.
        assertFalse(ticks.hasCallbacks(ReflectionHelpers.getField(voice, "update")));
    }

    @Test
    public void shareVideo() throws Exception {
        ShareVideoActivity share = open(R.id.iv_video, ShareVideoActivity.class);
        chooseFrame(share);
        share.findViewById(R.id.btn_record_video).performClick();
        // An array because the lambda can only assign to an element of an effectively final local.
        String[] video = new String[1];
        child(share, MyCameraActivity.class, cam -> {
            preview(cam);
            // The first shutter tap starts video recording, and the container then knows the
            // output path.
            tap(cam.findViewById(R.id.btn_shutter_camera));
            video[0] = ((CameraContainer) cam.findViewById(R.id.container)).getRecordVideoPath();
            try { // what the recorder writes, and what the phone's media library reads from it
                write(video[0], new byte[4096]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Metadata the app reads from the file: 4000 ms long and 320 by 240, with a frame at
            // 2000000 microseconds, the clip's midpoint.
            ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addFrame(video[0], 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            // The second tap stops recording and returns to the share screen.
            tap(cam.findViewById(R.id.btn_shutter_camera));
        });
        // A thumbnail is saved next to the video under the same name with png in place of mp4.
        assertTrue(new File(video[0].replace("mp4", "png")).length() > 0);
        share.findViewById(R.id.iv_video_thumbnail).performClick();
        Intent show = shadowOf(share).getNextStartedActivity();
        assertTrue(show.getBooleanExtra("isFromShareVideo", false));
        ActivityController<ShowVideoActivity> player = Robolectric.buildActivity(ShowVideoActivity.class, show).setup();
        SurfaceView screen = player.get().findViewById(R.id.layout_video_player_sv);
        // The fake holder does not create its surface by itself, so each callback is told
        // directly, which lets the player start.
        shadowOf(screen).getFakeSurfaceHolder().getCallbacks().forEach(cb -> cb.surfaceCreated(screen.getHolder()));
        idleUntil(() -> played(video[0]));
        // The player screen is torn down before returning to the share screen.
        player.pause().stop().destroy();
        type(share.getWindow().getDecorView(), R.id.add_video_remark, "生日");
        send(share);
        ApiStub.Share sh = uploaded();
        assertEquals(2, sh.type);
        // 4000 ms of metadata becomes a length of 4 seconds.
        assertEquals(4, sh.longTime);
        assertEquals("生日", sh.remark);
        assertTrue(sh.files.get(0)[0].endsWith(".mp4"));
    }

    @Test
    public void uploadQueue() throws Exception {
        api.failNextUpload(403); // the storage refuses the first share's first file
        SharePictureActivity first = open(R.id.iv_pic, SharePictureActivity.class);
        chooseFrame(first);
        fromAlbum(first, 0, 1);
        type(first.getWindow().getDecorView(), R.id.add_pic_remark, "甲");
        send(first);
        // Waits until the first share is the only queue row with status 1, which the list later
        // shows as failed.
        idleUntil(() -> rows(UploadListModel.class).size() == 1 && ((UploadListModel) rows(UploadListModel.class).get(0)).getStatus() == 1);
        // Both of its files stay queued after the refusal.
        assertEquals(2, rows(UploadFile.class).size());
        api.holdUploads(true); // the second share's first file stays on the wire
        SharePictureActivity second = open(R.id.iv_pic, SharePictureActivity.class);
        chooseFrame(second);
        fromAlbum(second, 2, 3);
        type(second.getWindow().getDecorView(), R.id.add_pic_remark, "乙");
        send(second);
        // back on the main screen the badge leads to what is left (its arrow moves for good: frames wait for the clock)
        ShadowChoreographer.setPaused(true);
        // A new main screen instance, as the user would see after sending.
        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badge may be added later, so the clock runs until it exists.
        waitFor(() -> back.findViewById(R.id.fl_upload_count) != null);
        assertEquals(View.VISIBLE, back.findViewById(R.id.fl_upload_count).getVisibility());
        back.findViewById(R.id.fl_upload_count).performClick();
        // Counts queue observers before the list screen registers its own, for the check after it
        // is destroyed.
        int watching = watchers();
        ActivityController<UploadListActivity> screen = Robolectric.buildActivity(UploadListActivity.class, shadowOf(back).getNextStartedActivity()).setup();
        UploadListActivity list = screen.get();
        ListView left = list.findViewById(R.id.lv_upload_list);
        // Two rows: the refused share and the one held on the wire.
        waitFor(() -> left.getChildCount() == 2);
        assertEquals(string(R.string.upload_list_upload_failed), text(left.getChildAt(0), R.id.tv_upload_status));
        assertEquals(string(R.string.upload_list_upload_picture) + "《甲》", text(left.getChildAt(0), R.id.tv_upload_remark));
        // The refused share shows some progress, not an empty bar.
        assertTrue(((RoundCornerProgressBar) left.getChildAt(0).findViewById(R.id.pb_upload_file)).getProgress() > 0);
        // deleting the refused share leaves the one on the wire going; the list closes when both are gone
        left.performItemClick(left.getChildAt(0), 0, 0);
        // Confirms the delete in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
        // Only the held share remains queued.
        waitFor(() -> rows(UploadListModel.class).size() == 1);
        api.holdUploads(false);
        // Releasing the hold lets the second share finish; the list screen closes itself once the
        // queue is empty.
        waitFor(list::isFinishing);
        assertEquals("乙", uploaded().remark);
        assertEquals(2, uploaded().files.size());
        screen.pause().stop().destroy();
        // The observer count is back where it was, so the list unregistered its observer when
        // destroyed.
        assertEquals(watching, watchers());
        // Both queue tables are empty once the last share is done.
        assertTrue(rows(UploadListModel.class).isEmpty() && rows(UploadFile.class).isEmpty());
        // the push service tells of the share that went through (type 10015), and the history shows it
        context.sendBroadcast(new Intent("com.igexin.sdk.action.smartframe").setPackage(context.getPackageName())
                .putExtra("action", 10001).putExtra("payload", ("{\"type\":10015,\"recordType\":0}").getBytes()));
        ListView history = back.findViewById(R.id.data_list);
        // Waits until the main screen's history list holds a share record with the second share's
        // remark.
        waitFor(() -> {
            for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++)
                if (history.getAdapter().getItem(i) instanceof ShareRecordsModel.Records
                        && "乙".equals(((ShareRecordsModel.Records) history.getAdapter().getItem(i)).getRemark())) return true;
            return false;
        });
    }

    /** A share whose upload token is refused leaves the queue, and the next share goes out. */
    @Test
    public void refusedTokenLetsTheNextShareGo() throws Exception {
        // The next upload-token request is refused, which affects the first share only.
        api.refuseNext("InputFiles/GetUpLoadToken");
        for (String remark : new String[]{"甲", "乙"}) {
            SharePictureActivity share = open(R.id.iv_pic, SharePictureActivity.class);
            chooseFrame(share);
            fromAlbum(share, 0);
            type(share.getWindow().getDecorView(), R.id.add_pic_remark, remark);
            send(share);
        }
        // The only completed share is the second one, since `uploaded` requires exactly one share.
        assertEquals("乙", uploaded().remark);
    }

    /** The screens that watch the upload queue for changes. */
    private int watchers() {
        // The queue's observers are counted at the URI that UploadFileObserver declares.
        return shadowOf(context.getContentResolver()).getContentObservers(Uri.parse(UploadFileObserver.URI_UPLOAD_LIST)).size();
    }

    @Test
    public void expiredTokenIsFetchedAnew() throws Exception {
        // The first file upload answers 401.
        api.failNextUpload(401);
        SharePictureActivity share = open(R.id.iv_pic, SharePictureActivity.class);
        chooseFrame(share);
        fromAlbum(share, 3);
        send(share);
        // The share still arrives with its one file after that refusal.
        assertEquals(1, uploaded().files.size());
    }
}
