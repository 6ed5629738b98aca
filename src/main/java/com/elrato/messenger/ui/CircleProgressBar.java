/*
 * setProgress stores the value and invalidates; onDraw then fits the ring inside the padding,
 * inset by half the 3dp stroke because a stroke is centred on its path and would otherwise be
 * clipped at the edges. It draws the faint track, then sweeps 3.6 degrees per percent from -90,
 * the top. Progress 25 sweeps 90 degrees, a quarter ring ending at the right. The value isn't
 * clamped, and a sweep of 360 or more draws the full ring.
 */
package com.elrato.messenger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A download progress ring: a faint full circle with an arc of progress percent over it,
 * clockwise from the top.
 */
public class CircleProgressBar extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    /**
     * 0 to 100.
     */
    public int progress;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        // White at alpha 0x66, about 40%, so the full track shows faintly under the progress arc.
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(oval, trackPaint);
        // 360f makes this float math, so progress 1 sweeps 3.6 degrees instead of rounding down.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
