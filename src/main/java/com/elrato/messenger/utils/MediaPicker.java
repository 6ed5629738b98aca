/*
 * Opens MultiImageSelectorActivity for audio, images, or images and videos, using intent extras
 * for camera, file type and selection count. Each picker uses its own request code: 13 for audio,
 * 9 for images and videos, 10 for images only. The caller's onActivityResult uses that code to
 * tell the results apart. The context must be an Activity, or the cast throws.
 */
package com.elrato.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elrato.messenger.multiimageselector.MultiImageSelectorActivity;

public class MediaPicker {

    public static void openAudioPicker(Context context) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        // Audio picking allows one item, with no camera tile and no photo capture.
        intent.putExtra("show_camera", false);
        intent.putExtra("display_file_type", "show_audios");
        intent.putExtra("max_select_count", 1);
        intent.putExtra("select_count_mode", 0);
        intent.putExtra("isOpenPhoto", false);
        ((Activity)context).startActivityForResult(intent, 13);
    }

    public static void openImageVideoPicker(Context context, int limitMode, boolean openPhoto, int limitSize, boolean openCamera) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        // openPhoto goes into "show_camera" and openCamera into "isOpenPhoto", and limitMode and
        // limitSize become the selection mode and maximum count.
        intent.putExtra("show_camera", openPhoto);
        intent.putExtra("max_select_count", limitSize);
        intent.putExtra("select_count_mode", limitMode);
        intent.putExtra("display_file_type", "show_images_videos");
        intent.putExtra("isOpenPhoto", openCamera);
        ((Activity)context).startActivityForResult(intent, 9);
    }

    public static void openImagePicker(Context context, int limitMode, boolean openPhoto, int limitSize, boolean openCamera) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        // Same extras as openImageVideoPicker, but the picker shows images only.
        intent.putExtra("show_camera", openPhoto);
        intent.putExtra("max_select_count", limitSize);
        intent.putExtra("select_count_mode", limitMode);
        intent.putExtra("display_file_type", "show_images");
        intent.putExtra("isOpenPhoto", openCamera);
        ((Activity)context).startActivityForResult(intent, 10);
    }
}
