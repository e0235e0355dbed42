/*
 * Lets a user set a new login password for the phone number passed in by the caller, then hands
 * that number back. Text watchers on both password fields keep the next button enabled only while
 * both entries have a valid length. Tapping the button checks the entries again and, if they
 * match, posts the hashed password to the server. On success the activity finishes with RESULT_OK
 * and the phone number as an extra.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * @ClassName: ResetLoginPwdActivity
 * @Description: 重置密码页面
 */
@ContentView(R.layout.activity_reset_login_pwd)
public class ResetLoginPwdActivity extends BaseActivity {

    @ViewInject(R.id.btn_reset_login_next)
    private Button btnNext;

    @ViewInject(R.id.edit_reset_login_pwd1)
    private DeleteableEditText editLoginPwd1;

    @ViewInject(R.id.edit_reset_login_pwd2)
    private DeleteableEditText editLoginPwd2;

    /**
     * Refreshed from the first field on every text change and button tap, so it always holds the
     * current entry when resetPwdHttpRequest hashes it; being protected, subclasses can read it
     * too.
     */
    protected String firstNewPwd;
    private String secondNewPwd;
    /**
     * The caller must supply this as the "phoneNum" extra; it is sent as the tel parameter and
     * returned to the caller on success.
     */
    protected String phoneNum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleContent(R.string.reset_pwd);

        phoneNum = this.getIntent().getExtras().getString("phoneNum");

        editLoginPwd1.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                showSubmitBtn();
            }
        });

        editLoginPwd2.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                showSubmitBtn();
            }
        });
    }

    private void showSubmitBtn() {
        firstNewPwd = editLoginPwd1.getText();
        secondNewPwd = editLoginPwd2.getText();

        // Only the length of each entry gates the button: both must be 6 to 16 characters. For
        // example, a 5-character first entry keeps the button gray and disabled. Whether the two
        // entries match is checked only on tap.
        if (StringUtils.isEmpty(firstNewPwd)
                || StringUtils.isEmpty(secondNewPwd)
                || firstNewPwd.length() < 6 || firstNewPwd.length() > 16
                || secondNewPwd.length() < 6 || secondNewPwd.length() > 16) {
            btnNext.setBackgroundResource(R.drawable.comm_bg_btn_gray);
            btnNext.setEnabled(false);
        } else {
            btnNext.setBackgroundResource(R.drawable.selector_comm_btn);
            btnNext.setEnabled(true);
        }
    }

    @OnClick(R.id.btn_reset_login_next)
    public void nextAction(View v) {

        firstNewPwd = editLoginPwd1.getText();
        secondNewPwd = editLoginPwd2.getText();

        // The checks run in a fixed order and stop at the first failure, so the user sees one
        // message at a time. Each toast is anchored to the field at fault. The match test comes
        // last, so by then both lengths are already known to be valid.
        if (StringUtils.isEmpty(firstNewPwd)) {
            AlertToast.alert(R.string.user_login_validate_pwd_is_null, editLoginPwd1);
            return;
        } else if (StringUtils.isEmpty(secondNewPwd)) {
            AlertToast.alert(R.string.user_login_validate_pwd_is_null, editLoginPwd2);
            return;
        } else if (firstNewPwd.length() < 6 || firstNewPwd.length() > 16) {
            AlertToast.alert(getString(R.string.user_login_pwd_validate_length, 6, 16), editLoginPwd1);
            return;
        } else if (secondNewPwd.length() < 6 || secondNewPwd.length() > 16) {
            AlertToast.alert(getString(R.string.user_login_pwd_validate_length, 6, 16), editLoginPwd2);
            return;
        } else if (!TextUtils.equals(firstNewPwd, secondNewPwd)) {
            AlertToast.alert(R.string.toast_confirm_identity_pwd);
            return;
        }

        resetPwdHttpRequest();
    }

    protected void resetPwdHttpRequest() {

        // The dialog is hidden in updateSuccess; a failure falls to HttpRequestCallBack's default
        // handling.
        this.showWaitingDialog();

        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());

        params.addBodyParameter("tel", phoneNum);
        // The new password goes out only as the digest from StringUtils.getMD5, never as typed.
        params.addBodyParameter("newPwd", StringUtils.getMD5(firstNewPwd));
        params.addBodyParameter("type", "1");

        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Users/ForgetPwd",
                params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {

                        LogUtils.d("onSuccess");

                        hideWaitingDialog();

                        AlertToast.alert(R.string.toast_reset_pwd_success);

                        Intent intent = new Intent();
                        intent.putExtra("phoneNum", phoneNum);
                        // The caller gets the phone number back with RESULT_OK, so it knows which
                        // account was reset.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
        );
    }

}
