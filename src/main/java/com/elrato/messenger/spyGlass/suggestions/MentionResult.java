package com.elrato.messenger.spyGlass.suggestions;

import com.elrato.messenger.spyGlass.mention.model.MentionItem;
import com.elrato.messenger.spyGlass.tokenization.QueryToken;

import java.util.List;

/**
 * The suggestions found for a mention query.
 */
public class MentionResult {
    public final QueryToken queryToken;
    public final List<? extends MentionItem> suggestions;

    public MentionResult(QueryToken queryToken, List<? extends MentionItem> suggestions) {
        this.queryToken = queryToken;
        this.suggestions = suggestions;
    }

    public List<? extends MentionItem> getSuggestions() {
        return suggestions;
    }
}
