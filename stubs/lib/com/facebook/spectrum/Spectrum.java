// Stand-in for Spectrum: transcodes with Android's BitmapFactory decode and Bitmap.compress.
package com.facebook.spectrum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Spectrum {

    /**
     * Quality used when the requirement leaves it unset (0).
     */
    public static final int DEFAULT_QUALITY = 80;

    private Spectrum() {
    }

    public static Spectrum make(SpectrumLogcatLogger logger, Object... plugins) {
        // The logger and plugins are ignored.
        return new Spectrum();
    }

    /**
     * Decodes the source, encodes it as the requirement asks and writes it to the sink, which is
     * closed afterwards.
     */
    public SpectrumResult transcode(EncodedImageSource source, EncodedImageSink sink, TranscodeOptions options, Object callerContext) throws SpectrumException {
        try (FileInputStream in = new FileInputStream(source.path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new SpectrumException("Cannot decode " + source.path);
            }
            // Only the encode requirement's format and quality are used; the options' resize, crop
            // or rotate and the caller context are ignored, though Spectrum honours the options.
            EncodeRequirement requirement = options.encodeRequirement;
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            bitmap.compress(requirement.format.compressFormat,
                    requirement.quality > 0 ? requirement.quality : DEFAULT_QUALITY, encoded);
            encoded.writeTo(sink.out);
            return new SpectrumResult(encoded.size());
        } catch (IOException e) {
            throw new SpectrumException(e);
        } finally {
            try {
                sink.out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
