// Stand-in for Spectrum's SpectrumLogcatLogger: the stand-in logs nothing of its own.
package com.facebook.spectrum.logging;

public class SpectrumLogcatLogger {

    /**
     * The level is ignored.
     */
    public SpectrumLogcatLogger(int level) {
    }
}
