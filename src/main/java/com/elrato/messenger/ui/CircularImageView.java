/*
 * Two draw modes switched by the initials field: setInitials fills it and repaints, clearInitials
 * nulls it. In initials mode onDraw paints a filled circle and centred text and never calls super,
 * so the image isn't drawn at all; otherwise it clips the canvas to the same circle and lets the
 * image draw inside it. The radius is min(width, height) / 2, so a 100x60 view gets a 30 px circle
 * centred at (50, 30).
 */
package com.elrato.messenger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image clipped to a circle. Instead of the image it can show a name's initials on a coloured
 * circle.
 */
public class CircularImageView extends AppCompatImageView {
    public final Path circlePath = new Path();
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null while the image is shown.
     */
    public String initials;
    /**
     * Initials text size in pixels; 0 sizes the text from the view's diameter.
     */
    public float textSize;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the first letters of the first two words of name, e.g. "Ann lee" gives "AL", on a
     * circle of the given colour.
     */
    public void setInitials(String name, int color) {
        StringBuilder letters = new StringBuilder();
        if (name != null) {
            // trim first so leading spaces don't make an empty first word. A null or blank name
            // leaves initials empty, not null, which still draws the coloured circle with no text.
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && letters.length() < 2) {
                    // appendCodePoint keeps a character outside the Basic Multilingual Plane
                    // whole; since length() counts chars, one such character fills both places and
                    // stops further letters.
                    letters.appendCodePoint(word.codePointAt(0));
                }
            }
        }
        // toUpperCase() uses the default locale.
        initials = letters.toString().toUpperCase();
        circlePaint.setColor(color);
        invalidate();
    }

    /**
     * Goes back to showing the image.
     */
    public void clearInitials() {
        initials = null;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (initials != null) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
            // Defaults to 0.8 of the radius, e.g. 40 px in a 100 px wide square view.
            textPaint.setTextSize(textSize > 0 ? textSize : radius * 0.8f);
            // Centers the text vertically: the baseline sits half the ascent+descent below center.
            canvas.drawText(initials, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            return;
        }
        // Rebuilt on every draw because the view's size may have changed since the last one.
        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore keep the clip from outlasting this draw.
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
