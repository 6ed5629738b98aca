package com.elrato.messenger.spyGlass.spans;

import android.support.annotation.NonNull;

import com.elrato.messenger.spyGlass.tokenization.SpanTextSource;

import java.util.List;

/**
 * Resolves the labels (e.g. search cues) from a SpanTextSource.
 */
public interface SpanLabelResolver {

    /**
     * Returns the labels found in the given non-null source.
     */
    List<String> onQueryReceived(@NonNull SpanTextSource spanTextSource);

}
