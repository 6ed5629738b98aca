package com.elrato.messenger.spyGlass.suggestions;

import com.elrato.messenger.spyGlass.mention.model.MentionItem;
import com.elrato.messenger.spyGlass.tokenization.SpanTextSource;

import java.util.List;

/**
 * The suggestions found for a mention query.
 */
public class MentionResult {
    public final SpanTextSource spanTextSource;
    public final List<? extends MentionItem> suggestions;

    public MentionResult(SpanTextSource spanTextSource, List<? extends MentionItem> suggestions) {
        this.spanTextSource = spanTextSource;
        this.suggestions = suggestions;
    }

    public List<? extends MentionItem> getSuggestions() {
        return suggestions;
    }
}
