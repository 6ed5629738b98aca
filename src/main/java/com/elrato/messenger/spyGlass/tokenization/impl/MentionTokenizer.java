/*
 * MentionsEditText calls findSpanStart at the cursor to find a query and findSpanEnd to see how
 * far insertMention replaces; hasSpanInRange voids a query that reaches into an existing mention.
 * A newline always ends a word, on top of the configured break characters.
 */
package com.elrato.messenger.spyGlass.tokenization.impl;

import android.support.annotation.NonNull;
import android.text.Spanned;

import com.elrato.messenger.spyGlass.mentions.MentionSpan;
import com.elrato.messenger.spyGlass.spans.SpanBoundaryFinder;

/**
 * Finds the mention query before the cursor. A query starts with '@' at the start of a word and
 * runs over at most maxKeywords words ("@jo sm"); without '@', the word before the cursor is a
 * query once it has threshold characters.
 */
public class MentionTokenizer implements SpanBoundaryFinder {
    public final MentionConfig config;

    public MentionTokenizer(MentionConfig config) {
        this.config = config;
    }

    @Override
    public boolean isSpanDelimiter(char code) {
        return code == '@';
    }

    @Override
    public boolean isSpanTerminator(char code) {
        return code == '\n' || config.breakCharacters.indexOf(code) >= 0;
    }

    /**
     * Returns where the query before position starts (at its '@' if it has one), or position when
     * there is none.
     */
    @Override
    public int findSpanStart(@NonNull Spanned text, int position) {
        // Counts the words crossed while scanning left; a newline stops the scan at once.
        int words = 1;
        for (int i = position - 1; i >= 0 && text.charAt(i) != '\n'; i--) {
            // '@' counts only at the text start or after a break, so "a@b" has none. With
            // maxKeywords 2 and text "@jo sm" before the cursor, the scan passes "sm", the space
            // (words becomes 2), "jo", then returns 0 at the '@'.
            if (isSpanDelimiter(text.charAt(i)) && (i == 0 || isSpanTerminator(text.charAt(i - 1)))) {
                return i;
            }
            // With maxKeywords 1, the same "@jo sm" stops at the space, leaving only the
            // plain-word rule below, which then finds "sm" too short.
            if (isSpanTerminator(text.charAt(i)) && ++words > config.maxKeywords) {
                break;
            }
        }
        int wordStart = position;
        while (wordStart > 0 && !isSpanTerminator(text.charAt(wordStart - 1))) {
            wordStart--;
        }
        // Without '@', the word before the cursor counts only at threshold length: with threshold
        // 4, "hell" gives its start, while "hel" gives position, meaning no query.
        return position - wordStart >= config.threshold ? wordStart : position;
    }

    /**
     * Returns the end of the word at position.
     */
    @Override
    public int findSpanEnd(@NonNull Spanned text, int position) {
        // Scans right from position, so a cursor inside "john" after "jo" still ends at the end of
        // "john".
        int end = position;
        while (end < text.length() && !isSpanTerminator(text.charAt(end))) {
            end++;
        }
        return end;
    }

    @Override
    public boolean hasSpanInRange(@NonNull Spanned text, int limit1, int limit2) {
        // Orders the limits, so callers may pass them either way round.
        return text.getSpans(Math.min(limit1, limit2), Math.max(limit1, limit2), MentionSpan.class).length > 0;
    }
}
