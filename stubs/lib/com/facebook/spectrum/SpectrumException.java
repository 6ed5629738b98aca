// Stand-in for Spectrum's SpectrumException: a failed transcode.
package com.facebook.spectrum;

public class SpectrumException extends Exception {

    public SpectrumException(String message) {
        super(message);
    }

    public SpectrumException(Throwable cause) {
        super(cause);
    }
}
