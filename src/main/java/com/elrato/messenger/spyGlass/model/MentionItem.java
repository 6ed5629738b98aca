/*
 * Fields are public and the getters just return them, so any holder can change a value after
 * creation. MentionsEditable builds one per MentionSpan, e.g. "hi Ann" with Ann mentioned gives
 * start 3, end 6, text "Ann".
 */
package com.elrato.messenger.spyGlass.model;

import com.elrato.messenger.model.CustomerModel;

/**
 * A mention inside a message being written: the mentioned user, the text shown for them and its
 * place in the message, from start (inclusive) to end (exclusive).
 */
public class MentionItem {

    public CustomerModel user;
    public String text;
    public int start;
    public int end;

    public MentionItem(int start, int end, String text, CustomerModel user) {
        this.user = user;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public CustomerModel getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
