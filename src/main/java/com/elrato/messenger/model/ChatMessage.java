/*
 * Turns chat messages into one row model, whether they come from server JSON or are being sent by
 * the user, and keeps the read state behind the ticks consistent. The JSON constructor reads
 * fields in a fixed order: sender, type and body first, then attachment, location and recipients,
 * then the quote, and finally the tags, whose pass rewrites body. The constructor, setStatusMap
 * and setChatMembers fill statusMap, and isRead looks up the current user's entry in it. Rows that
 * are not messages reuse the class through the small constructors and the transient flags, which
 * Gson drops, so those flags reset on every parcel round-trip.
 */
package com.elrato.messenger.model;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.elrato.messenger.R;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a conversation: a message as the server sends it (REST and MQTT), a local copy
 * waiting for the server, or a list row without a message (loader, typing indicator, unread
 * marker). Messages are equal when their ids are. The Gson JSON is both the cache form and the
 * parcel; the transient fields are screen state only.
 *
 * status is the server's send state ("pending", "success", "failed"). messageStatus is the tick
 * shown on the owner's copy: 0 pending, 1 sent, 2 delivered, 3 read. statusMap holds that value
 * per recipient.
 */
public class ChatMessage implements Parcelable {

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            // Gson fills every non-transient field directly and bypasses the constructors, so
            // timestamp comes from the JSON and is not parsed again from createdAt.
            return new Gson().fromJson(source.readString(), ChatMessage.class);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    public String id;
    public String chatId;
    /**
     * Starts as "" so that getSenderId().equals(...) in setQuote does not throw on a message built
     * without JSON.
     */
    public String ownerId = "";
    public CustomerModel sender;
    /**
     * Starts as "" for the same reason: setQuote switches on getType(), and a switch on a null
     * String throws.
     */
    public String type = "";
    public String body;
    public int contentType;
    public String status;
    public int messageStatus;
    public HashMap<String, Integer> statusMap;
    public String createdAt;
    public String updatedAt;
    /**
     * Epoch milliseconds parsed from createdAt; it is 0 when createdAt is missing or cannot be
     * parsed.
     */
    public long timestamp;
    public boolean deleted;
    public boolean failed;
    /**
     * Set to -1 for the loader and unread-marker rows, and to 0 when the marker is cleared.
     */
    public int listIndex;
    /**
     * Not transient, unlike the other row flags, so a serialized marker row keeps it.
     */
    public boolean unreadMarker;
    public String attachmentUrl;
    public String thumbnailUrl;
    public int attachmentSize;
    public long duration;
    public String localPath;
    public String mediaUrl;
    public double latitude;
    public double longitude;
    public String locationTitle;
    public String locationDescription;
    public String quotedMessageId;
    public String quoteTitle;
    public String quoteText;
    public String quoteImage;
    public int quoteIcon;
    /**
     * JSON text of the mention spans, kept as a string; getMentions parses it back on every call.
     */
    public String mentions;
    /**
     * Non-null only on the list-holder instance; Gson serializes the nested messages along with
     * it, leaving out their transient fields.
     */
    public List<ChatMessage> messages;

    /**
     * Transient fields are skipped by Gson, so a copy rebuilt from its JSON always comes back with
     * these set to false, null or 0.
     */
    public transient boolean loading;
    public transient boolean typingIndicator;
    public transient String typingText;
    public transient boolean highlighted;
    public transient boolean downloading;
    public transient int downloadProgress;
    public transient boolean playing;
    public transient boolean prepared;

    /**
     * Leaves ownerId and type as "" and every other field null, false or 0.
     */
    public ChatMessage() {
    }

    /**
     * Id-only instance, used as a search key in message lists.
     */
    public ChatMessage(String id) {
        this.id = id;
    }

    /**
     * The loader row at the top of a message list. Its negative index keeps it out of selection.
     */
    public ChatMessage(boolean loading) {
        this.loading = loading;
        this.listIndex = -1;
    }

    /**
     * Cache holder for a chat's message list, read back with getMessages.
     */
    public ChatMessage(List<ChatMessage> messages) {
        this.messages = messages;
    }

    /**
     * Delegates with no chat id and no member map, so the sender can come only from an embedded
     * owner object.
     */
    public ChatMessage(JSONObject data) {
        this(data, null, null);
    }

