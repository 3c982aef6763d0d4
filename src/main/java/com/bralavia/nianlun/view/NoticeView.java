/*
 * Builds a swipeable notice carousel in which each NoticeModel becomes a page with a rounded,
 * centre-cropped image loaded by Glide. Tapping that image notifies the optional Listener and then
 * opens WebviewActivity with the notice's url and title. onCreate inflates view_notice and binds
 * the pager and the dot container. The list constructor copies the models and calls setData, which
 * uses those two views, so they must already be bound. When there is more than one page, a row of
 * small dots follows the selected page through the pager's page-change callback.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.activity.WebviewActivity;
import com.bralavia.nianlun.adapter.NoticePagerAdapter;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.model.NoticeModel;
import com.bralavia.nianlun.utils.GlideApp;
import com.bralavia.nianlun.utils.GlideRoundTransform;
import com.bralavia.nianlun.utils.ImageUtil;
import com.bralavia.nianlun.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeView extends BaseView {
    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ViewPager mViewPager;
    private LinearLayout mDotContainer;

    private NoticePagerAdapter adapter;
    /**
     * One dot per model, in the same order as pageList, so a page index reported by the pager
     * picks out the matching dot.
     */
    private List<View> dots = new ArrayList<>();
    private List<View> pageList = new ArrayList<>();
    /**
     * Filled by copying the constructor's list, so later adds or removes on the caller's list do
     * not change the pages built here.
     */
    private List<NoticeModel> datas = new ArrayList<>();

    public NoticeView(Context context, List<NoticeModel> datas) {
        super(context);
        this.datas.clear();
        this.datas.addAll(datas);
        setData();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_notice);
        initView();
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.view_notice_viewpager);
        mDotContainer = (LinearLayout) findViewById(R.id.view_notice_dot_container);
    }

    /**
     * Builds one page view and one dot per model, hands the pages to a NoticePagerAdapter, and
     * adds the dots only when there are at least two pages.
     */
    private void setData() {
        dots.clear();
        for (final NoticeModel model : datas) {
            View view = View.inflate(getContext(), R.layout.item_notice_view, null);
            ImageView img = (ImageView) view.findViewById(R.id.item_notice_view_img);
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is only notified here; the web page opens whether or not a
                    // listener is set.
                    if (listener != null) {
                        listener.onClick();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("url", model.url);
                    bundle.putString("title", model.title);
                    WebviewActivity.start(getContext(), bundle);
                }
            });
            GlideApp.with(getContext()).load(ImageUtil.handleImageUrl(model.image, UIUtils.dip2px(220), UIUtils.dip2px(350)))
                    .centerCrop()
                    .transform(new GlideRoundTransform())
                    .into(img);
            pageList.add(view);
            View dot = new View(getContext());
            // Each dot is 5dp square with a 3dp margin on every side, converted to pixels with
            // UIUtils.dip2px.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(UIUtils.dip2px(5), UIUtils.dip2px(5));
            ll.setMargins(UIUtils.dip2px(3), UIUtils.dip2px(3), UIUtils.dip2px(3), UIUtils.dip2px(3));
            dot.setLayoutParams(ll);
            dot.setBackgroundResource(R.drawable.oval_bg_dddddd);
            dots.add(dot);
        }
        adapter = new NoticePagerAdapter(pageList);
        mViewPager.setAdapter(adapter);
        // 判断是否 是单页
        if (dots.size() > 1) {
            // The container is emptied before the dots are added, so running setData again on this
            // view does not stack a second row of dots.
            mDotContainer.removeAllViews();
            //添加 小点
            for (int i = 0; i < dots.size(); i++) {
                mDotContainer.addView(dots.get(i));
                // The pager shows page 0 right after setAdapter, so dot 0 starts white and every
                // other dot starts grey.
                if (i == 0) {
                    dots.get(i).setBackgroundResource(R.drawable.oval_bg_white);
                } else {
                    dots.get(i).setBackgroundResource(R.drawable.oval_bg_dddddd);
                }
            }
            // 对 page 进行监听
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Repaints every dot on each selection. For example, with three pages and i =
                    // 2, dots 0 and 1 get the grey background and dot 2 turns white.
                    for (int j = 0; j < dots.size(); j++) {
                        if (j == i) {
                            dots.get(j).setBackgroundResource(R.drawable.oval_bg_white);
                        } else {
                            dots.get(j).setBackgroundResource(R.drawable.oval_bg_dddddd);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    public interface Listener {
        void onClick();
    }

    /**
     * Optional; while it is null, a tap only opens the web page.
     */
    private Listener listener;

    public void setOnViewClickListener(Listener listener) {
        this.listener = listener;
    }
}
