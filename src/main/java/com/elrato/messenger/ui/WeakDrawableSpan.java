/*
 * An ImageSpan that centres its drawable vertically on the text's font box instead of sitting it
 * on the baseline, and enlarges the line metrics to fit it. draw reuses a drawable held through a
 * weak reference and fetches it again from getDrawable once it has been collected; getSize calls
 * getDrawable directly.
 */
package com.elrato.messenger.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {
    public WeakReference<Drawable> cachedDrawable;

    public WeakDrawableSpan(Drawable d) {
        super(d, ImageSpan.ALIGN_BASELINE);
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = cachedDrawable;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<>(d);
        }

        return d;
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();
        // Despite its name, this holds the full font height, descent minus ascent.
        int fontAscent = paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent;
        // Puts the drawable's centre at the font box's centre. With ascent -20, descent 5,
        // baseline y 100 and a 30 px drawable: 5 + 100 - 25/2 - 30/2 = 78 as the top.
        canvas.translate(x, paint.getFontMetricsInt().descent + y - fontAscent / 2 - (b.getBounds().bottom - b.getBounds().top) / 2);
        b.draw(canvas);
        canvas.restore();
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            // Centres the drawable's height on the font box. With ascent -20, descent 5 and a 30
            // px drawable, the ascent becomes -20 + 12 - 15 = -23 and the descent -20 + 12 + 15 =
            // 7, so the line is tall enough for the image.
            fm.ascent = paint.getFontMetricsInt().ascent + (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent) / 2 - ((rect.bottom - rect.top) / 2);
            fm.top = fm.ascent;
            fm.descent = paint.getFontMetricsInt().ascent + (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent) / 2 + ((rect.bottom - rect.top) / 2);
            fm.bottom = fm.descent;
        }
        // The width reserved is the bounds' right edge, which equals the drawable's width only
        // when its bounds start at x = 0.
        return rect.right;
    }
}
