package com.elrato.messenger.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on a RecyclerView's items. After a long press the list keeps the
 * gesture: every move reports the item under the finger, and lifting the finger reports the end.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallbacks {
        void onItemLongPress(View view, int position);

        void onItemMovedOver(View view, int position);

        void onTouchUp();

        void onItemClick(View view, int position);
    }

    public final RecyclerView recyclerView;
    public final ItemClickCallbacks callbacks;
    public final GestureDetector gestureDetector;
    public boolean longPressed;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, ItemClickCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = RecyclerItemClickListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.callbacks.onItemClick(child, RecyclerItemClickListener.this.recyclerView.getChildAdapterPosition(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = RecyclerItemClickListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    longPressed = true;
                    RecyclerItemClickListener.this.callbacks.onItemLongPress(child, RecyclerItemClickListener.this.recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (longPressed) {
            // Takes the rest of the gesture away from scrolling and the rows.
            handleEvent(event);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            callbacks.onTouchUp();
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
        handleEvent(event);
    }

    private void handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                callbacks.onItemMovedOver(child, child != null ? recyclerView.getChildAdapterPosition(child) : RecyclerView.NO_POSITION);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                longPressed = false;
                callbacks.onTouchUp();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
