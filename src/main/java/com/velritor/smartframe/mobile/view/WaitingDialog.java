/*
 * A loading dialog showing two animated images and an optional message. onCreate inflates the
 * layout, finds the views and loads both animations. onStart then starts them and onStop clears
 * them, so the spinning follows the dialog's visibility. The mIsAnimating flag keeps repeated
 * start or stop calls from acting twice. Text given before onCreate is held in progressText and
 * shown once the text view exists.
 */
package com.velritor.smartframe.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

public class WaitingDialog extends Dialog {
	private Context mContext;
	private String progressText;
	private ImageView mRotateBigImg;
	private ImageView mRotateSmallImg;
	private TextView tvProgress;
	private Animation bigAnimation;
	private Animation smallAnimation;
	/**
	 * True from startAnimation until stopAnimation. setAnimating changes it without touching the
	 * views, so a wrong value makes the next start or stop be skipped.
	 */
	private boolean mIsAnimating = false;

	public WaitingDialog(Context context) {
		super(context, R.style.loading_dialog);
		mContext = context;
		setCancelable(true);
		// The back key can cancel the dialog, but a tap outside it cannot.
		setCanceledOnTouchOutside(false);
	}

	public WaitingDialog(Context context, String text) {
		super(context, R.style.loading_dialog);
		mContext = context;
		this.progressText = text;
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public WaitingDialog(Context context, String text, boolean isCancalable) {
		super(context, R.style.loading_dialog);
		mContext = context;
		this.progressText = text;
		setCancelable(isCancalable);
		setCanceledOnTouchOutside(false);
	}

	public WaitingDialog(Context context, boolean isCancalable) {
		super(context, R.style.loading_dialog);
		mContext = context;
		setCancelable(isCancalable);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_dialog_layout);

		tvProgress = (TextView) findViewById(R.id.waiting_txt);
		mRotateBigImg = (ImageView) findViewById(R.id.waiting_img_big);
		mRotateSmallImg = (ImageView) findViewById(R.id.waiting_img_small);
		bigAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_clockwise_animation);
		smallAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_anticlockwise_animation);
		// Null or empty text leaves whatever text the layout defines.
		if (!TextUtils.isEmpty(progressText)) {
			tvProgress.setText(progressText);
		}
	}

	public void setProgressText(String text) {
		progressText = text;
		// before onCreate the text is only stored and applied later
		if (tvProgress != null && !TextUtils.isEmpty(progressText)) {
			tvProgress.setText(progressText);
		}
	}

	/**
	 * 功能描述:开始旋转动画 <br>
	 */
	public void startAnimation() {
		// Needs onCreate to have run, because the image views and animations are only assigned
		// there.
		if (!mIsAnimating) {
			mRotateBigImg.startAnimation(bigAnimation);
			mRotateSmallImg.startAnimation(smallAnimation);
			mIsAnimating = true;
		}
	}

	public void stopAnimation() {
		if (mIsAnimating) {
			mRotateBigImg.clearAnimation();
			mRotateSmallImg.clearAnimation();
			mIsAnimating = false;
		}
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void setAnimating(boolean mIsAnimating) {
		this.mIsAnimating = mIsAnimating;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every show, so a dialog shown again resumes spinning after onStop
		// cleared it.
		startAnimation();
	}

	@Override
	protected void onStop() {
		stopAnimation();
		super.onStop();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
