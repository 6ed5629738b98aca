// Stand-in for Spectrum's SpectrumResult: the outcome of a transcode.
package com.facebook.spectrum;

public class SpectrumResult {

    private final long totalBytesWritten;

    public SpectrumResult(long totalBytesWritten) {
        this.totalBytesWritten = totalBytesWritten;
    }

    public long getTotalBytesWritten() {
        return totalBytesWritten;
    }
}
