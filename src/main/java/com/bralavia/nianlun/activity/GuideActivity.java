/*
 * Runs a three-page introduction in a pager with a circle indicator, then hands over to
 * BookActivity. initializeView inflates the pages and finds the buttons. initializeData stores the
 * guide as finished, sets up Skip and Next, builds the page list and adapter, and changes the
 * buttons as pages change. Next moves forward one page until the last page, where it opens the
 * book screen just as Skip does.
 */
package com.bralavia.nianlun.activity;

import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.adapter.GuidePagerAdapter;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.utils.DrawableUtil;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.widget.circleindicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
    /**
     * Preference key under which the finished guide is stored as true.
     */
    public static String GUIDE_FINISH = "GUIDE_FINISH";
    private TextView mNext;
    private TextView mSkip;
    private ViewPager guideViewPager;
    private CircleIndicator indicator;
    private GuidePagerAdapter guidePagerAdapter;
    private List<View> pageList;
    private View page1;
    private View page2;
    private View page3;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_guide);
    }

    @Override
    protected void initializeView() {
        mNext = (TextView) findViewById(R.id.activity_guide_next);
        StateListDrawable drawable = DrawableUtil.newSelector(this, R.drawable.btn_common_single_n, R.drawable.btn_common_single_p, R.drawable.btn_common_single_p, R.drawable.btn_common_single_n);
        mNext.setBackgroundDrawable(drawable);
        mSkip = (TextView) findViewById(R.id.activity_guide_skip);
        guideViewPager = (ViewPager) findViewById(R.id.activity_guide_viewpager);
        indicator = (CircleIndicator) findViewById(R.id.activity_guide_indicator);

        LayoutInflater inflater = getLayoutInflater();
        // Pages are inflated with no parent and held until initializeData puts them into pageList.
        page1 = inflater.inflate(R.layout.item_guide_page1, null);
        page2 = inflater.inflate(R.layout.item_guide_page2, null);
        page3 = inflater.inflate(R.layout.item_guide_page3, null);
    }

    @Override
    protected void initializeData() {
        // The flag is written as soon as the guide starts, so it is stored even if the user leaves
        // before the last page.
        PreferenceUtil.getPreference(this).put(GUIDE_FINISH, true);
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipFun();
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageList is assigned further down in this method, before any click can arrive;
                // on the last index, 2, the click acts like Skip.
                if (guideViewPager.getCurrentItem() == pageList.size() - 1) {
                    skipFun();
                } else {
                    guideViewPager.setCurrentItem(guideViewPager.getCurrentItem() + 1);
                }
            }
        });
        pageList = new ArrayList<>();
        pageList.add(page1);
        pageList.add(page2);
        pageList.add(page3);
        guidePagerAdapter = new GuidePagerAdapter(pageList);
        guideViewPager.setAdapter(guidePagerAdapter);
        indicator.setViewPager(guideViewPager);
        ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Skip is visible only on page 0, and the last page relabels Next; the cases match
                // the three pages added above, so a new page needs a new case.
                switch (position) {
                    case 0:
                        mSkip.setVisibility(View.VISIBLE);
                        mNext.setText("下一页");
                        break;
                    case 1:
                        mSkip.setVisibility(View.INVISIBLE);
                        mNext.setText("下一页");
                        break;
                    case 2:
                        mSkip.setVisibility(View.INVISIBLE);
                        mNext.setText("选择单词书");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // addOnPageChangeListener adds to the pager's listeners instead of replacing one, unlike
        // setOnPageChangeListener.
        guideViewPager.addOnPageChangeListener(mInternalPageChangeListener);
    }

    private void skipFun() {
        gotoActivity(BookActivity.class, true);
    }
}
