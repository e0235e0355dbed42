/*
 * Local image picker. It reads the file path of every image in the external media store, most
 * recently modified first, and shows them as square cells a third of the screen wide. Taps toggle
 * paths in the selected list up to a limit of 9 minus the selectCount extra, so a caller that
 * already holds 3 images may pick 6 more. The same selected list drives the highlight drawn in
 * getView, and the adapter is refreshed after each change. The confirm button returns the selected
 * paths as the paths extra with RESULT_OK, and refuses when nothing is selected.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.BaseAdapter;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.SDCardImageLoader;
import com.velritor.smartframe.mobile.utils.ScreenUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * @ClassName: PhotoWallActivity
 * @Description: 选择本地图片（媒体库），最多选 9 - selectCount 张，返回 paths
 */
@ContentView(R.layout.activity_photo_wall)
public class PhotoWallActivity extends BaseActivity {

    @ViewInject(R.id.photo_wall_grid)
    private GridView gvPhotos;

    /**
     * All image paths in query order; this list is also the adapter's data, so a grid position
     * indexes it directly.
     */
    private ArrayList<String> photos = new ArrayList<String>();
    /**
     * Paths the user picked, in tap order; the confirm button returns this list as it stands.
     */
    private ArrayList<String> selected = new ArrayList<String>();
    private SDCardImageLoader loader;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.title_choose_img);
        // With no extra the limit is 9; a selectCount of 9 or more leaves a limit of 0 or less, so
        // every new pick is refused.
        maxCount = 9 - getIntent().getIntExtra("selectCount", 0);
        ScreenUtils.initScreen(this);
        // The loader is given the full screen width and height.
        loader = new SDCardImageLoader(ScreenUtils.getScreenW(), ScreenUtils.getScreenH());

        // The null selection asks for every image in the store; only the DATA column, the file
        // path, is read back.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // A null cursor simply leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photos.add(cursor.getString(0));
            }
            cursor.close();
        }

        // Integer division: on a 1080-pixel-wide screen each cell is 360 pixels square.
        final int size = ScreenUtils.getScreenW() / 3;
        gvPhotos.setAdapter(new BaseAdapter<String>(this, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused; only newly created views get their size, crop mode
                // and padding.
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(PhotoWallActivity.this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setPadding(4, 4, 4, 4);
                }
                String path = getItem(position);
                // The tag records which path this view currently shows.
                iv.setTag(path);
                // 选中的图片加底色
                iv.setBackgroundResource(selected.contains(path) ? R.color.global_85be00 : 0);
                loader.loadImage(4, path, iv);
                return iv;
            }
        });
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                // Tapping a selected path removes it; adding is refused once the list holds
                // maxCount paths, so with maxCount 6 a seventh pick only shows a toast.
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    AlertToast.alert(getString(R.string.toast_choose_max_img, 9));
                    return;
                } else {
                    selected.add(path);
                }
                ((BaseAdapter<?>) gvPhotos.getAdapter()).notifyDataSetChanged();
            }
        });

        setRightBtnContent(R.string.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing selected shows a toast and keeps the picker open.
                if (selected.isEmpty()) {
                    AlertToast.alert(R.string.toast_choose_min_img);
                    return;
                }
                Intent data = new Intent();
                data.putStringArrayListExtra("paths", selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
