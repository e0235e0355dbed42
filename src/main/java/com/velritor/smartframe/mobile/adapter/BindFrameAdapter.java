/*
 * Lists bound frames and pending bind requests in a pinned-section list, and each model's type
 * picks the row form. Type 1 is a bound-frame row that stays pinned while scrolling and opens
 * MyFrameActivity when tapped. Any other type is a request row with agree and refuse buttons.
 * Every row inflates the same layout and only toggles which part is visible. Agree and refuse post
 * a status to one of two endpoints, chosen by whether the request came from a frame or a user, and
 * on success the row is removed and the list redraws. The context must be a BaseActivity, because
 * the request methods cast it to show and hide a waiting dialog.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.activity.MyFrameActivity;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.BindFrameModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.velritor.smartframe.mobile.view.PinnedSectionListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Description：绑定相框适配器
 */
public class BindFrameAdapter extends BaseAdapter<BindFrameModel> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * MyFrameActivity is started from this fragment rather than from the context.
     */
    private Fragment mFragment;
    /**
     * Avatar loader; the default head icon is shown both while loading and when loading fails.
     */
    private BitmapUtils mBitmapUtils;

    public BindFrameAdapter(Context context, Fragment fragment, List<BindFrameModel> list) {
        super(context, list);
        mFragment = fragment;
        mBitmapUtils = new BitmapUtils(context);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
    }

    /**
     * ListView requires every getItemViewType result to fall in 0 to 1, so model types must be 0
     * or 1 here.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The model's own type drives both view recycling and pinning.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Only type 1 rows stick at the top while the list scrolls.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        if (viewType == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row gets its holder fields injected from the @ViewInject ids once; a recycled row
        // reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflate(R.layout.item_bindframe, null);
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final BindFrameModel bindFrameModel = getItem(position);
        // Only http or https avatars are fetched; anything else, null and empty included, shows
        // the default icon directly.
        if (URLUtil.isNetworkUrl(bindFrameModel.getAvatar()))
            mBitmapUtils.display(viewHolder.civ, bindFrameModel.getAvatar());
        else
            viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
        // Listeners are set again on every bind, so a recycled view acts on the model it now
        // shows, not the one it showed before.
        viewHolder.rlBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bindIntent = new Intent(context, MyFrameActivity.class);
                // The frame id goes as a String extra; the other values pass through as the model
                // returns them.
                bindIntent.putExtra("frame_id", bindFrameModel.getFrameId() + "");
                bindIntent.putExtra("frame_num", bindFrameModel.getCanseeNum());
                bindIntent.putExtra("frame_remark", bindFrameModel.getRemark());
                bindIntent.putExtra("frame_avator", bindFrameModel.getAvatar());
                bindIntent.putExtra("frame_birthday", bindFrameModel.getBirthday());
                mFragment.startActivity(bindIntent);
            }
        });
        // A positive requestFrameId means another frame sent the request, so the frame-to-frame
        // endpoint is used; otherwise a user sent it and the user endpoint is used.
        viewHolder.btnBindRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 拒绝申请状态值为2
                 */
                if (bindFrameModel.getRequestFrameId() > 0) {
                    agreeFrameRequest(2, bindFrameModel.getFrameId(), bindFrameModel.getRequestFrameId(), position);
                } else {
                    agreeRequest(2, bindFrameModel.getFrameId(), bindFrameModel.getRequestUserId(), position);
                }
            }
        });
        // Same routing as refuse, sending status 1 instead of 2.
        viewHolder.btnBindAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 同意申请状态值为1
                 */
                if (bindFrameModel.getRequestFrameId() > 0) {
                    agreeFrameRequest(1, bindFrameModel.getFrameId(), bindFrameModel.getRequestFrameId(), position);
                } else {
                    agreeRequest(1, bindFrameModel.getFrameId(), bindFrameModel.getRequestUserId(), position);
                }
            }
        });
        // A blank remark hides the label so no empty line takes space.
        if (!StringUtils.isEmpty(bindFrameModel.getRemark())) {
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
            viewHolder.tvRemark.setText(bindFrameModel.getRemark());
        } else
            viewHolder.tvRemark.setVisibility(View.GONE);
        viewHolder.tvNum.setText(bindFrameModel.getCanseeNum());
        // Both branches set both visibilities, because a recycled view may last have shown the
        // other row form.
        if (bindFrameModel.getType() == 1) {
            viewHolder.rlBind.setVisibility(View.VISIBLE);
            viewHolder.llBindChild.setVisibility(View.GONE);
        } else {
            // The requester label falls back from user name to phone number; if both are empty,
            // it stays blank.
            viewHolder.tvBindName.setText("");
            if (bindFrameModel.getRequestUserId() > 0) {
                if (!StringUtils.isEmpty(bindFrameModel.getRequestUserName())) {
                    viewHolder.tvBindName.setText(context.getString(R.string.bind_frame_name, bindFrameModel.getRequestUserName()));
                } else if (!StringUtils.isEmpty(bindFrameModel.getRequestUserTel())) {
                    viewHolder.tvBindName.setText(context.getString(R.string.bind_frame_name, bindFrameModel.getRequestUserTel()));
                }
            } else {
                // A request with no user id came from a frame, so that frame's number is shown
                // instead, and the label stays blank when it is empty.
                if (!StringUtils.isEmpty(bindFrameModel.getRequestCanseeNum())) {
                    viewHolder.tvBindName.setText(context.getString(R.string.bind_frame_name, bindFrameModel.getRequestCanseeNum()));
                }
            }
            viewHolder.rlBind.setVisibility(View.GONE);
            viewHolder.llBindChild.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        @ViewInject(R.id.civ_user_head)
        private CircleImageView civ;
        @ViewInject(R.id.tv_bind_remark)
        private TextView tvRemark;
        @ViewInject(R.id.tv_bind_num)
        private TextView tvNum;
        @ViewInject(R.id.btn_bind_agree)
        private Button btnBindAgree;
        @ViewInject(R.id.btn_bind_refuse)
        private Button btnBindRefuse;
        @ViewInject(R.id.tv_bind_name)
        private TextView tvBindName;
        @ViewInject(R.id.ll_bind_child)
        private LinearLayout llBindChild;
        @ViewInject(R.id.rl_bind)
        private RelativeLayout rlBind;
    }

    /**
     * 同意或者拒绝
     *
     * @param status 状态 1、同意 2、拒绝
     */
    private void agreeRequest(int status, long frameId, long userid, final int position) {
        ((BaseActivity) context).showWaitingDialog();
        // Sends a POST with the authorization header and the frame id, the requesting user id and
        // the status, all as strings.
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("frameId", frameId + "");
        params.addBodyParameter("userid", userid + "");
        params.addBodyParameter("status", status + "");
        // On success the waiting dialog closes, the row at the position captured at bind time is
        // removed from the backing list, and the list redraws.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/Agree", params, new HttpRequestCallBack<String>(context, String.class) {
            @Override
            public void updateSuccess(String result) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                getList().remove(position);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 同意或者拒绝
     *
     * @param status 状态 1、同意 2、拒绝
     */
    private void agreeFrameRequest(int status, long initiatorId, long targetId, final int position) {
        ((BaseActivity) context).showWaitingDialog();
        // Same as agreeRequest, but the current frame id goes as initiatorId and the requesting
        // frame's id goes as targetId.
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("initiatorId", initiatorId + "");
        params.addBodyParameter("targetId", targetId + "");
        params.addBodyParameter("status", status + "");
        // The success handling matches agreeRequest: it closes the dialog, removes the captured
        // position and redraws.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/AgreeFrame", params, new HttpRequestCallBack<String>(context, String.class) {
            @Override
            public void updateSuccess(String result) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                getList().remove(position);
                notifyDataSetChanged();
            }
        });
    }
}
