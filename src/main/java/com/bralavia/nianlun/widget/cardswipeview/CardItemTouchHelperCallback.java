package com.bralavia.nianlun.widget.cardswipeview;

import android.support.v7.widget.RecyclerView;

import com.bralavia.nianlun.widget.cardswipeview.helper.ItemTouchHelper;

/**
 * The card stack's swipe rules: the top card goes out to the left (4) or right (8) only, by hand
 * while isCanSwipe(true), and by toLeft / toRight at any time. Every move, throw and the emptying of
 * the adapter are reported to the OnSwipeListener. Removing the thrown item is the listener's job.
 */
public class CardItemTouchHelperCallback<T extends RecyclerView.Adapter> extends ItemTouchHelper.Callback {
    private final T mAdapter;
    private OnSwipeListener mListener;
    private boolean mCanSwipe = true;

    public CardItemTouchHelperCallback(T adapter) {
        mAdapter = adapter;
    }

    public void setOnSwipedListener(OnSwipeListener listener) {
        mListener = listener;
    }

    /**
     * Turns swiping by hand on or off; toLeft and toRight work either way.
     */
    public void isCanSwipe(boolean canSwipe) {
        mCanSwipe = canSwipe;
    }

    /**
     * Throws the top card out to the left, reported as onSwiped(holder, 4).
     */
    public void toLeft(RecyclerView recyclerView) {
        throwTop(recyclerView, ItemTouchHelper.LEFT);
    }

    /**
     * Throws the top card out to the right, reported as onSwiped(holder, 8).
     */
    public void toRight(RecyclerView recyclerView) {
        throwTop(recyclerView, ItemTouchHelper.RIGHT);
    }

    private void throwTop(RecyclerView recyclerView, int direction) {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder.getLayoutPosition() == 0) {
                throwOut(recyclerView, holder, direction);
                return;
            }
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mCanSwipe;
    }

    @Override
    public void onSwipeStart(RecyclerView.ViewHolder viewHolder, int direction) {
        if (mListener != null) {
            mListener.onSwipeStart(viewHolder, direction);
        }
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY) {
        super.onMoved(recyclerView, viewHolder, dX, dY);
        if (mListener != null) {
            float distance = recyclerView.getWidth() * getSwipeThreshold();
            float ratio = distance > 0 ? Math.max(-1f, Math.min(1f, dX / distance)) : 0f;
            int direction = dX > 0 ? ItemTouchHelper.RIGHT : dX < 0 ? ItemTouchHelper.LEFT : 0;
            mListener.onSwiping(viewHolder, ratio, direction, dX, dY);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (mListener != null) {
            mListener.onSwiped(viewHolder, direction);
            if (mAdapter.getItemCount() == 0) {
                mListener.onSwipedClear();
            }
        }
    }
}
