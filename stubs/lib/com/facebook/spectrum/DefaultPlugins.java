// Stand-in for Spectrum's DefaultPlugins: the stand-in codes with Android's own codecs, so it has no plugins.
package com.facebook.spectrum;

public class DefaultPlugins {

    public static Object[] get() {
        // Always empty here, where Spectrum returns its codec plugins.
        return new Object[0];
    }
}
