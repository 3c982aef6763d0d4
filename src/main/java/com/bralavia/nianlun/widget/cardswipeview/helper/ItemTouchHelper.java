package com.bralavia.nianlun.widget.cardswipeview.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the finger drag the top card of a card stack (the child at layout position 0) freely and
 * throw it out to the left or right. A drag starts once the finger has moved past the touch slop
 * on the top card while the Callback allows swiping; on release the card is thrown out when it
 * was dragged past the Callback's threshold, and otherwise slides back.
 */
public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int LEFT = 4;
    public static final int RIGHT = 8;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private int mTouchSlop;
    /** The top card under the finger, not yet dragged. */
    private RecyclerView.ViewHolder mCandidate;
    /** The top card following the finger. */
    private RecyclerView.ViewHolder mSelected;
    private float mDownX;
    private float mDownY;
    private Runnable mOnTouchUp;

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    /**
     * Starts listening to the RecyclerView's touches.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(this);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addOnItemTouchListener(this);
        }
    }

    /**
     * Runs the task when the finger leaves a card it was dragging (used by CardLayoutManager).
     */
    public void setOnTouchUpListener(Runnable onTouchUp) {
        mOnTouchUp = onTouchUp;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSelected = null;
                mCandidate = null;
                if (mCallback.isItemViewSwipeEnabled() && !mCallback.isAnimating()) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && rv.getChildViewHolder(child).getLayoutPosition() == 0) {
                        mCandidate = rv.getChildViewHolder(child);
                        mDownX = e.getX();
                        mDownY = e.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSelected == null && mCandidate != null) {
                    float dx = e.getX() - mDownX;
                    float dy = e.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        mSelected = mCandidate;
                        if (rv.getParent() != null) {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        mCallback.onSwipeStart(mSelected, dx >= 0 ? RIGHT : LEFT);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCandidate = null;
                break;
        }
        return mSelected != null;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mSelected == null) {
            return;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            mCallback.onMoved(rv, mSelected, e.getX() - mDownX, e.getY() - mDownY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            RecyclerView.ViewHolder holder = mSelected;
            mSelected = null;
            mCandidate = null;
            if (mOnTouchUp != null) {
                mOnTouchUp.run();
            }
            float dx = holder.itemView.getTranslationX();
            if (action == MotionEvent.ACTION_UP && Math.abs(dx) > rv.getWidth() * mCallback.getSwipeThreshold()) {
                mCallback.throwOut(rv, holder, dx > 0 ? RIGHT : LEFT);
            } else {
                mCallback.settle(rv, holder);
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Decides whether cards may be dragged and hears their moves and throws.
     */
    public abstract static class Callback {
        private ValueAnimator mThrow;
        private ValueAnimator mSettle;

        /**
         * Whether the top card may be dragged by hand now.
         */
        public abstract boolean isItemViewSwipeEnabled();

        /**
         * A drag of the card by hand started, first towards the given side.
         */
        public abstract void onSwipeStart(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * The card was thrown out to the given side (LEFT or RIGHT).
         */
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * The fraction of the RecyclerView's width a card must be dragged to be thrown out.
         */
        public float getSwipeThreshold() {
            return 0.3f;
        }

        /**
         * Puts the card at dX, dY from its place, tilted with the horizontal travel. Called on
         * every move of the finger and every frame of a throw or slide back.
         */
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY) {
            View view = viewHolder.itemView;
            view.setTranslationX(dX);
            view.setTranslationY(dY);
            int width = recyclerView.getWidth();
            view.setRotation(width > 0 ? Math.max(-1f, Math.min(1f, dX / width)) * 15f : 0f);
        }

        /**
         * Whether a card is being thrown out or sliding back.
         */
        public boolean isAnimating() {
            return mThrow != null || mSettle != null;
        }

        /**
         * Throws the card from where it is out past the given side, then calls onSwiped. A slide
         * back in progress is stopped; a second throw during one is ignored.
         */
        public void throwOut(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final int direction) {
            if (mThrow != null) {
                return;
            }
            if (mSettle != null) {
                mSettle.removeAllListeners();
                mSettle.removeAllUpdateListeners();
                mSettle.cancel();
                mSettle = null;
            }
            View view = viewHolder.itemView;
            float distance = Math.max(recyclerView.getWidth(), view.getWidth()) * 1.5f;
            mThrow = animate(recyclerView, viewHolder, direction == RIGHT ? distance : -distance, view.getTranslationY(), 250);
            mThrow.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mThrow = null;
                    onSwiped(viewHolder, direction);
                }
            });
            mThrow.start();
        }

        /**
         * Slides the card back to its place.
         */
        void settle(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (mThrow != null || mSettle != null) {
                return;
            }
            mSettle = animate(recyclerView, viewHolder, 0f, 0f, 150);
            mSettle.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSettle = null;
                }
            });
            mSettle.start();
        }

        private ValueAnimator animate(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                      final float toX, final float toY, long duration) {
            final float fromX = viewHolder.itemView.getTranslationX();
            final float fromY = viewHolder.itemView.getTranslationY();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = (float) animation.getAnimatedValue();
                    onMoved(recyclerView, viewHolder, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f);
                }
            });
            return animator;
        }
    }
}
