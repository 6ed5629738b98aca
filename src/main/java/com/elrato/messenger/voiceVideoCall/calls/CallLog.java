/*
 * Turns one call record from server JSON into display-ready text for a call list: a duration
 * string, relative time, day heading, status label, direction icon and a random avatar color. Both
 * constructors read the raw fields, then call setDuration, updateTimeLabels, updateStatus and
 * assignRandomColor in that order. The order matters because updateStatus replaces the duration
 * text for rejected and missed calls. CallThread builds one from each thread's last call and
 * patches it through the setters when a live call event arrives. Equality and hashing use callId
 * alone.
 */
package com.elrato.messenger.voiceVideoCall.calls;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.R;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLog {
    public String callId;
    /**
     * Per-user state code, mapped in updateStatus: "0" outgoing, "1" incoming, "2" rejected, "3"
     * missed.
     */
    public String state;
    public boolean voice;
    public String createdAt;
    /**
     * Formatted text rather than a number; for rejected or missed calls it holds the status label
     * instead of a time.
     */
    public String duration;
    public String timeAgo;
    public String dayLabel;
    public String statusText;
    public int iconRes;
    public int color;

    /**
     * Nested form: the per-user duration and state come from the recipients entry whose userId
     * matches the current user. A record with no recipients falls back to top-level fields only
     * when isRealTimeData is true, the flag CallThread.applyRealTimeCall adds to the entries it
     * stores. Null or empty data leaves every field at its default.
     */
    public CallLog(JSONObject data) {
        if (data != null && data.length() > 0) {
            long conDuration = 0L;
            MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
            callId = data.optString("id");
            voice = data.optString("type").equals("voice");
            createdAt = data.optString("createdAt");
            JSONArray cRecipients = data.optJSONArray("recipients");
            if (cRecipients != null && cRecipients.length() > 0) {
                for (int i = 0; i < cRecipients.length(); i++) {
                    JSONObject cRecipient = cRecipients.optJSONObject(i);
                    // The loop stops at the first match; with no matching recipient, duration
                    // stays 0 and state stays null, so updateStatus sets no label or icon.
                    if (cRecipient.optString("userId").equals(databaseUtils.getCurrentUserId())) {
                        conDuration = cRecipient.optLong("duration");
                        state = cRecipient.optString("state");
                        break;
                    }
                }
            } else if (data.optBoolean("isRealTimeData")) {
                conDuration = data.optLong("duration");
                state = data.optString("state");
            }

            setDuration(conDuration);
            updateTimeLabels();
            updateStatus();
            assignRandomColor();
        }
    }

    /**
     * Flat form, keyed by callId rather than id; data must be non-null. The boolean argument is
     * not read.
     */
    public CallLog(boolean realTime, JSONObject data) {
        callId = data.optString("callId");
        voice = data.optString("type").equals("voice");
        createdAt = data.optString("createdAt");
        long conDuration = data.optLong("duration");
        state = data.optString("state");
        setDuration(conDuration);
        updateTimeLabels();
        updateStatus();
        assignRandomColor();
    }

    public String getCallId() {
        return callId;
    }

    public void setDuration(long duration) {
        this.duration = CallTimeFormatter.formatDuration(duration);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        updateTimeLabels();
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public String getDuration() {
        return duration;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDayLabel() {
        return dayLabel;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    /**
     * Parses createdAt as ISO-style text with milliseconds and an offset. dayLabel is the today
     * string, the yesterday string when adding one day to the time lands on today, or a formatted
     * date otherwise. On a parse failure, including an empty createdAt, both labels keep their
     * previous values.
     */
    public void updateTimeLabels() {
        try {
            Context context = MessengerDatabaseUtils.getInstance().getApplicationContext();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            // The Z pattern expects a numeric offset, so a trailing UTC "Z" is rewritten
            String formDate = createdAt.replaceAll("Z$", "+0000");
            long cTime = df.parse(formDate).getTime();
            timeAgo = CallTimeFormatter.formatTime(cTime, MessengerDatabaseUtils.getInstance().getApplicationContext());
            dayLabel = DateUtils.isToday(cTime) ? context.getResources().getString(R.string.pm_today) :
                    DateUtils.isToday(cTime + DateUtils.DAY_IN_MILLIS) ? context.getResources().getString(R.string.pm_yesterday) : CallTimeFormatter.formatDate(cTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two logs are equal only when both have a non-empty callId and the ids match, consistent with
     * hashCode, which also derives from callId.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj.getClass() == CallLog.class) {
                CallLog callLog = (CallLog) obj;
                if (callId != null && !callId.isEmpty()) {
                    if (callLog.getCallId() != null && !callLog.getCallId().isEmpty()) {
                        return callId.equals(callLog.getCallId());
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

    public String getState() {
        return state;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Call after setDuration: the rejected and missed branches overwrite duration with the status
     * text, so lists show that word in place of a time. Unknown or null states leave statusText
     * and iconRes unchanged.
     */
    public void updateStatus() {
        if (state != null) {
            Context context = MessengerDatabaseUtils.getInstance().getApplicationContext();
            switch (state) {
                case "0":
                    statusText = context.getResources().getString(R.string.pm_outgoing);
                    iconRes = R.drawable.pm_ic_outgoing_call;
                    break;
                case "1":
                    statusText = context.getResources().getString(R.string.pm_incoming);
                    iconRes = R.drawable.pm_ic_incoming_call;
                    break;
                case "2":
                    statusText = duration = context.getResources().getString(R.string.pm_rejected);
                    iconRes = R.drawable.pm_ic_missed_call;
                    break;
                case "3":
                    statusText = duration = context.getResources().getString(R.string.pm_missed);
                    iconRes = R.drawable.pm_ic_missed_call;
                    break;
                default:
            }
        }
    }

    @Override
    public int hashCode() {
        return this.callId == null ? 3 : 21 + this.callId.hashCode();
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isVoice() {
        return voice;
    }

    /**
     * Alpha is fixed at 255, so the color is opaque and never 0; each channel is 0 to 255. A new
     * color is drawn on every call.
     */
    public void assignRandomColor() {
        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);
        color = Color.argb(255, red, green, blue);
    }
}
