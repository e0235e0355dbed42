/*
 * Shows a list of friend frames whose row content depends on the list type fixed at construction.
 * Relatives (1) and friends (3) show the frame number, and bound frames (4) show a phone number.
 * Only relative rows get video and voice buttons. Tapping one checks the network, asks for
 * confirmation on mobile data when the global Wi-Fi switch is on, and then starts the call screen
 * through the activity given by setActivity. A long press builds a FrameDialog when the hosting
 * fragment implements RefreshCallBack, passing it the friend, the list type and the frame id.
 */
package com.velritor.smartframe.mobile.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.VideoWaitActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.callback.RefreshCallBack;
import com.velritor.smartframe.mobile.model.Friend;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.velritor.smartframe.mobile.view.FrameDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Description：好友列表（用于好友类型、亲人类型）
 */
public class FrameAdapter extends BaseAdapter<Friend> {

    /**
     * The list type from the constructor: 1 relatives, 3 friends, 4 bound frames. Any other value
     * leaves the type-dependent views as the layout or a recycled row left them.
     */
    private int frameType;
    /**
     * The long-press dialog is built only when this fragment implements RefreshCallBack, and the
     * fragment is handed to the dialog as that callback.
     */
    private Fragment fragment;
    /**
     * Passed unchanged to FrameDialog on long press.
     */
    private String frameId;
    private BitmapUtils mBitmapUtils;
    /**
     * Both call launchers start their screens from this activity, so it must be set before any
     * call button is tapped.
     */
    private Activity activity;