    /**
     * isRetry marks a message whose send failed, so its row offers a retry.
     */
    public ChatMessage(JSONObject data, boolean isRetry) {
        this(data, null, null);
        // failed is already true when the payload status was "failed"; isRetry can only add to
        // that and never clears it.
        this.failed = failed || isRetry;
    }

    public ChatMessage(JSONObject data, Map<String, CustomerModel> customers) {
        this(data, null, customers);
    }

    /**
     * chatId is used when the payload names none. customers (user id to member) resolves the
     * sender and the names of mentioned users; the payload's "owner" is used when the sender is
     * not among them.
     */
    public ChatMessage(JSONObject data, String chatId, Map<String, CustomerModel> customers) {
        id = data.optString("id");
        // optString with a fallback returns the payload's own chatId when one is present, so the
        // argument only fills a gap.
        this.chatId = data.optString("chatId", chatId);
        ownerId = data.optString("ownerId");
        // A member map entry wins over the embedded owner; the owner object is parsed only when
        // the map has no entry for the owner.
        sender = customers != null ? customers.get(ownerId) : null;
        if (sender == null && data.optJSONObject("owner") != null) {
            sender = new CustomerModel(data.optJSONObject("owner"));
        }
        // Messages with no attachmentType are treated as text, the value that setQuote switches
        // on.
        type = data.optString("attachmentType", "text");
        body = data.optString("body");
        contentType = data.optInt("contentType");
        status = data.optString("status");
        // optString returns "" for a missing key, so status is never null and the equals calls
        // here and below cannot throw.
        failed = status.equals("failed");
        deleted = data.optBoolean("isDeleted");
        // A live copy that a member's app sends carries no time: it is dated on arrival.
        setCreatedAt(data.optString("createdAt", CommonUtils.getIsoTimestamp()));
        updatedAt = data.optString("updatedAt");

        JSONObject attachment = data.optJSONObject("attachment");
        if (attachment != null) {
            // Attachment fields come from a nested object; without one they stay null or 0.
            attachmentUrl = attachment.optString("fileUrl");
            thumbnailUrl = attachment.optString("thumbnailUrl");
            attachmentSize = attachment.optInt("size");
            duration = attachment.optLong("duration");
            localPath = attachment.optString("filePath", null);
        }
        // A top-level filePath overrides the attachment's; when neither is present localPath stays
        // null, because the fallback is null.
        localPath = data.optString("filePath", localPath);
        // originalUrl is preferred and downsampledUrl is the fallback, with null when both are
        // missing. Example: a GIF payload that has only downsampledUrl gets that URL.
        mediaUrl = data.optString("originalUrl", data.optString("downsampledUrl", null));

        JSONObject location = data.optJSONObject("data");
        if (location != null) {
            // optDouble gives NaN, not 0, for a coordinate missing from a data object that is
            // present.
            latitude = location.optDouble("latitude");
            longitude = location.optDouble("longitude");
            locationTitle = location.optString("title");
            locationDescription = location.optString("address");
        }

        // Recipients carry the tick per user; the owner's copy shows the lowest of them.
        JSONArray recipients = data.optJSONArray("recipients");
        if (recipients != null) {
            statusMap = new HashMap<>();
            for (int i = 0; i < recipients.length(); i++) {
                JSONObject recipient = recipients.optJSONObject(i);
                // The owner's own recipient entry is skipped, so it does not take part in the
                // minimum below.
                if (recipient != null && !recipient.optString("recipientId").equals(ownerId)) {
                    // A recipient without a messageStatus counts as 1, sent.
                    statusMap.put(recipient.optString("recipientId"), recipient.optInt("messageStatus", 1));
                }
            }
        }
        if (statusMap != null && !statusMap.isEmpty()) {
            // Example: recipients at 3, 2 and 3 give messageStatus 2, delivered, until the slowest
            // recipient also reaches 3.
            messageStatus = Collections.min(statusMap.values());
        } else {
            // Without recipient data the tick is 0 for pending or failed sends and 1 otherwise;
            // this branch never yields 2 or 3.
            messageStatus = status.equals("pending") || status.equals("failed") ? 0 : 1;
        }

        JSONObject quoted = data.optJSONObject("quotedMessage");
        if (quoted != null) {
            // The quote is parsed as a full message with the same customers and then reduced to
            // its summary fields; any quote nested inside it is parsed but not kept.
            setQuote(new ChatMessage(quoted, customers));
        }
        // Runs last, after body is read, because it rewrites body and needs the member map for
        // names.
        applyTags(data.optJSONArray("tags"), customers);
    }

