package com.elrato.messenger.ui;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports taps and long presses on a RecyclerView's items, and a horizontal drag to the left over
 * the list as a swipe: the offset while dragging (0 to minus a quarter of the list's width), then
 * the end when the finger lifts.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface Callbacks {
        void onSwipe(float x);

        void onItemClick(View view, int position);

        boolean isSwipeEnabled();

        void onSwipeEnd();

        void onItemLongClick(View view, int position);
    }

    public final RecyclerView recyclerView;
    public final Callbacks callbacks;
    public final GestureDetector gestureDetector;
    public final int touchSlop;
    public float downX;
    public float downY;
    public boolean swiping;

    public RecyclerItemTouchListener(RecyclerView recyclerView, Callbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = RecyclerItemTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemTouchListener.this.callbacks.onItemClick(child, RecyclerItemTouchListener.this.recyclerView.getChildAdapterPosition(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = RecyclerItemTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && !swiping) {
                    RecyclerItemTouchListener.this.callbacks.onItemLongClick(child, RecyclerItemTouchListener.this.recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A drag that is more sideways than up or down becomes a swipe and keeps the
                // gesture from the list's scrolling.
                if (!swiping && callbacks.isSwipeEnabled() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = Math.min(0, event.getX() - downX);
                callbacks.onSwipe(Math.max(x, -view.getWidth() / 4f));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                callbacks.onSwipeEnd();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
