/*
 * Builds a timestamped JPEG file path for a new picture, without creating the file on disk.
 */
package com.elrato.messenger.multiimageselector.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageFileCreator {

    // Uses the public Pictures folder when external storage is mounted, else the app cache.
    public static File createImageFile(Context context) {
		File file;
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else {
            file = context.getCacheDir();
        }
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path. Locale.ENGLISH keeps the digits independent of the device locale.
        String imgFileName = "multi_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".jpg";
        return new File(file, imgFileName);

    }
}
