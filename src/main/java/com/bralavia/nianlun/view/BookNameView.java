/*
 * Shows one book name as a tappable row, with an underline that marks selection. onCreate inflates
 * the layout and looks up the views, the second constructor supplies the text, taps on the
 * container go to the optional listener, and setSelect switches the text color and the underline
 * together.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.utils.UIUtils;

public class BookNameView extends BaseView {

    private RelativeLayout mContainer;
    private TextView mName;
    private View mLine;
    /**
     * Stays null with the attribute-set constructor; the click handler checks for that.
     */
    private OnViewClickListener clickListener;

    public BookNameView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public BookNameView(Context context, String text, OnViewClickListener listener) {
        super(context);
        this.clickListener = listener;
        setData(text);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_book_name);
        initView();
    }

    private void initView() {
        mContainer = (RelativeLayout) findViewById(R.id.view_book_name_container);
        mName = (TextView) findViewById(R.id.view_book_name_txt);
        mLine = findViewById(R.id.view_book_name_line);
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    clickListener.onClick();
                }
            }
        });
    }

    /**
     * Leaves the text unset when initView has not yet looked up the name view.
     */
    private void setData(String name) {
        if (mName != null){
            mName.setText(name);
        }
    }

    /**
     * Selected draws the name in the darker color and shows the underline; unselected uses the
     * light color and removes the line from layout.
     */
    public void setSelect(boolean isSelect){
        if (isSelect){
            mName.setTextColor(UIUtils.getColor(R.color.color_353535));
            mLine.setVisibility(VISIBLE);
        }else {
            mName.setTextColor(UIUtils.getColor(R.color.color_DDDDDD));
            mLine.setVisibility(GONE);
        }
    }


    public interface OnViewClickListener{
        void onClick();
    }
}
