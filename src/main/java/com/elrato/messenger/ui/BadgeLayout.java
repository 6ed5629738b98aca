/*
 * Builds a single centered TextView in code with a rounded background, all sized from one 4dp
 * padding converted to pixels. At density 3 that is 12 px: minimum width 60 px, corner radius 60
 * px, 12 px side and 6 px vertical padding. The large radius rounds the ends, so short counts look
 * round and longer ones become pills.
 */
package com.elrato.messenger.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrato.messenger.R;

/**
 * A count shown in white on a round badge of the theme's button colour.
 */
public class BadgeLayout extends FrameLayout {
    public TextView textView;

    public BadgeLayout(Context context) {
        super(context);
        init(context);
    }

    public BadgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        // A minimum of five paddings keeps a one-digit count from drawing narrower than the
        // badge's round shape.
        textView.setMinWidth(padding * 5);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding * 5);
        background.setColor(ContextCompat.getColor(context, R.color.themeButtonColor));
        textView.setBackground(background);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Takes ready text; the caller formats the count.
     */
    public void setText(String text) {
        textView.setText(text);
    }
}
