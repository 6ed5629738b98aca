/*
 * Pairs a query with its suggestions so a receiver can tell which query a list answers. Both
 * fields are final, but the list is stored as given, so later changes to the caller's list show
 * through.
 */
package com.elrato.messenger.spyGlass.suggestions;

import com.elrato.messenger.spyGlass.mention.model.Mentionable;
import com.elrato.messenger.spyGlass.tokenization.QueryToken;

import java.util.List;

/**
 * The suggestions found for a mention query.
 */
public class MentionResult {
    public final QueryToken queryToken;
    public final List<? extends Mentionable> suggestions;

    public MentionResult(QueryToken queryToken, List<? extends Mentionable> suggestions) {
        this.queryToken = queryToken;
        this.suggestions = suggestions;
    }

    public List<? extends Mentionable> getSuggestions() {
        return suggestions;
    }
}
