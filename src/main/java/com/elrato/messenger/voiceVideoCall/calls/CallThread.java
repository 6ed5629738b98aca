/*
 * Models one entry of a call-history list: a conversation with another user, its latest call, the
 * unseen missed-call count and the block state on both sides. The JSON constructor splits the
 * members array into the current user's entry and the other party, builds a CallLog from the
 * current user's lastCall, and copies its labels into flat fields. applyRealTimeCall later updates
 * that CallLog in place, re-copies the labels and prepends the raw event to callsJson. The object
 * travels between components as a Parcelable, and equality prefers customerId over threadId.
 */
package com.elrato.messenger.voiceVideoCall.calls;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.elrato.messenger.R;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallThread implements Parcelable {

    /**
     * Creator delegates to the Parcel constructor; createArray supplies typed arrays for the
     * framework.
     */
    public static final Creator<CallThread> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public CallThread readFromParcel(Parcel source) {
            return new CallThread(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public CallThread[] createArray(int size) {
            return new CallThread[size];
        }

    };


    public String threadId;
    public String customerId;
    public String displayName;
    public String imageUrl;
    public String dayLabel;
    public String lastState;
    public String duration;
    public int missedCount;
    public boolean blockedBySender;
    public boolean blockedByReceiver;
    public int color;
    public int iconRes;
    public CustomerModel customer;
    public CallLog lastCall;
    /**
     * Raw JSON array text of the thread's calls; real-time merges put the newest event first.
     */
    public String callsJson;
    public boolean voice;
    public boolean group;
    /**
     * Set only by the list constructor, which fills no other field.
     */
    public List<CallThread> threads;

    /**
     * For the member matching the current user, isActive false means this user blocked the thread;
     * for any other member, it means the other side did. Each other member replaces customer, so
     * the last one wins. The color is drawn here only when data is non-empty.
     */
    public CallThread(JSONObject data) {
        if (data != null && data.length() > 0) {
            threadId = data.optString("id");
            group = data.optBoolean("isGroup");
            MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
            String meId = databaseUtils.getCurrentUserId();
            callsJson = data.optString("calls");
            JSONArray cMembers = data.optJSONArray("members");
            if (cMembers == null) {
                cMembers = new JSONArray();
            }
            for (int i = 0; i < cMembers.length(); i++) {
                JSONObject cMember = cMembers.optJSONObject(i);
                if (cMember.optString("userId").equals(meId)) {
                    blockedBySender = !cMember.optBoolean("isActive");
                    missedCount = cMember.optInt("newMissedCount");
                    // optJSONObject returns null when lastCall is absent, and CallLog then leaves
                    // all its fields at their defaults.
                    lastCall = new CallLog(cMember.optJSONObject("lastCall"));
                } else {
                    blockedByReceiver = !cMember.optBoolean("isActive");
                    customer = new CustomerModel(cMember.optJSONObject("user"));
                }
            }
            // No other member was found, so a placeholder deleted-user customer stands in, and
            // displayName and the block calls below work on it.
            if (customer == null) {
                customer = new CustomerModel("");
                customer.setDisplayName(databaseUtils.getApplicationContext().getResources().getString(R.string.pm_deleted_user));
                customer.setOnline(false);
                customer.setDeletedUser(true);
            }
            customer.setBlockedByReceiver(blockedByReceiver);
            customer.setBlockedBySender(blockedBySender);
            displayName = customer.getDisplayName();
            imageUrl = customer.getProfileImageUrl();
            // lastCall is null only when no member matched the current user; the display fields
            // then stay null.
            if (lastCall != null) {
                dayLabel = lastCall.getDayLabel();
                duration = lastCall.getDuration();
                iconRes = lastCall.getIconRes();
                voice = lastCall.isVoice();
                lastState = lastCall.getState();
            }
            assignRandomColor();
        }
    }

    public CallThread(List<CallThread> threads) {
        this.threads = threads;
    }

    /**
     * When customerId is set, equals compares it with the other thread's customer id instead of
     * comparing thread ids.
     */
    public CallThread(String threadId, String customerId) {
        this.threadId = threadId;
        this.customerId = customerId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other. customerId, lastCall and threads are not in the parcel, so they are
     * null after restoring.
     */
    public CallThread(Parcel source) {
        threadId = source.readString();
        displayName = source.readString();
        imageUrl = source.readString();
        dayLabel = source.readString();
        lastState = source.readString();
        duration = source.readString();
        callsJson = source.readString();
        missedCount = source.readInt();
        color = source.readInt();
        iconRes = source.readInt();
        voice = source.readByte() != 0;
        group = source.readByte() != 0;
        blockedBySender = source.readByte() != 0;
        blockedByReceiver = source.readByte() != 0;
        customer = source.readParcelable(CustomerModel.class.getClassLoader());
    }

    /**
     * Builds a new array with newObj first, followed by the old entries, and replaces callsJson
     * with its text; e.g. old [a, b] and new c give [c, a, b].
     */
    private void mergeCalls(JSONArray oldArray, JSONObject newObj) {
        JSONArray updatedArray = new JSONArray();
        updatedArray.put(newObj);
        for (int i = 0; i < oldArray.length(); i++) {
            updatedArray.put(oldArray.optJSONObject(i));
        }
        callsJson = updatedArray.toString();
    }


    public String getThreadId() {
        return threadId;
    }

    public void setMissedCount(int missedCount) {
        this.missedCount = missedCount;
    }

    /**
     * Copies this thread's block flags onto the new customer so the two agree.
     */
    public void setCustomer(CustomerModel customer) {
        this.customer = customer;
        this.customer.setBlockedBySender(isBlockedBySender());
        this.customer.setBlockedByReceiver(isBlockedByReceiver());
    }

    /**
     * Needs lastCall to be non-null, i.e. a thread built from JSON with a member matching the
     * current user. The setters run before updateStatus so that a rejected or missed state
     * replaces the freshly set duration text. dayLabel is read right after setCreatedAt, which
     * recomputes it.
     */
    public void applyRealTimeCall(JSONObject data) {
        lastCall.setState(data.optString("state"));
        lastCall.setCreatedAt(data.optString("createdAt"));
        lastCall.setVoice(data.optString("type").equals("voice"));
        dayLabel = lastCall.getDayLabel();
        lastCall.setDuration(data.optLong("duration"));
        lastCall.updateStatus();
        iconRes = lastCall.getIconRes();
        duration = lastCall.getDuration();
        voice = lastCall.isVoice();
        lastState = lastCall.getState();
        // Only state "3", missed, bumps the unseen count; e.g. a count of 2 becomes 3.
        if (lastState.equals("3")) {
            missedCount += 1;
        }
        try {
            JSONArray oldArray = (callsJson != null && !callsJson.isEmpty()) ? new JSONArray(callsJson) : new JSONArray();
            // The event is tagged as real-time and given an id from callId, so a CallLog built
            // later from this entry reads its top-level duration and state.
            data.put("isRealTimeData", true);
            data.put("id", data.optString("callId"));
            mergeCalls(oldArray, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    /**
     * receiver true updates the other party's block flag, false the current user's; both flags are
     * then mirrored onto customer. Any exception, including one from a null customer, is printed
     * and swallowed.
     */
    public void applyCallUpdate(boolean blocked, boolean receiver) {
        try {
            if (receiver) {
                setBlockedByReceiver(blocked);
            } else {
                setBlockedBySender(blocked);
            }
            customer.setBlockedByReceiver(blockedByReceiver);
            customer.setBlockedBySender(blockedBySender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDayLabel() {
        return dayLabel;
    }

    public String getDuration() {
        return duration;
    }

    public String getLastState() {
        return lastState;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getMissedCount() {
        return missedCount;
    }

    public boolean isVoice() {
        return voice;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CustomerModel getCustomer() {
        return customer;
    }

    public String getCallsJson() {
        return callsJson;
    }

    public void assignRandomColor() {
        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);
        color = Color.argb(255, red, green, blue);
    }

    /**
     * 0 means no color was ever drawn, since assignRandomColor always yields an opaque, nonzero
     * value; the theme accent is used then.
     */
    public int getColorOrAccent(Context context) {
        return color == 0 ? ContextCompat.getColor(context, R.color.colorAccent) : color;
    }

    public List<CallThread> getThreads() {
        return threads;
    }

    /**
     * With customerId set, equality compares it with the other thread's customer id; otherwise
     * both threadIds must be non-empty and equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj.getClass() == CallThread.class) {
                CallThread thread = (CallThread) obj;
                if (customerId != null) {
                    return customerId.equals(thread.getCustomer().getId());
                } else if (threadId != null && !threadId.isEmpty()) {
                    if (thread.getThreadId() != null && !thread.getThreadId().isEmpty()) {
                        return threadId.equals(thread.getThreadId());
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the same key precedence as equals: customerId, then threadId, else the constant 3.
     */
    @Override
    public int hashCode() {
        if (customerId != null) {
            return 21 + customerId.hashCode();
        } else if (threadId != null) {
            return 21 + threadId.hashCode();
        }
        return 3;
    }

    /**
     * Order must match the Parcel constructor; booleans go as single bytes, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(threadId);
        dest.writeString(displayName);
        dest.writeString(imageUrl);
        dest.writeString(dayLabel);
        dest.writeString(lastState);
        dest.writeString(duration);
        dest.writeString(callsJson);
        dest.writeInt(missedCount);
        dest.writeInt(color);
        dest.writeInt(iconRes);
        dest.writeByte((byte) (voice ? 1 : 0));
        dest.writeByte((byte) (group ? 1 : 0));
        dest.writeByte((byte) (blockedBySender ? 1 : 0));
        dest.writeByte((byte) (blockedByReceiver ? 1 : 0));
        dest.writeParcelable(customer, flags);
    }
}
