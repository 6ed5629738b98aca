package com.elrato.messenger.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elrato.messenger.R;

/**
 * A progress ring that can run itself to a value over a given time, e.g. along a recording's
 * playback, and be paused, resumed and stopped.
 */
public class CircularUpdateProgressbar extends View {
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    /**
     * 0 to 100.
     */
    public float progress;
    public ValueAnimator animator;

    public CircularUpdateProgressbar(Context context) {
        super(context);
        init(context);
    }

    public CircularUpdateProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        progressPaint.setColor(ContextCompat.getColor(context, R.color.themeButtonColor));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Moves the ring from its current value to progress over duration milliseconds.
     */
    public void animateProgress(int progress, int duration) {
        stopProgress();
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularUpdateProgressbar.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Ends a running animation where it is.
     */
    public void stopProgress() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void pauseProgress() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resumeProgress() {
        if (animator != null) {
            animator.resume();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
