/*
 * Shows a two-choice panel for starting a review: review every word, or review only the words not
 * yet learned. onCreate inflates view_reviewmode_selection and binds the two pressable option rows
 * and the text views. The counting constructor then fills those texts, so it depends on initView
 * having run first. Taps on the rows go to the OnViewClickListener set through
 * setOnViewClickListener and are ignored while none is set.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.utils.DrawableUtil;

import java.text.DecimalFormat;

public class ReviewModeView extends BaseView {

    private LinearLayout allLayout,unLearnLayout;
    private TextView tipTextView,allButtonTextView,unlearnButtonTextView;
    private TextView allTextView,learnedTextView,unLearnTextView;

    public interface OnViewClickListener {
        void onClickTotal();
        void onClickUnLearn();
    }
    private OnViewClickListener clickListener;

    public void setOnViewClickListener(OnViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public ReviewModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReviewModeView(Context context){
        super(context);
    }

    /**
     * The unlearned count is worked out as wordTotal - learnCount; for example, 500 words with 120
     * learned gives 380. The three count views use formatNumber, while the two button labels embed
     * the raw integers without grouping.
     */
    public ReviewModeView(Context mContext, int record, int wordTotal, int learnCount) {
        super(mContext);
        int unlearnCount = wordTotal-learnCount;

        tipTextView.setText("截止到第"+record+"轮，你有");
        unLearnTextView.setText(formatNumber(unlearnCount));
        learnedTextView.setText(formatNumber(learnCount));
        allTextView.setText(formatNumber(wordTotal));

        allButtonTextView.setText("复习全部"+wordTotal+"个单词");
        unlearnButtonTextView.setText("复习未掌握的"+unlearnCount+"个单词");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_reviewmode_selection);
        initView();
    }

    private void initView() {
        allLayout = (LinearLayout) findViewById(R.id.view_reviewmode_selection_select_all_layout);
        // DecimalUtil.newSelector combines the _n and _p drawables into one StateListDrawable,
        // giving the row a background that changes with the view's state; the unlearned row below
        // is built the same way from the button2 drawables.
        StateListDrawable drawable = DrawableUtil.newSelector(getContext(),
                R.drawable.bg_actionsheet_pattern_button1_n,
                R.drawable.bg_actionsheet_pattern_button1_p,
                R.drawable.bg_actionsheet_pattern_button1_p,
                R.drawable.bg_actionsheet_pattern_button1_n);
        allLayout.setBackgroundDrawable(drawable);
        allLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClickTotal();
                }
            }
        });

        unLearnLayout = (LinearLayout) findViewById(R.id.view_reviewmode_selection_select_unlearn_layout);
        StateListDrawable drawable1 = DrawableUtil.newSelector(getContext(),
                R.drawable.bg_actionsheet_pattern_button2_n,
                R.drawable.bg_actionsheet_pattern_button2_p,
                R.drawable.bg_actionsheet_pattern_button2_p,
                R.drawable.bg_actionsheet_pattern_button2_n);
        unLearnLayout.setBackgroundDrawable(drawable1);
        unLearnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClickUnLearn();
                }
            }
        });
        tipTextView = (TextView) findViewById(R.id.view_reviewmode_selection_tipTextView);
        allTextView = (TextView) findViewById(R.id.view_reviewmode_selection_allcountTextView);
        learnedTextView = (TextView) findViewById(R.id.view_reviewmode_selection_learnedTextView);
        unLearnTextView = (TextView) findViewById(R.id.view_reviewmode_selection_unLearnTextView);
        allButtonTextView = (TextView) findViewById(R.id.view_reviewmode_selection_button_allTextView);
        unlearnButtonTextView = (TextView) findViewById(R.id.view_reviewmode_selection_button_unLearnTextView);
    }

    /**
     * Groups the integer part in thousands and prints no decimals; for example, 1234567 gives
     * 1,234,567. A fractional input is rounded with DecimalFormat's default half-even mode. The
     * grouping symbol comes from the default locale.
     */
    public static String formatNumber(double num) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(num);
    }


}
