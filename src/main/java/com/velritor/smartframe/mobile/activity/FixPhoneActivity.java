/*
 * Lets a signed-in user change the account phone number in two stages on one screen: first verify
 * a new number with a code, then confirm with the login password. The old number is read from
 * preferences in onCreate. newPhoneNum, vCode and password are refreshed from the inputs by the
 * text watchers and click handlers, and the three request methods read them later. A successful
 * code check hides the verify layout and shows the password layout. The top-bar arrow and the back
 * key step from the password stage back to the verify stage before they close the screen. After a
 * successful code request, a 60-second timer locks the get-code button.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_fix_phone)
public class FixPhoneActivity extends BaseActivity {

    // 原来手机号
    private String oldPhoneNum;
    // 新手机号
    private String newPhoneNum;
    // 验证码
    private String vCode;
    // 登录密码
    private String password;

    // 获取验证码
    @ViewInject(R.id.btn_get_verification_code)
    private Button btnGetVCode;
    // 验证手机行布局
    @ViewInject(R.id.layout_verify_phone)
    private LinearLayout layoutVerifyPhone;
    // 您的手机号码
    @ViewInject(R.id.tv_fix_old_phone)
    private TextView tvOldPhone;
    // 新手机号码
    @ViewInject(R.id.edit_fix_new_phone)
    private DeleteableEditText editNewPhone;
    // 验证码
    @ViewInject(R.id.edit_verification_code)
    private DeleteableEditText editVCode;
    // 下一步
    @ViewInject(R.id.btn_fixphone_next)
    private Button btnNext;

    // 输入密码布局
    @ViewInject(R.id.layout_input_pwd)
    private LinearLayout layoutInputPwd;
    // 密码输入框
    @ViewInject(R.id.edit_pwd)
    private DeleteableEditText editPwd;
    // 完成
    @ViewInject(R.id.btn_fixphone_submit)
    private Button btnSubmit;

    /**
     * Counts down 60 seconds in one-second ticks. It is started only from the get-code success
     * callback and cancelled in onDestroy, so no ticks reach the button after the activity is
     * destroyed.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick disables the button and drops its background, so it cannot be pressed
            // again until onFinish.
            btnGetVCode.setEnabled(false);
            btnGetVCode.setBackgroundResource(0);
            btnGetVCode.setTextColor(getResources().getColor(
                    R.color.text_color_middle));
            // Integer division truncates to whole seconds: with 45300 ms left, 45300 / 1000 = 45,
            // so the label is "45" followed by the resend text.
            btnGetVCode.setText(millisUntilFinished / 1000
                    +
                    getText(R.string.resend_vcode)
                            .toString());
        }

        @Override
        public void onFinish() {
            // Restores the enabled look and the original label, so a new code can be requested.
            btnGetVCode.setEnabled(true);
            btnGetVCode.setBackgroundResource(R.drawable.selector_get_vcode);
            btnGetVCode.setTextColor(getResources().getColor(
                    R.color.white));
            btnGetVCode.setText(R.string.get_vcode);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleContent(R.string.title_fix_phone);

        // Mirrors onKeyDown. In the password stage it only swaps the layouts back, and the entered
        // phone and code remain in their fields. In any other state it closes the screen.
        topbarLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemTool.hideSysKeyBoard(FixPhoneActivity.this);
                if (layoutInputPwd.getVisibility() == View.VISIBLE) {
                    layoutInputPwd.setVisibility(View.GONE);
                    layoutVerifyPhone.setVisibility(View.VISIBLE);
                }
                else {
                    FixPhoneActivity.this.finish();
                }
            }
        });

        // The number is read from "global_preference" under "tel". submitHttpRequest writes the
        // new number back under the same key, and getVcode and onNext compare against this value
        // to reject an unchanged number.
        oldPhoneNum = PreferenceHelper.readString(
                FrameAplication.getContext(), "global_preference",
                "tel");
        String yourPhoneHint = getString(R.string.your_phone);
        SpannableStringBuilder spannable = new SpannableStringBuilder(
                yourPhoneHint + oldPhoneNum);
        // The two spans split the text at the prompt length: with a 6-character prompt and an
        // 11-digit number, the prompt is colored over 0..6 and the number over 6..17.
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.text_color_high)), 0, yourPhoneHint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.global_85be00)), yourPhoneHint.length(),
                yourPhoneHint.length() + oldPhoneNum.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOldPhone.setText(spannable);

        // The new-phone watcher and the code watcher both call showNextBtn, so the Next button
        // state reflects both fields after any edit to either one.
        editNewPhone.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                // 显示下一步
                showNextBtn();
            }
        });

        editVCode.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                // 显示下一步
                showNextBtn();
            }
        });

        // The password watcher drives only the submit button, which is the one visible in the
        // password stage.
        editPwd.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
            @Override
            public void afterTextChanged() {
                // 显示完成按钮
                showSubmitBtn();
            }
        });

    }

    /**
     * 显示下一步按钮
     */
    private void showNextBtn() {
        // These reads are untrimmed and overwrite the shared fields. onNext trims again before the
        // code check request uses them.
        newPhoneNum = editNewPhone.getText();
        vCode = editVCode.getText();
        // Next is enabled only for a number that passes isPhone and a code of at least 4
        // characters: "123" keeps it grey, "1234" enables it. Equality with the old number is
        // checked only on click.
        if (StringUtils.isEmpty(newPhoneNum) || !StringUtils.isPhone(newPhoneNum)
                || StringUtils.isEmpty(vCode) || vCode.length() < 4) {
            btnNext.setBackgroundResource(R.drawable.comm_bg_btn_gray);
            btnNext.setEnabled(false);
        }
        else {
            btnNext.setBackgroundResource(R.drawable.selector_comm_btn);
            btnNext.setEnabled(true);
        }
    }

    /**
     * 显示完成按钮
     */
    private void showSubmitBtn() {
        password = editPwd.getText();
        // Accepts lengths 6 to 16 inclusive: 5 characters keeps the button grey, while 6 or 16
        // enables it.
        if (StringUtils.isEmpty(password) || password.length() < 6 || password.length() > 16) {
            btnSubmit.setBackgroundResource(R.drawable.comm_bg_btn_gray);
            btnSubmit.setEnabled(false);
        }
        else {
            btnSubmit.setBackgroundResource(R.drawable.selector_comm_btn);
            btnSubmit.setEnabled(true);
        }
    }

    /**
     * 获取验证码
     */
    @OnClick(R.id.btn_get_verification_code)
    public void getVcode(View view) {
        // The checks run in order (empty, then format, then same as the old number), and the first
        // failure shows its toast and stops. Only a new, valid number opens the waiting dialog and
        // sends the request.
        newPhoneNum = editNewPhone.getText().trim();
        if (StringUtils.isEmpty(newPhoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_null,
                    editNewPhone);
        }
        else if (!StringUtils.isPhone(newPhoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_error,
                    editNewPhone);
        }
        else if (TextUtils.equals(newPhoneNum, oldPhoneNum)) {
            AlertToast.alert(R.string.toast_confirm_same_phone);
        }
        else {
            showWaitingDialog();
            getVCHttpRequest();
        }
    }

    /**
     * Trims both inputs and rechecks them, adding the same-number check that showNextBtn lacks.
     * The first failing check shows its message, and the code check request goes out only when
     * every check passes.
     */
    @OnClick(R.id.btn_fixphone_next)
    public void onNext(View view) {
        newPhoneNum = editNewPhone.getText().trim();
        vCode = editVCode.getText().trim();
        if (StringUtils.isEmpty(newPhoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_null,
                    editNewPhone);
        }
        else if (StringUtils.isEmpty(vCode)) {
            AlertToast.alert(R.string.toast_vcode_is_null, editVCode);
        }
        else if (!StringUtils.isPhone(newPhoneNum)) {
            AlertToast.alert(R.string.user_login_validate_phone_is_error,
                    editNewPhone);
        }
        else if (TextUtils.equals(newPhoneNum, oldPhoneNum)) {
            AlertToast.alert(R.string.toast_confirm_same_phone);
        }
        else if (vCode.length() < 4) {
            AlertToast.alert(R.string.toast_vcode_failure, editVCode);
        }
        else {
            showWaitingDialog();
            checkVCHttpRequest();
        }
    }

    @OnClick(R.id.btn_fixphone_submit)
    public void onSure(View view) {
        // The password is used untrimmed, and its length limits are the same ones showSubmitBtn
        // applies.
        password = editPwd.getText();
        if (StringUtils.isEmpty(password)) {
            AlertToast.alert(R.string.user_login_validate_pwd_is_null, editPwd);
        }
        else if (password.length() < 6 || password.length() > 16) {
            AlertToast.alert(getString(
                    R.string.user_login_pwd_validate_length, 6, 16), editPwd);
        }
        else {
            submitHttpRequest();
        }
    }

    /**
     * 获取验证码的http请求
     */
    private void getVCHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // Every request in this screen carries the Authorization header from
        // CommonUtils.getAuthorization(). The "type" value "2" here differs from the "3" sent by
        // ForgotPwdActivity.
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addQueryStringParameter("type", "2");
        params.addQueryStringParameter("tel", newPhoneNum);
        mHttpUtils.send(HttpRequest.HttpMethod.GET,
                "https://api.frameservice.example/api/Users/GetVerifyCode", params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        // The lock timer starts here, in updateSuccess, and nowhere else.
                        countDownTimer.start();
                        AlertToast.alertOnUIThread(FixPhoneActivity.this,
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
        // Sends the trimmed number and code that onNext stored just before this call.
        params.addBodyParameter("tel", newPhoneNum);
        params.addBodyParameter("verifyCode", vCode);
        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                "https://api.frameservice.example/api/Users/CheckVerifyCode", params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        // Switching layouts is the only effect of a successful check. The password
                        // stage therefore always follows a code the server accepted for
                        // newPhoneNum.
                        layoutVerifyPhone.setVisibility(View.GONE);
                        layoutInputPwd.setVisibility(View.VISIBLE);
                    }

                });
    }

    /**
     * 提交修改手机号码请求
     */
    private void submitHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // oldTel comes from preferences and newTel is the verified number. The password goes out
        // as the StringUtils.getMD5 value, not as the typed text.
        params.addBodyParameter("oldTel", oldPhoneNum);
        params.addBodyParameter("newTel", newPhoneNum);
        params.addBodyParameter("pwd", StringUtils.getMD5(password));
        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                "https://api.frameservice.example/api/Users/EditTel", params,
                new HttpRequestCallBack<String>(this, String.class) {

                    @Override
                    public void updateSuccess(String result) {
                        hideWaitingDialog();
                        AlertToast.alert(R.string.toast_fix_phonenum_correct);
                        // Updates both the in-memory user model and the stored preference, so
                        // later reads from either source see the new number. RESULT_OK then tells
                        // the caller that the change succeeded.
                        GlobalConfig.getInstance().getUserModel().setTel(newPhoneNum);
                        PreferenceHelper.write(
                                FixPhoneActivity.this,
                                "global_preference", "tel",
                                newPhoneNum);

                        FixPhoneActivity.this.setResult(RESULT_OK);
                        FixPhoneActivity.this.finish();
                    }

                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the password stage the key is consumed by returning true after the layouts swap back.
        // Otherwise the screen finishes and the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layoutInputPwd.getVisibility() == View.VISIBLE) {
                layoutInputPwd.setVisibility(View.GONE);
                layoutVerifyPhone.setVisibility(View.VISIBLE);
                return true;
            }
            else {
                FixPhoneActivity.this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown before the activity is torn down.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
