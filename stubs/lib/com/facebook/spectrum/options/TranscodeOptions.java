// Stand-in for Spectrum's TranscodeOptions: what a transcode must produce.
package com.facebook.spectrum.options;

import com.facebook.spectrum.requirements.EncodeRequirement;

public class TranscodeOptions {

    public final EncodeRequirement encodeRequirement;

    private TranscodeOptions(EncodeRequirement encodeRequirement) {
        this.encodeRequirement = encodeRequirement;
    }

    public static Builder Builder(EncodeRequirement encodeRequirement) {
        return new Builder(encodeRequirement);
    }

    /**
     * Takes only the encode requirement; Spectrum's builder also sets resizing, rotation and
     * cropping.
     */
    public static class Builder {
        private final EncodeRequirement encodeRequirement;

        private Builder(EncodeRequirement encodeRequirement) {
            this.encodeRequirement = encodeRequirement;
        }

        public TranscodeOptions build() {
            return new TranscodeOptions(encodeRequirement);
        }
    }
}
