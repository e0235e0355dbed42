/*
 * Grid adapter that shows each Bitmap of the caller's list in a square, centre-cropped ImageView.
 * The list holds the bitmaps themselves, so the caller decides what each tile shows, including the
 * last one.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.utils.SystemTool;

import java.util.ArrayList;

/**
 * The chosen pictures of a new share as 76dp thumbnails; the last one may be the "add" tile.
 */
public class SharePicAddAdapter extends BaseAdapter<Bitmap> {

    public SharePicAddAdapter(Context context, ArrayList<Bitmap> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // The size is worked out only when a new view is made; recycled views keep the params
            // they already have.
            int size = SystemTool.dp2px(context, 76);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Set on every bind, so a recycled tile never keeps the bitmap of the position it showed
        // before.
        imageView.setImageBitmap(getItem(position));
        return imageView;
    }
}
