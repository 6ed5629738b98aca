/*
 * Thin wrappers over the support library's runtime permission check and request.
 */
package com.elrato.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static void requestPermission(Context context, String permission,
                                         int requestCode) {
        // Requests only if the permission is not yet granted. The context must be an Activity, and
        // the answer arrives in its onRequestPermissionsResult with the same requestCode.
        if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Request permission
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{permission}, requestCode);

        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
