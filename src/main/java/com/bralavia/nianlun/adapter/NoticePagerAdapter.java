package com.bralavia.nianlun.adapter;

import android.view.View;

import java.util.List;

/**
 * The notice dialog's pages: one page per given view, in order, as the guide's.
 */
public class NoticePagerAdapter extends GuidePagerAdapter {

    /**
     * All of the page handling comes from GuidePagerAdapter.
     */
    public NoticePagerAdapter(List<View> views) {
        super(views);
    }
}
