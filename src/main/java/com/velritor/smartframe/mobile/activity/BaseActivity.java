/*
 * Base screen shared by the app's activities. In onCreate it makes the status bar transparent on
 * 5.0 and later, adds a tinted status bar, injects the subclass layout and views, and wires the
 * common top bar, whose left image closes the screen. It also registers a receiver for the
 * "login.in.view" action that shows a non-cancelable dialog saying the account was signed in
 * elsewhere. Confirming cancels uploads, clears user data and opens LoginActivity. The receiver
 * lives from onCreate to onDestroy, and analytics sessions are reported in onResume and onPause.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileTask;
import com.velritor.smartframe.mobile.view.WaitingDialog;
import com.lidroid.xutils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {
    public ImageView topbarLeftImg;
    public TextView topbarTitleTv;
    public TextView topbarRightTv;
    public SystemBarTintManager mTintManager;
    private WaitingDialog mWaitingDialog;
    private LogInOrOutReceiver logoutBroadCast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0 及以上
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏的颜色为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        tintManager();

        // This processes the subclass's ContentView and ViewInject annotations, so the top bar
        // lookups below must come after it. Subclasses only get their injected fields once
        // super.onCreate returns.
        ViewUtils.inject(this);

        topbarLeftImg = (ImageView) findViewById(R.id.topbar_left_img);
        topbarTitleTv = (TextView) findViewById(R.id.topbar_title_tv);
        topbarRightTv = (TextView) findViewById(R.id.topbar_right_tv);

        // Layouts without a top bar leave these fields null, so each use here is guarded.
        if (topbarTitleTv != null) {
            topbarTitleTv.setFocusable(true);
            topbarTitleTv.requestFocus();
        }

        if (topbarLeftImg != null) {
            topbarLeftImg.setVisibility(View.VISIBLE);
            topbarLeftImg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 收起键盘
                    SystemTool.hideSysKeyBoard(BaseActivity.this);
                    finish();
                }
            });
        }

        //广播接收 处理弹出账号下线对话框
        initLoginBroadCast();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化监听帐号变化广播接受者
     */
    private void initLoginBroadCast() {
        // The null check keeps one registration per activity instance; onDestroy unregisters it
        // and resets the field.
        if (logoutBroadCast == null) {
            logoutBroadCast = new LogInOrOutReceiver();
            IntentFilter logoutFilter = new IntentFilter();
            logoutFilter.addAction("login.in.view");
            registerReceiver(logoutBroadCast, logoutFilter);
        }
    }

    /**
     * Requires the layout to contain topbar_right_tv; unlike onCreate, these setters do not check
     * for null.
     */
    protected View setRightBtnContent(int resId) {
        topbarRightTv.setVisibility(View.VISIBLE);
        topbarRightTv.setText(resId);
        return topbarRightTv;
    }

    /**
     * Resolves the string resource and delegates to the String overload, which also needs the
     * title view to exist.
     */
    protected View setTitleContent(final int resId) {
        return setTitleContent(getString(resId));
    }

    protected View setTitleContent(final String t) {
        topbarTitleTv.setText(t);
        return topbarTitleTv;
    }

    /**
     * 显示等待框..
     */
    public void showWaitingDialog() {
        // The dialog is built on first use and reused afterwards; calling hide before it was ever
        // shown does nothing.
        if (mWaitingDialog == null)
            mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.show();
    }

    public void hideWaitingDialog() {
        if (mWaitingDialog != null)
            mWaitingDialog.dismiss();
    }

    protected class LogInOrOutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action. The receiver's context is passed on and used
            // only when clearing user data.
            if (intent.getAction().equals("login.in.view")) {
                showConflictDialog(context);
            }

        }
    }

    /** 显示帐号被重新登录对话框 */
    public void showConflictDialog(final Context context) {
        //后面要用的 手机号
        final Intent intent = new Intent(this, LoginActivity.class);
        // Clears the task so login starts fresh (CLEAR_TASK works only with NEW_TASK), and mode 3
        // tells LoginActivity why it was opened.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key_to_login", 3);
        // The phone number is added only when a user model is loaded, so LoginActivity may receive
        // no phoneNum extra.
        if(GlobalConfig.getInstance().getUserModel() != null){
            String phoneNum = GlobalConfig.getInstance().getUserModel().getTel();
            intent.putExtra("phoneNum", phoneNum);
        }
        final Dialog dialog;
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        // On API 16 and below, the dialog content gets 15 dp of padding on its left and right
        // sides.
        if (Build.VERSION.SDK_INT <= 16) {
            mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        // The two-button row is hidden and the single middle button is shown, so confirming is the
        // only way out.
        mView.findViewById(R.id.dialog_ll_btn).setVisibility(View.GONE);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_middle);
        btnSure.setVisibility(View.VISIBLE);
        title.setText(R.string.title_logout);
        content.setText(R.string.content_login_in_other_device);
        btnSure.setText(R.string.sure);

        dialog = new Dialog(this, R.style.Base_Dialog);
        dialog.setContentView(mView);

        // Not cancelable, so the back key and outside taps cannot dismiss it; the user must press
        // the button.
        dialog.setCancelable(false);
        btnSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every listed upload is flagged as cancelled before the user data is removed.
                List<UploadFileTask> uploadFileTasks = UploadFileManager.getInstance().getCurrentLists();
                if (uploadFileTasks != null && !uploadFileTasks.isEmpty()) {
                    for (int i = 0; i < uploadFileTasks.size(); i++) {
                        uploadFileTasks.get(i).setIsCancelled(true);
                    }
                }

                // The dialog is dismissed before the activity finishes. User data is then cleared,
                // and LoginActivity starts in a cleared task using the flags set above.
                dialog.dismiss();
                finish();
                GlobalConfig.getInstance().removeUserData(context);
                startActivity(intent);

            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here because it was registered in onCreate; the field is cleared so a later
        // call does not unregister twice.
        if (logoutBroadCast != null) {
            unregisterReceiver(logoutBroadCast);
            logoutBroadCast = null;
        }
    }

    /**
     * 半透明
     */
    private void tintManager(){
        // Enables the tint overlay behind the status bar and colours it with the global_85be00
        // resource; onCreate calls this after the window flags are set.
        mTintManager = new SystemBarTintManager(this);
        // enable status bar tint 激活状态栏
        mTintManager.setStatusBarTintEnabled(true);
        // 设置状态栏颜色
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.global_85be00));

    }
}
