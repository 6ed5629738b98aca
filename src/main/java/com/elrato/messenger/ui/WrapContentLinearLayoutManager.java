package com.elrato.messenger.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.elrato.messenger.utils.Logcat;

/**
 * A vertical LinearLayoutManager. Its lists change their rows on the MQTT and HTTP threads and
 * tell the adapter afterwards on the main thread; a layout pass that falls in between finds the
 * adapter out of step with its rows and is skipped, and the notification that follows lays the
 * rows out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logcat.d(WrapContentLinearLayoutManager.class, "layout skipped: " + e.getMessage());
        }
    }
}
