/*
 * Immutable holder; MentionsEditText builds it with the '@' already stripped, so keywords are
 * empty right after typing '@'.
 */
package com.elrato.messenger.spyGlass.tokenization;

/**
 * The query being typed for a mention: its words without the leading '@', e.g. "jo sm" for
 * "@jo sm".
 */
public class QueryToken {
    public final String keywords;

    public QueryToken(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }
}
