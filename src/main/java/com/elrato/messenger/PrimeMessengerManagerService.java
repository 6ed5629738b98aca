/*
 * Its only work happens in onTaskRemoved. That method runs both updates through the shared
 * MessengerDatabaseUtils instance and then stops the service. onBind returns null, so clients can
 * start it but never bind to it.
 */
package com.elrato.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elrato.messenger.utils.MessengerDatabaseUtils;

/**
 * Started by MessengerActivity and kept running with the app, so that when the user removes the
 * app's task the messenger user is marked offline and the messenger screens count as closed.
 */
public class PrimeMessengerManagerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
        // The offline update runs before appClosed, and stopSelf comes last, so the service ends
        // only after both calls return.
        databaseUtils.setUserOffline(this);
        databaseUtils.appClosed(this);
        stopSelf();
    }
}
