/*
 * KeyboardView that becomes visible only when a supplied animation finishes, and hides itself on
 * every key release.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;

import com.lidroid.xutils.util.LogUtils;

public class ProvinceKeyboardView extends KeyboardView {

    public ProvinceKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any listener already set on the animation; the start and repeat callbacks only log.
     */
    public void showWithAnimation(Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtils.d("onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LogUtils.d("onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtils.d("onAnimationStart");
                ProvinceKeyboardView.this.setVisibility(VISIBLE);
            }
        });
        startAnimation(animation);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release hides the keyboard before the default handling runs, so one key press
        // closes it.
        setVisibility(GONE);
        return super.onKeyUp(keyCode, event);
    }
}
