package com.velritor.smartframe.mobile.view.GalleryWidget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.velritor.smartframe.mobile.view.photoview.PhotoView;

import java.util.List;

/**
 * Pages of local image files, each in a zoomable {@link PhotoView}, decoded no larger than the screen
 * needs.
 */
public class FilePagerAdapter extends BasePagerAdapter {

    public FilePagerAdapter(Context context, List<String> filePaths) {
        super(context, filePaths);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView view = new PhotoView(mContext);
        String path = mResources.get(position);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size into outWidth and outHeight and allocates
        // no pixels, so the sample can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Doubles the sample (a power of two) while halving once more would still leave the width or
        // the height at least the screen's, so a larger picture keeps one side at least the screen's.
        int sample = 1;
        // Example: a 4000x3000 file on a 1080x1920 screen gives sample 2, because 4000/2 = 2000 ≥
        // 1080 but 1000 < 1080 and 750 < 1920. It decodes at 2000x1500.
        while (options.outWidth / (sample * 2) >= dm.widthPixels || options.outHeight / (sample * 2) >= dm.heightPixels) {
            sample *= 2;
        }
        // This must be switched back off, or the second decodeFile would again return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }
}
