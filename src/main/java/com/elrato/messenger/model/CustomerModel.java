/*
 * Models one messenger user built from server JSON, or a deleted user when there is no JSON. The
 * JSON constructor copies the flags, turns lastSeen into relative display text, and derives a
 * placeholder colour from the id through colorFor, which Conversation also uses for chats.
 * Parceling and caching both go through Gson, so a parcel round trip keeps every field except the
 * transient selection flag. Equality by id lets lists and lookups find a user from an id-only
 * instance.
 */
package com.elrato.messenger.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.elrato.messenger.spyGlass.mention.model.Mentionable;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

/**
 * A messenger user as the server sends it, with the current user's view of them (friend, block
 * flags). It is Parcelable for intents and plain fields for the Gson cache; the parcel carries the
 * same JSON. Two models are equal when their ids are.
 */
public class CustomerModel implements Parcelable, Mentionable {

    public static final Creator<CustomerModel> CREATOR = new Creator<CustomerModel>() {
        @Override
        public CustomerModel createFromParcel(Parcel source) {
            // contactSelected is transient, so it is false after a parcel round trip.
            return new Gson().fromJson(source.readString(), CustomerModel.class);
        }

        @Override
        public CustomerModel[] newArray(int size) {
            return new CustomerModel[size];
        }
    };

    public String id;
    public String displayName;
    public String profileImageUrl;
    public String lastSeen;
    public boolean online;
    public boolean visibility;
    public boolean notification;
    public boolean friend;
    public boolean admin;
    public boolean deletedUser;
    public boolean blockedBySender;
    public boolean blockedByReceiver;
    public int profileColor;
    /**
     * Transient, so Gson neither caches nor parcels it; it is a selection state for the current
     * screen only.
     */
    public transient boolean contactSelected;
    /**
     * Set only by the list constructor; a parsed user leaves it null.
     */
    public List<CustomerModel> customerModelList;

    /**
     * Gson uses a no-arg constructor when one is present, so field initialisers run when the cache
     * is read.
     */
    public CustomerModel() {
    }

    /**
     * Id-only instance, used as a search key and as a placeholder.
     */
    public CustomerModel(String id) {
        this.id = id;
    }

    /**
     * Cache holder for a whole contact list, read back with getCustomerModelList.
     */
    public CustomerModel(List<CustomerModel> customerModelList) {
        this.customerModelList = customerModelList;
    }

    /**
     * A null object (a member or caller whose account is gone) gives a deleted user with no id.
     * lastSeen is an ISO time on the wire and is kept as display text, e.g. "5 minutes ago".
     */
    public CustomerModel(JSONObject data) {
        if (data == null) {
            // Every other field keeps its default: id stays null, so equals matches nothing, and
            // the profile colour is 0.
            deletedUser = true;
            return;
        }
        id = data.optString("id");
        displayName = data.optString("displayName");
        profileImageUrl = data.optString("profileImageUrl");
        online = data.optBoolean("isOnline");
        visibility = data.optBoolean("visibility");
        notification = data.optBoolean("notification");
        friend = data.optBoolean("isFriend");
        admin = data.optBoolean("isAdmin");
        deletedUser = data.optBoolean("isDeleted");
        blockedBySender = data.optBoolean("isBlockedBySender");
        blockedByReceiver = data.optBoolean("isBlockedByReceiver");
        long seen = ChatMessage.parseTime(data.optString("lastSeen"));
        // A seen time of 0 leaves lastSeen null. The relative text is fixed when parsing happens
        // and does not change later.
        if (seen != 0) {
            lastSeen = DateUtils.getRelativeTimeSpanString(seen).toString();
        }
        profileColor = colorFor(id);
    }

    /**
     * The placeholder colour of a user or chat, the same on every load of the same id.
     */
    static int colorFor(String id) {
        // The mask makes the hash non-negative, which Math.abs cannot do for Integer.MIN_VALUE.
        // Example: a hash of -7 masks to 2147483641, and 2147483641 % 360 = 121, giving hue 121
        // with saturation 0.5 and value 0.8.
        return id == null ? 0 : Color.HSVToColor(new float[]{(id.hashCode() & 0x7fffffff) % 360, 0.5f, 0.8f});
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    public int getProfileColor() {
        return profileColor;
    }

    public void setProfileColor(int profileColor) {
        this.profileColor = profileColor;
    }

    public boolean isContactSelected() {
        return contactSelected;
    }

    public void setContactSelected(boolean contactSelected) {
        this.contactSelected = contactSelected;
    }

    public List<CustomerModel> getCustomerModelList() {
        return customerModelList;
    }

    @Override
    public boolean equals(Object obj) {
        // A model with a null id equals nothing, not even itself.
        return obj instanceof CustomerModel && id != null && id.equals(((CustomerModel) obj).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all non-transient fields, including customerModelList, as one JSON string.
        dest.writeString(new Gson().toJson(this));
    }
}
