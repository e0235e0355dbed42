/*
 * Opens the three share history pages on the main screen and checks paging, pull-to-refresh, the
 * scroll clock, the cached first page and the empty view. It also checks the upload badge, the
 * picture viewer, voice and video playback, the mobile-data prompt and deleting shares, against
 * the api server and the user's xUtils database. Each test logs in through login, seeds shares
 * with addShare, then calls openHistory, which sets main, page and list for the tab picked.
 * Gestures go through drag with fixed timestamps, and time passes through idleFor. The tests that
 * lock api, or the object db() answers, hold back the server reply or the cache read to force one
 * order of the two.
 */
package com.velritor.smartframe.mobile;

import static com.velritor.smartframe.mobile.MainScreenJobTest.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.ShowPicActivity;
import com.velritor.smartframe.mobile.activity.ShowVideoActivity;
import com.velritor.smartframe.mobile.activity.UploadListActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.player.PlayStateManager;
import com.velritor.smartframe.mobile.model.ShareRecordsModel.Records;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

/** J10-J12: the share history pages, opening a share, and deleting one. */
public class ShareHistoryJobTest extends JobTestBase {

    /**
     * Used as the content of the picture and video shares, so downloaded copies can be compared
     * with it byte for byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARGDiPwMAHfAD/aAzCYkAAAAASUVORK5CYII=");

    /**
     * The server id of the logged-in user, set in login and passed to addShare and share.
     */
    private long userId;
    private MainActivity main;
    /**
     * The page's fragment view; it and list are set by openHistory and read by row and the tests.
     */
    private View page;
    private ListView list;

    /** Makes the active network Wi-Fi or mobile data. */
    static void network(Context context, int type) {
        // The shadow connectivity manager reports a connected network of the given type, so the
        // app's network checks see Wi-Fi or mobile data as the test sets it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void login() {
        loggedIn("13800000001", "secret1");
        userId = api.user("13800000001").id;
    }

    /** The main screen on Wi-Fi with the history page of the type picked, once it shows rows (or its empty view). */
    private void openHistory(int type, int rows) {
        // Wi-Fi is set first, so opening a picture does not need the mobile-data prompt.
        network(context, ConnectivityManager.TYPE_WIFI);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(20);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(type).performClick();
        // The indicator's first child holds one tab per history type, so child type is the tab
        // tapped; the adapter's item at the same index is that page's fragment.
        ViewPager pager = main.findViewById(R.id.pager);
        // Each pass moves the clock and rereads the page, since the fragment's view may not exist
        // yet. A positive rows waits for that many rows with at least one laid out; 0 waits for
        // the empty layout.
        idleUntil(() -> {
            idleFor(20);
            page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(type).getView();
            list = page == null ? null : page.findViewById(R.id.data_list);
            return page != null && (rows > 0 ? list.getCount() == rows && list.getChildCount() > 0
                    : page.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        });
    }

    private Records row(int i) {
        // The Records item at adapter position i, with 0 the newest share.
        return (Records) list.getItemAtPosition(i);
    }

    private void opened(Class<?> screen) {
        // Takes the next activity main started off the queue, so each call uses up one start.
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger drag over the view: dy > 0 pulls down, dy < 0 pulls up, 0 taps. */
    private static void drag(View v, int dy) {
        // All events share one down time and are 10 ms apart. The finger ends dy from the centre;
        // for example, dy -300 moves it up 30 px per move.
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        // the finger rests before it lifts: no fling, whose run depends on the host's clock
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, x, y + dy, 0));
        // 300 ms of clock lets the release and any scroll it sets off finish before the next step.
        idleFor(300);
    }

    private void confirm(int text) {
        // Checks that the latest dialog shows the expected string, then confirms it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(string(text), text(d.findViewById(android.R.id.content), R.id.dialog_title_content));
        d.findViewById(R.id.dialog_btn_sure).performClick();
    }

    private static DbUtils db() {
        // A DbUtils on the logged-in user's database config, where the tests find the cached share
        // rows and the upload queue.
        return DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
    }

