package com.velritor.smartframe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.velritor.smartframe.mobile.activity.GalleryPictureActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.PhotoWallActivity;
import com.velritor.smartframe.mobile.activity.SelectFrameActivity;
import com.velritor.smartframe.mobile.activity.SharePictureActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.stub.ApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** J13-J16: sharing pictures, voice and video from the main screen, and the upload queue. */
public class ShareJobTest extends JobTestBase {

    /** The phone's media store: one row per picture, as the system's provider answers. */
    public static class MediaRows extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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

    private long userId, frameId;

    /** Logged in with one friend frame, the main screen shown, the arc menu item tapped. */
    private Activity openFromMain(int item) {
        loggedIn("13800000002", "secret2");
        userId = api.user("13800000002").id;
        frameId = api.addFrame("100001", "客厅");
        api.frameAddsUser(frameId, userId);
        // on Wi-Fi, so sending asks nothing about mobile data
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(main).getNextStartedActivity();
        return (Activity) Robolectric.buildActivity(classOf(started), started).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the screen the parent started, lets drive use it, and hands its result back. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T child(Activity parent, Class<T> cls, Consumer<T> drive) {
        Intent started = shadowOf(parent).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        T c = Robolectric.buildActivity(cls, started).setup().get();
        drive.accept(c);
        idleUntil(c::isFinishing);
        shadowOf(parent).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return c;
    }

    /** Chooses the first frame in SelectFrameActivity. */
    private void chooseFrame(Activity share) {
        share.findViewById(R.id.ll_select_frame).performClick();
        child(share, SelectFrameActivity.class, select -> {
            ListView list = select.findViewById(R.id.lv_select_frame);
            idleUntil(() -> list.getChildCount() > 0);
            list.getChildAt(0).findViewById(R.id.cb_select_frame).performClick();
            select.findViewById(R.id.topbar_right_tv).performClick();
        });
    }

    private static String picture(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    private DbUtils db() {
        return DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
    }

    @Test
    public void sharePicturesFromAlbum() throws Exception {
        for (int i = 0; i < 3; i++) MediaRows.paths.add(picture("p" + i + ".jpg"));
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        SharePictureActivity share = (SharePictureActivity) openFromMain(R.id.iv_pic);
        chooseFrame(share);
        assertEquals("100001", text(share.getWindow().getDecorView(), R.id.tv_select_frame));
        GridView grid = share.findViewById(R.id.main_gridView);
        grid.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_select1).performClick();
        child(share, PhotoWallActivity.class, wall -> {
            GridView photos = wall.findViewById(R.id.photo_wall_grid);
            photos.performItemClick(null, 0, 0);
            photos.performItemClick(null, 2, 2);
            wall.findViewById(R.id.topbar_right_tv).performClick();
        });
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        child(share, GalleryPictureActivity.class, g -> g.findViewById(R.id.topbar_right_tv).performClick());
        assertEquals(2, grid.getAdapter().getCount());
        type(share.getWindow().getDecorView(), R.id.add_pic_remark, "周末");
        share.findViewById(R.id.topbar_right_tv).performClick();
        idleUntil(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        idleUntil(() -> api.shares().size() == 1 && api.shares().get(0).complete);
        ApiStub.Share sh = api.shares().get(0);
        assertEquals(1, sh.files.size());
        assertEquals("周末", sh.remark);
        assertEquals(frameId + "", sh.frameIds);
        assertEquals(0, sh.type);
    }
}
