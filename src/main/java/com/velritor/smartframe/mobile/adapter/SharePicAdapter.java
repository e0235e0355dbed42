/*
 * Binds share records to list rows that show the current user's avatar, a "shared to" title, a
 * short date, a remark, a location and a grid of thumbnail images. getView fills a recycled row
 * through a ViewHolder and wires two taps. A grid cell opens ShowPicActivity at that image,
 * sometimes after a mobile-data warning from showNetDialog. The delete icon goes through
 * showDelDialog to delRecordRequest, which posts the deletion and drops the row on success. The
 * context is cast to BaseActivity when deleting, so the adapter must be built with such an
 * activity.
 */
package com.velritor.smartframe.mobile.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.activity.ShowPicActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.velritor.smartframe.mobile.view.NoScrollGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SharePicAdapter extends BaseAdapter<ShareRecordsModel.Records> {
    /**
     * Image loader shared by all rows; its defaults are set once, here in the constructor.
     */
    private BitmapUtils mBitmapUtils;

    public SharePicAdapter(Context context, List<ShareRecordsModel.Records> list) {
        super(context, list);
        mBitmapUtils = new BitmapUtils(context);
        // RGB_565 stores two bytes per pixel instead of four and has no alpha, which halves
        // decoded bitmap memory; loading and failure both fall back to the default head icon.
        mBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are inflated only when the list has none to recycle, and the holder kept in the tag
        // avoids repeated view lookups. Because reused rows keep their old content, every view
        // below is reset for the current record.
        if (convertView == null) {
            convertView = inflate(R.layout.item_sharepic, null);
            viewHolder = new ViewHolder();
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ShareRecordsModel.Records record = getItem(position);

        // The avatar belongs to the logged-in user, not to the record, so every row shows the same
        // head; a value that is not an http or https URL shows the bundled default icon.
        String userHeadUrl = GlobalConfig.getInstance().getUserModel().getPhoto();
        //获取头像
        if (URLUtil.isNetworkUrl(userHeadUrl)) {
            mBitmapUtils.display(viewHolder.civ, userHeadUrl);
        } else {
            viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
        }

        if (!TextUtils.isEmpty(record.getFrameName())) {
            // The title is the share_to text with the frame name appended, or the bare text when
            // the name is empty.
            viewHolder.tvTitle.setText(context.getResources().getText(R.string.share_to) + record.getFrameName());
        } else {
            viewHolder.tvTitle.setText(context.getResources().getText(R.string.share_to));
        }
        if (StringUtils.isEmpty(record.getShareTime())) {
            viewHolder.tvDate.setVisibility(View.GONE);
        } else {
            viewHolder.tvDate.setVisibility(View.VISIBLE);
            Calendar ca = Calendar.getInstance();
            int year = ca.get(Calendar.YEAR);
            // The share time is parsed as yyyy-MM-dd HH:mm:ss and cut to yyyy-MM-dd, then split on
            // dashes into year, month and day.
            String dateTime = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", record.getShareTime(), "yyyy-MM-dd");
            String[] times = dateTime.split("-");
            // A share from the current calendar year shows only the month and day as MM-dd; any
            // other year keeps the full yyyy-MM-dd.
            if (Integer.valueOf(times[0]) == year) {
                viewHolder.tvDate.setText(times[1] + "-" + times[2]);
            } else {
                viewHolder.tvDate.setText(dateTime);
            }
        }
        // An empty remark or location hides its view so it takes no space; the else branches set
        // VISIBLE again because a recycled row may have hidden it.
        if (StringUtils.isEmpty(record.getRemark())) {
            viewHolder.tvContent.setText("");
            viewHolder.tvContent.setVisibility(View.GONE);
        } else {
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setText(record.getRemark());
        }
        if (StringUtils.isEmpty(record.getPositionInfo())) {
            viewHolder.tvAddr.setVisibility(View.GONE);
        } else {
            viewHolder.tvAddr.setVisibility(View.VISIBLE);
            viewHolder.tvAddr.setText(record.getPositionInfo());
        }

        ArrayList<String> list = new ArrayList<String>();
        // The thumbnail field holds several URLs joined by semicolons, so "a;b;c" gives three grid
        // cells. String.split drops trailing empty pieces, and an empty string yields one empty
        // entry.
        String[] s = record.getThumbUrl().split(";");
        if (s != null && s.length > 0) {
            for (int i = 0; i < s.length; i++) {
                list.add(s[i]);
            }
            // A new grid adapter is built on each bind because the image list differs per record.
            PicGridAdapter adapter = new PicGridAdapter(context, list);
            viewHolder.picGV.setAdapter(adapter);
            viewHolder.picGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Here position is the tapped grid cell and shadows the row position, so the
                    // viewer opens at that image. The warning dialog appears only when a network
                    // is up, it is not Wi-Fi, and both the Wi-Fi switch flag and the mobile-data
                    // flag in GlobalConfig are set.
                    if (NetWorkUtil.isNetworkAvailable(context)
                            && !NetWorkUtil.isWifi(context)
                            && GlobalConfig.getInstance().isSwitchWifi()
                            && GlobalConfig.getInstance().isNet3GStatus()) {//外网3g状态下为当前弹出网络状态提醒
                        showNetDialog(record, position);
                    } else {
                        Intent intent = new Intent(context, ShowPicActivity.class);
                        // All three extras carry the record's full lists, so the viewer gets every
                        // image and POSITION only picks the starting one.
                        intent.putExtra("nameList", record.getFileName());
                        intent.putExtra("PICLIST", record.getFileWebPath());
                        intent.putExtra("FILESIZELIST", record.getFileSize());
                        intent.putExtra("POSITION", position);
                        context.startActivity(intent);
                    }
                }
            });
        }

        viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion is confirmed in a dialog before any request is sent.
                showDelDialog(record, position);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        @ViewInject(R.id.sharevoice_title_tv)
        private TextView tvTitle;
        @ViewInject(R.id.sharepic_del_iv)
        private ImageView ivDel;
        @ViewInject(R.id.civ_user_head)
        private CircleImageView civ;
        @ViewInject(R.id.sharepic_date_tv)
        private TextView tvDate;
        @ViewInject(R.id.sharepic_content_tv)
        private TextView tvContent;
        @ViewInject(R.id.sharepic_addr_tv)
        private TextView tvAddr;
        @ViewInject(R.id.sharepic_gridview)
        private NoScrollGridView picGV;
    }

    /**
     * 删除分享记录请求
     *
     * @param shreId 分享记录id
     */
    private void delRecordRequest(long shreId, final int position) {
        ((BaseActivity) context).showWaitingDialog();
        // A fresh HttpUtils is built for each request; the Authorization header and the user id
        // come from global state, and delType is sent as 0.
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
        params.addBodyParameter("shareId", shreId + "");
        params.addBodyParameter("delType", 0 + "");
        String url = "https://api.photoframe.example/api/Frames/DeleteRecord";
        mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params, new HttpRequestCallBack<String>(context, String.class) {

            @Override
            public void updateSuccess(String baseModel) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                // On success the waiting dialog shown before sending is hidden, and the record at
                // the captured position is removed from the backing list. notifyDataSetChanged
                // then redraws the list so the rows below shift up.
                getList().remove(position);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 删除对话框
     */
    private void showDelDialog(final ShareRecordsModel.Records record, final int position) {
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        // Only on API level 16 and below, the dialog view gets 15 dp of horizontal padding on each
        // side, converted to pixels for this device.
        if (android.os.Build.VERSION.SDK_INT <= 16) {
            mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        // Lets a long message scroll inside the content TextView.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        title.setText(R.string.toast);
        content.setText(R.string.toast_detele);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.delete);

        // Cancel only dismisses the dialog, while confirm dismisses it first and then starts the
        // delete request.
        final Dialog dialog = new Dialog(context, R.style.Base_Dialog);
        dialog.setContentView(mView);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                delRecordRequest(record.getShareId(), position);
            }
        });

        dialog.show();
    }

    /**
     * 弹出网络提醒对话框
     */
    private void showNetDialog(final ShareRecordsModel.Records record, final int position) {
        // Built like showDelDialog, but with the mobile-data warning text and a sure button.
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        if (android.os.Build.VERSION.SDK_INT <= 16) {
            mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        title.setText(R.string.toast);
        content.setText(R.string.toast_net_upload);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.sure);

        final Dialog dialog = new Dialog(context, R.style.Base_Dialog);
        dialog.setContentView(mView);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clearing the mobile-data flag makes later taps skip this warning, since the
                // check in getView needs the flag true, until something sets it again.
                GlobalConfig.getInstance().setNet3GStatus(false);
                // Opens the viewer with the same extras as the direct path in getView, including
                // the grid index passed in as position.
                Intent intent = new Intent(context, ShowPicActivity.class);
                intent.putExtra("nameList", record.getFileName());
                intent.putExtra("PICLIST", record.getFileWebPath());
                intent.putExtra("FILESIZELIST", record.getFileSize());
                intent.putExtra("POSITION", position);
                context.startActivity(intent);
            }
        });

        dialog.show();
    }
}
