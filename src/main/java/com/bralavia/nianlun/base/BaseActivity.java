package com.bralavia.nianlun.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.utils.ActivityStackManager;
import com.bralavia.nianlun.utils.DrawableUtil;

/**
 * Base of the app's screens. onCreate registers the screen with ActivityStackManager and then calls
 * setContentView(), initializeView() and initializeData() in that order, so a subclass can use its
 * views right after super.onCreate returns. The title bar methods fill the views of the included
 * layout view_title_bar.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * This screen, for use as a Context inside listeners.
     */
    protected BaseActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the hooks run, so initializeView and initializeData can already use
        // activity.
        activity = this;
        // This is paired with removeActivity in onDestroy. A subclass overriding onDestroy must
        // call super, or the screen stays listed.
        ActivityStackManager.getInstance().addActivity(this);
        // The order matters: the layout must exist before initializeView looks up views, and the
        // views before initializeData fills them.
        setContentView();
        initializeView();
        initializeData();
    }

    @Override
    protected void onDestroy() {
        ActivityStackManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Looks up the views and sets their listeners.
     */
    protected abstract void initializeView();

    /**
     * Loads the screen's data.
     */
    protected abstract void initializeData();

    /**
     * Starts the screen with no extras and keeps this one open.
     */
    public void gotoActivity(Class<?> clz) {
        gotoActivity(clz, false, null);
    }

    public void gotoActivity(Class<?> clz, boolean finishThis) {
        gotoActivity(clz, finishThis, null);
    }

    /**
     * Starts the given screen with the bundle as its extras, and finishes this one when finishThis
     * is true.
     */
    public void gotoActivity(Class<?> clz, boolean finishThis, Bundle extras) {
        Intent intent = new Intent(this, clz);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    /**
     * Shows the title in the title bar, with no buttons.
     */
    public void initToolBar(String title) {
        // On a layout without the title bar, this does nothing and raises no error.
        TextView titleView = (TextView) findViewById(R.id.title_bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the title and a left button (such as back) with normal and pressed images.
     */
    public void initToolBarLeftImg(String title, int normalRes, int pressedRes, View.OnClickListener listener) {
        initToolBar(title);
        showToolBarImg((ImageView) findViewById(R.id.title_bar_left), normalRes, pressedRes, listener);
    }

    /**
     * Shows the title and a right button with normal and pressed images.
     */
    public void initToolBarRightImg(String title, int normalRes, int pressedRes, View.OnClickListener listener) {
        initToolBar(title);
        showToolBarImg((ImageView) findViewById(R.id.title_bar_right), normalRes, pressedRes, listener);
    }

    private void showToolBarImg(ImageView img, int normalRes, int pressedRes, View.OnClickListener listener) {
        if (img == null) {
            return;
        }
        // The argument order is normal, pressed, focused, disabled. So the pressed image also
        // serves as focused, and the normal image as disabled.
        img.setImageDrawable(DrawableUtil.newSelector(this, normalRes, pressedRes, pressedRes, normalRes));
        img.setOnClickListener(listener);
        // The button becomes visible only here, once it has an image and a listener.
        img.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title bar's background drawable.
     */
    public void setToolBarBackground(int drawableRes) {
        View container = findViewById(R.id.title_bar_container);
        if (container != null) {
            // drawableRes must be a resource id, not a colour value.
            container.setBackgroundResource(drawableRes);
        }
    }

    /**
     * Sets the title text colour from a colour resource.
     */
    public void setToolBarTitleColor(int colorRes) {
        TextView titleView = (TextView) findViewById(R.id.title_bar_title);
        if (titleView != null) {
            // colorRes must be a colour resource id. A raw colour int fails the resource lookup.
            titleView.setTextColor(ContextCompat.getColor(this, colorRes));
        }
    }
}
