/*
 * Pager adapter for the guide screen with a fixed table of three drawables: getCount reads the
 * table's length, and getItem builds a GuidePageFragment whose argument bundle carries the
 * drawable id. The fragment reads that id back in onCreateView and shows it in a centre-cropped
 * ImageView that fills the page.
 */
package com.velritor.smartframe.mobile.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.R;

/**
 * 引导页: one full-screen picture per page.
 */
public class GuideFragmentAdapter extends FragmentPagerAdapter {

    private static final int[] IMAGES = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

    public GuideFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it has no fragment for the position yet,
        // and position runs 0 to 2 here.
        GuidePageFragment fragment = new GuidePageFragment();
        Bundle args = new Bundle();
        // The drawable id travels in the arguments rather than in a field, because the framework
        // recreates the fragment with its no-argument constructor and restores only its arguments.
        args.putInt("image", IMAGES[position]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    /**
     * It must stay public and static so the framework can instantiate it again by itself.
     */
    public static class GuidePageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(getArguments().getInt("image"));
            return imageView;
        }
    }
}
