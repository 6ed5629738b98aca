/*
 * afterTextChanged strips edited mentions before looking for a query, so the hasSpanInRange test
 * sees only intact mentions. The insertingMention flag is the state insertMention shares with the
 * watcher: while it is set the watcher skips both steps. The tokenizer, receiver and visibility
 * manager start null and come from setters; the watcher tolerates a missing one, but insertMention
 * uses tokenizer directly and needs it set.
 */
package com.elrato.messenger.spyGlass.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.elrato.messenger.R;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.spyGlass.mentions.MentionSpan;
import com.elrato.messenger.spyGlass.mentions.MentionsEditable;
import com.elrato.messenger.spyGlass.spans.SpanBoundaryFinder;
import com.elrato.messenger.spyGlass.spans.QueryTokenReceiver;
import com.elrato.messenger.spyGlass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.elrato.messenger.spyGlass.tokenization.QueryToken;

/**
 * An EditText that holds mentions. With a tokenizer and a query receiver set, every edit sends
 * the query before the cursor to the receiver, or hides the suggestions when there is none.
 * insertMention replaces the query with the member's name, marked by a MentionSpan. Editing a
 * name turns it back into plain text.
 */
public class MentionsEditText extends AppCompatEditText {
    /**
     * Shared by the watcher and insertMention, so the query that is replaced is found the same way
     * as the one that was sent.
     */
    public SpanBoundaryFinder tokenizer;
    public QueryTokenReceiver queryTokenReceiver;
    /**
     * Optional; without it, an edit with no query leaves the suggestions as they are.
     */
    public SuggestionsVisibilityManager suggestionsVisibilityManager;
    /**
     * Set while insertMention edits the text, so that edit sends no query.
     */
    public boolean insertingMention;

    public MentionsEditText(Context context) {
        super(context);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (insertingMention) {
                    return;
                }
                // Runs before the query lookup so that a name the user just broke is plain text
                // again and can become part of a new query.
                removeEditedMentions(s);
                // Edited mentions are still stripped when no tokenizer or receiver is set.
                if (tokenizer == null || queryTokenReceiver == null) {
                    return;
                }
                QueryToken query = getCurrentQuery(s);
                if (query != null) {
                    queryTokenReceiver.onQueryReceived(query);
                } else if (suggestionsVisibilityManager != null && suggestionsVisibilityManager.isDisplayingSuggestions()) {
                    suggestionsVisibilityManager.displaySuggestions(false);
                }
            }
        });
    }

    public void setTokenizer(SpanBoundaryFinder tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    public void setSuggestionsVisibilityManager(SuggestionsVisibilityManager suggestionsVisibilityManager) {
        this.suggestionsVisibilityManager = suggestionsVisibilityManager;
    }

    /**
     * A copy of the text with its mentions.
     */
    public MentionsEditable getMentionsText() {
        return new MentionsEditable(getText());
    }

    /**
     * Replaces the query at the cursor (to the end of its word) with the user's name and a space;
     * with no query, inserts them at the cursor.
     */
    public void insertMention(CustomerModel user) {
        Editable text = getText();
        int cursor = getSelectionStart();
        // With the cursor after "@jo" in "hi @jo", start is 3 (the '@') and end is 6, so "@jo"
        // becomes "Ann " and the text reads "hi Ann ".
        int start = tokenizer.findSpanStart(text, cursor);
        // findSpanStart returning the cursor means no query; end equal to start then makes replace
        // a plain insert.
        int end = start < cursor ? tokenizer.findSpanEnd(text, cursor) : cursor;
        String name = user.getDisplayName();
        // Set before replace because replace fires the text watcher synchronously, and cleared
        // only after the span and cursor are in place.
        insertingMention = true;
        text.replace(start, end, name + " ");
        // The span covers the name but not the trailing space; EXCLUSIVE_EXCLUSIVE keeps text
        // typed at either edge out of it, and its text must keep matching getDisplayName or
        // removeEditedMentions drops it.
        text.setSpan(new MentionSpan(user, ContextCompat.getColor(getContext(), R.color.themeButtonColor)), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Puts the cursor after the space, e.g. 3 + 3 + 1 = 7 for "Ann" inserted at 3.
        setSelection(start + name.length() + 1);
        insertingMention = false;
    }

    /**
     * Returns the query before the cursor, or null when there is none or it runs into a mention.
     */
    private QueryToken getCurrentQuery(Editable text) {
        int cursor = getSelectionStart();
        // getSelectionStart is -1 when the text has no selection.
        if (cursor < 0) {
            return null;
        }
        int start = tokenizer.findSpanStart(text, cursor);
        // start equal to the cursor is the tokenizer's no-query answer; a query reaching into a
        // mention is dropped so an existing name isn't searched again.
        if (start >= cursor || tokenizer.hasSpanInRange(text, start, cursor)) {
            return null;
        }
        // The '@' is not part of the keywords.
        if (tokenizer.isSpanDelimiter(text.charAt(start))) {
            start++;
        }
        // E.g. "hi @jo" before the cursor gives "jo", and a plain word of threshold length such as
        // "hell" gives "hell".
        return new QueryToken(text.subSequence(start, cursor).toString());
    }

    private void removeEditedMentions(Editable text) {
        // Compares each mention's covered text with the user's current display name, so any change
        // inside it, or a changed name, drops the colour and the user; the characters stay.
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            String spanText = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            if (!spanText.equals(span.user.getDisplayName())) {
                text.removeSpan(span);
            }
        }
    }
}
