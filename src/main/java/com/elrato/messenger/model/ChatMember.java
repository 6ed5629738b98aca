/*
 * Wraps one member entry of a chat's JSON. The constructor parses the entry's nested user and last
 * message into their own models. The typing flag is transient, so Gson leaves it out and it comes
 * back false after a parcel round-trip. Parcelling goes through Gson in both directions, so every
 * non-transient field round-trips, nested models included.
 */
package com.elrato.messenger.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * One entry of a chat's membersList: the user, whether they are still in the chat, their admin,
 * mute and typing state and the last message they have in it. The parcel carries the Gson JSON.
 */
public class ChatMember implements Parcelable {

    public static final Creator<ChatMember> CREATOR = new Creator<ChatMember>() {
        @Override
        public ChatMember createFromParcel(Parcel source) {
            // Rebuilds the member through Gson and not through the JSON constructor, so the field
            // names here must match what writeToParcel wrote.
            return new Gson().fromJson(source.readString(), ChatMember.class);
        }

        @Override
        public ChatMember[] newArray(int size) {
            return new ChatMember[size];
        }
    };

    public String userId;
    public boolean active;
    public boolean admin;
    public boolean muted;
    public transient boolean typing;
    public CustomerModel customer;
    public ChatMessage lastMessage;

    /**
     * customer is never null: a member without a "user" object is a deleted user (see
     * CustomerModel(JSONObject)).
     */
    public ChatMember(JSONObject data) {
        // optString and optBoolean give "" and false for missing keys, so absent flags read as not
        // active, not admin and not muted.
        userId = data.optString("userId");
        active = data.optBoolean("isActive");
        admin = data.optBoolean("isAdmin");
        muted = data.optBoolean("isMuted");
        customer = new CustomerModel(data.optJSONObject("user"));
        // lastMessage stays null when the entry has none, so callers must check it before use.
        JSONObject message = data.optJSONObject("lastMessage");
        if (message != null) {
            lastMessage = new ChatMessage(message);
        }
    }

    public String getUserId() {
        return userId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public CustomerModel getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerModel customer) {
        this.customer = customer;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
}
