/*
 * Builds one row of the search screen from either a conversation or a customer. It copies the
 * title, image, ids, block flags and colour, and can mark where a search query appears in the
 * title with an HTML font tag. For conversations built with a query, it also collects the first
 * names of active members into memberMatches, with the first matching name highlighted and placed
 * at the front. Equality and hashing go by user id for customer rows and by conversation id for
 * chat rows, so an item built from just an id can find the matching row in a list.
 */
package com.elrato.messenger.search.model;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.elrato.messenger.R;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchItem {
    /**
     * 1 for a conversation row and 0 for a customer row, as set by the constructors.
     */
    public int type;
    public Conversation chat;
    /**
     * memberMatches is set only by the conversation-with-query constructor when the chat has
     * members. It can then be an empty string if no member is active with a display name.
     */
    public String title, conversationId, userId, memberMatches, imageUrl;
    public boolean online, selected, blockedBySender, blockedByReceiver;
    public CustomerModel customer;

    /**
     * placeholderRes is a drawable resource id: a group image for conversations and an
     * empty-person image for customers.
     */
    public int color, placeholderRes;

    /**
     * The query is lowercased and trimmed before matching, and the title is rewritten only when it
     * contains the query; everything else matches the plain conversation constructor.
     */
    public SearchItem(Conversation chat, String search){
        this.chat = chat;
        this.title = chat.getTitle();
        this.imageUrl = chat.getProfileImageUrl();
        this.conversationId = chat.getId();
        this.type = 1;
        this.userId = null;
        // Inactive maps to blockedByReceiver and muted maps to blockedBySender;
        // SearchPresenter.updateBlockStatus writes the flags back the same way.
        this.blockedByReceiver = chat.isInactive();
        this.blockedBySender = chat.isMuted();

        // A stored colour of 0 counts as unset. Color.argb with alpha 255 is never 0, so color is
        // nonzero after construction.
        if(chat.getColor() != 0)
            color = chat.getColor();
        else
            assignRandomColor();

        placeholderRes = R.drawable.pm_group_default_image;

        final Map<String, ChatMember> members = chat.getMembers();
        List<String> matches = new ArrayList<>();
        String query = search.toLowerCase().trim();

        if(title.toLowerCase().contains(query.toLowerCase()))
            title = highlight(title, query);

        if(members != null && members.size() > 0) {
            boolean added = false;

            for (Map.Entry<String, ChatMember> member : members.entrySet()) {
                ChatMember chatMember = member.getValue();

                if (chatMember.isActive() && chatMember.getCustomer() != null) {
                    if (chatMember.getCustomer().getDisplayName() != null) {
                        // Only the first whitespace-separated word is kept, with a leading space
                        // so the comma join reads "A, B". Example: members "Ana Lopez" and "Bob
                        // Ray" with query "bo" give " Ana" and " Bob". Bob is highlighted, which
                        // also trims it, and is moved to index 0, so the join and trim yield
                        // "<font ...>Bob</font>, Ana".
                        String name = " " + chatMember.getCustomer().getDisplayName().trim().split("\\s+")[0];

                        // Only the first matching member is highlighted and moved to the front;
                        // later matches are appended as plain names in map iteration order.
                        if (!added && name.toLowerCase().toLowerCase().contains(query.toLowerCase())) {
                            matches.add(0, highlight(name, query));
                            added = true;
                        } else
                            matches.add(name);
                    }
                }
            }

            memberMatches = TextUtils.join(",", matches).trim();
        }
    }

    // Wraps the first occurrence of the query in a font tag with the theme button color
    private String highlight(String original, String query){
        // The alpha byte is masked off so only the RGB part goes into the tag; for example
        // 0xFF3F51B5 becomes #3f51b5.
        String color = "#" + Integer.toHexString(ContextCompat.getColor(MessengerDatabaseUtils.getInstance().getApplicationContext(), R.color.themeButtonColor) & 0x00ffffff);
        // The index is found in the lowercased text so matching ignores case, while substring
        // keeps the original casing. Example: "Team Alpha" with "alp" gives from 5, to 8 and match
        // "Alp", so the result is "Team <font ...>Alp</font>ha".
        int from = original.toLowerCase().indexOf(query);
        int to = from + query.length();

        // For an empty query, from and to are both 0, and a query that is not found gives a from of
        // -1, so the text comes back unchanged.
        if(from >= 0 && to != 0){
            String match = original.substring(from, to );
            String highlightText = "<font color=\"" + color + "\">"+ match.trim() + "</font>";

            // Pattern.quote and Matcher.quoteReplacement make characters such as "." or "$" in
            // names literal rather than regex syntax.
            original = original.trim().replaceFirst(Pattern.quote(match), Matcher.quoteReplacement(highlightText.trim()));
        }

        return original;
    }

    /**
     * Same as the query constructor but with no highlighting, and memberMatches is left null; the
     * presenter rebuilds rows with this constructor after pushes.
     */
    public SearchItem(Conversation chat) {
        this.chat = chat;
        this.title = chat.getTitle();
        this.imageUrl = chat.getProfileImageUrl();
        this.conversationId = chat.getId();
        this.type = 1;
        this.userId = null;
        this.blockedByReceiver = chat.isInactive();
        this.blockedBySender = chat.isMuted();

        if(chat.getColor() != 0)
            color = chat.getColor();
        else
            assignRandomColor();

        placeholderRes = R.drawable.pm_group_default_image;
    }

    /**
     * Customer rows carry userId and online state and leave conversationId null, so equality goes
     * by user id.
     */
    public SearchItem(CustomerModel customer) {
        this.customer = customer;
        this.title = customer.getDisplayName();
        this.imageUrl = customer.getProfileImageUrl();
        this.conversationId = null;
        this.type = 0;
        this.userId = customer.getId();
        this.online = customer.isOnline();
        this.blockedByReceiver = customer.isBlockedByReceiver();
        this.blockedBySender = customer.isBlockedBySender();

        if(customer.getProfileColor() != 0)
            color = customer.getProfileColor();
        else
            assignRandomColor();

        placeholderRes = R.drawable.pm_person_image_empty;
    }

    /**
     * Adds title highlighting to the plain customer constructor; members are not scanned, so
     * memberMatches stays null.
     */
    public SearchItem(CustomerModel customer, String search) {
        this.customer = customer;
        this.title = customer.getDisplayName();
        this.imageUrl = customer.getProfileImageUrl();
        this.conversationId = null;
        this.type = 0;
        this.userId = customer.getId();
        this.online = customer.isOnline();
        this.blockedByReceiver = customer.isBlockedByReceiver();
        this.blockedBySender = customer.isBlockedBySender();

        if(customer.getProfileColor() != 0)
            color = customer.getProfileColor();
        else
            assignRandomColor();

        String query = search.toLowerCase().trim();

        if(title.toLowerCase().contains(query.toLowerCase()))
            title = highlight(title, query);

        placeholderRes = R.drawable.pm_person_image_empty;
    }

    public String getTitle() {
        return title;
    }

    public void highlightTitle(String query){
        // The markup of an earlier search is dropped first.
        this.title = highlight(Html.fromHtml(this.title).toString(), query);
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public boolean equals(Object obj) {
        // Items are equal when their user ids match or, when this item has no user id, when their
        // conversation ids match. An item with neither id equals nothing, itself included, and
        // only exact SearchItem instances are compared.
        boolean retVal = false;
        if (obj != null && obj.getClass() == SearchItem.class) {
            final SearchItem other = (SearchItem) obj;
            String mine, theirs;

            if(userId != null) {
                mine = userId;
                theirs = other.getUserId();
            }
            else if(conversationId != null){
                mine = conversationId;
                theirs = other.getConversationId();
            }
            else
                return retVal;

            retVal = mine.equals(theirs);
        }

        return retVal;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    public boolean isUnblocked(){
        // True only when neither block flag is set.
        return !blockedByReceiver && !blockedBySender;
    }

    @Override
    public int hashCode() {
        String iden;

        if(userId != null)
            iden = userId;
        else if(conversationId != null)
            iden = conversationId;
        else
            return 3;

        // Example: user id "u1" hashes to 7 * 3 + "u1".hashCode(). Rows without ids all hash to 3,
        // which agrees with equals because such rows are never equal.
        final int prime = 7;
        int result = 3;
        return prime * result + iden.hashCode();
    }

    /**
     * Each call picks a new opaque colour, so the same source without a stored colour can get a
     * different colour each time a row is built.
     */
    public void assignRandomColor(){
        Random rnd = new Random();
        color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public int getColor() {
        // When color is 0, this returns the colorAccent resource id instead of a colour value.
        return color == 0 ? R.color.colorAccent : color;
    }

    public int getPlaceholderRes() {
        return placeholderRes;
    }

    public CustomerModel getCustomer(){
        return customer;
    }

    public Conversation getChat() {
        return chat;
    }

    public String getMemberMatches() {
        return memberMatches;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "title: " + title + ", conversationId: " + conversationId + ", userId: " + userId + ", isOnline: " + online +
                ", customerModel: " + customer + ", customerChatModel: " + chat;
    }
}
