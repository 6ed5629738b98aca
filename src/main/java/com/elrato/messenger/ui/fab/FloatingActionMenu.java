package com.elrato.messenger.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of the buttons declared inside it, above a menu button of its own that opens and
 * closes it. Closed, only the menu button shows.
 */
public class FloatingActionMenu extends LinearLayout {
    public CustomFloatingActionButton menuButton;
    public boolean opened;
    public boolean closedOnTouchOutside;

    public FloatingActionMenu(Context context) {
        super(context);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        menuButton = new CustomFloatingActionButton(getContext());
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close(true);
                } else {
                    open(true);
                }
            }
        });
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        close(false);
    }

    public void open(boolean animate) {
        setItemsVisibility(View.VISIBLE);
        opened = true;
    }

    public void close(boolean animate) {
        setItemsVisibility(View.GONE);
        opened = false;
    }

    private void setItemsVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                child.setVisibility(visibility);
            }
        }
    }

    /**
     * With true, a tap on the open menu beside its buttons closes it.
     */
    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    /**
     * Shows the menu button with the menu closed.
     */
    public void showMenuButton(boolean animate) {
        close(animate);
        menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the buttons do not take reach here; while closed they go on to the views below.
        if (opened && closedOnTouchOutside) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                close(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
