/*
 * Wraps a text in a new SpannableStringBuilder so its spans can be read apart from the live field;
 * getMentionSpans walks every MentionSpan and records its offsets, covered text and user. The list
 * keeps the order getSpans returns; the code does no sorting of its own.
 */
package com.elrato.messenger.spyGlass.mentions;

import android.text.SpannableStringBuilder;

import com.elrato.messenger.spyGlass.model.MentionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a MentionsEditText's text that lists its mentions.
 */
public class MentionsEditable extends SpannableStringBuilder {

    public MentionsEditable(CharSequence text) {
        super(text);
    }

    /**
     * The mentions, each with its start and end offset, its text and its user.
     */
    public List<MentionItem> getMentionSpans() {
        List<MentionItem> mentions = new ArrayList<>();
        for (MentionSpan span : getSpans(0, length(), MentionSpan.class)) {
            int start = getSpanStart(span);
            int end = getSpanEnd(span);
            mentions.add(new MentionItem(start, end, subSequence(start, end).toString(), span.user));
        }
        return mentions;
    }
}
