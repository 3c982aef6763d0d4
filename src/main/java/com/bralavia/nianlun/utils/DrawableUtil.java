/*
 * StateListDrawable and ColorStateList use the first state set that matches the view's current
 * states, so the order PRESSED, FOCUSED, ENABLED, OTHER decides the result.
 */
package com.bralavia.nianlun.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

/**
 * Builds state selectors in code.
 */
public class DrawableUtil {

    /**
     * Every set but OTHER requires state_enabled, so a disabled view that is pressed or focused
     * matches none of them.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    private static final int[] FOCUSED = {android.R.attr.state_focused, android.R.attr.state_enabled};
    private static final int[] ENABLED = {android.R.attr.state_enabled};
    /**
     * An empty set matches any state, so it is the fallback and must stay last; a disabled view
     * ends here.
     */
    private static final int[] OTHER = {};

    /**
     * A drawable that shows pressed while pressed, focused while focused, normal while enabled and
     * disabled otherwise.
     */
    public static StateListDrawable newSelector(Context context, int normal, int pressed, int focused, int disabled) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED, ContextCompat.getDrawable(context, pressed));
        drawable.addState(FOCUSED, ContextCompat.getDrawable(context, focused));
        drawable.addState(ENABLED, ContextCompat.getDrawable(context, normal));
        drawable.addState(OTHER, ContextCompat.getDrawable(context, disabled));
        return drawable;
    }

    /**
     * Text colours by the same states as newSelector.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused, int disabled) {
        // Colours pair with the state sets by index, so pressed goes with PRESSED and disabled
        // with OTHER.
        return new ColorStateList(new int[][]{PRESSED, FOCUSED, ENABLED, OTHER},
                new int[]{pressed, focused, normal, disabled});
    }
}
