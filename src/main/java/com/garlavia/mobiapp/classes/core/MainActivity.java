/*
 * onCreate builds the helpers and the messenger entry, shows the entry from the stored flag before
 * any network reply, then sends the dashboard request. DashboardResponseListener later calls back
 * into the public fields and into the nested DrawerFragment and AppConstant.
 */
package com.garlavia.mobiapp.classes.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elrato.messenger.MessengerActivity;
import com.garlavia.mobiapp.R;
import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;
import com.garlavia.mobiapp.classes.common.utils.PrimeMessengerUtils;
import com.garlavia.mobiapp.classes.common.utils.okhttp.OkHttpUtils;

import org.json.JSONObject;

/**
 * The host's launcher. It requests the dashboard settings, whose callback (DashboardResponseListener)
 * saves them and logs the user into the messenger; its messenger entry then opens MessengerActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate, and the listener uses it for preference access.
     */
    public Context mContext;
    public DrawerFragment drawerFragment;
    public AppConstant mAppConst;
    public View messengerEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        mAppConst = new AppConstant(mContext);
        drawerFragment = new DrawerFragment();
        // Looked up before drawerUpdate, which reads it to set the entry's visibility.
        messengerEntry = findViewById(R.id.messenger_entry);
        // The entry opens the messenger once the login has given it a user.
        messengerEntry.setOnClickListener(view -> {
            // A click before the login finishes does nothing.
            if (PrimeMessengerUtils.getCurrentUserId() != null) {
                startActivity(new Intent(mContext, MessengerActivity.class));
            }
        });
        // Shows the entry from the value saved by an earlier run, before the new reply arrives.
        drawerFragment.drawerUpdate();
        // The request comes last, so the listener finds every field above already set.
        OkHttpUtils.getJsonResponse(getString(R.string.dashboard_url), new DashboardResponseListener(this));
    }

    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is not yet granted, using request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * The host's server address is fixed in its resources, so there is nothing to refresh.
     */
    public void updateServerSettings() {
    }

    /**
     * The host keeps no path prefixes of its own, so there is nothing to refresh.
     */
    public void updateHostPathPrefixes() {
    }

    /**
     * The navigation entries; the messenger entry shows while the dashboard enables the messenger.
     */
    public class DrawerFragment {

        /**
         * Not static: it reads the outer activity's messengerEntry and mContext, so it needs that
         * activity.
         */
        public void drawerUpdate() {
            // Must run on the UI thread, since it changes a view's visibility.
            messengerEntry.setVisibility(PreferencesUtils.isPrimeMessengerEnabled(mContext) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the last dashboard reply for the host's screens.
     */
    public static class AppConstant {

        private final Context context;

        public AppConstant(Context context) {
            this.context = context;
        }

        public void saveDashboardValues(JSONObject dashboard) {
            // Overwrites the previous reply under the key dashboard_values.
            PreferencesUtils.setDashboardValues(context, dashboard.toString());
        }
    }
}
