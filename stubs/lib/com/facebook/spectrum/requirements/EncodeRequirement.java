// Stand-in for Spectrum's EncodeRequirement: output format and quality (1-100, 0 = unset).
package com.facebook.spectrum.requirements;

import com.facebook.spectrum.image.EncodedImageFormat;

public class EncodeRequirement {

    public enum Mode {
        /**
         * Spectrum also has LOSSLESS and ANY.
         */
        LOSSY
    }

    public final EncodedImageFormat format;
    public final int quality;
    public final Mode mode;

    public EncodeRequirement(EncodedImageFormat format, int quality, Mode mode) {
        this.format = format;
        this.quality = quality;
        this.mode = mode;
    }
}