    /**
     * The local copy of a message the current user is sending, shown until the server's copy
     * replaces it. extraData is the GIF or sticker URL, or the file path of an image, video or
     * audio upload.
     */
    public ChatMessage(String id, String createdAt, String type, String body, String extraData, Place place,
                       ChatMessage quoted, JSONArray tags, Map<String, CustomerModel> customers) {
        this.id = id;
        // The sender of a local copy is always the current user, so the owner id comes from the
        // shared database utility.
        this.ownerId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        this.sender = customers != null ? customers.get(ownerId) : null;
        this.type = type;
        this.body = body;
        // Starts as "pending", and messageStatus is left at 0, the pending tick, since nothing
        // here sets it.
        this.status = "pending";
        setCreatedAt(createdAt);
        // type must not be null, since a switch on a null String throws; other types, such as
        // "text", keep only the body.
        switch (type) {
            case "gif":
            case "sticker":
                mediaUrl = extraData;
                break;
            case "image":
            case "video":
            case "audio":
                localPath = extraData;
                break;
            case "location":
                // place must be non-null for "location", because it is read here without a check.
                latitude = place.getLatitude();
                longitude = place.getLongitude();
                locationTitle = place.getTitle();
                locationDescription = place.getDescription();
                break;
        }
        if (quoted != null) {
            setQuote(quoted);
        }
        // tags has the same shape the JSON constructor reads, so the local copy gets mention spans
        // in the same way.
        applyTags(tags, customers);
    }

