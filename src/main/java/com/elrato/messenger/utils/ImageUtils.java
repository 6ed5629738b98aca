/*
 * Decodes image files at reduced size, turns them upright from their EXIF orientation and keeps
 * them in the shared bitmap cache keyed by file path. It can also save a JPEG copy to a folder
 * named after the app on external storage. All state is static: decodeSampledBitmap stores the
 * context that saveBitmap later reads, so a save needs a decode on this class first. Saved file
 * paths collect in a list until cleared.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUtils {

    public static Context appContext;
    public static File storageDir;
    public static boolean storageAvailable = true, folderReady, rotated;
    public static ArrayList<String> savedPaths = new ArrayList<>();

    /**
     * Sizes the decode to the screen width and a 200dp height; returns null when the file cannot
     * be decoded, and then nothing is cached
     */
    public static Bitmap loadBitmap(Context context, String imagePath, boolean show) {
        Bitmap bitmap = decodeSampledBitmap(context, imagePath, CommonUtils.getScreenWidth(context), (int) context.getResources().getDimension(R.dimen.dimen_200dp), show);
        if (imagePath != null && bitmap != null) {
            BitmapCache.getInstance(context).getCache().put(imagePath, bitmap);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(Context context, String imagePath, int reqWidth, int reqHeight, boolean show) {
        appContext = context;
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        // A cache hit skips both decoding and the EXIF step, since entries are stored after
        // rotation
        if (BitmapCache.getInstance(context).getCache().get(imagePath) != null) {
            bitmap = BitmapCache.getInstance(context).getCache().get(imagePath);
        } else {
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            try {
                ExifInterface ei = new ExifInterface(imagePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Logcat.d(ImageUtils.class, "orientation: " + orientation);
                // Other orientation values, such as normal or the mirrored ones, leave the bitmap
                // as decoded
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (show) {
            // The extension comes from the last dot of the path, so "/a/b.png" gives ".png", while
            // saveBitmap writes JPEG data under it
            saveBitmap(bitmap, imagePath.substring(imagePath.lastIndexOf(".")));
        }
        if (bitmap != null) {
            BitmapCache.getInstance(context).getCache().put(imagePath, bitmap);
        }
        return bitmap;
    }

    /**
     * Doubles a power-of-two factor while both halved dimensions still exceed the request. For a
     * 4000x3000 image and a 1080x400 request, the halves are 2000 and 1500; at 1 both exceed, so
     * it becomes 2, and at 2 the width gives 1000, not over 1080, so 2 is returned. An image
     * within the request in both dimensions gets 1
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns a new filtered bitmap turned by the angle and sets the shared rotated flag, which no
     * method here clears
     */
    public static Bitmap rotateBitmap(Bitmap sourceBitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        rotated = true;
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as quality-100 JPEG to Image_<timestamp><imgFormat> in the app folder and
     * records its absolute path in savedPaths. Exceptions are printed, not thrown, so savedPaths
     * is the only sign that a file was written
     */
    public static void saveBitmap(Bitmap bitmap, String imgFormat) {
        try {
            Logcat.d(ImageUtils.class, "storeImageOnLocalPath, bitmap: " + bitmap);
            // The folder step repeats until a save finds storage available; if mkdir fails,
            // storageAvailable stays false and the next call tries again, and an existing folder
            // keeps the earlier flag value
            if (!folderReady) {
                // Falls back to "Images" when the app label is null
                String appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()) != null ?
                    (String) appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()) : "Images";
                storageDir = new File(Environment.getExternalStorageDirectory() + "/" + appName);
                if (!storageDir.exists()) {
                    storageAvailable = storageDir.mkdir();
                }
            }

            Logcat.d(ImageUtils.class, "storeImageOnLocalPath, success: " + storageAvailable);
            if (storageAvailable) {
                folderReady = true;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File imageFile = new File(storageDir + File.separator + "Image_" + CallTimeFormatter.getTimestamp() + imgFormat);
                try {
                    Logcat.d(ImageUtils.class, "storeImageOnLocalPath, ***1***");
                    imageFile.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        fos.write(bytes.toByteArray());
                    }
                    Logcat.d(ImageUtils.class, "storeImageOnLocalPath, file.getAbsolutePath(): " + imageFile.getAbsolutePath());
                    savedPaths.add(imageFile.getAbsolutePath());
                    Logcat.d(ImageUtils.class, "storeImageOnLocalPath, ***2***");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d(ImageUtils.class, "storeImageOnLocalPath, ***3***");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, so callers see later additions and clears
     */
    public static ArrayList<String> getSavedPaths() {
        return savedPaths;
    }

    public static void clearSavedPaths() {
        if (savedPaths != null) {
            savedPaths.clear();
        }
    }
}
