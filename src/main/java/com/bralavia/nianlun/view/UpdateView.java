/*
 * Shows an update prompt that turns into a download progress display. onCreate inflates
 * view_update and binds the message, the confirm/cancel row and a progress bar. The full
 * constructor then fills in the message and the confirm label, and shows or hides the cancel
 * button with its divider. When a Listener is set, confirming swaps the button row for the
 * progress bar before notifying the listener. After that, setProgress moves the bar.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.utils.DrawableUtil;

public class UpdateView extends BaseView {
    public UpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView contentTextView, confirmTextView, cancleTextView;
    private LinearLayout bottomContainer;
    private String content;
    private String confirmTitle;
    private ProgressBar mBar;
    private View mLine;

    /**
     * A null or empty cancleTitle hides both the cancel button and its divider line, leaving a
     * prompt with one button. Any other value shows both and sets the label.
     */
    public UpdateView(Context mContext, String content, String confirmTitle,String cancleTitle) {
        super(mContext);
        this.content = content;
        this.confirmTitle = confirmTitle;
        contentTextView.setText(content);
        confirmTextView.setText(confirmTitle);
        if (TextUtils.isEmpty(cancleTitle)) {
            cancleTextView.setVisibility(View.GONE);
            mLine.setVisibility(View.GONE);
        }else{
            cancleTextView.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
            cancleTextView.setText(cancleTitle);
        }
    }

    public interface Listener {
        void onConfirmClick();

        void onCancleClick();
    }

    private Listener listener;

    public void setOnConfirmClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_update);
        initView();
    }

    private void initView() {
        contentTextView = (TextView) findViewById(R.id.view_update_contentView);
        confirmTextView = (TextView) findViewById(R.id.view_dialog_confirm_textView);
        cancleTextView = (TextView) findViewById(R.id.view_dialog_cancle_textView);
        bottomContainer = (LinearLayout) findViewById(R.id.view_update_bottom_container);
        mBar = (ProgressBar) findViewById(R.id.view_update_progress_bar);
        mLine = findViewById(R.id.view_dialog_cancle_line);
        StateListDrawable drawable = DrawableUtil.newSelector(getContext(),
                R.drawable.bg_actionsheet_button2_n,
                R.drawable.bg_actionsheet_button2_p,
                R.drawable.bg_actionsheet_button2_p,
                R.drawable.bg_actionsheet_button2_n);
        bottomContainer.setBackgroundDrawable(drawable);

        confirmTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the confirm tap is ignored entirely and the view stays in
                // its prompt state.
                if (listener != null) {
                    // The switch to the downloading state happens before the callback, so the bar
                    // is already visible when the listener reacts.
                    contentTextView.setText("下载中");
                    bottomContainer.setVisibility(View.GONE);
                    mBar.setVisibility(View.VISIBLE);
                    listener.onConfirmClick();
                }
            }
        });

        cancleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancleClick();
                }
            }
        });
    }

    /**
     * Does nothing until the bar has been bound. The value goes straight to ProgressBar, which
     * clamps it to the range 0 to its max.
     */
    public void setProgress(int progress){
        if (mBar != null) {
            mBar.setProgress(progress);
        }
    }

    /**
     * Hides the cancel button and the divider after construction, giving the same state a blank
     * cancleTitle produces. It uses those views without a null check, so initView must have run
     * first.
     */
    public void setNoCancle(){
        cancleTextView.setVisibility(View.GONE);
        mLine.setVisibility(GONE);
    }

}
