/*
 * Holds one chat parsed from server JSON and keeps it current as live events arrive. The JSON
 * constructor walks membersList into a map keyed by user id. While doing so it takes the unread
 * count, the last activity and the notification mute from the current user's own member, then
 * derives the block flags and the displayed customer. The update methods change those same fields
 * in place, and several of them also write through to the current user's ChatMember, so the
 * members map and the flags stay in step. Every step that needs the current user looks its id up
 * again through MessengerDatabaseUtils.
 */
package com.elrato.messenger.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrato.messenger.R;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat as the server sends it with include=membersList, seen by the current user. Two
 * conversations are equal when their ids are. The Gson JSON is both the cache form and the parcel.
 *
 * For a one-to-one chat, customer is the other user, and the block state is kept as muted (the
 * current user blocked them, so their own member is inactive) and inactive (the other user blocked
 * the current user). pinned is the current user's notification mute.
 */
public class Conversation implements Parcelable {

    /**
     * Reading a parcel runs Gson on the JSON string written by writeToParcel, so typingStatus,
     * being transient, always comes back null.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Conversation.class);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public String id;
    public String title;
    public String ownerId;
    public String profileImageUrl;
    public String subtitle;
    public boolean group;
    public int color;
    public int unreadCount;
    public long lastActivity;
    public boolean muted;
    public boolean inactive;
    public boolean allActive;
    public boolean pinned;
    public CustomerModel customer;
    /**
     * Keyed by user id, so a second entry with the same id replaces the first one.
     */
    public HashMap<String, ChatMember> members = new HashMap<>();
    /**
     * Gson skips transient fields, so the cache and the parcel never carry this value;
     * updateTypingText rebuilds it.
     */
    public transient String typingStatus;
    /**
     * Set only by the list constructor; a parsed chat leaves it null.
     */
    public List<Conversation> subConversations;

    /**
     * Id-only instance, used as a search key in chat lists.
     */
    public Conversation(String id) {
        this.id = id;
    }

    /**
     * Cache holder for a chat list, read back with getSubConversations.
     */
    public Conversation(List<Conversation> subConversations) {
        this.subConversations = subConversations;
    }

