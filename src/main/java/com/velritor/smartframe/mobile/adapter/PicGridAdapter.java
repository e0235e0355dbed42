/*
 * Grid adapter that shows each thumbnail URL in the list as a centre-cropped ImageView, full
 * column width and 80dp high. Loading goes through xUtils BitmapUtils, with image_default shown
 * both while an image loads and when it fails.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * The thumbnails of one picture share (URLs), in the share list's grid.
 */
public class PicGridAdapter extends BaseAdapter<String> {
    private BitmapUtils mBitmapUtils;

    public PicGridAdapter(Context context, ArrayList<String> thumbUrls) {
        super(context, thumbUrls);
        // One BitmapUtils per adapter, so the placeholder settings below apply to every cell it
        // displays.
        mBitmapUtils = new BitmapUtils(context);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.image_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, and only a new cell gets layout params and a scale
        // type; display() then swaps in the image for the new position's URL.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    SystemTool.dp2px(context, 80)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        mBitmapUtils.display(imageView, getItem(position));
        return imageView;
    }
}
