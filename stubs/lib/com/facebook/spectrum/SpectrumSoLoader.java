// Stand-in for Spectrum's SpectrumSoLoader: the stand-in has no native libraries to load.
package com.facebook.spectrum;

import android.content.Context;

public class SpectrumSoLoader {

    /**
     * Does nothing here; Spectrum loads its native libraries.
     */
    public static void init(Context context) {
    }
}
