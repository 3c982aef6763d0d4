/*
 * Shows the launch layout briefly, then opens BookActivity when no book id is stored or
 * MainActivity when one is, and finishes itself so it is left off the back stack.
 */
package com.bralavia.nianlun.activity;

import android.os.Handler;
import android.text.TextUtils;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.utils.PreferenceUtil;

public class LauncherActivity extends BaseActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_launcher);
    }

    @Override
    protected void initializeView() {

    }

    @Override
    protected void initializeData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored book id is read when the 300 ms delay ends, not when the screen
                // starts.
                String bookId = PreferenceUtil.getPreference(LauncherActivity.this).getString(Constans.BOOK_ID);
                if (TextUtils.isEmpty(bookId)) {
                    gotoActivity(BookActivity.class);
                } else {
                    gotoActivity(MainActivity.class);
                }
                finish();
            }
        }, 300);

    }
}