    /**
     * ISO times as the server and CommonUtils.getIsoTimestamp write them, with a trailing "Z" or a
     * numeric offset. Anything else gives 0.
     */
    static long parseTime(String isoTime) {
        if (isoTime == null || isoTime.isEmpty()) {
            return 0;
        }
        try {
            // A new formatter is built on each call; SimpleDateFormat instances are not
            // thread-safe. The pattern needs milliseconds, so a time without the .SSS part fails
            // and gives 0.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // The pattern letter Z does not read a literal "Z", so a trailing one is rewritten to
            // the UTC offset "+0000" before parsing.
            return df.parse(isoTime.replaceAll("Z$", "+0000")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Keeps what a quote row shows of the quoted message: who wrote it, a text or a media label,
     * an icon for media and a preview image.
     */
    private void setQuote(ChatMessage quoted) {
        // Needs the application context, so the shared utility must be set up before any quoted
        // message is built.
        Context context = MessengerDatabaseUtils.getInstance().getApplicationContext();
        quotedMessageId = quoted.getId();
        // A quote of one of the current user's own messages shows a fixed self label in place of a
        // name.
        if (quoted.getSenderId().equals(MessengerDatabaseUtils.getInstance().getCurrentUserId())) {
            quoteTitle = context.getString(R.string.pm_self_member_text);
        } else {
            quoteTitle = quoted.getSender() != null && quoted.getSender().getDisplayName() != null ? quoted.getSender().getDisplayName() : "";
        }
        // Text quotes keep the body, but the media cases below overwrite it with a fixed label, so
        // a captioned image shows the image label and not its caption.
        quoteText = quoted.getBody() != null ? quoted.getBody() : "";
        switch (quoted.getType()) {
            case "image":
                quoteIcon = R.drawable.pm_ic_photo_camera_black_24dp;
                quoteText = context.getString(R.string.pm_image);
                // quoteImage stays null for text, audio and file quotes, and a text quote also
                // keeps quoteIcon at 0.
                quoteImage = quoted.getAttachmentUrl();
                break;
            case "video":
                quoteIcon = R.drawable.pm_ic_videocam;
                quoteText = context.getString(R.string.pm_video);
                quoteImage = quoted.getThumbnailUrl();
                break;
            case "audio":
                quoteIcon = R.drawable.pm_ic_audio;
                quoteText = context.getString(R.string.pm_audio);
                break;
            case "file":
                quoteIcon = R.drawable.pm_ic_attachment;
                quoteText = context.getString(R.string.pm_document);
                break;
            case "sticker":
                quoteIcon = R.drawable.pm_ic_sticker_icon;
                quoteText = context.getString(R.string.pm_sticker);
                quoteImage = quoted.getMediaUrl();
                break;
            case "gif":
                quoteIcon = R.drawable.pm_ic_gif_icon;
                quoteText = context.getString(R.string.pm_gif);
                quoteImage = quoted.getMediaUrl();
                break;
            case "location":
                quoteIcon = R.drawable.pm_ic_location;
                quoteText = context.getString(R.string.pm_location);
                // The preview for a location quote is the static map URL built from the quoted
                // coordinates.
                quoteImage = quoted.getLocationThumbnail();
                break;
        }
    }

    /**
     * A sent text holds "%s" where each mention was, and tags lists the mentioned users left to
     * right with the number of words the mention showed. Each "%s" gets that many words of the
     * user's name, and the spans go to mentions as {userId: {start, end}}. The body is HTML-encoded
     * on the wire; with mentions it is decoded here, since the spans index the shown text.
     */
    private void applyTags(JSONArray tags, Map<String, CustomerModel> customers) {
        if (tags == null || tags.length() == 0 || body == null) {
            return;
        }
        // Newlines become <br> before decoding because Html.fromHtml treats a raw line break as
        // plain whitespace; the result is plain text.
        StringBuilder text = new StringBuilder(Html.fromHtml(body.replace("\n", "<br>")).toString());
        JSONObject mentionMap = new JSONObject();
        int from = 0;
        try {
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                // The search starts at the end of the last inserted name, so a "%s" inside a
                // user's name is not taken for the next slot.
                int start = text.indexOf("%s", from);
                // Stops at the first missing tag or when no "%s" is left; any tags after that are
                // ignored, and any extra "%s" stays in the text.
                if (tag == null || start < 0) {
                    break;
                }
                CustomerModel user = customers != null ? customers.get(tag.optString("userId")) : null;
                // An unknown user gives the one-element array [""], so that slot is replaced by an
                // empty name with a zero-length span.
                String[] words = (user != null && user.getDisplayName() != null ? user.getDisplayName().trim() : "").split(" ");
                // Example: a three-word name with wordCount 2 keeps its first two words; a
                // wordCount above the number of words is capped, and a missing wordCount keeps
                // them all.
                String name = TextUtils.join(" ", Arrays.copyOf(words, Math.min(words.length, tag.optInt("wordCount", words.length))));
                text.replace(start, start + 2, name);
                // Spans are start-inclusive and end-exclusive indexes into the decoded text.
                // Example: "Hi %s!" with the name "X Y" gives start 3 and end 6. A user mentioned
                // twice keeps only the last span, since put overwrites the key.
                mentionMap.put(tag.optString("userId"), new JSONObject().put("start", start).put("end", start + name.length()));
                from = start + name.length();
            }
        } catch (JSONException e) {
            // On a JSON error the loop stops, but the text and spans built so far are still stored
            // below.
            e.printStackTrace();
        }
        // body is replaced by decoded text only when tags exist; otherwise it stays HTML-encoded
        // as received.
        body = text.toString();
        mentions = mentionMap.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getSenderId() {
        return ownerId;
    }

    public CustomerModel getSender() {
        return sender;
    }

    /**
     * The attachment type: "text", "image", "video", "audio", "gif", "sticker", "location", or a
     * row marker such as "unread_message_id".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAudioMessage() {
        return "audio".equals(type);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getContentType() {
        return contentType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public HashMap<String, Integer> getStatusMap() {
        return statusMap;
    }

    /**
     * The owner's tick follows the recipient who is furthest behind.
     */
    public void setStatusMap(HashMap<String, Integer> statusMap) {
        this.statusMap = statusMap;
        if (statusMap != null && !statusMap.isEmpty()) {
            // When the map is null or empty, the existing tick is kept and not reset.
            messageStatus = Collections.min(statusMap.values());
        }
    }

    /**
     * Adds the chat's members (user id to name) that the status map does not hold yet, at the
     * message's current status, so a group message counts as read only once all of them read it.
     */
    public void setChatMembers(Map<String, String> members) {
        if (statusMap == null) {
            statusMap = new HashMap<>();
        }
        // members must be non-null, and only its keys are used; messageStatus is not recomputed
        // here.
        for (String userId : members.keySet()) {
            // The owner is skipped here as in the JSON constructor, so the owner's own status is
            // not added.
            if (!userId.equals(ownerId) && !statusMap.containsKey(userId)) {
                statusMap.put(userId, messageStatus);
            }
        }
    }

    /**
     * Read by the current user. A message not addressed to them (their own, or a row marker)
     * counts as read; a live copy from another member carries no recipients and is unread.
     */
    public boolean isRead() {
        String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        if (statusMap == null) {
            // With no map, only rows without an owner and the current user's own messages count as
            // read.
            return ownerId == null || ownerId.isEmpty() || ownerId.equals(currentUserId);
        }
        Integer userStatus = statusMap.get(currentUserId);
        // A map without the current user means the message was not addressed to them, so it counts
        // as read; otherwise only status 3 counts as read.
        return userStatus == null || userStatus == 3;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        // Setting createdAt always reparses timestamp, while setTimestamp alone leaves createdAt
        // as it was.
        this.timestamp = parseTime(createdAt);
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    /**
     * The unread marker is a row that cannot be selected.
     */
    public void setUnreadMarker(boolean unreadMarker) {
        this.unreadMarker = unreadMarker;
        // Clearing the marker sets the index to 0, not back to any value it held before.
        this.listIndex = unreadMarker ? -1 : 0;
    }

    /**
     * Rows drawn as a centred meta line instead of a bubble: server notices (content type 1). The
     * unread marker is drawn in a message row, which holds its label.
     */
    public boolean isHidden() {
        return contentType == 1;
    }

    public String getMetaMessage() {
        // Non-null only for server notices, the same test as isHidden.
        return contentType == 1 ? body : null;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getAttachmentSize() {
        return attachmentSize;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The attachment's file on this device: the file being uploaded, or the downloaded copy.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The download wrote the attachment where CommonUtils.downloadImage puts it, named by the
     * message id.
     */
    public void markDownloaded() {
        MessengerDatabaseUtils utils = MessengerDatabaseUtils.getInstance();
        // The path is built from external storage, the app name and the saved-images folder
        // string. Example: id "m1" gives a path ending in "/m1.jpg".
        localPath = Environment.getExternalStorageDirectory() + "/" + utils.getAppName() + "/"
                + utils.getApplicationContext().getString(R.string.pm_saved_images) + "/" + id + ".jpg";
        // Also resets the transient download state to idle.
        downloading = false;
        downloadProgress = 0;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationTitle() {
        return locationTitle;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    /**
     * A static map image of the location, from the Google Places key the location option needs.
     */
    public String getLocationThumbnail() {
        // Doubles print in Java's default form, so 12.5 and -3.25 give "12.5,-3.25", and a NaN
        // coordinate prints as "NaN".
        String point = latitude + "," + longitude;
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + point + "&zoom=16&size=600x300&markers=" + point
                + "&key=" + MessengerDatabaseUtils.getGooglePlacesKey();
    }

    public boolean hasQuote() {
        // An empty id counts as no quote, the same as null.
        return quotedMessageId != null && !quotedMessageId.isEmpty();
    }

    public String getQuotedMessageId() {
        return quotedMessageId;
    }

    public String getQuoteTitle() {
        return quoteTitle;
    }

    public String getQuoteText() {
        return quoteText;
    }

    public String getQuoteImage() {
        return quoteImage;
    }

    public int getQuoteIcon() {
        return quoteIcon;
    }

    /**
     * Mentioned user id to {"start", "end"} in the body.
     */
    public Map<String, JSONObject> getMentions() {
        // A fresh map is built on every call; a null mentions string gives an empty map, and a
        // malformed one gives whatever entries were read before the error.
        Map<String, JSONObject> mentionMap = new HashMap<>();
        if (mentions != null) {
            try {
                JSONObject json = new JSONObject(mentions);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String userId = keys.next();
                    mentionMap.put(userId, json.getJSONObject(userId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mentionMap;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isTypingIndicator() {
        return typingIndicator;
    }

    public void setTypingIndicator(boolean typingIndicator) {
        this.typingIndicator = typingIndicator;
    }

    public String getTypingText() {
        return typingText;
    }

    public void setTypingText(String typingText) {
        this.typingText = typingText;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so a pending local copy and the server's copy with the same id
        // are equal. A message with a null id is never equal to anything, not even itself.
        return obj instanceof ChatMessage && id != null && id.equals(((ChatMessage) obj).getId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes every non-transient field, statusMap and nested messages included; the screen
        // flags are lost across a parcel.
        dest.writeString(new Gson().toJson(this));
    }
}
