/*
 * Shared base for the app's fragments: inflate builds a layout, injects annotated views and finds
 * the optional top-bar views, which the title and right-button setters then fill, so inflate must
 * run before those setters. One waiting dialog is created lazily and reused across show and hide
 * calls. Each resume and pause reports a page start and end keyed by the fragment's tag.
 */
package com.velritor.smartframe.mobile.fragment;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.view.WaitingDialog;
import com.lidroid.xutils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    public TextView topbarRightTv;
    public TextView topbarTitleTv;
    private WaitingDialog mWaitingDialog;

    /**
     * Detaches a cached view from its old parent so onCreateView can return it again; a null view,
     * or a parent that is not a ViewGroup, is left alone.
     */
    public void removeSelfFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(view);
            }
        }
    }

    protected View inflate(int layoutResID) {

        View layout = LayoutInflater.from(getActivity()).inflate(layoutResID, null);
        ViewUtils.inject(this, layout);

        // A layout without these ids leaves the fields null; when a title view exists it takes
        // focus.
        topbarTitleTv = (TextView) layout.findViewById(R.id.topbar_title_tv);
        topbarRightTv = (TextView) layout.findViewById(R.id.topbar_right_tv);

        if (topbarTitleTv != null) {
            topbarTitleTv.setFocusable(true);
            topbarTitleTv.requestFocus();
        }
        return layout;
    }

    protected View setTitleContent(int resId) {
        return setTitleContent(getString(resId));
    }

    protected View setTitleContent(String title) {
        topbarTitleTv.setText(title);
        return topbarTitleTv;
    }

    protected View setRightBtnContent(int resId) {
        topbarRightTv.setVisibility(View.VISIBLE);
        topbarRightTv.setText(resId);
        return topbarRightTv;
    }

    public void showWaitingDialog() {
        // Built on the first show and kept, so hide dismisses that same instance; hide before any
        // show does nothing.
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(getActivity());
        }
        mWaitingDialog.show();
    }

    public void hideWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getTag());
    }

}
