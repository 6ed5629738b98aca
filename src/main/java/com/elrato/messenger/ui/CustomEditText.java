package com.elrato.messenger.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elrato.messenger.interfaces.DrawableClickListener;

/**
 * An EditText that reports taps on its left and right compound drawables.
 */
public class CustomEditText extends AppCompatEditText {
    public DrawableClickListener drawableClickListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            // drawables holds left, top, right, bottom; a tap counts within the drawable's width
            // plus the padding beside it.
            if (drawables[0] != null && event.getX() <= getPaddingLeft() + drawables[0].getBounds().width()) {
                drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT);
                return true;
            }
            if (drawables[2] != null && event.getX() >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
                drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
