package com.velritor.smartframe.mobile.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class StartUpActivity extends Activity {
    /**
     * Page name reported to analytics in onResume and onPause.
     */
    private static final String tag = StartUpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.customTagPrefix = "SmartFrameMobile";
        // Turns off info-level log output.
        LogUtils.allowI = false;
        // 初始化个推
        PushManager.getInstance()
                .initialize(this.getApplicationContext());
        MobclickAgent.openActivityDurationTrack(false);// 禁止默认的页面统计方式
        // Analytics data is sent encrypted.
        AnalyticsConfig.enableEncrypt(true);

        toggleHideyBar();
        setContentView(R.layout.activity_startup);
        if (Build.VERSION.SDK_INT >= 19) {
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = mTintManager.getConfig();
            TextView tvCopyRight = (TextView) findViewById(R.id.tv_copyright);
            // The bottom inset is the navigation bar height from the tint config, and adding it
            // keeps the text above the bar; e.g. a margin of 20 px plus an inset of 96 px gives
            // 116 px.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvCopyRight.getLayoutParams();
            layoutParams
                    .setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                            layoutParams.bottomMargin + config.getPixelInsetBottom());
            tvCopyRight.setLayoutParams(layoutParams);
        }

        // The Handler belongs to the main thread, so the routing below runs there after a 2000 ms
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 从偏好设置中读取数据，为空则跳转到引导界面，否则跳转到主界面
                UserModel userModel = GlobalConfig.getInstance()
                        .getUserModel();
                // Without a saved user the guide screen opens and nothing is cleared.
                if (userModel == null) {
                    startActivity(new Intent(StartUpActivity.this, GuideActivity.class));
                } else {
                    // 判断缓存过期时间
                    String preLoginDay = PreferenceHelper.readString(StartUpActivity.this,
                            "global_preference", "user_preference_time");
                    // A saved user with no stored login time counts as expired too.
                    if (!TextUtils.isEmpty(preLoginDay)) {
                        // More than LOGIN_CACHE_TIME days between the stored login day and today
                        // counts as expired, and the saved user data is removed before the guide
                        // screen opens.
                        if (DateUtil.getDifferTime(preLoginDay, DateUtil.getCurrentTime()) > GlobalConfig.LOGIN_CACHE_TIME) {
                            // 登录关键字过期，需要重新登录并清除用户信息
                            GlobalConfig.getInstance()
                                    .removeUserData(StartUpActivity.this);
                            startActivity(new Intent(StartUpActivity.this, GuideActivity.class));
                        } else {
                            // 登录关键字没有过期跳转到首页
                            startActivity(new Intent(StartUpActivity.this, MainActivity.class));
                        }
                    } else {
                        GlobalConfig.getInstance()
                                .removeUserData(StartUpActivity.this);
                        startActivity(new Intent(StartUpActivity.this, GuideActivity.class));
                    }
                }

                // Finishing the splash screen keeps it out of the back stack, so Back from the
                // next screen does not return here.
                finish();

            }
        }, 2000);
    }

    /**
     * Flips each bar flag with XOR, so a flag already set is cleared and a second call undoes the
     * first. On API 21 and up the later setSystemUiVisibility call replaces these bits with the
     * layout flags, and the bars are drawn transparent over the content instead.
     */
    public void toggleHideyBar() {

        int uiOptions = getWindow().getDecorView()
                .getSystemUiVisibility();

        int newUiOptions = uiOptions;

        if (Build.VERSION.SDK_INT >= 14) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView()
                .setSystemUiVisibility(newUiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // setStatusBarColor and setNavigationBarColor only take effect with the translucent
            // flags cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

    }

    /**
     * Sets or clears only the translucent-status bit, leaving the other window flags as they are.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {

        Window win = getWindow();

        WindowManager.LayoutParams winParams = win.getAttributes();

        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is manual because automatic tracking was turned off in onCreate; onPageEnd
        // in onPause closes this page.
        MobclickAgent.onPageStart(tag);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(tag);
        MobclickAgent.onPause(this);
    }
}
