package com.bralavia.nianlun.widget.cardswipeview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bralavia.nianlun.widget.cardswipeview.helper.ItemTouchHelper;

/**
 * Lays the adapter's items out as a stack: position 0 on top (added, so drawn, last) and up to two
 * more under it, each a little smaller and lower so their bottom edges show. The cards do not
 * scroll; the ItemTouchHelper drags the top one. A recycled card loses the drag's offset and tilt.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {
    private static final int MAX_SHOW = 3;
    private static final float SCALE_GAP = 0.05f;
    private static final int OFFSET_DP = 8;

    private final RecyclerView mRecyclerView;
    private OnListener mListener;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        mRecyclerView = recyclerView;
        itemTouchHelper.setOnTouchUpListener(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTouchUp();
                }
            }
        });
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                holder.itemView.setTranslationX(0f);
                holder.itemView.setTranslationY(0f);
                holder.itemView.setRotation(0f);
            }
        });
    }

    public void setOnListener(OnListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int offset = (int) (OFFSET_DP * mRecyclerView.getResources().getDisplayMetrics().density);
        int shown = Math.min(getItemCount(), MAX_SHOW);
        // Bottom card first, so position 0 is drawn over the others (and bound last).
        for (int position = shown - 1; position >= 0; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, offset * (MAX_SHOW - 1));
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            int top = getPaddingTop() + position * offset;
            layoutDecoratedWithMargins(view, left, top, left + width, top + height);
            float scale = 1f - position * SCALE_GAP;
            view.setPivotX(view.getMeasuredWidth() / 2f);
            view.setPivotY(view.getMeasuredHeight());
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    public interface OnListener {
        /**
         * The finger left the top card after dragging it.
         */
        void onTouchUp();
    }
}
