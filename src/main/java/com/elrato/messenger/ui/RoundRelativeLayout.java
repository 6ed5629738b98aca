/*
 * A RelativeLayout that clips both its own drawing and its children's drawing to a rounded
 * rectangle. The clip path is built on demand from the current width and height and then cached,
 * with pathValid marking the cache as usable. onMeasure clears that flag when the measured size
 * changes, so the next draw rebuilds the path at the new size.
 */
package com.elrato.messenger.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elrato.messenger.R;

public class RoundRelativeLayout extends RelativeLayout {
    public final Path roundRectPath = new Path();
    public final float radius;
    public boolean pathValid;

    /**
     * The radius is used as given, in pixels, for both corner axes.
     */
    public RoundRelativeLayout(Context context, float radius) {
        super(context, null);
        this.radius = radius;
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout);
        // getDimension converts the attribute to pixels; without it the radius is 0, giving square
        // corners.
        radius = a.getDimension(R.styleable.RoundRelativeLayout_radius, 0);
    }

    private Path getRoundRectPath() {
        if (pathValid) return roundRectPath;
        roundRectPath.reset();
        int w = getWidth();
        int h = getHeight();
        RectF rect = new RectF(0, 0, w, h);
        roundRectPath.addRoundRect(rect, radius, radius, Path.Direction.CCW);
        pathValid = true;
        return roundRectPath;
    }

    @Override public void dispatchDraw(Canvas canvas) {
        canvas.clipPath(getRoundRectPath());
        super.dispatchDraw(canvas);
    }

    @Override public void draw(Canvas canvas) {
        canvas.clipPath(getRoundRectPath());
        super.draw(canvas);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is read before super.onMeasure so the old and new sizes can be compared: going
        // from 100x50 to 120x50 invalidates the path, while an unchanged size keeps it.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int nw = getMeasuredWidth();
        int nh = getMeasuredHeight();
        if (nw != w || nh != h) {
            pathValid = false;
        }
    }
}
