/*
 * Binds share records to rows that show the user's avatar, a "shared to" title, a short date, a
 * remark, a location and one video thumbnail with a play button. getView fills a recycled row
 * through a ViewHolder. Tapping play opens ShowVideoActivity with the whole record, sometimes
 * after a mobile-data warning from showNetDialog. The delete icon leads through showDelDialog to
 * delRecordRequest, which posts the deletion and removes the row on success. One BitmapUtils
 * instance serves both the avatar and the thumbnail, so its default placeholders are switched
 * within each bind.
 */
package com.velritor.smartframe.mobile.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.activity.ShowVideoActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.ScreenUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;
import java.util.List;

/**
 * @des 我的视频的适配器
 */
public class ShareVideoAdapter extends BaseAdapter<ShareRecordsModel.Records> {
    /**
     * Single loader for both the avatar and the thumbnail; its default images change twice per
     * getView call, so those calls must keep their order.
     */
    private BitmapUtils mBitmapUtils;

    public ShareVideoAdapter(Context context, List<ShareRecordsModel.Records> list) {
        super(context, list);
        // Requires an Activity context, because the cast throws ClassCastException otherwise;
        // ScreenUtils is initialised from it here.
        ScreenUtils.initScreen((Activity) context);
        mBitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are inflated only when none can be recycled. Reused rows keep their old content, so
        // every view below is reset for the current record.
        if (convertView == null) {
            convertView = inflate(R.layout.item_sharevideo, null);
            viewHolder = new ViewHolder();
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ShareRecordsModel.Records record = getItem(position);
        // Head-icon placeholders are set before the avatar call; they are replaced by
        // image_default before the thumbnail further down.
        mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
        // The avatar comes from the logged-in user, not from the record, so all rows show the same
        // head; a value that is not an http or https URL falls back to the bundled icon.
        String userHeadUrl = GlobalConfig.getInstance().getUserModel().getPhoto();
        //获取头像
        if (URLUtil.isNetworkUrl(userHeadUrl)) {
            mBitmapUtils.display(viewHolder.civ, userHeadUrl);
        } else {
            viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
        }

        if (!TextUtils.isEmpty(record.getFrameName())) {
            // The frame name is appended to the share_to text, or left off when it is empty.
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
            // The share time in yyyy-MM-dd HH:mm:ss is cut to yyyy-MM-dd and split into year,
            // month and day. A share from the current year shows MM-dd, and any other year shows
            // the full date.
            String dateTime = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", record.getShareTime(), "yyyy-MM-dd");
            String[] times = dateTime.split("-");
            if (Integer.valueOf(times[0]) == year) {
                viewHolder.tvDate.setText(times[1] + "-" + times[2]);
            } else {
                viewHolder.tvDate.setText(dateTime);
            }
        }
        // An empty remark or location hides its view; the else branches make it visible again,
        // since a recycled row may have hidden it.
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
        // Switches the shared loader's placeholders to the generic image for the thumbnail.
        mBitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.image_default);
        //加载视频缩略图
        if (URLUtil.isNetworkUrl(record.getThumbUrl())) {
            String mSmallUri = record.getThumbUrl();
            // The second URI is the part of the thumbnail URL before the first "e=", or the whole
            // URL when it has none.
            String mBigUri = mSmallUri.split("e=")[0];
            // Loads only when a URL is present; a row with a non-network thumbUrl shows the
            // default image.
            if (!TextUtils.isEmpty(mSmallUri) || !TextUtils.isEmpty(mBigUri)) {
                mBitmapUtils.display(viewHolder.imgThumb, mSmallUri, mBigUri);
            }
        } else {
            viewHolder.imgThumb.setImageResource(R.drawable.image_default);
        }

        //播放视频
        viewHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warning appears only with a live connection that is not Wi-Fi, while both
                // the Wi-Fi switch flag and the mobile-data flag are on; otherwise playback starts
                // directly.
                if (NetWorkUtil.isNetworkAvailable(context)
                        && !NetWorkUtil.isWifi(context)
                        && GlobalConfig.getInstance().isSwitchWifi()
                        && GlobalConfig.getInstance().isNet3GStatus()) {//外网3g状态下为当前弹出网络状态提醒
                    showNetDialog(record, position);
                } else {
                    Intent intent = new Intent(context, ShowVideoActivity.class);
                    // The whole record travels as one extra, so Records must be Serializable or
                    // Parcelable for putExtra to accept it.
                    intent.putExtra("PLAYVIDEO", record);
                    context.startActivity(intent);
                }
            }
        });

        //删除分享记录
        viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position is the row index captured at bind time, and it is the entry
                // delRecordRequest removes from the list.
                showDelDialog(record, position);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        @ViewInject(R.id.sharevideo_title_tv)
        private TextView tvTitle;
        @ViewInject(R.id.sharevideo_del_iv)
        private ImageView ivDel;
        @ViewInject(R.id.civ_user_head)
        private CircleImageView civ;
        @ViewInject(R.id.sharevideo_date_tv)
        private TextView tvDate;
        @ViewInject(R.id.sharevideo_content_tv)
        private TextView tvContent;
        @ViewInject(R.id.sharevideo_addr_tv)
        private TextView tvAddr;
        @ViewInject(R.id.sharevideo_thumb_iv)
        private ImageView imgThumb;
        @ViewInject(R.id.sharevideo_play_iv)
        private ImageView imgPlay;
    }

    /**
     * 删除分享记录请求
     *
     * @param shreId 分享记录id
     */
    private void delRecordRequest(long shreId, final int position) {
        ((BaseActivity) context).showWaitingDialog();
        // A new HttpUtils is made for each call; the body carries userId and shareId, with the
        // Authorization header from CommonUtils.
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
        params.addBodyParameter("shareId", shreId + "");
        String url = "https://api.photoframe.example/api/Frames/DeleteRecord";
        mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params, new HttpRequestCallBack<String>(context, String.class) {

            @Override
            public void updateSuccess(String baseModel) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                // Runs on success: it hides the waiting dialog shown before sending, removes the
                // record at position from the backing list and redraws the list.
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
        // On API level 16 and below, the dialog content gets 15 dp of side padding, converted to
        // pixels for the device.
        if (android.os.Build.VERSION.SDK_INT <= 16) {
            mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        title.setText(R.string.toast);
        content.setText(R.string.toast_detele);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.delete);

        // Cancel just dismisses the dialog; confirm dismisses it and then sends the delete for
        // this record's share id.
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
                // Clearing the mobile-data flag makes later play taps skip this dialog, since the
                // check in getView needs the flag set.
                GlobalConfig.getInstance().setNet3GStatus(false);
                //播放视频
                Intent intent = new Intent(context, ShowVideoActivity.class);
                intent.putExtra("PLAYVIDEO", record);
                context.startActivity(intent);
            }
        });

        dialog.show();
    }
}
