/*
 * MentionsEditText asks isDisplayingSuggestions before hiding them with displaySuggestions(false).
 */
package com.elrato.messenger.spyGlass.suggestions.interfaces;

/**
 * Shows and hides the list of mention suggestions.
 */
public interface SuggestionsVisibilityManager {

    boolean isDisplayingSuggestions();

    void displaySuggestions(boolean show);
}
