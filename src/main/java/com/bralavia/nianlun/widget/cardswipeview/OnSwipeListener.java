package com.bralavia.nianlun.widget.cardswipeview;

import android.support.v7.widget.RecyclerView;

/**
 * Hears the top card of the stack being swiped. Directions are ItemTouchHelper.LEFT (4) and
 * ItemTouchHelper.RIGHT (8).
 */
public interface OnSwipeListener {

    /**
     * The top card moved to dX, dY from its place (dX > 0 is to the right). ratio is dX over the
     * throw-out distance, between -1 and 1; direction is the side it leans to, 0 when centred.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction, float dX, float dY);

    /**
     * The card was thrown out to the given side, by hand or by toLeft / toRight.
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    /**
     * The adapter has no card left after a throw.
     */
    void onSwipedClear();

    /**
     * A swipe of the card by hand started, first towards the given side.
     */
    void onSwipeStart(RecyclerView.ViewHolder viewHolder, int direction);
}
