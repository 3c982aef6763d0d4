/*
 * Presents a yes/no confirmation for switching to a named book and passes each button tap to the
 * OnViewClickListener given to the constructor. onCreate inflates view_switch_book and binds the
 * title and both buttons. The constructor then stores the listener and writes the prompt text.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;

public class SwitchBookView extends BaseView {

    private TextView mTitle, mYes, mNo;

    public interface OnViewClickListener {
        void onClickYes();

        void onClickNo();
    }

    /**
     * The handlers read this field when a tap happens, so setting it after super(context) still
     * reaches them. While it is null, both buttons do nothing.
     */
    private OnViewClickListener clickListener;

    public SwitchBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchBookView(Context context, String name, OnViewClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        setData(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_switch_book);
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.view_switch_book_title);
        mYes = (TextView) findViewById(R.id.view_switch_book_yes);
        mNo = (TextView) findViewById(R.id.view_switch_book_no);
        mYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClickYes();
                }
            }
        });
        mNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClickNo();
                }
            }
        });
    }

    /**
     * Writes the prompt only when the title view is bound; if mTitle is null, the name is not
     * shown.
     */
    private void setData(String name) {
        if (mTitle != null) {
            mTitle.setText("是否要切换至" + name + "？，这可能需要花费几分钟");
        }
    }

}
