/*
 * Feedback form that posts the user's text to the server. The send button trims the entered text
 * and rejects empty input with a toast anchored to the field. Otherwise it shows a waiting dialog
 * and posts the user id and the text, with the authorization header, to the FeedBack endpoint.
 * Only the success outcome is handled here: it hides the dialog, confirms with a toast and closes
 * the screen.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * @ClassName: FeedBackActivity
 * @Description: 意见反馈页面
 */
@ContentView(R.layout.activity_feedback)
public class FeedBackActivity extends BaseActivity {

    @ViewInject(R.id.edit_feedback_content)
    private EditText editContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.feedback);
    }

    @OnClick(R.id.btn_feedback_send)
    public void send(View v) {
        // The text is trimmed first, so input made only of whitespace counts as empty.
        String content = editContent.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            AlertToast.alert(R.string.toast_feedback_is_null, editContent);
            return;
        }

        this.showWaitingDialog();

        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // The numeric user id from the global user model is appended to an empty string to send it
        // as text.
        params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
        params.addBodyParameter("content", content);

        // The callback is built with this activity and String.class, so the response reaches
        // updateSuccess as a String.
        new HttpUtils().send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Users/FeedBack",
                params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        AlertToast.alert(R.string.toast_feedback_success);
                        finish();
                    }
                }
        );
    }
}
