/*
 * Full-screen pager over shared pictures. Three semicolon-separated intent extras are split into
 * parallel arrays of names, URLs and sizes, and each page is a BigPicFragment built from the
 * entries at its index. The URL list sets the page count, and paging starts at the POSITION extra,
 * or at 0 when it is absent.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.fragment.BigPicFragment;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 分享图片的全屏浏览：每页一个BigPicFragment，单击关闭
 */
@ContentView(R.layout.activity_show_pic)
public class ShowPicActivity extends BaseActivity {

    @ViewInject(R.id.vp_show_pic)
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 名称、地址、大小都以;分隔，一一对应
        final String[] names = getIntent().getStringExtra("nameList").split(";");
        final String[] urls = getIntent().getStringExtra("PICLIST").split(";");
        final String[] sizes = getIntent().getStringExtra("FILESIZELIST").split(";");

        // The state adapter keeps only nearby page fragments alive and saves the state of the
        // others.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return BigPicFragment.newInstance(ShowPicActivity.this, urls[position], names[position],
                        sizes[position]);
            }

            @Override
            public int getCount() {
                // String.split drops trailing empty entries, so "a;b;" yields two pages.
                return urls.length;
            }
        });
        mViewPager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
    }
}
