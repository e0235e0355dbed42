/*
 * Screen for one frame, identified by the frame_id, frame_num and frame_remark extras, that pages
 * between two fragments under a tab indicator. It also shows an add button in the top bar. The
 * title is the remark, or the number when the remark is empty, followed by a title suffix. The add
 * button opens FrameActionActivity with action type 2 plus the frame number and id. Both fragments
 * receive the frame id, and the adapter reads them from frameList by position.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.fragment.BindFrameFrameFragment;
import com.velritor.smartframe.mobile.fragment.BindFramePhoneFragment;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.vpi.IconPagerAdapter;
import com.velritor.smartframe.mobile.view.vpi.TabPageIndicator;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.fragment_frame)
public class BindFrameFriendActivity extends BaseActivity {

    @ViewInject(R.id.indicator)
    private TabPageIndicator indicator;
    @ViewInject(R.id.pager)
    private ViewPager pager;
    /**
     * Tab titles by position. Their count sets the page count, so TITLE, ICONS and frameList must
     * keep the same length of two.
     */
    private int[] TITLE = new int[]{R.string.my_jiabao_jiabao, R.string.my_jiabao_phone};
    private List<Fragment> frameList = new ArrayList<Fragment>();
    private String frameId;
    private String frameNum;
    private String frameRemark;

    private static final int[] ICONS = new int[]{
            R.drawable.selector_frame_framelist, R.drawable.selector_frame_friendlist,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        frameId = getIntent().getStringExtra("frame_id");
        frameNum = getIntent().getStringExtra("frame_num");
        frameRemark = getIntent().getStringExtra("frame_remark");

        // An empty remark falls back to the frame number for the title.
        if (StringUtils.isEmpty(frameRemark)) {
            setTitleContent(frameNum + getText(R.string.title_jiabao));
        } else {
            setTitleContent(frameRemark + getText(R.string.title_jiabao));
        }

        topbarRightTv.setVisibility(View.VISIBLE);
        // The cast requires the right top-bar view to sit in a RelativeLayout. Width and height
        // are both set to the top bar height, giving a square button that shows the add drawable.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topbarRightTv.getLayoutParams();
        layoutParams.height = (int) getResources().getDimension(R.dimen.topbar_height);
        layoutParams.width = (int) getResources().getDimension(R.dimen.topbar_height);
        topbarRightTv.setLayoutParams(layoutParams);
        topbarRightTv.setBackgroundResource(R.drawable.selector_btn_add);

        topbarRightTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindFrameFriendActivity.this, FrameActionActivity.class);
                intent.putExtra("frame_action_type", 2);
                intent.putExtra("frame_num", frameNum);
                intent.putExtra("frame_id", frameId);
                startActivity(intent);
            }
        });

        // Order matters: index 0 is the frame list tab and index 1 the phone tab, matching TITLE
        // and ICONS.
        frameList.add(new BindFrameFrameFragment(frameId));
        frameList.add(new BindFramePhoneFragment(frameId));

        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return frameList.get(position);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range; with two titles, position 3 would map to
            // TITLE[1].
            return getText(TITLE[position % TITLE.length]);
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }

        /**
         * @return Icon 替换标题时需要用到
         */
        @Override
        public int getIconResId(int index) {
            // Indexes ICONS directly; getCount returns 2, which equals ICONS.length, so each page
            // position has an icon.
            return ICONS[index];
        }
    }


}
