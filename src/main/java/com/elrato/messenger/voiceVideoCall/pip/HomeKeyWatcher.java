/*
 * Registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS between startWatching and stopWatching, and
 * maps the broadcast's reason extra to the callback's two methods.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its callback when the user presses the home or the recent-apps key, which the system
 * announces by closing its dialogs with the matching reason.
 */
public class HomeKeyWatcher {

    public interface HomeKeyCallback {
        void onHomeKeyPressed();

        void onRecentKeyPressed();
    }

    private final Context context;
    private HomeKeyCallback callback;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts that arrive before a callback is set, or that carry no reason, are
            // dropped, and reasons other than the two below are ignored too.
            if (callback == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                callback.onHomeKeyPressed();
            } else if (reason.equals("recentapps")) {
                callback.onRecentKeyPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    /**
     * May be set before or after startWatching, since the receiver reads the field on every
     * broadcast.
     */
    public void setCallback(HomeKeyCallback callback) {
        this.callback = callback;
    }

    public void startWatching() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Must follow startWatching: unregistering a receiver that is not registered makes Android
     * throw IllegalArgumentException.
     */
    public void stopWatching() {
        context.unregisterReceiver(receiver);
    }
}
