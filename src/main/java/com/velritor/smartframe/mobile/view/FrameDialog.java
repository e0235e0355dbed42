/*
 * Shows a two-item popup for one friend entry, rename and delete, and sends the chosen change to
 * the server. Constructing the object builds and shows the menu at once. Rename opens a second
 * dialog prefilled with the current remark, checks the input and posts it, while delete posts
 * straight away. Both requests pick the type, initiatorId and targetId fields from the type given
 * to the constructor and show the host activity's waiting dialog. On success they hide it and call
 * the refresh callback so the caller can reload its list.
 */
package com.velritor.smartframe.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.callback.RefreshCallBack;
import com.velritor.smartframe.mobile.model.Friend;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

public class FrameDialog {
    private Activity context;
    private Friend friend;
    private EditText editText;
    private int type;
    /**
     * Trimmed text from the remark dialog, stored when the confirm button passes its checks and
     * read by editRemarkRequest as the remark body field.
     */
    private String newRemark;
    private RefreshCallBack refreshCallBack;
    private String frameId;


    /**
     * context must be a BaseActivity, since both requests cast it to show and hide the waiting
     * dialog; type selects the request fields (1 to 4) and frameId is used as initiatorId for
     * types 3 and 4.
     */
    public FrameDialog(Activity context, Friend friend, RefreshCallBack refreshCallBack, int type, String frameId) {
        this.friend = friend;
        this.context = context;
        this.type = type;
        this.refreshCallBack = refreshCallBack;
        this.frameId = frameId;
        initView(context);
    }

    private void initView(Activity context) {
        ViewGroup dialogFrame = (ViewGroup) context.getLayoutInflater().inflate(R.layout.dialog_frame_more, null);
        if (Build.VERSION.SDK_INT <= 16) {
            dialogFrame.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0); //sdk 16(android 4.1.2)要单独处理
        }

        TextView tvName = (TextView) dialogFrame.findViewById(R.id.tv_frame_name);
        TextView tvDel = (TextView) dialogFrame.findViewById(R.id.tv_frame_del);

        final Dialog dialog = new Dialog(context, R.style.Base_Dialog);
        dialog.setContentView(dialogFrame);
        dialog.setCanceledOnTouchOutside(true);

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemarkDialog();
                dialog.dismiss();
            }
        });
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFrameRequest();
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    private void showRemarkDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View mView = layoutInflater.inflate(R.layout.dialog_frame_edit, null);
        editText = (EditText) mView.findViewById(R.id.et_frame_edit);
        // Whenever the field gains focus the cursor moves to the end of the text, so typing
        // continues after a prefilled remark.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setSelection(editText.getText().length());
                }
            }
        });
        //如果备注不为空就显示备注
        if (!StringUtils.isEmpty(friend.getRemark())) {
            editText.setText(friend.getRemark());
        }

        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);

        final Dialog dialog = new Dialog(context, R.style.Base_Dialog);
        dialog.setContentView(mView);
        // Hides the soft keyboard on every way this dialog closes: cancel, confirm with an
        // unchanged remark, or a successful request.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SystemTool.hideSysKeyBoard(context);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed first, so spaces alone count as empty and keep the dialog open
                // with a toast. TextUtils.equals also copes with a null current remark, so any
                // non-empty text then goes to the server. Example: with remark Tom, the input '
                // Tom ' trims to Tom and just closes the dialog.
                newRemark = editText.getText().toString().trim();
                if (StringUtils.isEmpty(newRemark)) {
                    AlertToast.alert(R.string.toast_remark_is_null);
                } else if (TextUtils.equals(friend.getRemark(), newRemark)) {
                    dialog.dismiss();
                } else {
                    editRemarkRequest(dialog);
                }
            }
        });

        dialog.show();
    }


    /**
     * Receives the remark dialog so that it is closed only in the success callback, after the
     * refresh.
     */
    private void editRemarkRequest(final Dialog dialog) {
        ((BaseActivity) context).showWaitingDialog();
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // Types 1 and 2 send type 1 with the signed-in user's id as initiator and the friend's
        // frame id as target. Type 3 sends type 2 with frameId against the friend's frame id. Type
        // 4 sends type 3 with frameId against the friend's user id. Any other type adds none of
        // these three fields.
        switch (type) {
            case 1:
            case 2:
                params.addBodyParameter("type", "1");
                params.addBodyParameter("initiatorId", GlobalConfig.getInstance().getUserModel().getId() + "");
                params.addBodyParameter("targetId", friend.getFrameId() + "");
                break;
            case 3:
                params.addBodyParameter("type", "2");
                params.addBodyParameter("initiatorId", frameId);
                params.addBodyParameter("targetId", friend.getFrameId() + "");
                break;
            case 4:
                params.addBodyParameter("type", "3");
                params.addBodyParameter("initiatorId", frameId);
                params.addBodyParameter("targetId", friend.getUserId() + "");
                break;
        }
        // Added for every type, after the switch.
        params.addBodyParameter("remark", newRemark);

        // On success the list is refreshed before the remark dialog closes.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Frames/EditRemark", params, new HttpRequestCallBack<String>(context, String.class) {
            @Override
            public void updateSuccess(String result) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                refreshCallBack.refresh();
                dialog.dismiss();
            }
        });
    }

    /**
     * The same fields as the rename request: types 1 and 2 send the current user as initiator, 3
     * and 4 send frameId.
     */
    private void deleteFrameRequest() {
        ((BaseActivity) context).showWaitingDialog();
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // Fields chosen as in editRemarkRequest, but no remark is sent.
        switch (type){
            case 1:
            case 2:
                params.addBodyParameter("type", "1");
                params.addBodyParameter("initiatorId", GlobalConfig.getInstance().getUserModel().getId() + "");
                params.addBodyParameter("targetId", friend.getFrameId() + "");
                break;
            case 3:
                params.addBodyParameter("type", "2");
                params.addBodyParameter("initiatorId", frameId);
                params.addBodyParameter("targetId", friend.getFrameId() + "");
                break;
            case 4:
                params.addBodyParameter("type", "3");
                params.addBodyParameter("initiatorId", frameId);
                params.addBodyParameter("targetId", friend.getUserId() + "");
                break;
        }
        // There is no dialog to close on success here, since the menu already closed when the
        // request was started.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Frames/DeleteUser", params, new HttpRequestCallBack<String>(context, String.class) {
            @Override
            public void updateSuccess(String result) {
                LogUtils.d("onSuccess");
                ((BaseActivity) context).hideWaitingDialog();
                refreshCallBack.refresh();
            }
        });
    }
}
