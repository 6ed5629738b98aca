/*
 * A RecyclerView that can cap its own height: when maxHeight is positive, onMeasure swaps the
 * parent's height spec for an AT_MOST spec of that size, otherwise it measures as usual.
 */
package com.elrato.messenger.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elrato.messenger.R;

public class MaxHeightRecyclerView extends RecyclerView {
    public int maxHeight = 0;


    /**
     * This constructor reads no attributes, so maxHeight stays 0 (no cap) unless the public field
     * is set before measuring.
     */
    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyleAttributes(context, attrs);
    }

    private void applyStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // Keeps the current value (0) when the attribute is absent; a match_parent or wrap_content
        // value comes back negative and so also means no cap.
        maxHeight = a.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        a.recycle();
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int hSpec;
        if (maxHeight > 0) {
            // The parent's height spec is dropped entirely: with maxHeight 300 and an EXACTLY 500
            // spec from the parent, the list is measured at no more than 300, shrinking to its
            // content if shorter.
            hSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        } else {
            hSpec = heightSpec;
        }
        super.onMeasure(widthSpec, hSpec);
    }
}
