// Stand-in for Spectrum's EncodedImageFormat: the output formats the app asks for.
package com.facebook.spectrum.image;

import android.graphics.Bitmap;

public class EncodedImageFormat {

    /**
     * Only JPEG exists here, unlike Spectrum's several formats.
     */
    public static final EncodedImageFormat JPEG = new EncodedImageFormat(Bitmap.CompressFormat.JPEG);

    public final Bitmap.CompressFormat compressFormat;

    private EncodedImageFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }
}
