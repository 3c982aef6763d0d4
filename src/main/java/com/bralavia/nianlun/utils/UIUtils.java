package com.bralavia.nianlun.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.bralavia.nianlun.base.TreeApplication;

/**
 * Helpers for the application context, resources, sizes and the main thread.
 */
public class UIUtils {

    public static Context getContext() {
        return TreeApplication.getContextObject();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * Converts dp to pixels, rounded.
     */
    public static int dip2px(int dip) {
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen height in pixels.
     */
    public static int getPingHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Runs the task on the main thread.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Inflates the layout, attached to root when root is not null.
     */
    public static View getView(Context context, int layout, ViewGroup root) {
        return View.inflate(context, layout, root);
    }
}
