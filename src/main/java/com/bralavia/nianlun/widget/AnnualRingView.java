package com.bralavia.nianlun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bralavia.nianlun.R;

/**
 * The home screen's tree rings: one concentric ring per finished round of the book, at most 10.
 * Ring n (1-based) has a diameter of 70 dp (the resting size of the progress ring in the middle)
 * plus n tenths of the space left up to the view's smaller side.
 */
public class AnnualRingView extends View {
    private static final int MAX_RINGS = 10;
    private static final int INNER_DP = 70;

    private int mRoundNum;
    private Paint mPaint;

    public AnnualRingView(Context context) {
        this(context, null);
    }

    public AnnualRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(ContextCompat.getColor(context, R.color.mainOrangeColor));
    }

    /**
     * Sets the number of finished rounds; only the first 10 are drawn.
     */
    public void setRoundNum(int roundNum) {
        mRoundNum = roundNum;
        invalidate();
    }

    /**
     * The rings drawn: the number set, capped at 10.
     */
    public int getRoundNum() {
        return Math.max(0, Math.min(mRoundNum, MAX_RINGS));
    }

    /**
     * The number of rounds set, without the cap.
     */
    public int getRoundNumD() {
        return mRoundNum;
    }

    /**
     * The diameter in pixels of ring n (clamped to 1..10).
     */
    public int getRoundWidth(int ring) {
        int n = Math.max(1, Math.min(ring, MAX_RINGS));
        float density = getResources().getDisplayMetrics().density;
        int inner = (int) (INNER_DP * density + 0.5f);
        int size = Math.min(getWidth(), getHeight());
        float step = size > inner ? (size - inner) / (float) MAX_RINGS : 21 * density;
        return inner + (int) (n * step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 3 * density;
        mPaint.setStrokeWidth(stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int rings = getRoundNum();
        for (int i = 1; i <= rings; i++) {
            // Older (inner) rings are darker, like the heartwood of a trunk.
            mPaint.setAlpha(255 - (i - 1) * 18);
            canvas.drawCircle(cx, cy, getRoundWidth(i) / 2f - stroke / 2f, mPaint);
        }
    }
}
