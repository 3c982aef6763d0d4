package com.bralavia.nianlun.widget.circleindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.bralavia.nianlun.R;

/**
 * A row of dots, one per page of a ViewPager, centred in the view; the current page's dot is
 * orange and the others grey. It follows the pager once setViewPager has been called.
 */
public class CircleIndicator extends View {
    private ViewPager mViewPager;
    private int mSelected;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a dot per page of the pager's adapter and marks the pager's current page.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Taken now because onPageSelected only reports later changes.
        mSelected = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelected = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set. The page count is read again on
        // every draw.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 10 * density;
        // The row is centred on its span of (count - 1) gaps. For example, 5 pages at density 2
        // give a 20 px gap, so the first dot sits 40 px left of centre.
        float x = getWidth() / 2f - (count - 1) * gap / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(ContextCompat.getColor(getContext(), i == mSelected ? R.color.mainOrangeColor : R.color.color_DDDDDD));
            canvas.drawCircle(x + i * gap, y, radius, mPaint);
        }
    }
}
