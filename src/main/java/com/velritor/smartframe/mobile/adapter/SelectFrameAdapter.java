/*
 * A multi-select list of frames: each row shows the avatar, frame number and remark next to a
 * checkbox. The selection is kept in a SparseBooleanArray keyed by row position. Tapping the row
 * or the checkbox flips that position and redraws. setSelectFrame can preselect rows from a
 * comma-separated id string, and callers read the choice through getSelectionMap.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.model.MyFriendsModel;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Description：选择相框-数据适配器
 */
public class SelectFrameAdapter extends BaseAdapter<MyFriendsModel.MyFriend> {

    /**
     * Keyed by list position, not frame id; a position with no key reads as false.
     */
    private SparseBooleanArray selectionMap;
    private BitmapUtils mBitmapUtils;

    public SelectFrameAdapter(Context context, List<MyFriendsModel.MyFriend> list) {
        super(context, list);
        mBitmapUtils = new BitmapUtils(context);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
        selectionMap = new SparseBooleanArray();
        // Seeds false for each position; since a missing key already reads as false, this does not
        // change what the rows show.
        for (MyFriendsModel.MyFriend friend : list) {
            selectionMap.put(list.indexOf(friend), false);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Viewholder viewHolder = null;
        if (convertView == null) {
            convertView = inflate(R.layout.item_frame, null);
            viewHolder = new Viewholder();
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Viewholder) convertView.getTag();
        }
        // Set visible on every bind; the item_frame layout is shared with FrameAdapter, which does
        // not touch this checkbox.
        viewHolder.cbSelectFrame.setVisibility(View.VISIBLE);
        MyFriendsModel.MyFriend friend = getItem(position);
        if (URLUtil.isNetworkUrl(friend.getAvatar()))
            mBitmapUtils.display(viewHolder.civ, friend.getAvatar());
        else
            viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
        // The row and the checkbox toggle the same entry. For example, tapping row 2 twice goes
        // false, true, false.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionMap.put(position, !selectionMap.get(position));
                notifyDataSetChanged();
            }
        });
        viewHolder.cbSelectFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionMap.put(position, !selectionMap.get(position));
                notifyDataSetChanged();
            }
        });

        viewHolder.iconNum.setText(R.string.jiabao_num);
        viewHolder.tvNum.setText(friend.getCanseeNum());
        viewHolder.iconNum.setBackgroundResource(R.drawable.ic_frame_qin);
        if (!StringUtils.isEmpty(friend.getRemark())) {
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
            viewHolder.tvRemark.setText(friend.getRemark());
        } else
            viewHolder.tvRemark.setVisibility(View.GONE);
        // The check comes from the map on every bind, so a recycled row does not keep an earlier
        // row's state.
        viewHolder.cbSelectFrame.setChecked(selectionMap.get(position));
        return convertView;
    }

    /**
     * Returns the adapter's own map, so changes a caller makes also show in this adapter.
     */
    public SparseBooleanArray getSelectionMap() {
        return selectionMap;
    }

    /**
     * After clearing, every position reads as unchecked; the list shows this on its next redraw.
     */
    public void clearSelectionMap() {
        selectionMap.clear();
    }

    /**
     * 按逗号分隔的相框ID勾选对应的项
     *
     * @param selectIds
     */
    public void setSelectFrame(String selectIds) {
        // Adds to any existing selection without clearing it and without redrawing. For "12,34",
        // rows whose frame id is 12 or 34 become checked. A non-numeric piece makes Long.valueOf
        // throw NumberFormatException.
        if (!TextUtils.isEmpty(selectIds)) {
            String[] selectArray = selectIds.split(",");
            for (MyFriendsModel.MyFriend friend : getList()) {
                for (int i = 0; i < selectArray.length; i++) {
                    // indexOf gives the position of the first item equal to this friend.
                    if (friend.getFrameId() == Long.valueOf(selectArray[i])) {
                        selectionMap.put(getList().indexOf(friend), true);
                    }
                }
            }
        }
    }

    static class Viewholder {
        @ViewInject(R.id.cb_select_frame)
        private CheckBox cbSelectFrame;
        @ViewInject(R.id.iv_user_head)
        private CircleImageView civ;
        @ViewInject(R.id.tv_bindframeframe_name)
        private TextView tvRemark;
        @ViewInject(R.id.tv_bindframeframe_num)
        private TextView tvNum;
        @ViewInject(R.id.icon_bindframeframe_num)
        private TextView iconNum;
    }
}