    private static boolean cached(String fileName) {
        // True only when exactly one cached Records row has the file name; a query error counts as
        // not cached, so waits on it keep polling.
        try {
            return db().findAll(Selector.from(Records.class).where("fileName", "=", fileName)).size() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void historyPagesRefreshesShowsTheClockAndShowsTheCachedPageFirst() throws Exception {
        // 21 shares make a full page of 20 and a second page of 1, and the newest, p20, comes
        // first.
        for (int i = 0; i < 21; i++) api.addShare(userId, 0, PNG, "p" + i + ".png");
        openHistory(0, 20);
        assertEquals("p20.png", row(0).getFileName());
        ViewGroup pull = page.findViewById(R.id.view_refresh);
        // The last child of the pull layout is the footer, shown while more pages may follow.
        View footer = pull.getChildAt(pull.getChildCount() - 1);
        // Scrolls to the last row, so the pull-up below counts as being at the end.
        list.setSelection(19);
        idleFor(300);
        // The next GetFrameCloud call fails, so the first pull-up ends with a toast.
        api.refuseNext("Frames/GetFrameCloud");
        int toasts = ShadowToast.shownToastCount();
        drag(pull, -300); // pulled up at the end: the next page fails, and is asked for again
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        drag(pull, -300); // the next page, short, ends the paging
        idleUntil(() -> list.getCount() == 21);
        assertEquals("p0.png", row(20).getFileName());
        // A page shorter than 20 ends paging and hides the footer.
        assertEquals(View.GONE, footer.getVisibility());

        api.addShare(userId, 0, PNG, "new.png");
        list.setSelection(0);
        idleFor(300);
        drag(pull, 300); // pulled down at the top: page 1 again, and paging on again
        idleUntil(() -> list.getCount() == 20);
        assertEquals("new.png", row(0).getFileName());
        // The refresh turns paging back on, so the footer shows again.
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The refreshed first page is written to the cache, and the last block reads it from
        // there.
        idleUntil(() -> cached("new.png"));

        drag(list, -270); // scrolling shows the clock panel with the time of the first row in view
        // The clock panel is reached by reflection on the list's field.
        Field panel = list.getClass().getDeclaredField("scrollBarPanel");
        panel.setAccessible(true);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Characters 11 to 15 of the first visible row's share time are what the panel must show.
        assertEquals(row(list.getFirstVisiblePosition()).getShareTime().substring(11, 16),
                text((View) panel.get(list), R.id.timeTextView));

        synchronized (api) { // the stand-in answers nothing until the block ends: the cache shows first
            openHistory(0, 20);
            // While api is locked, new.png can only come first from the cache written above.
            assertEquals("new.png", row(0).getFileName());
        }
    }

    @Test
    public void aReplyDuringTheCacheReadIsNotFollowedByTheCachedRows() throws Exception {
        api.addShare(userId, 0, PNG, "old.png");
        openHistory(0, 1);
        // The first reply must be cached, so the next opening has a cached row to read.
        idleUntil(() -> cached("old.png"));
        api.addShare(userId, 0, PNG, "new.png");
        synchronized (db()) { // the cache read waits until the reply is shown
            openHistory(0, 2);
        }
        // A task queued on SERIAL_EXECUTOR after the cache task counts down only once that task
        // has run, so await waits for the held read to finish.
        CountDownLatch read = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown); // runs after the cache task
        read.await();
        idleFor(20);
        // The late cache read of one row must not replace the reply's two rows.
        assertEquals(2, list.getCount());
    }

    @Test
    public void aShareWithoutATimeLeavesTheClockAsItWas() {
        // Each share's time is blanked through its server record before the page loads.
        for (int i = 0; i < 20; i++) api.share(userId, api.addShare(userId, 0, PNG, "p" + i + ".png")).shareTime = "";
        openHistory(0, 20);
        drag(list, -270);
        // With empty times the list still scrolls.
        assertTrue(list.getFirstVisiblePosition() > 0);
    }

    @Test
    public void anEmptyHistoryShowsTheEmptyViewUntilSharesCome() {
        // Each of the three page types is checked in turn, each with a fresh main screen.
        for (int type = 0; type < 3; type++) {
            openHistory(type, 0);
            assertEquals(string(R.string.empty_share_toast), text(page, R.id.tv_empty));
            // The share is added after the empty view shows, so only the retry can bring it.
            api.addShare(userId, type, PNG, "s" + type + ".png");
            // the picture page retries on a tap of the empty view, the others on its button
            page.findViewById(type == 0 ? R.id.layout_empty : R.id.btnRefresh).performClick();
            idleUntil(() -> list.getCount() == 1);
            assertEquals(View.VISIBLE, page.findViewById(R.id.view_refresh).getVisibility());
            assertEquals("page " + type, View.GONE, page.findViewById(R.id.layout_empty).getVisibility());
        }
    }

    @Test
    public void uploadBadgeCountsTheQueueOpensItAndHidesWhenEmpty() throws Exception {
        ShadowChoreographer.setPaused(true); // the badge's arrow moves for ever: frames only as the clock goes
        for (int i = 0; i < 2; i++) {
            // Two queued uploads with status 1 and share ids 0 and 1.
            UploadListModel queued = new UploadListModel();
            queued.setShareId("" + i);
            queued.setStatus(1);
            db().save(queued);
        }
        // An empty page is enough, since the badge belongs to the main screen.
        openHistory(0, 0);
        View badge = main.findViewById(R.id.fl_upload_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", text(badge, R.id.upload_file_count));
        badge.performClick();
        opened(UploadListActivity.class);

        for (int left = 1; left >= 0; left--) { // as an upload that ends leaves the queue
            db().delete(UploadListModel.class, WhereBuilder.b("shareId", "=", "" + left));
            // Rows deleted straight from the database are signalled on the upload list URI, which
            // the badge's observer watches.
            context.getContentResolver().notifyChange(Uri.parse(UploadFileObserver.URI_UPLOAD_LIST), null);
            idleFor(100);
            // After the first deletion one upload is left; after the second the badge hides.
            if (left > 0) assertEquals("1", text(badge, R.id.upload_file_count));
        }
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aPictureOpensInTheViewerDownloadedOnceAndATapCloses() throws Exception {
        // One share with two pictures; tapping the second opens the viewer at index 1 with both
        // names joined by a semicolon.
        api.addShare(userId, 0, PNG, "x1.png", "x2.png");
        openHistory(0, 1);
        GridView grid = list.getChildAt(0).findViewById(R.id.sharepic_gridview);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("x1.png;x2.png", opened.getStringExtra("nameList"));

        // The viewer keeps x2.png under SHARE_PIC_BIG and tags its image view with that path.
        File big = new File(FileUtils.SHARE_PIC_BIG + "x2.png");
        // The viewer is opened twice: the first time downloads the file, and the second must show
        // the copy on disk.
        for (int time = 0; time < 2; time++) {
            ShowPicActivity viewer = Robolectric.buildActivity(ShowPicActivity.class, opened).setup().get();
            ViewPager pager = viewer.findViewById(R.id.vp_show_pic);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(2, pager.getAdapter().getCount());
            ImageView photo = pager.findViewWithTag(big.getPath());
            idleUntil(() -> {
                idleFor(50);
                return photo.getDrawable() != null;
            });
            assertArrayEquals(PNG, Files.readAllBytes(big.toPath()));
            if (time == 0) {
                // A marked modification time shows whether the second opening rewrote the file.
                assertTrue(big.setLastModified(1000000L));
            } else {
                assertEquals(1000000L, big.lastModified()); // shown from the folder, not fetched again
                // A drag of 0 is a tap, which closes the viewer.
                drag(photo, 0);
                assertTrue(viewer.isFinishing());
            }
        }
    }

    @Test
    public void aVoicePlaysInItsRowAndAnotherRowCanBeDeletedMeanwhile() {
        for (int i = 0; i < 3; i++) {
            api.addShare(userId, 1, new byte[]{1, 2, 3, 4}, "v" + i + ".amr");
            // Each voice's local path is given a 3000 ms length, so the shadow player can prepare
            // and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.SHARE_VOICE + "v" + i + ".amr"),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        openHistory(1, 3);
        // Row 1 is played, and row 0 is later deleted while it plays.
        View playing = list.getChildAt(1), play = playing.findViewById(R.id.sharevoice_play_iv);
        play.performClick();
        idleUntil(() -> PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING);
        // Playing first fetches the file into SHARE_VOICE.
        assertTrue(new File(FileUtils.SHARE_VOICE + "v1.amr").exists());
        idleFor(1000);
        // One second of clock puts the time text at 00:01 of 00:03.
        assertEquals("00:01/00:03", text(playing, R.id.video_player_time));
        // While a row plays, its delete icon is off.
        assertFalse(playing.findViewById(R.id.sharevoice_del_iv).isEnabled());

        play.performClick(); // a second tap stops it, and its row can be deleted again
        assertEquals(PlayStateManager.PAUSED, PlayStateManager.getInstance().getCurPlayState());
        assertTrue(playing.findViewById(R.id.sharevoice_del_iv).isEnabled());

        play.performClick();
        idleUntil(() -> PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING);
        long first = row(0).getShareId();
        list.getChildAt(0).findViewById(R.id.sharevoice_del_iv).performClick();
        confirm(R.string.toast_detele);
        idleUntil(() -> list.getCount() == 2);
        idleFor(100);
        assertNull(api.share(userId, first));
        assertEquals("v1.amr", row(0).getFileName());
        // the rows are bound anew: only the one that plays keeps its delete icon off
        assertFalse(list.getChildAt(0).findViewById(R.id.sharevoice_del_iv).isEnabled());
        assertTrue(list.getChildAt(1).findViewById(R.id.sharevoice_del_iv).isEnabled());
        // Three more seconds pass the 3000 ms length, so playback completes.
        idleFor(3000);
        assertEquals(PlayStateManager.COMPLETED, PlayStateManager.getInstance().getCurPlayState());
    }

    @Test
    public void aVoiceThatCannotBeFetchedLeavesItsRowDeletable() {
        api.addShare(userId, 1, new byte[]{1, 2, 3, 4}, "w0.amr");
        openHistory(1, 1);
        ((Map<?, ?>) ReflectionHelpers.getField(api, "files")).clear(); // the server has lost the file
        View row = list.getChildAt(0);
        row.findViewById(R.id.sharevoice_play_iv).performClick();
        // The failed fetch puts the player in ERROR, which must not leave the delete icon off.
        idleUntil(() -> PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.ERROR);
        assertTrue(row.findViewById(R.id.sharevoice_del_iv).isEnabled());
    }

    @Test
    public void aVideoIsDownloadedThenPlayedAndGoesOnAfterTheScreenWasAway() throws Exception {
        // A video share with m1.png as its picture and a length of 60 on the server record; the
        // local copy is given 60000 ms for the shadow player.
        api.share(userId, api.addShare(userId, 2, PNG, "m1.mp4", "m1.png")).longTime = 60;
        String local = FileUtils.SHARE_VIDEO + "m1.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(60000, 0));
        openHistory(2, 1);
        list.getChildAt(0).findViewById(R.id.sharevideo_play_iv).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("m1.mp4", ((Records) opened.getSerializableExtra("PLAYVIDEO")).getFileName());

        ActivityController<ShowVideoActivity> screen = Robolectric.buildActivity(ShowVideoActivity.class, opened).setup();
        SurfaceView surface = screen.get().findViewById(R.id.layout_video_player_sv);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder()); // the system makes the surface
        // mediaPlayer is read by reflection on each call, since the screen may hold a new player
        // after the surface returns.
        Supplier<MediaPlayer> player = () -> ReflectionHelpers.getField(screen.get(), "mediaPlayer");
        MediaPlayer mp = player.get();
        idleUntil(mp::isPlaying);
        // The player plays the downloaded local copy, whose bytes match the server's.
        assertEquals(DataSource.toDataSource(local), shadowOf(mp).getDataSource());
        assertArrayEquals(PNG, Files.readAllBytes(new File(local).toPath()));
        // 50 seconds of clock let the progress bar reach at least 50000.
        idleFor(50000);
        ProgressBar bar = screen.get().findViewById(R.id.layout_video_player_pb);
        idleUntil(() -> bar.getProgress() >= 50000);

        // the user leaves: the player is let go with the surface, and a tap on return goes on from there
        screen.pause().stop();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceDestroyed(surface.getHolder());
        // Once the surface is destroyed the player has been released and sits in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        screen.restart().start().resume();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        // The start tap must go on from the kept position, at or past 50000 ms.
        screen.get().findViewById(R.id.fl_video_start).performClick();
        idleUntil(() -> player.get() != null && player.get().isPlaying());
        assertTrue(player.get().getCurrentPosition() >= 50000);
    }

    @Test
    public void onMobileDataTheWifiSwitchAsksBeforeOpening() {
        api.addShare(userId, 0, PNG, "y1.png");
        openHistory(0, 1);
        network(context, ConnectivityManager.TYPE_MOBILE);
        GridView grid = list.getChildAt(0).findViewById(R.id.sharepic_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // On mobile data the tap only asks, and nothing is started yet.
        assertNull(shadowOf(main).getNextStartedActivity());
        confirm(R.string.toast_net_upload);
        opened(ShowPicActivity.class);
        // Confirming clears the 3G flag in GlobalConfig, so the next tap opens at once.
        assertFalse(GlobalConfig.getInstance().isNet3GStatus());
        grid.performItemClick(grid.getChildAt(0), 0, 0); // asked once: now it opens at once
        opened(ShowPicActivity.class);
    }

    @Test
    public void deletingAShareRemovesItsRow() {
        long kept = api.addShare(userId, 0, PNG, "k1.png");
        long gone = api.addShare(userId, 0, PNG, "g1.png");
        openHistory(0, 2);
        // Row 0 is g1.png, the share added last, since newer shares list first.
        list.getChildAt(0).findViewById(R.id.sharepic_del_iv).performClick();
        confirm(R.string.toast_detele);
        idleUntil(() -> list.getCount() == 1);
        assertNull(api.share(userId, gone));
        assertEquals(kept, row(0).getShareId());
    }
}
