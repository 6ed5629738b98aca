/*
 * A colour span that also carries the mentioned user, so the text's spans alone tell which user
 * each name refers to.
 */
package com.elrato.messenger.spyGlass.mentions;

import android.text.style.ForegroundColorSpan;

import com.elrato.messenger.model.CustomerModel;

/**
 * Marks a mentioned member's name in the text, in colour.
 */
public class MentionSpan extends ForegroundColorSpan {
    public final CustomerModel user;

    public MentionSpan(CustomerModel user, int color) {
        super(color);
        this.user = user;
    }
}
