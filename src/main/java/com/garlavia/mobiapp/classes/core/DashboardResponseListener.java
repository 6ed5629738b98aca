/*
 * Handles the dashboard settings reply for MainActivity: it stores the settings, may log the user
 * into the messenger, and refreshes the drawer and menu. The preference writes and the login run
 * on a new thread, and only the view refresh returns to the UI thread.
 */
package com.garlavia.mobiapp.classes.core;

import com.garlavia.mobiapp.classes.common.interfaces.OnResponseListener;
import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;
import com.garlavia.mobiapp.classes.common.utils.PrimeMessengerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity creates it, passing itself, for OkHttpUtils.getJsonResponse, so both methods are
 * entered on the main thread.
 */
public class DashboardResponseListener implements OnResponseListener {

  /**
   * Reads mContext, drawerFragment and mAppConst, all set in MainActivity.onCreate before the
   * request is sent.
   */
  public final MainActivity activity;

  public DashboardResponseListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onErrorInExecutingTask(String message, boolean canRetry) {
    // On failure the drawer is still refreshed from the settings already stored.
    this.activity.drawerFragment.drawerUpdate();
    // Only the presence of the extra is checked, not its value.
    if (activity.getIntent().hasExtra("isFromWelcomeScreen")) {
      this.activity.checkLocationPermission();
    }
  }

  @Override
  public void onTaskCompleted(final JSONObject InfoObj) throws JSONException {
    // Settings are saved off the calling thread; the drawer and options menu refresh is posted back
    // to the UI thread once they are saved.
    new Thread(() -> {
      this.activity.updateServerSettings();
      this.activity.updateHostPathPrefixes();
      // optInt reads a missing flag as 0, which hides the messenger entry at the next drawer
      // refresh.
      PreferencesUtils.updatePrimeMessengerEnabled(this.activity.mContext,
          InfoObj.optInt("isPrimeMessengerActive"));
      // Logs into the messenger only when the flag is 1, there is no messenger user yet, and a
      // stored user detail exists.
      if (InfoObj.optInt("isPrimeMessengerActive") == 1 && PrimeMessengerUtils
          .getCurrentUserId() == null && PreferencesUtils.getUserDetail(this.activity.mContext) != null) {
        try {
          // The stored detail is parsed here, and a detail that is not valid JSON is only logged,
          // so the login is skipped.
          JSONObject userdetail = new JSONObject(PreferencesUtils.getUserDetail(this.activity.mContext));
          PrimeMessengerUtils.loginInMessenger(this.activity.mContext, userdetail.optString("email"), userdetail);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // Missing keys are stored as 0 by optInt and as empty text by optString, replacing earlier
      // values.
      PreferencesUtils.updateLocationEnabledSetting(this.activity.mContext, InfoObj.optInt("location"));
      PreferencesUtils.updateGuestUserSettings(this.activity.mContext, InfoObj.optString("browse_as_guest"));
      PreferencesUtils.setVideoQualityPref(this.activity.mContext, InfoObj.optInt("video_quality"));
      PreferencesUtils.setFilterEnabled(this.activity.mContext, InfoObj.optInt("showFilterType"));
      PreferencesUtils.setOtpEnabledOption(this.activity.mContext, InfoObj.optString("loginoption"));
      PreferencesUtils.setOtpPluginEnabled(this.activity.mContext, InfoObj.optInt("isOTPEnable"));
      JSONArray list = InfoObj.optJSONArray("enable_modules");
      // Without enable_modules, the stored module settings are left unchanged.
      if (list != null) {
        String res = list.toString();
        // Only the outer brackets and quotes are stripped, so ["a","b"] is stored as a","b.
        res = res.replace("[\"", "");
        res = res.replace("\"]", "");
        // Set to 1 if the name appears anywhere in the list text, else 0.
        PreferencesUtils.updateNestedCommentEnabled(this.activity.mContext, list.toString().contains("nestedcomment") ? 1 : 0);
        PreferencesUtils.updateSiteContentCoverPhotoEnabled(this.activity.mContext, list.toString().contains("sitecontentcoverphoto") ? 1 : 0);
        PreferencesUtils.setEnabledModuleList(this.activity.mContext, res);
      }
      // The full reply is kept as well, after the individual settings.
      this.activity.mAppConst.saveDashboardValues(InfoObj);
      this.activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          activity.drawerFragment.drawerUpdate();
          activity.invalidateOptionsMenu();
        }
      });

    }).start();

    // Asks for location permission only when opened from the welcome screen, as the error path
    // also does.
    if (activity.getIntent().hasExtra("isFromWelcomeScreen")) {
      // This runs right after the thread is started, without waiting for the settings to be saved.
      this.activity.checkLocationPermission();
    }
  }
}
