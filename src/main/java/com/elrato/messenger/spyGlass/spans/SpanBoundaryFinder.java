package com.elrato.messenger.spyGlass.spans;

import android.support.annotation.NonNull;
import android.text.Spanned;

/**
 * Defines methods used to parse a Spanned text to
 * find the start and end character positions of a span.
 */
public interface SpanBoundaryFinder {

    /**
     * Returns true if the character signifies the beginning of a new span search.
     *
     * @param code the character to check
     * @return true if a character is one of the allowed delimiting characters
     */
    boolean isSpanDelimiter(char code);

    /**
     * Finds the start position of a span, searching from the given position.
     *
     * @param text the text in which this search is occurring
     * @param position the starting position to start search spans
     * @return the start position of the span
     */
    int findSpanStart(@NonNull Spanned text, int position);

    /**
     * Checks if the provided limit range had a span in the specified range.
     *
     * @param text the text in which this search is occurring
     * @param limit1 the first end point of a range to check between [limit1, limit2] or [limit2, limit1]
     * @param limit2 the second end point of a range to check between [limit1, limit2] or [limit2, limit1]
     * @return true if a span of any type exists in the specified range.
     */
    boolean hasSpanInRange(@NonNull Spanned text, int limit1, int limit2);

    /**
     * Finds the end position of a span, searching from the given position.
     *
     * @param text the text in which this search is occurring
     * @param position the starting position to find a span end position
     * @return the end position of the span
     */
    int findSpanEnd(@NonNull Spanned text, int position);

    /**
     * Returns true if the character terminates a span.
     *
     * @param code the character to check
     * @return true if a character is one of the allowed terminator characters
     */
    boolean isSpanTerminator(char code);

}