    /**
     * The current user's member entry supplies the unread count, the last activity and the
     * notification mute.
     */
    public Conversation(JSONObject data) {
        String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        id = data.optString("id");
        title = data.optString("title");
        ownerId = data.optString("ownerId");
        profileImageUrl = data.optString("profileImageUrl");
        subtitle = data.optString("subtitle");
        group = data.optBoolean("isGroup");
        // Derived from the chat id, so a reload of the same chat gets the same colour.
        color = CustomerModel.colorFor(id);

        JSONArray membersList = data.optJSONArray("membersList");
        if (membersList != null) {
            for (int i = 0; i < membersList.length(); i++) {
                ChatMember member = new ChatMember(membersList.optJSONObject(i));
                // members must be filled before the block flags below are derived, because they
                // are read from it.
                members.put(member.getUserId(), member);
                if (member.getUserId().equals(currentUserId)) {
                    // The unread count and updatedAt are read from the raw member JSON, not from
                    // the ChatMember.
                    unreadCount = membersList.optJSONObject(i).optInt("unreadCount");
                    lastActivity = ChatMessage.parseTime(membersList.optJSONObject(i).optString("updatedAt"));
                    pinned = member.muted;
                }
            }
        }

        // self is null when the current user is not in membersList; both muted and allActive then
        // stay false.
        ChatMember self = members.get(currentUserId);
        if (group) {
            // In a group only the current user's own member decides allActive; muted and inactive
            // are not set here.
            allActive = self != null && self.isActive();
        } else {
            // Every member other than the current user overwrites customer and inactive, so with
            // more than one such member the last one in HashMap order wins.
            for (ChatMember member : members.values()) {
                if (!member.getUserId().equals(currentUserId)) {
                    customer = member.getCustomer();
                    inactive = !member.isActive();
                }
            }
            // Example: the current user's member is inactive, so muted=true and allActive=false,
            // whatever inactive holds.
            muted = self != null && !self.isActive();
            allActive = !muted && !inactive;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * A one-to-one chat is shown under the other user's name.
     */
    public String getTitle() {
        // Falls back to the server title when the other user is unknown.
        return group || customer == null ? title : customer.getDisplayName();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * A one-to-one chat shows the other user's picture.
     */
    public String getProfileImageUrl() {
        return group || customer == null ? profileImageUrl : customer.getProfileImageUrl();
    }

    public int getColor() {
        return color;
    }

    public boolean isGroup() {
        return group;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public CustomerModel getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerModel customer) {
        this.customer = customer;
    }

    /**
     * The other user's account is gone.
     */
    public boolean isDeleted() {
        return customer != null && customer.isDeletedUser();
    }

    /**
     * The current user's last message in this chat, shown under the title in the chat list.
     */
    public ChatMessage getLastMessage() {
        // Null when the current user has no member entry or has no last message yet.
        ChatMember self = members.get(MessengerDatabaseUtils.getInstance().getCurrentUserId());
        return self != null ? self.getLastMessage() : null;
    }

    public HashMap<String, ChatMember> getMembers() {
        return members;
    }

    public void setMembers(HashMap<String, ChatMember> members) {
        this.members = members;
    }

    /**
     * Every member's user by user id, for resolving message senders and mentions.
     */
    public Map<String, CustomerModel> getCustomers() {
        // A new map is built on every call; a member whose getCustomer returns null is mapped to
        // null.
        Map<String, CustomerModel> customers = new HashMap<>();
        for (ChatMember member : members.values()) {
            customers.put(member.getUserId(), member.getCustomer());
        }
        return customers;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public boolean isAllActive() {
        return allActive;
    }

    public void setAllActive(boolean allActive) {
        this.allActive = allActive;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getTypingStatus() {
        return typingStatus;
    }

    /**
     * "typing…" in a one-to-one chat; in a group it is led by the first names of the members
     * typing. Null when nobody else is typing.
     */
    public void updateTypingText() {
        String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        List<String> names = new ArrayList<>();
        for (ChatMember member : members.values()) {
            // Skips the current user and members without a display name; the member's customer is
            // dereferenced, so it must be set.
            if (member.isTyping() && !member.getUserId().equals(currentUserId) && member.getCustomer().getDisplayName() != null) {
                // Only the first word is used, e.g. " Ana Maria" trims to "Ana Maria" and gives
                // "Ana".
                names.add(member.getCustomer().getDisplayName().trim().split(" ")[0]);
            }
        }
        // Reset first so that when nobody is typing any more, the old text is cleared.
        typingStatus = null;
        if (!names.isEmpty()) {
            String typing = MessengerDatabaseUtils.getInstance().getApplicationContext().getString(R.string.pm_typing);
            // Example: names [Ana, Ben] in a group gives "Ana, Ben " followed by the typing
            // string; the name order follows the HashMap.
            typingStatus = group ? TextUtils.join(", ", names) + " " + typing : typing;
        }
    }

    /**
     * A typing event sets that member's typing flag; otherwise the event carries an admin change.
     */
    public void updateMemberState(JSONObject data, boolean isTyping) {
        ChatMember member = members.get(data.optString("userId"));
        // Events for a user who is not in members are ignored.
        if (member == null) {
            return;
        }
        if (isTyping) {
            member.setTyping(data.optBoolean("isTyping"));
            updateTypingText();
        } else {
            member.setAdmin(data.optBoolean("isAdmin"));
        }
    }

    /**
     * isLoggedInUser: the other user blocked or unblocked the current user; otherwise the current
     * user blocked or unblocked them.
     */
    public void updateFlags(boolean isBlock, boolean isLoggedInUser) {
        if (isLoggedInUser) {
            // Example: the other user blocks (isLoggedInUser=true, isBlock=true), so inactive=true
            // and allActive=false, while muted keeps its value.
            inactive = isBlock;
        } else {
            muted = isBlock;
        }
        allActive = !muted && !inactive;
        if (customer != null) {
            // The same two flags are mirrored onto the customer: inactive becomes
            // blockedByReceiver and muted becomes blockedBySender.
            customer.setBlockedByReceiver(inactive);
            customer.setBlockedBySender(muted);
        }
    }

    /**
     * The reply to a mute/unmute request, with "mute" added.
     */
    public void updateMute(JSONObject data) {
        // A reply without "mute" reads as false and unmutes.
        pinned = data.optBoolean("mute");
        ChatMember self = members.get(MessengerDatabaseUtils.getInstance().getCurrentUserId());
        if (self != null) {
            // Keeps the member in step so that the cached members agree with pinned.
            self.setMuted(pinned);
        }
    }

    /**
     * A new message becomes the current user's last message in this chat. Messages from others
     * raise the unread count.
     */
    public void addMessage(ChatMessage message) {
        String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        ChatMember self = members.get(currentUserId);
        if (self != null) {
            self.setLastMessage(message);
        }
        // A timestamp of 0 is treated as unknown and keeps the previous lastActivity.
        if (message.getTimestamp() != 0) {
            lastActivity = message.getTimestamp();
        }
        // The sender id must be non-null; a message from the current user leaves the count as it
        // is.
        if (!message.getSenderId().equals(currentUserId)) {
            unreadCount++;
        }
    }

    /**
     * isRead: the current user read a message of this chat (on any device), so nothing is unread.
     * Otherwise a recipient read the current user's last message, whose tick is updated.
     */
    public void updateMessageStatus(JSONObject data, boolean isRead) {
        if (isRead) {
            // Read receipts reset the count to zero instead of decrementing it.
            unreadCount = 0;
            return;
        }
        ChatMember self = members.get(MessengerDatabaseUtils.getInstance().getCurrentUserId());
        ChatMessage last = self != null ? self.getLastMessage() : null;
        // Only a receipt for the current user's last message changes anything; receipts for other
        // message ids are dropped.
        if (last != null && last.getId().equals(data.optString("messageId"))) {
            // messageStatus wins; without it userMessageStatus is used, and 0 if both are missing.
            int status = data.optInt("messageStatus", data.optInt("userMessageStatus"));
            if (group) {
                // A group keeps one status per recipient user id, creating the map on first use.
                HashMap<String, Integer> statusMap = last.getStatusMap() != null ? last.getStatusMap() : new HashMap<String, Integer>();
                statusMap.put(data.optString("userId"), status);
                last.setStatusMap(statusMap);
            } else {
                last.setMessageStatus(status);
            }
        }
    }

    public List<Conversation> getSubConversations() {
        return subConversations;
    }

    @Override
    public boolean equals(Object obj) {
        // A conversation with a null id equals nothing, so a search key must carry an id.
        return obj instanceof Conversation && id != null && id.equals(((Conversation) obj).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals, so HashMap and HashSet lookups by id work.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, including members and subConversations, is written as a single JSON
        // string.
        dest.writeString(new Gson().toJson(this));
    }
}
