/*
 * Each page is the given View itself: instantiateItem returns the view as its key,
 * isViewFromObject matches by identity, and destroyItem detaches it again.
 */
package com.bralavia.nianlun.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The guide's pages: one page per given view, in order.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private List<View> mViews;

    public GuidePagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view still attached to another parent would make addView throw IllegalStateException,
        // so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
