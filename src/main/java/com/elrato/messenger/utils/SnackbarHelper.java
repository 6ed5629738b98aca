/*
 * Shows Snackbars on a given root view, including one that sends the user to this app's system
 * settings page after a permission denial. showPermissionSettingsSnackbar picks a message by
 * request code and hands it to showSnackbar. That bar stays up until its single action is tapped,
 * and then runs the supplied callback.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.elrato.messenger.R;

public class SnackbarHelper {


    public static void showPermissionSettingsSnackbar(final Context context,
                                                      View rootLayout,
                                                      int permissionType) {

        // permission request codes: 1 and 3 storage, 20 location, 69 microphone, anything else camera
        String feature;
        switch (permissionType) {
            case 1:
            case 3:
                feature = (context.getResources().getString(R.string.pm_storage_settings_message));
                break;
            case 20:
                feature = (context.getResources().getString(R.string.pm_location_settings_message));
                break;
            case 69:
                feature = (context.getResources().getString(R.string.pm_microphone_setting_message));
                break;
            default:
                feature = (context.getResources().getString(R.string.pm_camera_settings_message));
                break;
        }
        // Tapping the action opens the system app details screen for this package, where
        // permissions can be granted.
        showSnackbar(context, rootLayout, feature, context.getResources().getString(R.string.pm_open_app_info), new SnackbarAction() {
            @Override
            public void onAction() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required when starting an activity from a non-Activity context;
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back
                // stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
        });
    }

    public static void showSimpleSnackbar(View rootLayout, String message) {
        // A NullPointerException raised while making or showing the bar is printed and swallowed,
        // so the call shows nothing instead of crashing.
        try {
            Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public static void showSnackbar(final Context context,
                                    View rootLayout,
                                    String message,
                                    String actionName,
                                    final SnackbarAction action) {

        try {
            // Indefinite length: the bar stays until it is dismissed, which the action does on
            // tap.
            final Snackbar snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_INDEFINITE);

            // snackbar is final so this listener can dismiss the same instance before running the
            // callback.
            snackbar.setAction(actionName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                    action.onAction();
                }
            });

            snackbar.setActionTextColor(ContextCompat.getColor(context,
                    R.color.themeButtonColor));

            // Finds the message view by the design library id so its line limit can be raised to
            // four. If the view is missing, the result is the NullPointerException catch, and no
            // bar is shown because show() comes later.
            TextView textView = (TextView) snackbar
                    .getView()
                    .findViewById(android.support.design.R.id.snackbar_text);

            textView.setMaxLines(4);

            snackbar.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Callback run once the bar's action button is tapped and the bar has been dismissed.
     */
    public interface SnackbarAction {
        void onAction();
    }
}
