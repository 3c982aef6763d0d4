/*
 * Shows a dialog sized to its content in the middle of the screen. The window's own background and
 * decor padding are cleared, so only the given view's background and shape are visible. Back and
 * an outside touch keep Dialog's default of closing it.
 */
package com.bralavia.nianlun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog in the middle of the screen showing the given view; back and an outside touch close it.
 */
public class CenterDialog extends Dialog {

    public CenterDialog(Context context, View view) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must be called before content is added, so this order cannot be
        // swapped.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The listener is told however the dialog is dismissed.
     */
    public void setDismissListener(final Listener listener) {
        // Dialog keeps a single OnDismissListener, so each call replaces the one set before it.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null listener is allowed; the dialog still dismisses and simply tells no one.
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public interface Listener {
        void onDismiss();
    }
}
