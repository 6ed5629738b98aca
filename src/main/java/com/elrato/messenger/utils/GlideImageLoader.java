/*
 * Wraps Glide to load images into ImageViews from resources, URIs, files, URLs and local paths.
 * Private builders produce RequestOptions in which the placeholder is also the error image and a
 * size override applies only when both dimensions are nonzero. When a source is missing, most
 * public loaders show the placeholder resource instead. Callback variants report load failure or
 * success, and loadCachedBitmap also stores the decoded bitmap in BitmapCache. Exceptions thrown
 * while setting up a request are caught and printed, so a failed call leaves the view unchanged.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.BitmapCallback;
import com.elrato.messenger.interfaces.ImageLoadCallback;

import java.io.File;

public class GlideImageLoader {

    /**
     * Every request except clearImage is tied to this context through Glide.with, so its lifecycle
     * controls when requests are paused or cleared.
     */
    public Context context;

    public GlideImageLoader(Context context) {
        this.context = context;
    }
    
    /**
     * A zero in either dimension skips override, and the image is then sized by the view.
     */
    private RequestOptions buildPlainOptions(int placeholder, int width, int height) {
        RequestOptions options = new RequestOptions();
        options.placeholder(placeholder);
        options.error(placeholder);
        if (width != 0 && height != 0) {
            options.override(width, height);
        }
        return options;
    }

    /**
     * Same as buildPlainOptions, plus dontAnimate so the image appears without a cross-fade.
     */
    private RequestOptions buildNoAnimateOptions(int placeholder, int width, int height) {
        RequestOptions options = new RequestOptions();
        options.dontAnimate();
        options.placeholder(placeholder);
        options.error(placeholder);
        if (width != 0 && height != 0) {
            options.override(width, height);
        }
        return options;
    }
    
    private RequestOptions buildCenterCropOptions(int placeholder, int width, int height) {
        return buildRequestOptions(true, placeholder, width, height);
    }

    /**
     * centerCrop is applied whatever the flag; the flag only adds dontAnimate. The sole caller,
     * buildCenterCropOptions, passes true.
     */
    private RequestOptions buildRequestOptions(boolean isCenterCrop, int placeholder, int width, int height) {
        RequestOptions options = new RequestOptions();
        if (isCenterCrop) {
            options.dontAnimate();
        }
        options.placeholder(placeholder);
        options.error(placeholder);
        options.centerCrop();
        if (width != 0 && height != 0) {
            options.override(width, height);
        }
        return options;
    }

    public void loadResourceImage(int resId, ImageView targetView) {
        Glide.with(context)
            .load(resId)
            .into(targetView);
    }

    // Uses the music icon as placeholder while loading from the URI
    public void loadUriImage(Uri imageUri, int width, int height, ImageView targetView) {
        try {
            // A null URI shows the music icon with no size or crop options.
            if (imageUri != null) {
                RequestOptions options = buildCenterCropOptions(R.drawable.pm_ic_music_black_24dp, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(imageUri)
                    .into(targetView);
            } else {
                loadResourceImage(R.drawable.pm_ic_music_black_24dp, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view's own context, so it works even when this loader's context differs. Clearing
     * cancels any pending request so a late result cannot refill the view, and then the drawable
     * is removed.
     */
    public void clearImage(ImageView targetView) {
    	try {
    		Glide.with(targetView.getContext())
    			.clear(targetView);
    		targetView.setImageDrawable(null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void loadFileImage(File file, int placeholder, int width, int height, ImageView targetView) {
        try {
            // A null or missing file shows the placeholder resource directly, without a request.
            if (file != null && file.exists()) {
                RequestOptions options = buildCenterCropOptions(placeholder, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(file)
                    .into(targetView);
            } else {
                loadResourceImage(placeholder, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void loadFileImageWithError(File file, int width, int height, ImageView targetView){
    	loadFileImage(file, R.drawable.pm_default_error, width, height, targetView);
    }

    public void loadUrlImage(String imageUrl, int placeholder, int width, int height, ImageView targetView) {
        try {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                RequestOptions options = buildCenterCropOptions(placeholder, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(imageUrl)
                    .into(targetView);
            } else {
                loadResourceImage(placeholder, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes true to loadUrlImageWithOptions. There, true selects buildPlainOptions, which has no
     * crop transform, and false selects the no-animate options.
     */
    public void loadUrlImageWithCallback(String imageUrl, int placeholder, int width, int height, ImageView targetView, ImageLoadCallback callback) {
        loadUrlImageWithOptions(imageUrl, true, placeholder, width, height, targetView, callback);
    }

    public void loadUrlImageWithSize(String imageUrl, int width, int height, ImageView targetView) {
        loadUrlImage(imageUrl, R.drawable.pm_person_image_empty, width, height, targetView);
    }
    
    public void loadUrlImageWithPlaceholder(String imageUrl, int defaultResId, ImageView targetView) {
        loadUrlImage(imageUrl, defaultResId, 0, 0, targetView);
    }

    public void loadUrlImageWithPlaceholderCallback(String imageUrl, int defaultResId, ImageView targetView, ImageLoadCallback callback){
    	loadUrlImageWithCallback(imageUrl, defaultResId, 0, 0, targetView, callback);
    }

    public void loadPersonImage(String imageUrl, ImageView targetView) {
        loadUrlImage(imageUrl, R.drawable.pm_person_image_empty, 0, 0, targetView);
    }

    /**
     * No placeholder or error image is set. A failed load never calls back, and the callback gets
     * only a non-null bitmap. dontTransform clears transformations before circleCrop adds the
     * circular crop.
     */
    public void loadCircleBitmap(String imageUrl, final BitmapCallback callback) {
    	RequestOptions options = new RequestOptions();
        options.dontAnimate();
        options.dontTransform();
        options.circleCrop();
        Glide.with(context)
            .setDefaultRequestOptions(options)
            .asBitmap()
            .load(imageUrl)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    onBitmapLoaded(bitmap, transition);
                }

                public void onBitmapLoaded(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                    if (null != callback && null != bitmap) {
                        callback.onBitmapReady(bitmap);
                    }
                }
            });
    }

    /**
     * Loads when a readable local file exists or a URL is given. The file is used whenever
     * localUrl names an existing file, else the URL. The callback may be null.
     */
    public void loadLocalOrUrlImage(String imageUrl, String localUrl, ImageView targetView, final ImageLoadCallback callback) {
        try {
            // The gate passes if an existing local file is readable with the storage permission,
            // or if a URL is given. The load below picks the file whenever it exists, without
            // checking permission. For example, an existing file, no permission and a non-empty
            // URL still load the file.
            if ((localUrl != null && !localUrl.isEmpty() && new File(localUrl).exists() && PermissionUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) || (imageUrl != null && !imageUrl.isEmpty())) {
                RequestOptions options = buildPlainOptions(R.drawable.pm_default_error, 0, 0);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load((localUrl != null && !localUrl.isEmpty() && new File(localUrl).exists()) ? new File(localUrl) : imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                             if (null != callback) {
                                callback.onLoadFailed();
                            }
                            // Returning false from both listener methods lets Glide still put the
                            // error image or the result into the view after the callback.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (null != callback) {
                                callback.onLoadSuccess();
                            }
                            return false;
                        }
                    })
                    .into(targetView);
            } else {
                loadResourceImage(R.drawable.pm_default_error, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * callback is called without a null check in both listener methods, so it must not be null
     * when a URL is given. With an empty URL, the callback is never called.
     */
    public void loadUrlImageWithOptions(String imageUrl, boolean centerCrop, int placeholder, int width, int height, ImageView targetView, final ImageLoadCallback callback) {
        try {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                RequestOptions options = centerCrop ? buildPlainOptions(placeholder, width, height) : buildNoAnimateOptions(placeholder, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                             callback.onLoadFailed();
                             return false;
                        }
    
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                             callback.onLoadSuccess();
                             return false;
                        }
                    })
                    .into(targetView);
            } else {
                loadResourceImage(placeholder, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadGroupImage(String imageUrl, ImageView targetView) {
        loadUrlImage(imageUrl, R.drawable.pm_group_default_image, 0, 0, targetView);
    }

    public void loadUrlImagePlainWithPlaceholder(String imageUrl, int placeholder, ImageView targetView) {
        loadUrlImagePlain(imageUrl, placeholder, 0, 0, targetView);
    }

    public void loadUrlImagePlain(String imageUrl, int placeholder, int width, int height, ImageView targetView) {
        try {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                RequestOptions options = buildPlainOptions(placeholder, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(imageUrl)
                    .into(targetView);
            } else {
                loadResourceImage(placeholder, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLocalImage(String localUrl, ImageView targetView) {
        // With no URL, this loads only when the file exists and storage permission is held.
        // Otherwise it shows the default error drawable.
        loadLocalOrUrlImage(null, localUrl, targetView, null);
    }

    public void loadFileImageWithPlaceholder(String filePath, int placeholder, ImageView targetView) {
        // An empty path shows the default error drawable, not the given placeholder. A path to a
        // missing file shows the placeholder through loadFileImage.
        if (filePath != null && !filePath.isEmpty()) {
	        File file = new File(filePath);
	        loadFileImage(file, placeholder, 0, 0, targetView);
        } else {
            loadResourceImage(R.drawable.pm_default_error, targetView);
        }
    }

    // Loads the file as a bitmap and stores it in the bitmap cache under its path
    public void loadCachedBitmap(final String key, int placeholder, int width, int height, ImageView targetView) {
        try {
            // The key is used both as the file path to decode and as the cache key.
            if (key != null && !key.isEmpty()) {
                RequestOptions options = buildCenterCropOptions(placeholder, width, height);
                Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .asBitmap()
                    .load(new File(key))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                             return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (null != resource) {
                                // Only a successful decode is cached. A failure leaves the cache
                                // untouched, and Glide shows the error placeholder.
                                BitmapCache.getInstance(context).getCache().put(key, resource);
                            }
                            return false;
                        }
                    })
                    .into(targetView);
            } else {
                loadResourceImage(placeholder, targetView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUrlImageNoSize(String imageUrl, int placeholder, ImageView targetView) {
        // Passes the URL as the key, so it is loaded as new File(imageUrl) and cached under that
        // same string.
        loadCachedBitmap(imageUrl, placeholder, 0, 0, targetView);
    }
}
