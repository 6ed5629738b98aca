// Stand-in for Spectrum's EncodedImageSource: an encoded image file to read.
package com.facebook.spectrum;

import java.io.File;
import java.io.FileNotFoundException;

public class EncodedImageSource {

    final String path;

    private EncodedImageSource(String path) {
        this.path = path;
    }

    public static EncodedImageSource from(String path) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        return new EncodedImageSource(path);
    }
}
