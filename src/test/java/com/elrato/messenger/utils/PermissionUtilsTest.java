/*
 * Checks under Robolectric that PermissionUtils asks for a permission only while it is not
 * granted. An ungranted CAMERA produces a request with its code, seen on the activity's shadow.
 * RECORD_AUDIO, granted on the application, is reported as held, and requesting it leaves a fresh
 * activity with no request recorded.
 */
package com.elrato.messenger.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void asksOnlyForAPermissionNotYetGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's resources come from the apk that aapt made.
        assertEquals("MobiApp", activity.getString(com.garlavia.mobiapp.R.string.app_name));

        assertFalse(PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA));
        PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, 2);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO));
        // Uses a second activity, so the camera request recorded on the first cannot be read as
        // this one.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtils.requestPermission(other, Manifest.permission.RECORD_AUDIO, 13);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }
}
