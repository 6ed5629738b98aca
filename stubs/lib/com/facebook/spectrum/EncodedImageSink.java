// Stand-in for Spectrum's EncodedImageSink: the file an encoded image is written to.
package com.facebook.spectrum;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class EncodedImageSink {

    final OutputStream out;

    private EncodedImageSink(OutputStream out) {
        this.out = out;
    }

    public static EncodedImageSink from(String path) throws FileNotFoundException {
        return new EncodedImageSink(new FileOutputStream(path));
    }
}
