/*
 * Starts password recovery. The user enters a phone number, requests a code and enters it. Once
 * the server accepts the code, ResetLoginPwdActivity is launched with the number, using request
 * code 6. This screen closes itself only when that activity returns RESULT_OK. phoneNum and vCode
 * are shared between the click handlers and the request methods. After a successful code request,
 * a 60-second timer locks the get-code button.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_forgot_pwd)
public class ForgotPwdActivity extends BaseActivity {

    /**
     * Ties the startActivityForResult call in checkVCHttpRequest to the check in onActivityResult.
     */
    private static final int REQUESTCODE = 6;

    @ViewInject(R.id.edit_forgot_pwd_phone)
    private DeleteableEditText editPhone;// 手机号码
    @ViewInject(R.id.edit_verification_code)
    private DeleteableEditText editVcode;// 验证码
    @ViewInject(R.id.btn_get_verification_code)
    private Button btnGetVCode;// 获取验证码
    @ViewInject(R.id.btn_forgot_pwd_next)
    private Button btnNext;// 下一步

    private String phoneNum;
    private String vCode;

    /**
     * Counts down 60 seconds in one-second steps. It is started only after a successful code
     * request and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            btnGetVCode.setEnabled(false);
            btnGetVCode.setBackgroundResource(0);
            btnGetVCode.setTextColor(getResources().getColor(
                    R.color.text_color_middle));
            // Truncates to whole seconds: 12900 ms left shows "12" followed by the resend text.
            btnGetVCode.setText(millisUntilFinished / 1000
                    + getText(R.string.resend_vcode).toString());
        }

        @Override
        public void onFinish() {
            btnGetVCode.setEnabled(true);
            btnGetVCode.setBackgroundResource(R.drawable.selector_get_vcode);
            btnGetVCode.setTextColor(getResources().getColor(R.color.white));
            btnGetVCode.setText(R.string.get_vcode);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleContent(R.string.title_forgot_pwd);

        // Both watchers call showSubmitBtn, which toggles btnNext, so the button tracks both
        // fields after any edit.
        editPhone.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                // 显示下一步按钮
                showSubmitBtn();
            }
        });

        editVcode.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                // 显示下一步按钮
                showSubmitBtn();
            }
        });
    }

    /**
     * 显示下一步按钮
     */
    private void showSubmitBtn() {
        phoneNum = editPhone.getText();
        vCode = editVcode.getText();
        // Next is enabled only for a number that passes isPhone and a code of at least 4
        // characters. A blank field in either input keeps it grey.
        if (StringUtils.isEmpty(phoneNum) || StringUtils.isEmpty(vCode)
                || !StringUtils.isPhone(phoneNum) || vCode.length() < 4) {
            btnNext.setBackgroundResource(R.drawable.comm_bg_btn_gray);
            btnNext.setEnabled(false);
        }
        else {
            btnNext.setBackgroundResource(R.drawable.selector_comm_btn);
            btnNext.setEnabled(true);
        }
    }

    /**
     * 获取验证码
     */
    @OnClick(R.id.btn_get_verification_code)
    public void getVcode(View view) {
        // The number is used as typed, without trimming, and the request is sent only after the
        // empty and format checks pass.
        phoneNum = editPhone.getText();
        if (StringUtils.isEmpty(phoneNum)) {
            AlertToast
                    .alert(R.string.user_login_validate_phone_is_null, editPhone);
        }
        else if (!StringUtils.isPhone(phoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_error, editPhone);
        }
        else {
            showWaitingDialog();
            getVCHttpRequest();
        }

    }

    /**
     * 下一步的点击事件
     */
    @OnClick(R.id.btn_forgot_pwd_next)
    public void nextAction(View view) {
        // The code is read and checked only after the number passes. With an invalid number, vCode
        // keeps its value from the last watcher call.
        phoneNum = editPhone.getText();
        if (StringUtils.isEmpty(phoneNum)) {
            AlertToast
                    .alert(R.string.user_login_validate_phone_is_null, editPhone);
        }
        else if (!StringUtils.isPhone(phoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_error, editPhone);
        }
        else {
            vCode = editVcode.getText();
            if (StringUtils.isEmpty(vCode)) {
                AlertToast.alert(R.string.toast_vcode_is_null, editVcode);
            }
            else if (vCode.length() < 4) {
                AlertToast.alert(R.string.toast_vcode_failure, editVcode);
            }
            else {
                showWaitingDialog();
                checkVCHttpRequest();
            }
        }
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for code 6 with RESULT_OK closes this screen. Any other outcome, such as
        // leaving the reset screen with back, returns the user here.
        if (REQUESTCODE == requestCode && RESULT_OK == resultCode) {
            ForgotPwdActivity.this.finish();
        }
    }

    /**
     * 获取验证码的http请求
     */
    private void getVCHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        // Sets this HttpUtils instance's default cache expiry to 0, so repeated identical GETs are
        // not answered from a kept response.
        mHttpUtils.configDefaultHttpCacheExpiry(0);
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // "type" is "3" here, while FixPhoneActivity sends "2" to the same endpoint.
        params.addQueryStringParameter("type", "3");
        params.addQueryStringParameter("tel", phoneNum);
        mHttpUtils.send(HttpRequest.HttpMethod.GET,
                "https://api.frameservice.example/api/Users/GetVerifyCode",
                params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        // The countdown starts only in this success callback, so the button stays
                        // locked for 60 seconds after a code is sent.
                        countDownTimer.start();
                        AlertToast.alertOnUIThread(ForgotPwdActivity.this,
                                getText(R.string.toast_get_vcode_suc).toString());
                    }

                });
    }

    /**
     * 校验验证码的http请求
     */
    private void checkVCHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("tel", phoneNum);
        params.addBodyParameter("verifyCode", vCode);
        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                "https://api.frameservice.example/api/Users/CheckVerifyCode",
                params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        Intent intent = new Intent(ForgotPwdActivity.this,
                                ResetLoginPwdActivity.class);
                        // The verified number goes to the reset screen under the "phoneNum" extra.
                        intent.putExtra("phoneNum", phoneNum);
                        startActivityForResult(intent, REQUESTCODE);
                    }

                });
    }
}
