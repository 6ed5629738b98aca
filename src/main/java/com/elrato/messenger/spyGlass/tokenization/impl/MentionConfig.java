/*
 * Immutable settings made by Builder, whose defaults are a space as the only break character, one
 * keyword and a threshold of 4. Each setter returns the builder for chaining, and build() passes
 * the current values to a new config, so changing the builder later leaves a built config as it
 * was. Nothing checks the values: a maxKeywords of 1 or less lets an '@' query cross no word
 * break, and MentionTokenizer treats a newline as a break whatever is set here.
 */
package com.elrato.messenger.spyGlass.tokenization.impl;

/**
 * How MentionTokenizer finds a query: the characters that end a word, how many words a query
 * begun with '@' may have, and how many characters a word needs to be a query without '@'.
 */
public class MentionConfig {
    public final String breakCharacters;
    public final int maxKeywords;
    public final int threshold;

    public MentionConfig(String breakCharacters, int maxKeywords, int threshold) {
        this.breakCharacters = breakCharacters;
        this.maxKeywords = maxKeywords;
        this.threshold = threshold;
    }

    public static class Builder {
        public String breakCharacters = " ";
        public int maxKeywords = 1;
        public int threshold = 4;

        public Builder setBreakCharacters(String breakCharacters) {
            this.breakCharacters = breakCharacters;
            return this;
        }

        public Builder setMaxKeywords(int maxKeywords) {
            this.maxKeywords = maxKeywords;
            return this;
        }

        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public MentionConfig build() {
            return new MentionConfig(breakCharacters, maxKeywords, threshold);
        }
    }
}
