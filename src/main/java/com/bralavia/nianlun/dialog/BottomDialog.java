package com.bralavia.nianlun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A sheet at the bottom of the screen, as wide as the screen, showing the given view.
 */
public class BottomDialog extends Dialog {

    /**
     * A sheet that back and an outside touch close.
     */
    public BottomDialog(Context context, View view) {
        this(context, view, true);
    }

    /**
     * A sheet that back and an outside touch close only when cancelable is true.
     */
    public BottomDialog(Context context, View view, boolean cancelable) {
        super(context);
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(cancelable);
        // Touching outside closes the sheet under the same rule as back.
        setCanceledOnTouchOutside(cancelable);
        Window window = getWindow();
        if (window != null) {
            // A transparent background and zero decor padding let the view reach the screen edges.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            // This is set after the content, so the window stays screen-wide rather than taking
            // the default dialog width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
