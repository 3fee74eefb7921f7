package com.talvotra.fixi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.talvotra.fixi.R;

/**
 * A thin indeterminate progress bar: a segment that sweeps across while running.
 */
public class ButteryProgressBar extends View {

    private static final long SWEEP_MILLIS = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;
    private long mStartTime;

    public ButteryProgressBar(Context context) {
        this(context, null);
    }

    public ButteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(context.getResources().getColor(R.color.colorAccent));
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            setVisibility(VISIBLE);
            invalidate();
        }
    }

    public void stop() {
        mRunning = false;
        invalidate();
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        int width = getWidth();
        float fraction = ((SystemClock.uptimeMillis() - mStartTime) % SWEEP_MILLIS) / (float) SWEEP_MILLIS;
        float segment = width / 3f;
        float left = fraction * (width + segment) - segment;
        canvas.drawRect(left, 0, left + segment, getHeight(), mPaint);
        postInvalidateOnAnimation();
    }
}
