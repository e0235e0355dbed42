/*
 * Change-password screen built on ResetLoginPwdActivity. It puts the logged-in user's phone number
 * into the intent as the phoneNum extra, reuses the parent's new-password fields, and adds a field
 * for the old password. Its override of resetPwdHttpRequest checks the old password, hashes the
 * old and new passwords with MD5 and posts both to the ForgetPwd endpoint with type "2". On
 * success the hashed new password replaces the stored one, both in the global user model and in
 * the global_preference file, before the screen closes.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * @ClassName: FixLoginPwdActivity
 * @Description: 修改登录密码页面（旧密码 + 重置密码页面的两个新密码及其校验）
 */
@ContentView(R.layout.activity_fix_login_pwd)
public class FixLoginPwdActivity extends ResetLoginPwdActivity {

    @ViewInject(R.id.edit_fix_login_old_pwd)
    private DeleteableEditText editOldPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is placed in the intent before super.onCreate runs, so it is already present
        // while the parent is being created.
        getIntent().putExtra("phoneNum", GlobalConfig.getInstance().getUserModel().getTel());
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.fix_login_pwd);
    }

    /**
     * 新密码已通过校验后：校验旧密码，再提交修改（ForgetPwd type 2）
     */
    @Override
    protected void resetPwdHttpRequest() {
        String oldPwd = editOldPwd.getText();
        // An empty old password is rejected first, with a toast anchored to its field.
        if (StringUtils.isEmpty(oldPwd)) {
            AlertToast.alert(R.string.user_login_validate_pwd_is_null, editOldPwd);
            return;
        } else if (oldPwd.length() < 6 || oldPwd.length() > 16) {
            AlertToast.alert(getString(R.string.user_login_pwd_validate_length, 6, 16), editOldPwd);
            return;
        }

        this.showWaitingDialog();

        // firstNewPwd and phoneNum are inherited fields; the hash is held in a final local so the
        // success callback stores exactly the value that was sent.
        final String newPwd = StringUtils.getMD5(firstNewPwd);
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("tel", phoneNum);
        // Both passwords are sent only as MD5 hashes, never as plain text.
        params.addBodyParameter("pwd", StringUtils.getMD5(oldPwd));
        params.addBodyParameter("newPwd", newPwd);
        params.addBodyParameter("type", "2");

        new HttpUtils().send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Users/ForgetPwd",
                params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        // 环信登录使用本地保存的密码，修改后一并更新
                        GlobalConfig.getInstance().getUserModel().setPassword(newPwd);
                        // The MD5 hash is written, matching what was sent as newPwd.
                        PreferenceHelper.write(FixLoginPwdActivity.this, "global_preference", "password", newPwd);
                        AlertToast.alert(R.string.toast_fix_pwd_success);
                        finish();
                    }
                }
        );
    }
}
