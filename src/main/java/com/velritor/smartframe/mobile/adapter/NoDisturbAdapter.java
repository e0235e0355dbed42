/*
 * Shows a list of time strings and draws the one at selectItem at size 24 in the high text colour,
 * and the rest at 20 in the middle colour. A new row is inflated on every call, so nothing carries
 * over from recycled views.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

import java.util.List;

/**
 * 无打扰模式时间适配器
 */
public class NoDisturbAdapter extends BaseAdapter<String> {

    /**
     * -1 means no row is highlighted.
     */
    private int selectItem = -1;

    public NoDisturbAdapter(Context context, List<String> list) {
        super(context, list);
    }

    /**
     * Only stores the index; the new highlight shows after the list redraws, for example on
     * notifyDataSetChanged.
     */
    public void setSelectItem(int pos) {
        this.selectItem = pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflate(R.layout.item_no_disturb, null);
        TextView timeTv = (TextView) view.findViewById(R.id.item_no_disturb_time_tv);
        timeTv.setText(getItem(position));
        if (selectItem == position) {
            timeTv.setTextSize(24);
            timeTv.setTextColor(context.getResources().getColor(R.color.text_color_high));
        } else {
            timeTv.setTextSize(20);
            timeTv.setTextColor(context.getResources().getColor(R.color.text_color_middle));
        }
        return view;
    }
}
