package com.bralavia.nianlun.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Base of the app's composite views. Both constructors call onCreate() before returning, so a
 * subclass's views are bound when its super(...) call returns.
 */
public class BaseView extends FrameLayout {

    protected final String TAG = getClass().getSimpleName();

    public BaseView(Context context) {
        super(context);
        // onCreate runs before the subclass constructor body and field initialisers. A subclass
        // field with an initialiser is reset after onCreate sets it.
        onCreate();
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    /**
     * Builds the view; subclasses set their layout here.
     */
    public void onCreate() {
    }

    /**
     * Inflates the layout into this view.
     */
    public void setContentView(int layout) {
        // With attachToRoot true, the layout's views become children of this FrameLayout.
        LayoutInflater.from(getContext()).inflate(layout, this, true);
    }
}
