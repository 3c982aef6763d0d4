package com.bralavia.nianlun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bralavia.nianlun.R;

/**
 * A circular progress ring (max 100): a grey track with an orange arc from the top, clockwise.
 * It fills its bounds, so resizing it through its LayoutParams grows the ring.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;

    private int mProgress;
    private Paint mPaint;
    private RectF mOval = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getMax() {
        return MAX;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Sets the progress, clamped to 0..100, and redraws.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = 5 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_DDDDDD));
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.mainOrangeColor));
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
    }
}