    /**
     * Must be called before a video or voice tap; the call screens return their results to this
     * activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param context
     * @param list
     * @param fragment
     * @param frameId
     * @param type     1:亲人（自己的相框） 3:好友（自己的相框） 4：绑定相框
     */
    public FrameAdapter(Context context, List<Friend> list,
                        Fragment fragment, String frameId, int type) {
        super(context, list);
        frameType = type;
        this.fragment = fragment;
        this.frameId = frameId;
        mBitmapUtils = new BitmapUtils(context);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row gets a holder injected once; a recycled row reuses the holder kept in its tag.
        if (convertView == null) {
            convertView = inflate(R.layout.item_frame, null);
            viewHolder = new ViewHolder();
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Friend friend = getItem(position);
        if (URLUtil.isNetworkUrl(friend.getAvatar()))
            mBitmapUtils.display(viewHolder.civ, friend.getAvatar());
        else
            viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
        // Cases 3 and 4 never touch the call buttons, so only case 1 makes them visible. frameType
        // is fixed per adapter, so rows of different types never share recycled views.
        switch (frameType) {
            case 1://自己的亲人相框
                viewHolder.iconNum.setText(R.string.jiabao_num);
                viewHolder.tvNum.setText(friend.getCanseeNum());
                viewHolder.iconNum.setBackgroundResource(R.drawable.ic_frame_qin);
                if (!StringUtils.isEmpty(friend.getRemark())) {
                    viewHolder.tvRemark.setVisibility(View.VISIBLE);
                    viewHolder.tvRemark.setText(friend.getRemark());
                } else
                    viewHolder.tvRemark.setVisibility(View.GONE);
                viewHolder.btnVideo.setVisibility(View.VISIBLE);
                viewHolder.btnVoice.setVisibility(View.VISIBLE);
                // The confirm dialog appears only when a network is up, it is not Wi-Fi and the
                // global Wi-Fi switch is on. With no network at all, or on Wi-Fi, the video screen
                // opens directly. For example, mobile data with the switch off skips the dialog.
                viewHolder.btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**
                         * 非Wi-Fi网络判断
                         */
                        if (NetWorkUtil.isNetworkAvailable(context) &&
                                !NetWorkUtil.isWifi(context) && GlobalConfig.getInstance().isSwitchWifi()) {
                            showNetDialog(friend, true);
                        } else {
                            gotoVideoWaitActivity(friend);
                        }
                    }
                });
                // Same network check as video, but confirming leads to the voice screen.
                viewHolder.btnVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**
                         * 非Wi-Fi网络判断
                         */
                        if (NetWorkUtil.isNetworkAvailable(context) &&
                                !NetWorkUtil.isWifi(context) && GlobalConfig.getInstance().isSwitchWifi()) {
                            showNetDialog(friend, false);
                        } else {
                            gotoVoiceCallActivity(friend);
                        }
                    }
                });
                break;
            case 3://好友
                viewHolder.iconNum.setText(R.string.jiabao_num);
                viewHolder.tvNum.setText(friend.getCanseeNum());
                viewHolder.iconNum.setBackgroundResource(R.drawable.ic_frame_qin);
                if (!StringUtils.isEmpty(friend.getRemark())) {
                    viewHolder.tvRemark.setVisibility(View.VISIBLE);
                    viewHolder.tvRemark.setText(friend.getRemark());
                } else
                    viewHolder.tvRemark.setVisibility(View.GONE);
                break;
            case 4://绑定相框
                // Bound frames show the phone label, phone number and phone icon in place of the
                // frame number.
                viewHolder.iconNum.setText(R.string.phone_num);
                viewHolder.tvNum.setText(friend.getTel());
                viewHolder.iconNum.setBackgroundResource(R.drawable.ic_frame_phone);
                if (!StringUtils.isEmpty(friend.getRemark())) {
                    viewHolder.tvRemark.setVisibility(View.VISIBLE);
                    viewHolder.tvRemark.setText(friend.getRemark());
                } else
                    viewHolder.tvRemark.setVisibility(View.GONE);
                break;
        }
        // Returning false leaves the long press unconsumed. The cast needs the context to be an
        // Activity.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (fragment instanceof RefreshCallBack)
                    new FrameDialog((Activity) context, friend, (RefreshCallBack) fragment, frameType, frameId);
                return false;
            }
        });
        return convertView;
    }

    static class ViewHolder {
        @ViewInject(R.id.iv_user_head)
        private CircleImageView civ;
        @ViewInject(R.id.tv_bindframeframe_name)
        private TextView tvRemark;
        @ViewInject(R.id.tv_bindframeframe_num)
        private TextView tvNum;
        @ViewInject(R.id.icon_bindframeframe_num)
        private TextView iconNum;
        @ViewInject(R.id.btn_framelist_video)
        private Button btnVideo;
        @ViewInject(R.id.btn_framelist_voice)
        private Button btnVoice;
    }

    private void showNetDialog(final Friend friend, final boolean isVideo) {
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        // The padding is converted with dp2px so the spacing follows screen density.
        if (Build.VERSION.SDK_INT <= 16) {
            //较旧系统版本上给对话框内容加左右内边距
            mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        // Lets a long warning text scroll inside the dialog.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        title.setText(R.string.toast);
        content.setText(R.string.toast_net_upload);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.sure);
        final Dialog netDialog = new Dialog(context, R.style.Base_Dialog);
        netDialog.setContentView(mView);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netDialog.dismiss();
            }
        });
        // Confirm closes the dialog first, then opens the video or voice screen chosen by isVideo.
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netDialog.dismiss();
                if (isVideo)
                    gotoVideoWaitActivity(friend);
                else
                    gotoVoiceCallActivity(friend);
            }
        });

        netDialog.show();
    }

    /**
     * Opens the video waiting screen for an outgoing call; the frame id is turned into a String
     * and isComingCall is false.
     */
    private void gotoVideoWaitActivity(Friend friend) {
        Intent intent = new Intent(context, VideoWaitActivity.class);
        intent.putExtra("VIDEOID", friend.getFrameId() + "");
        intent.putExtra("FRAMEPHOTO", friend.getAvatar());
        intent.putExtra("isComingCall", false);
        intent.putExtra("REMARK", friend.getRemark());
        intent.putExtra("CANSEENUM", friend.getCanseeNum());
        // Both launchers use the same request code, so the result handler cannot tell video from
        // voice by the code alone.
        activity.startActivityForResult(intent, 20160);
    }

    /**
     * Voice counterpart of gotoVideoWaitActivity, using the same extra keys and values.
     */
    private void gotoVoiceCallActivity(Friend friend) {
        Intent intent = new Intent(context, VoiceCallActivity.class);
        intent.putExtra("VIDEOID", friend.getFrameId() + "");
        intent.putExtra("FRAMEPHOTO", friend.getAvatar());
        intent.putExtra("isComingCall", false);
        intent.putExtra("REMARK", friend.getRemark());
        intent.putExtra("CANSEENUM", friend.getCanseeNum());
        activity.startActivityForResult(intent, 20160);
    }
}
