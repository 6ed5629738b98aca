/*
 * Re-encodes an image file to JPEG with the Spectrum library and writes it into a folder on
 * external storage named after the app. Callers chain setFileName, then prepareOutputPath, then
 * transcodeAsync. The output path is built from fileName, and transcodeFile writes to whatever
 * outputPath holds when the Flowable is subscribed.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.facebook.spectrum.DefaultPlugins;
import com.facebook.spectrum.EncodedImageSink;
import com.facebook.spectrum.EncodedImageSource;
import com.facebook.spectrum.Spectrum;
import com.facebook.spectrum.SpectrumException;
import com.facebook.spectrum.SpectrumResult;
import com.facebook.spectrum.image.EncodedImageFormat;
import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;
import com.elrato.messenger.R;

import io.reactivex.Flowable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class ImageTranscoder {
    public String outputPath;
    public String fileName;
    public Context context;

    public ImageTranscoder(Context context) {
        this.context = context;
    }

    private SpectrumResult transcodeFile(File file) throws FileNotFoundException {
        SpectrumResult result = null;

        // A new Spectrum instance, which logs only errors to Logcat, is made for each file.
        final Spectrum spectrum = Spectrum.make(new SpectrumLogcatLogger(Log.ERROR),
                DefaultPlugins.get());
        try {
            EncodeRequirement requirement = new EncodeRequirement(EncodedImageFormat.JPEG,
                    getQuality(file), EncodeRequirement.Mode.LOSSY);

            result = spectrum.transcode(
                    EncodedImageSource.from((file.getPath())),
                    EncodedImageSink.from(outputPath),
                    TranscodeOptions.Builder(requirement).build(),
                    "channelize_identifier"
            );
        } catch (SpectrumException e) {
            // A transcode failure is only logged, and the method then returns null.
            e.printStackTrace();
        }

        return result;
    }

    // quality 1 for files larger than 1 MB, otherwise 0
    private int getQuality(File file) {
        // Integer division by 1024 twice: 2,097,152 bytes gives 2048, which is above 1024, so the
        // result is 1; 1,049,599 bytes still gives 1024, so the result is 0.
        return file.length() / 1024L > 1024L ? 1 : 0;
    }

    public ImageTranscoder prepareOutputPath() {
        String outputDirectoryName = context.getResources().getString(R.string.pm_saved_images);
        // The app's label replaces the pm_saved_images string as the directory name whenever
        // loadLabel returns non-null.
        if (context.getApplicationInfo().loadLabel(context.getPackageManager()) != null) {
            outputDirectoryName = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
        }

        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + outputDirectoryName);
        // Creates only the last path segment, and an existing directory is left as it is.
        dir.mkdir();
        // Built from fileName at call time, so setFileName must come first; otherwise the name
        // part becomes the text null.
        this.outputPath = dir.getPath() + "/" + this.fileName + ".jpeg";
        return this;
    }

    public ImageTranscoder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getFileName() {
        return fileName;
    }

    public Flowable<SpectrumResult> transcodeAsync(final File file) {
        // Deferred, so the transcode runs at subscription time, on the subscriber's thread, and
        // again for each subscription. A null result from a failed transcode makes Flowable.just
        // throw a NullPointerException, which the catch turns into an error signal.
        return Flowable.defer(new Callable<Flowable<SpectrumResult>>() {
            @Override
            public Flowable<SpectrumResult> call() {
                try {
                    return Flowable.just(transcodeFile(file));
                } catch (Exception e) {
                    return Flowable.error(e);
                }
            }
        });
    }
}
