// Stands in for the messenger server's data and work: customers, friends, blocks, chats, messages, calls, push tokens, Agora channels, Giphy media, Google Places.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class Store {

    public static final String FILES_URL = "https://api.messenger.example/files/";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Where the store's events go: the MQTT broker. */
    public interface Events {
        void publish(String topic, JsonElement payload);
    }

    /** An answer with a non-2xx status. */
    public static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A multipart file part. */
    public static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Path seedFile;
    private final Path filesDir;
    private final Path uploadsDir;
    private Events events;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Set<String> friends = new LinkedHashSet<>();
    private final Set<String> blocks = new LinkedHashSet<>();
    private final Map<String, JsonObject> chats = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, JsonObject> threads = new LinkedHashMap<>();
    private final Map<String, JsonObject> calls = new LinkedHashMap<>();
    private final Map<String, JsonObject> pushTokens = new TreeMap<>();
    private final Map<String, List<Integer>> channels = new TreeMap<>();
    private final Map<String, Set<String>> connections = new HashMap<>();
    private JsonArray modules = new JsonArray();
    private JsonArray gifs = new JsonArray();
    private JsonArray places = new JsonArray();
    private JsonObject dashboard = new JsonObject();

    public Store(Path seedFile, Path filesDir, Path uploadsDir) {
        this.seedFile = seedFile;
        this.filesDir = filesDir;
        this.uploadsDir = uploadsDir;
    }

    void setEvents(Events events) {
        this.events = events;
    }

    // ---------------------------------------------------------------- seed

    /** Empties the store and fills it from the seed file again. */
    public synchronized void reset() throws IOException {
        Events live = events;
        events = null;
        users.clear();
        friends.clear();
        blocks.clear();
        chats.clear();
        messages.clear();
        threads.clear();
        calls.clear();
        pushTokens.clear();
        channels.clear();
        long seeded = System.currentTimeMillis() - 7 * 86400000L;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            user.addProperty("isOnline", !connections.getOrDefault(str(user, "id"), Set.of()).isEmpty());
            user.addProperty("lastSeen", "");
            user.addProperty("createdAt", iso(seeded));
            users.put(str(user, "id"), user);
        }
        for (JsonElement f : seed.getAsJsonArray("friends")) {
            addFriends(f.getAsJsonArray().get(0).getAsString(), f.getAsJsonArray().get(1).getAsString());
        }
        for (JsonElement b : seed.getAsJsonArray("blocks")) {
            blocks.add(b.getAsJsonArray().get(0).getAsString() + "|" + b.getAsJsonArray().get(1).getAsString());
        }
        for (JsonElement c : seed.getAsJsonArray("chats")) {
            JsonObject chat = c.getAsJsonObject();
            List<String> ids = new ArrayList<>();
            for (JsonElement m : chat.getAsJsonArray("members")) {
                ids.add(str(m.getAsJsonObject(), "userId"));
            }
            JsonObject made = newChat(str(chat, "id"), str(chat, "title"), chat.get("isGroup").getAsBoolean(), str(chat, "ownerId"), ids);
            made.addProperty("profileImageUrl", str(chat, "profileImageUrl"));
            made.addProperty("createdAt", iso(seeded));
            for (JsonElement m : chat.getAsJsonArray("members")) {
                member(made, str(m.getAsJsonObject(), "userId")).addProperty("isAdmin", m.getAsJsonObject().has("isAdmin"));
            }
        }
        for (JsonElement m : seed.getAsJsonArray("messages")) {
            JsonObject params = m.getAsJsonObject().deepCopy();
            long at = System.currentTimeMillis() - params.remove("minutesAgo").getAsLong() * 60000L;
            params.addProperty("createdAt", iso(at));
            storeMessage(params, chats.get(str(params, "chatId")), str(params, "ownerId"), true);
        }
        for (JsonElement c : seed.getAsJsonArray("calls")) {
            JsonObject call = c.getAsJsonObject();
            long at = System.currentTimeMillis() - call.get("minutesAgo").getAsLong() * 60000L;
            newCall(str(call, "id"), str(call, "callerId"), str(call, "userId"), str(call, "type"), iso(at));
            callResponse(str(call, "id"), str(call, "userId"), str(call, "state"), call.has("duration") ? call.get("duration").getAsLong() : 0L);
        }
        modules = seed.getAsJsonArray("modules").deepCopy();
        gifs = seed.getAsJsonArray("gifs").deepCopy();
        places = seed.getAsJsonArray("places").deepCopy();
        dashboard = seed.getAsJsonObject("dashboard").deepCopy();
        events = live;
    }

    // ---------------------------------------------------------------- REST

    /** One messenger REST call; path is relative to the API base (after "api/", "v1/" or "dev/"). */
    public synchronized JsonElement api(String method, String path, Map<String, String> query, JsonObject body, Map<String, Upload> files) {
        Route r = new Route(method, path);
        JsonObject filter = query.containsKey("filter") ? JsonParser.parseString(query.get("filter")).getAsJsonObject() : null;

        if (r.is("POST", "customers/login")) {
            for (JsonObject u : users.values()) {
                if (str(u, "email").equalsIgnoreCase(str(body, "email")) && str(u, "password").equals(str(body, "password"))) {
                    return accessToken(str(u, "id"));
                }
            }
            throw new HttpError(401, "login failed");
        }
        if (r.is("POST", "v1/customers/login")) {
            JsonObject u = users.get(str(body, "userId"));
            if (u == null || !str(u, "token").equals(str(body, "pmClientServerToken"))) {
                throw new HttpError(401, "login failed");
            }
            return accessToken(str(u, "id"));
        }
        if (r.is("POST", "customers/*/loggedOut")) {
            user(r.arg(0));
            JsonObject tokens = pushTokens.get(r.arg(0));
            if (tokens != null) {
                tokens.remove(str(body, "deviceId"));
            }
            return new JsonObject();
        }
        if (r.is("PUT", "customers/*")) {
            return updateCustomer(r.arg(0), body);
        }
        if (r.is("GET", "customers/*")) {
            return customer(r.arg(0), null);
        }
        if (r.is("POST", "customers/*/fcmTokens")) {
            user(r.arg(0));
            pushTokens.computeIfAbsent(r.arg(0), k -> new JsonObject()).addProperty(str(body, "deviceId"), str(body, "token"));
            return body;
        }
        if (r.is("GET", "customers/*/chats") || r.is("GET", "customers/*/searchChats")) {
            return chatList(r.arg(0), filter);
        }
        if (r.is("GET", "customers/*/oneToOneChats/*")) {
            JsonObject chat = oneToOne(r.arg(0), r.arg(1), false);
            return chat == null ? new JsonObject() : chatView(chat, r.arg(0));
        }
        if (r.is("GET", "customers/*/friend-list")) {
            String me = userId(r.arg(0));
            List<JsonObject> list = new ArrayList<>();
            for (String id : users.keySet()) {
                if (friends.contains(me + "|" + id) && !(filter != null && bool(filter, "skipBlocked") && blocked(me, id))) {
                    list.add(customer(id, me));
                }
            }
            return array(Filter.apply(list, filter));
        }
        if (r.is("GET", "customers/*/block-list")) {
            String me = userId(r.arg(0));
            List<JsonObject> list = new ArrayList<>();
            for (String id : users.keySet()) {
                if (blocks.contains(me + "|" + id)) {
                    list.add(customer(id, me));
                }
            }
            return array(Filter.apply(list, filter));
        }
        if (r.is("GET", "customers/*/friends/count") || r.is("GET", "customers/*/blocks/count")) {
            Set<String> pairs = r.seg[2].equals("friends") ? friends : blocks;
            int n = 0;
            for (String pair : pairs) {
                n += pair.startsWith(userId(r.arg(0)) + "|") ? 1 : 0;
            }
            return count(n);
        }
        if (r.is("GET", "customers/*/unread-messages/count")) {
            int n = 0;
            for (JsonElement chat : chatList(r.arg(0), filter == null ? null : where(filter))) {
                n += chat.getAsJsonObject().get("unreadCount").getAsInt();
            }
            return count(n);
        }
        if (r.is("GET", "customers/*/recipient/*/block-status")) {
            return blockStatus(userId(r.arg(0)), userId(r.arg(1)));
        }
        if (r.is("DELETE", "customers/*/deleteConversation/*") || r.is("DELETE", "customers/*/clearConversation/*")) {
            String me = r.arg(0);
            JsonObject chat = chat(r.arg(1));
            clearFor(chat, me);
            if (r.seg[2].equals("deleteConversation")) {
                memberOf(chat, me).addProperty("isDeleted", true);
                JsonObject payload = new JsonObject();
                payload.addProperty("id", str(chat, "id"));
                payload.addProperty("chatId", str(chat, "id"));
                publish("users/" + me + "/chats/delete-conversation", payload);
                return payload;
            }
            JsonObject view = chatView(chat, me);
            publish("users/" + me + "/chats/clear-conversation", view);
            return view;
        }
        if (r.is("POST", "customers/*/chats/*/leave-chat")) {
            return removeMembers(chat(r.arg(1)), r.arg(0), list(r.arg(0)));
        }
        if (r.is("POST", "customers/*/block") || r.is("POST", "customers/*/unblock")) {
            return block(userId(r.arg(0)), userId(str(body, "userId")), r.seg[2].equals("block"));
        }
        if (r.is("POST", "customers/*/chats/*/update-chat-settings")) {
            JsonObject row = memberOf(chat(r.arg(1)), r.arg(0));
            boolean mute = body.getAsJsonObject("settings").get("mute").getAsBoolean();
            row.getAsJsonObject("settings").addProperty("mute", mute);
            JsonObject out = new JsonObject();
            out.addProperty("chatId", r.arg(1));
            out.addProperty("userId", r.arg(0));
            out.add("settings", row.getAsJsonObject("settings").deepCopy());
            out.addProperty("isMuted", mute);
            return out;
        }
        if (r.is("POST", "customers/*/chats/*/add-chat-members")) {
            return addMembers(chat(r.arg(1)), r.arg(0), ids(body.getAsJsonArray("members")));
        }
        if (r.is("POST", "customers/*/chats/*/remove-chat-members")) {
            return removeMembers(chat(r.arg(1)), r.arg(0), ids(body.getAsJsonArray("members")));
        }
        if (r.is("PUT", "customers/*/addGroupAdmin/*")) {
            JsonObject chat = chat(r.arg(1));
            memberOf(chat, str(body, "userId")).addProperty("isAdmin", true);
            JsonObject payload = new JsonObject();
            payload.addProperty("chatId", str(chat, "id"));
            payload.addProperty("userId", str(body, "userId"));
            payload.addProperty("isAdmin", true);
            for (JsonObject row : activeMembers(chat)) {
                publish("users/" + str(row, "userId") + "/chats/add-group-admin", payload);
            }
            publish("chats/" + str(chat, "id") + "/add-group-admin", payload);
            return payload;
        }
        if (r.is("POST", "customers/*/changeChatTitle/*")) {
            JsonObject chat = chat(r.arg(1));
            chat.addProperty("title", str(body, "title"));
            return chatInfo(chat, r.arg(0));
        }
        if (r.is("POST", "customers/*/changeChatProfile/*")) {
            JsonObject chat = chat(r.arg(1));
            Upload profile = files.get("profile");
            if (profile == null) {
                throw new HttpError(400, "part 'profile' missing");
            }
            chat.addProperty("profileImageUrl", saveUpload(profile));
            return chatInfo(chat, r.arg(0));
        }
        if (r.is("POST", "customers/*/deleteMessages")) {
            return deleteMessages(r.arg(0), ids(body.getAsJsonArray("messageIds")));
        }
        if (r.is("GET", "customers/*/unread-missed-calls/count")) {
            int n = 0;
            for (JsonObject t : threads.values()) {
                JsonObject row = callMember(t, r.arg(0));
                n += row == null ? 0 : row.get("newMissedCount").getAsInt();
            }
            return count(n);
        }
        if (r.is("POST", "messages/send") || r.is("POST", "messages/retry")) {
            return sendMessage(body, files.get("file"), true);
        }
        if (r.is("POST", "messages/forward")) {
            return forward(body);
        }
        if (r.is("GET", "chats/*/messages")) {
            JsonObject chat = chat(r.arg(0));
            String viewer = null;
            if (filter != null && filter.has("where") && filter.getAsJsonObject("where").has("recipients.recipientId")) {
                viewer = filter.getAsJsonObject("where").get("recipients.recipientId").getAsString();
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : messages.values()) {
                if (str(m, "chatId").equals(str(chat, "id"))) {
                    list.add(viewer == null ? m.deepCopy() : messageView(m, viewer));
                }
            }
            if (filter == null || !filter.has("order")) {
                java.util.Collections.reverse(list);
            }
            return array(Filter.apply(list, filter));
        }
        if (r.is("POST", "chats")) {
            List<String> ids = ids(body.getAsJsonArray("members"));
            String owner = str(body, "ownerId");
            if (!ids.contains(owner)) {
                ids.add(owner);
            }
            boolean group = !body.has("isGroup") || body.get("isGroup").getAsString().equals("true");
            JsonObject chat = group ? null : oneToOne(ids.get(0), ids.get(ids.size() - 1), true);
            if (chat == null) {
                chat = newChat(newId(), str(body, "title"), true, owner, ids);
                for (String id : ids) {
                    publish("users/" + id + "/chats/info", chatView(chat, id));
                }
            }
            return chatView(chat, owner);
        }
        if (r.is("POST", "chats/*/user/*/markAllAsRead")) {
            JsonObject chat = chat(r.arg(0));
            int n = 0;
            for (JsonObject m : messages.values()) {
                if (str(m, "chatId").equals(str(chat, "id")) && markRead(m, r.arg(1))) {
                    n++;
                    JsonObject payload = readReceipt(m, r.arg(1));
                    publish("messageOwner/" + str(m, "ownerId") + "/chats/markAsRead", payload);
                    publish("recipients/" + r.arg(1) + "/chats/markAsRead", payload);
                }
            }
            return count(n);
        }
        if (r.is("GET", "modules")) {
            return modules.deepCopy();
        }
        if (r.is("GET", "recentCalls")) {
            return recentCalls(query.get("userId"), "calls".equals(query.get("includes")));
        }
        if (r.is("PUT", "recentCalls/multiple/markAsRead") || r.is("PUT", "recentCalls/*/markAsRead")) {
            int n = 0;
            for (JsonObject t : threads.values()) {
                JsonObject row = callMember(t, str(body, "userId"));
                if (row != null && (r.seg[1].equals("multiple") || str(t, "id").equals(r.seg[1]))) {
                    n += row.get("newMissedCount").getAsInt();
                    row.addProperty("newMissedCount", 0);
                }
            }
            return count(n);
        }
        if (r.is("DELETE", "recentCalls/*")) {
            JsonObject t = threads.get(r.arg(0));
            if (t == null && calls.containsKey(r.arg(0))) {
                t = threads.get(str(calls.get(r.arg(0)), "threadId"));
            }
            JsonObject row = t == null ? null : callMember(t, query.get("userId"));
            if (row == null) {
                throw new HttpError(404, "recent call " + r.arg(0) + " not found");
            }
            row.addProperty("isDeleted", true);
            row.addProperty("clearedAt", now());
            row.addProperty("newMissedCount", 0);
            JsonObject out = new JsonObject();
            out.addProperty("id", str(t, "id"));
            return out;
        }
        if (r.is("POST", "calls")) {
            user(str(body, "callerId"));
            user(str(body, "userId"));
            return newCall(str(body, "id"), str(body, "callerId"), str(body, "userId"), str(body, "type"), now()).deepCopy();
        }
        if (r.is("PUT", "calls/*/response")) {
            return callResponse(r.arg(0), str(body, "userId"), str(body, "type"), body.has("duration") ? body.get("duration").getAsLong() : 0L).deepCopy();
        }
        throw new HttpError(404, "no route " + method + " " + path);
    }

    // ---------------------------------------------------------------- MQTT

    /** A message a client published; only the server's own topics are acted on. */
    public synchronized void onPublish(String topic, String username, String payload) {
        switch (topic) {
            case "users/server/chat/messages": {
                JsonObject params = JsonParser.parseString(payload).getAsJsonObject();
                if (!params.has("ownerId")) {
                    params.addProperty("ownerId", params.has("owner") ? str(params.getAsJsonObject("owner"), "id") : username);
                }
                // The app sends its own copy to each member's topics, so the server sends none.
                sendMessage(params, null, false);
                break;
            }
            case "server/markAsRead": {
                JsonObject read = JsonParser.parseString(payload).getAsJsonObject();
                JsonObject m = messages.get(str(read, "messageId"));
                if (m != null) {
                    markRead(m, str(read, "userId"));
                }
                break;
            }
            case "server/isTyping": {
                JsonObject typing = JsonParser.parseString(payload).getAsJsonObject();
                JsonObject chat = chats.get(str(typing, "chatId"));
                JsonObject row = chat == null ? null : member(chat, str(typing, "userId"));
                if (row != null) {
                    row.addProperty("isTyping", typing.get("isTyping").getAsBoolean());
                }
                break;
            }
            case "server/users/offline":
                setOnline(str(JsonParser.parseString(payload).getAsJsonObject(), "userId"), false);
                break;
            default:
                break;
        }
    }

    /** A client with this user name connected (up) or went away; the user is online while one is connected. */
    public synchronized void onConnection(String username, String clientId, boolean up) {
        if (username == null || !users.containsKey(username)) {
            return;
        }
        Set<String> clients = connections.computeIfAbsent(username, k -> new LinkedHashSet<>());
        if (up) {
            clients.add(clientId);
        } else {
            clients.remove(clientId);
        }
        setOnline(username, !clients.isEmpty());
    }

    // ---------------------------------------------------------------- host, Agora, Giphy, files, tests

    public synchronized JsonObject dashboard() {
        return dashboard.deepCopy();
    }

    /** GET (action null), join or leave of an Agora channel; answers the uids in it. */
    public synchronized JsonObject channel(String channel, String action, JsonObject body) {
        List<Integer> uids = channels.computeIfAbsent(channel, k -> new ArrayList<>());
        Integer uid = body.has("uid") ? body.get("uid").getAsInt() : null;
        if (action != null && uid == null) {
            throw new HttpError(400, "uid missing");
        }
        if ("join".equals(action) && !uids.contains(uid)) {
            uids.add(uid);
        } else if ("leave".equals(action)) {
            uids.remove(uid);
        } else if (action != null && !"join".equals(action)) {
            throw new HttpError(404, "no action " + action);
        }
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        uids.forEach(list::add);
        out.add("uids", list);
        return out;
    }

    /** Giphy's v1/{gifs|stickers}/{trending|search} over the seeded placeholder GIFs. */
    public synchronized JsonObject giphy(String kind, String endpoint, Map<String, String> query) throws IOException {
        // No api_key is asked for, unlike Giphy, which answers 401 when the key is missing;
        // trending returns every seeded item of the kind rather than what is trending.
        String type = kind.equals("stickers") ? "sticker" : "gif";
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        if (endpoint.equals("search") && q.isEmpty()) {
            throw new HttpError(400, "q missing");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : gifs) {
            JsonObject g = e.getAsJsonObject();
            boolean hit = endpoint.equals("trending");
            for (JsonElement tag : g.getAsJsonArray("tags")) {
                for (String word : q.split("\\s+")) {
                    // A seeded item matches when one of its tags starts with a word of q, so "cat"
                    // finds the tag "cats" but not "bobcat"; Giphy's search ranks its whole
                    // library by relevance instead.
                    hit |= !word.isEmpty() && tag.getAsString().toLowerCase(Locale.ROOT).startsWith(word);
                }
            }
            if (str(g, "type").equals(type) && hit) {
                found.add(g);
            }
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            data.add(media(found.get(i)));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_count", found.size());
        pagination.addProperty("count", data.size());
        pagination.addProperty("offset", offset);
        JsonObject meta = new JsonObject();
        meta.addProperty("status", 200);
        meta.addProperty("msg", "OK");
        meta.addProperty("response_id", newId());
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.add("pagination", pagination);
        out.add("meta", meta);
        return out;
    }

    private JsonObject media(JsonObject g) throws IOException {
        byte[] gif = Files.readAllBytes(filesDir.resolve(str(g, "file")));
        JsonObject image = new JsonObject();
        image.addProperty("url", FILES_URL + str(g, "file"));
        // The GIF header's logical screen width and height, little-endian; every rendition below
        // shares this one size and file, while Giphy's renditions are resized copies, the
        // fixed_height ones 200 pixels tall.
        image.addProperty("width", (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
        image.addProperty("height", (gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        image.addProperty("size", gif.length);
        // Always 1, whatever the file holds, where Giphy reports the animation's real frame count.
        image.addProperty("frames", 1);
        JsonObject images = new JsonObject();
        for (String rendition : new String[]{"fixed_height", "fixed_height_still", "fixed_height_downsampled", "fixed_width",
                "fixed_width_still", "fixed_width_downsampled", "fixed_height_small", "fixed_height_small_still", "fixed_width_small",
                "fixed_width_small_still", "downsized", "downsized_still", "original", "original_still", "preview"}) {
            images.add(rendition, image);
        }
        JsonObject m = new JsonObject();
        m.addProperty("type", str(g, "type"));
        m.addProperty("id", str(g, "id"));
        // The id doubles as slug and url points at the file itself; on Giphy the slug carries
        // words of the title and url is the item's page on Giphy's site.
        m.addProperty("slug", str(g, "id"));
        m.addProperty("url", FILES_URL + str(g, "file"));
        m.addProperty("title", str(g, "title"));
        // Every item is rated g, where Giphy gives each its own rating.
        m.addProperty("rating", "g");
        m.add("tags", g.getAsJsonArray("tags").deepCopy());
        m.addProperty("is_sticker", str(g, "type").equals("sticker"));
        m.add("images", images);
        return m;
    }

    /**
     * Google Places' nearbysearch (places within "radius" metres of "location", nearest first) and textsearch (places whose name
     * or address holds every word of "query") over the seeded places.
     */
    public synchronized JsonObject places(String endpoint, Map<String, String> query) {
        JsonObject out = new JsonObject();
        out.add("html_attributions", new JsonArray());
        JsonArray results = new JsonArray();
        out.add("results", results);
        boolean nearby = endpoint.equals("nearbysearch");
        String[] at = query.getOrDefault("location", "").split(",");
        String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        // Any non-empty key passes; Google also refuses keys that are invalid or not enabled for
        // the Places API.
        if (query.getOrDefault("key", "").isEmpty()) {
            out.addProperty("status", "REQUEST_DENIED");
            out.addProperty("error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.");
            return out;
        }
        // rankby is ignored, so a nearby search without radius is refused here even where Google
        // accepts it with rankby=distance.
        if (nearby ? at.length != 2 || !query.containsKey("radius") : words[0].isEmpty()) {
            out.addProperty("status", "INVALID_REQUEST");
            return out;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            boolean hit = true;
            if (nearby) {
                // A location that is two parts but not two numbers throws NumberFormatException
                // here, where Google answers INVALID_REQUEST.
                hit = metres(Double.parseDouble(at[0]), Double.parseDouble(at[1]), p.get("lat").getAsDouble(), p.get("lng").getAsDouble())
                        <= Double.parseDouble(query.get("radius"));
            } else {
                for (String word : words) {
                    // Every word of the query must appear in the name or address, so "cafe main"
                    // finds "Corner Cafe, 1 Main St" but not "Cafe Bleu"; Google's text search
                    // matches loosely and ranks by relevance.
                    hit &= (str(p, "name") + " " + str(p, "address")).toLowerCase(Locale.ROOT).contains(word);
                }
            }
            if (hit) {
                found.add(p);
            }
        }
        if (nearby) {
            double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
            // Results always come nearest first, while Google's nearby search ranks by prominence
            // unless rankby=distance is given.
            found.sort((a, b) -> Double.compare(metres(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()),
                    metres(lat, lng, b.get("lat").getAsDouble(), b.get("lng").getAsDouble())));
        }
        // Every hit comes back in one page with no next_page_token, where Google pages results
        // twenty at a time; each result carries only id, name, address and location.
        for (JsonObject p : found) {
            JsonObject location = new JsonObject();
            location.addProperty("lat", p.get("lat").getAsDouble());
            location.addProperty("lng", p.get("lng").getAsDouble());
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject r = new JsonObject();
            r.addProperty("place_id", str(p, "id"));
            r.addProperty("name", str(p, "name"));
            r.addProperty(nearby ? "vicinity" : "formatted_address", str(p, "address"));
            r.add("geometry", geometry);
            results.add(r);
        }
        out.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return out;
    }

    /** The great-circle distance between two points, in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A served file: an upload, else one of the stand-in's own files; null if neither. */
    public byte[] file(String name) throws IOException {
        Path base = name.startsWith("uploads/") ? uploadsDir : filesDir;
        Path p = base.resolve(name.startsWith("uploads/") ? name.substring(8) : name).normalize();
        return p.startsWith(base) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    /** Everything the store holds, for tests. */
    public synchronized JsonObject state() {
        JsonObject out = new JsonObject();
        JsonArray us = new JsonArray();
        users.values().forEach(u -> us.add(u.deepCopy()));
        out.add("users", us);
        out.add("friends", strings(friends));
        out.add("blocks", strings(blocks));
        JsonArray cs = new JsonArray();
        chats.values().forEach(c -> cs.add(c.deepCopy()));
        out.add("chats", cs);
        JsonArray ms = new JsonArray();
        messages.values().forEach(m -> ms.add(m.deepCopy()));
        out.add("messages", ms);
        JsonArray ts = new JsonArray();
        threads.values().forEach(t -> ts.add(t.deepCopy()));
        out.add("callThreads", ts);
        JsonArray ca = new JsonArray();
        calls.values().forEach(c -> ca.add(c.deepCopy()));
        out.add("calls", ca);
        JsonObject tokens = new JsonObject();
        pushTokens.forEach((k, v) -> tokens.add(k, v.deepCopy()));
        out.add("pushTokens", tokens);
        JsonObject ch = new JsonObject();
        channels.forEach((k, v) -> {
            JsonArray a = new JsonArray();
            v.forEach(a::add);
            ch.add(k, a);
        });
        out.add("channels", ch);
        return out;
    }

    /** Adds a user given as in the seed file (id, email, password, displayName ...). */
    public synchronized JsonObject addUser(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.addProperty("isOnline", false);
        u.addProperty("lastSeen", "");
        u.addProperty("createdAt", now());
        users.put(str(u, "id"), u);
        return customer(str(u, "id"), null);
    }

    /** Makes two users friends (add true) or not, and tells both. */
    public synchronized JsonObject friendship(String a, String b, boolean add) {
        user(a);
        user(b);
        if (add) {
            addFriends(a, b);
        } else {
            friends.remove(a + "|" + b);
            friends.remove(b + "|" + a);
        }
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            JsonArray payload = new JsonArray();
            if (add) {
                payload.add(customer(pair[1], pair[0]));
            } else {
                payload.add(pair[1]);
            }
            publish("users/" + pair[0] + (add ? "/add-friends" : "/remove-friends"), payload);
        }
        return customer(b, a);
    }

    // ---------------------------------------------------------------- customers

    private JsonObject user(String id) {
        JsonObject u = id == null ? null : users.get(id);
        if (u == null) {
            throw new HttpError(404, "customer " + id + " not found");
        }
        return u;
    }

    private String userId(String id) {
        user(id);
        return id;
    }

    /** The public customer record; with a viewer, also how the two stand to each other. */
    private JsonObject customer(String id, String viewer) {
        JsonObject c = user(id).deepCopy();
        c.remove("password");
        c.remove("token");
        c.addProperty("userId", id);
        if (viewer != null && !viewer.equals(id)) {
            c.addProperty("isFriend", friends.contains(viewer + "|" + id));
            c.addProperty("isBlockedBySender", blocks.contains(viewer + "|" + id));
            c.addProperty("isBlockedByReceiver", blocks.contains(id + "|" + viewer));
        }
        return c;
    }

    private JsonObject accessToken(String id) {
        JsonObject t = new JsonObject();
        t.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("ttl", 1209600);
        t.addProperty("created", now());
        t.addProperty("userId", id);
        t.add("user", customer(id, null));
        return t;
    }

    private JsonObject updateCustomer(String id, JsonObject body) {
        JsonObject u = user(id);
        JsonObject before = customer(id, null);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!List.of("id", "userId", "email", "password", "token", "isOnline", "lastSeen").contains(e.getKey())) {
                u.add(e.getKey(), e.getValue());
            }
        }
        JsonObject after = customer(id, null);
        if (!after.equals(before)) {
            publish("users/" + id, after);
        }
        if (body.has("isOnline")) {
            setOnline(id, body.get("isOnline").getAsBoolean());
        }
        return customer(id, null);
    }

    private void setOnline(String id, boolean online) {
        JsonObject u = users.get(id);
        if (u == null || u.get("isOnline").getAsBoolean() == online) {
            return;
        }
        u.addProperty("isOnline", online);
        if (!online) {
            u.addProperty("lastSeen", now());
        }
        publish(online ? "users/online" : "users/offline", customer(id, null));
        publish("users/" + id, customer(id, null));
    }

    private void addFriends(String a, String b) {
        friends.add(a + "|" + b);
        friends.add(b + "|" + a);
    }

    private boolean blocked(String a, String b) {
        return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a);
    }

    private JsonObject blockStatus(String me, String other) {
        JsonObject s = new JsonObject();
        s.addProperty("loginUserBlockedRecipient", blocks.contains(me + "|" + other));
        s.addProperty("recipientblockedLoginUser", blocks.contains(other + "|" + me));
        return s;
    }

    private JsonObject block(String me, String other, boolean block) {
        if (block) {
            blocks.add(me + "|" + other);
            publish("users/" + me + "/block", strings(List.of(other)));
            publish("users/" + other + "/blocked", strings(List.of(me)));
        } else {
            blocks.remove(me + "|" + other);
            JsonObject mine = new JsonObject();
            mine.add("unblockedUser", customer(other, me));
            publish("users/" + me + "/unblock", mine);
            JsonObject theirs = new JsonObject();
            theirs.add("loginUser", customer(me, other));
            publish("users/" + other + "/unblocked", theirs);
        }
        return blockStatus(me, other);
    }

    // ---------------------------------------------------------------- chats

    private JsonObject chat(String id) {
        JsonObject c = chats.get(id);
        if (c == null) {
            throw new HttpError(404, "chat " + id + " not found");
        }
        return c;
    }

    private JsonObject newChat(String id, String title, boolean group, String owner, List<String> ids) {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", id);
        chat.addProperty("title", title);
        chat.addProperty("isGroup", group);
        chat.addProperty("ownerId", owner);
        chat.addProperty("profileImageUrl", "");
        chat.addProperty("createdAt", now());
        chat.addProperty("updatedAt", now());
        chat.add("_membersList", new JsonArray());
        chats.put(id, chat);
        for (String uid : ids) {
            user(uid);
            addMember(chat, uid).addProperty("isAdmin", group && uid.equals(owner));
        }
        return chat;
    }

    private JsonObject addMember(JsonObject chat, String uid) {
        JsonObject row = member(chat, uid);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("userId", uid);
            row.addProperty("isAdmin", false);
            JsonObject settings = new JsonObject();
            settings.addProperty("mute", false);
            row.add("settings", settings);
            row.addProperty("isTyping", false);
            row.addProperty("createdAt", now());
            chat.getAsJsonArray("_membersList").add(row);
        }
        row.addProperty("isActive", true);
        row.addProperty("isDeleted", false);
        row.addProperty("updatedAt", now());
        return row;
    }

    private JsonObject member(JsonObject chat, String uid) {
        for (JsonElement e : chat.getAsJsonArray("_membersList")) {
            if (str(e.getAsJsonObject(), "userId").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject memberOf(JsonObject chat, String uid) {
        JsonObject row = member(chat, uid);
        if (row == null) {
            throw new HttpError(404, "customer " + uid + " is not in chat " + str(chat, "id"));
        }
        return row;
    }

    private List<JsonObject> activeMembers(JsonObject chat) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : chat.getAsJsonArray("_membersList")) {
            if (bool(e.getAsJsonObject(), "isActive")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The one-to-one chat of two users, made if asked to. */
    private JsonObject oneToOne(String a, String b, boolean create) {
        user(a);
        user(b);
        for (JsonObject chat : chats.values()) {
            if (!bool(chat, "isGroup") && member(chat, a) != null && member(chat, b) != null) {
                return chat;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject chat = newChat(newId(), "", false, a, List.of(a, b));
        for (String id : List.of(a, b)) {
            publish("users/" + id + "/chats/info", chatView(chat, id));
        }
        return chat;
    }

    /** A chat as one member sees it: members with their customers, the other party, unread count and last message. */
    private JsonObject chatView(JsonObject chat, String viewer) {
        JsonObject v = chat.deepCopy();
        v.remove("_membersList");
        v.addProperty("chatId", str(chat, "id"));
        JsonArray list = new JsonArray();
        for (JsonElement e : chat.getAsJsonArray("_membersList")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            String uid = str(row, "userId");
            row.addProperty("chatId", str(chat, "id"));
            row.addProperty("isMuted", row.getAsJsonObject("settings").get("mute").getAsBoolean());
            row.addProperty("unreadCount", unread(chat, uid));
            row.add("user", customer(uid, viewer));
            list.add(row);
            if (uid.equals(viewer)) {
                for (String k : new String[]{"isActive", "isDeleted", "isAdmin", "isMuted", "unreadCount"}) {
                    v.add(k, row.get(k));
                }
            } else if (!bool(chat, "isGroup")) {
                v.add("user", customer(uid, viewer));
            }
        }
        v.add("membersList", list);
        JsonObject last = null;
        for (JsonObject m : messages.values()) {
            if (str(m, "chatId").equals(str(chat, "id")) && recipient(m, viewer) != null) {
                last = m;
            }
        }
        if (last != null) {
            v.add("lastMessage", messageView(last, viewer));
            for (JsonElement e : list) {
                if (str(e.getAsJsonObject(), "userId").equals(viewer)) {
                    e.getAsJsonObject().add("lastMessage", messageView(last, viewer));
                }
            }
        }
        return v;
    }

    /** The chats of a user as that user sees them, filtered with LoopBack's _membersList rows narrowed to the user's own. */
    private JsonArray chatList(String me, JsonObject filter) {
        user(me);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject chat : chats.values()) {
            JsonObject row = member(chat, me);
            if (row != null) {
                JsonObject v = chatView(chat, me);
                JsonArray mine = new JsonArray();
                mine.add(row.deepCopy());
                v.add("_membersList", mine);
                views.add(v);
            }
        }
        List<JsonObject> out = Filter.apply(views, filter);
        out.forEach(v -> v.remove("_membersList"));
        return array(out);
    }

    /** Publishes the changed chat to its active members as users/{id}/chats/info; answers it as the caller sees it. */
    private JsonObject chatInfo(JsonObject chat, String me) {
        chat.addProperty("updatedAt", now());
        for (JsonObject row : activeMembers(chat)) {
            publish("users/" + str(row, "userId") + "/chats/info", chatView(chat, str(row, "userId")));
        }
        return chatView(chat, me);
    }

    private JsonObject addMembers(JsonObject chat, String me, List<String> ids) {
        for (String id : ids) {
            user(id);
            addMember(chat, id);
        }
        chat.addProperty("updatedAt", now());
        for (JsonObject row : activeMembers(chat)) {
            publish("users/" + str(row, "userId") + "/add-chat-members", chatView(chat, str(row, "userId")));
        }
        return chatView(chat, me);
    }

    private JsonObject removeMembers(JsonObject chat, String me, List<String> ids) {
        List<String> told = new ArrayList<>();
        for (JsonObject row : activeMembers(chat)) {
            told.add(str(row, "userId"));
        }
        for (String id : ids) {
            JsonObject row = memberOf(chat, id);
            row.addProperty("isActive", false);
            row.addProperty("isAdmin", false);
            row.addProperty("updatedAt", now());
        }
        chat.addProperty("updatedAt", now());
        for (String id : told) {
            publish("users/" + id + "/remove-chat-members", chatView(chat, id));
        }
        return chatView(chat, me);
    }

    // ---------------------------------------------------------------- messages

    private JsonObject recipient(JsonObject m, String uid) {
        for (JsonElement e : m.getAsJsonArray("recipients")) {
            if (str(e.getAsJsonObject(), "recipientId").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private int unread(JsonObject chat, String uid) {
        int n = 0;
        for (JsonObject m : messages.values()) {
            JsonObject r = recipient(m, uid);
            n += str(m, "chatId").equals(str(chat, "id")) && r != null && r.get("messageStatus").getAsInt() < 3 ? 1 : 0;
        }
        return n;
    }

    /** A message as one user sees it: with its owner, that user's isRead, and messageStatus (for the owner, the lowest of the others'). */
    private JsonObject messageView(JsonObject m, String viewer) {
        JsonObject v = m.deepCopy();
        String owner = str(m, "ownerId");
        v.add("owner", users.containsKey(owner) ? customer(owner, null) : new JsonObject());
        JsonObject mine = recipient(m, viewer);
        int status = mine == null ? 0 : mine.get("messageStatus").getAsInt();
        if (owner.equals(viewer)) {
            status = 3;
            for (JsonElement e : m.getAsJsonArray("recipients")) {
                if (!str(e.getAsJsonObject(), "recipientId").equals(owner)) {
                    status = Math.min(status, e.getAsJsonObject().get("messageStatus").getAsInt());
                }
            }
        }
        v.addProperty("messageStatus", status);
        v.addProperty("isRead", owner.equals(viewer) || (mine != null && mine.get("messageStatus").getAsInt() >= 3));
        return v;
    }

    /** messages/send, messages/retry and users/server/chat/messages: JSON fields or multipart fields plus a file. */
    private JsonObject sendMessage(JsonObject params, Upload file, boolean deliver) {
        String owner = str(params, "ownerId");
        user(owner);
        JsonObject chat = params.has("chatId") && !str(params, "chatId").isEmpty() ? chat(str(params, "chatId")) : oneToOne(owner, str(params, "userId"), true);
        if (file != null) {
            String mime = file.contentType == null ? "application/octet-stream" : file.contentType;
            String kind = mime.substring(0, mime.indexOf('/'));
            String url = saveUpload(file);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("fileUrl", url);
            attachment.addProperty("thumbnailUrl", kind.equals("image") ? url : "");
            attachment.addProperty("name", file.fileName);
            attachment.addProperty("mimeType", mime);
            attachment.addProperty("size", file.data.length);
            if (params.has("duration")) {
                attachment.addProperty("duration", params.get("duration").getAsLong());
            }
            params.add("attachment", attachment);
            params.addProperty("attachmentType", List.of("image", "video", "audio").contains(kind) ? kind : "file");
        }
        return messageView(storeMessage(params, chat, owner, deliver), owner);
    }

    /** Stores a message for the chat's active members (a one-to-one peer in a block with the owner gets none) and, if deliver, sends it to each. */
    private JsonObject storeMessage(JsonObject params, JsonObject chat, String owner, boolean deliver) {
        JsonObject ownerRow = memberOf(chat, owner);
        if (!bool(ownerRow, "isActive")) {
            throw new HttpError(403, "customer " + owner + " is no longer in chat " + str(chat, "id"));
        }
        String id = params.has("id") && !str(params, "id").isEmpty() ? str(params, "id") : newId();
        if (messages.containsKey(id)) {
            return messages.get(id);
        }
        String at = params.has("createdAt") ? str(params, "createdAt") : now();
        JsonObject m = params.deepCopy();
        m.remove("owner");
        m.remove("userId");
        m.remove("isRetry");
        m.addProperty("id", id);
        m.addProperty("chatId", str(chat, "id"));
        m.addProperty("ownerId", owner);
        if (!m.has("contentType")) {
            m.addProperty("contentType", 0);
        }
        if (!m.has("attachmentType")) {
            m.addProperty("attachmentType", "text");
        }
        m.addProperty("status", "success");
        m.addProperty("createdAt", at);
        m.addProperty("updatedAt", at);
        JsonArray recipients = new JsonArray();
        for (JsonObject row : activeMembers(chat)) {
            String uid = str(row, "userId");
            if (uid.equals(owner) || bool(chat, "isGroup") || !blocked(owner, uid)) {
                JsonObject r = new JsonObject();
                r.addProperty("recipientId", uid);
                r.addProperty("messageStatus", uid.equals(owner) ? 3 : 1);
                r.addProperty("createdAt", at);
                recipients.add(r);
                row.addProperty("isDeleted", false);
                row.addProperty("updatedAt", at);
            }
        }
        m.add("recipients", recipients);
        messages.put(id, m);
        chat.addProperty("updatedAt", at);
        for (JsonElement r : deliver ? recipients : new JsonArray()) {
            String uid = str(r.getAsJsonObject(), "recipientId");
            publish("users/" + uid + "/chats/messages", messageView(m, uid));
        }
        return m;
    }

    private JsonArray forward(JsonObject body) {
        String owner = str(body, "ownerId");
        List<JsonObject> targets = new ArrayList<>();
        for (String id : ids(body.getAsJsonArray("chatIds"))) {
            targets.add(chat(id));
        }
        for (String id : ids(body.getAsJsonArray("userIds"))) {
            targets.add(oneToOne(owner, id, true));
        }
        JsonArray out = new JsonArray();
        for (String mid : ids(body.getAsJsonArray("messageIds"))) {
            JsonObject original = messages.get(mid);
            if (original == null) {
                throw new HttpError(404, "message " + mid + " not found");
            }
            for (JsonObject chat : targets) {
                JsonObject params = original.deepCopy();
                for (String k : new String[]{"id", "chatId", "ownerId", "recipients", "createdAt", "updatedAt"}) {
                    params.remove(k);
                }
                params.addProperty("isForwarded", true);
                out.add(messageView(storeMessage(params, chat, owner, true), owner));
            }
        }
        return out;
    }

    /** Sets the user's copy of a message to read (3); false if it was already read or is the user's own. */
    private boolean markRead(JsonObject m, String uid) {
        JsonObject r = recipient(m, uid);
        if (r == null || str(m, "ownerId").equals(uid) || r.get("messageStatus").getAsInt() >= 3) {
            return false;
        }
        r.addProperty("messageStatus", 3);
        r.addProperty("readAt", now());
        return true;
    }

    private JsonObject readReceipt(JsonObject m, String reader) {
        JsonObject p = new JsonObject();
        p.addProperty("chatId", str(m, "chatId"));
        p.addProperty("messageId", str(m, "id"));
        p.addProperty("userId", reader);
        p.addProperty("userMessageStatus", 3);
        p.addProperty("messageStatus", messageView(m, str(m, "ownerId")).get("messageStatus").getAsInt());
        return p;
    }

    /** Drops the user from the recipients of every message in the chat, so the user no longer sees them. */
    private void clearFor(JsonObject chat, String uid) {
        memberOf(chat, uid);
        for (JsonObject m : messages.values()) {
            JsonObject r = recipient(m, uid);
            if (str(m, "chatId").equals(str(chat, "id")) && r != null) {
                m.getAsJsonArray("recipients").remove(r);
            }
        }
    }

    private JsonObject deleteMessages(String me, List<String> ids) {
        Map<String, JsonArray> byChat = new LinkedHashMap<>();
        for (String id : ids) {
            JsonObject m = messages.get(id);
            JsonObject r = m == null ? null : recipient(m, me);
            if (r != null) {
                m.getAsJsonArray("recipients").remove(r);
                byChat.computeIfAbsent(str(m, "chatId"), k -> new JsonArray()).add(id);
            }
        }
        for (Map.Entry<String, JsonArray> e : byChat.entrySet()) {
            publish("chats/" + e.getKey() + "/users/" + me + "/messages-delete", e.getValue());
            publish("users/" + me + "/messages/delete", chatView(chats.get(e.getKey()), me));
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", byChat.values().stream().mapToInt(JsonArray::size).sum());
        return out;
    }

    // ---------------------------------------------------------------- calls

    private JsonObject callMember(JsonObject thread, String uid) {
        for (JsonElement e : thread.getAsJsonArray("members")) {
            if (str(e.getAsJsonObject(), "userId").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject newCall(String id, String caller, String callee, String type, String at) {
        JsonObject thread = null;
        for (JsonObject t : threads.values()) {
            if (callMember(t, caller) != null && callMember(t, callee) != null) {
                thread = t;
            }
        }
        if (thread == null) {
            thread = new JsonObject();
            thread.addProperty("id", "thread-" + newId());
            thread.addProperty("isGroup", false);
            thread.addProperty("createdAt", at);
            JsonArray members = new JsonArray();
            for (String uid : List.of(caller, callee)) {
                JsonObject row = new JsonObject();
                row.addProperty("userId", uid);
                row.addProperty("newMissedCount", 0);
                row.addProperty("isDeleted", false);
                row.addProperty("clearedAt", "");
                members.add(row);
            }
            thread.add("members", members);
            threads.put(str(thread, "id"), thread);
        }
        thread.addProperty("updatedAt", at);
        for (JsonElement row : thread.getAsJsonArray("members")) {
            row.getAsJsonObject().addProperty("isDeleted", false);
        }
        JsonObject call = new JsonObject();
        call.addProperty("id", id);
        call.addProperty("threadId", str(thread, "id"));
        call.addProperty("callerId", caller);
        call.addProperty("type", type);
        call.addProperty("createdAt", at);
        JsonArray recipients = new JsonArray();
        for (String[] r : new String[][]{{caller, "0"}, {callee, "3"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", r[0]);
            o.addProperty("state", r[1]);
            o.addProperty("duration", 0);
            recipients.add(o);
        }
        call.add("recipients", recipients);
        calls.put(id, call);
        return call;
    }

    /** type "1" answered (with duration), "2" rejected by userId, "3" missed by userId. */
    private JsonObject callResponse(String id, String uid, String type, long duration) {
        JsonObject call = calls.get(id);
        if (call == null) {
            throw new HttpError(404, "call " + id + " not found");
        }
        String caller = str(call, "callerId");
        for (JsonElement e : call.getAsJsonArray("recipients")) {
            JsonObject r = e.getAsJsonObject();
            boolean callee = !str(r, "userId").equals(caller);
            if (type.equals("1")) {
                r.addProperty("duration", duration);
                if (callee) {
                    r.addProperty("state", "1");
                }
            } else if (callee && str(r, "userId").equals(uid)) {
                r.addProperty("state", type);
                if (type.equals("3")) {
                    JsonObject row = callMember(threads.get(str(call, "threadId")), uid);
                    row.addProperty("newMissedCount", row.get("newMissedCount").getAsInt() + 1);
                }
            }
        }
        return call;
    }

    private JsonArray recentCalls(String me, boolean withCalls) {
        user(me);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : threads.values()) {
            JsonObject mine = callMember(t, me);
            if (mine == null || bool(mine, "isDeleted")) {
                continue;
            }
            JsonObject v = new JsonObject();
            v.addProperty("id", str(t, "id"));
            v.addProperty("isGroup", bool(t, "isGroup"));
            v.addProperty("createdAt", str(t, "createdAt"));
            v.addProperty("updatedAt", str(t, "updatedAt"));
            JsonArray members = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("members")) {
                JsonObject row = e.getAsJsonObject();
                String uid = str(row, "userId");
                String other = null;
                for (JsonElement o : t.getAsJsonArray("members")) {
                    other = str(o.getAsJsonObject(), "userId").equals(uid) ? other : str(o.getAsJsonObject(), "userId");
                }
                JsonObject mv = new JsonObject();
                mv.addProperty("userId", uid);
                mv.addProperty("isActive", !blocks.contains(uid + "|" + other));
                mv.addProperty("newMissedCount", row.get("newMissedCount").getAsInt());
                List<JsonObject> seen = callsSeenBy(t, row);
                if (!seen.isEmpty()) {
                    mv.add("lastCall", seen.get(0));
                }
                mv.add("user", customer(uid, me));
                members.add(mv);
            }
            v.add("members", members);
            if (withCalls) {
                v.add("calls", array(callsSeenBy(t, mine)));
            }
            if (!callsSeenBy(t, mine).isEmpty()) {
                out.add(v);
            }
        }
        out.sort((a, b) -> str(b, "updatedAt").compareTo(str(a, "updatedAt")));
        return array(out);
    }

    /** The thread's calls newer than the member's last clearing, newest first. */
    private List<JsonObject> callsSeenBy(JsonObject thread, JsonObject row) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : calls.values()) {
            if (str(c, "threadId").equals(str(thread, "id")) && str(c, "createdAt").compareTo(str(row, "clearedAt")) > 0) {
                out.add(c.deepCopy());
            }
        }
        out.sort((a, b) -> str(b, "createdAt").compareTo(str(a, "createdAt")));
        return out;
    }

    // ---------------------------------------------------------------- small helpers

    private void publish(String topic, JsonElement payload) {
        if (events != null) {
            events.publish(topic, payload);
        }
    }

    private String saveUpload(Upload file) {
        try {
            String name = newId() + "-" + (file.fileName == null ? "file" : file.fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.write(uploadsDir.resolve(name), file.data);
            return FILES_URL + "uploads/" + name;
        } catch (IOException e) {
            throw new HttpError(500, "upload not saved: " + e.getMessage());
        }
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static List<String> ids(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> {
                if (!out.contains(e.getAsString())) {
                    out.add(e.getAsString());
                }
            });
        }
        return out;
    }

    private static List<String> list(String... items) {
        return new ArrayList<>(List.of(items));
    }

    private static JsonObject where(JsonObject filter) {
        JsonObject w = new JsonObject();
        if (filter.has("where")) {
            w.add("where", filter.get("where"));
        }
        return w;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonArray strings(Iterable<String> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonObject count(int n) {
        JsonObject c = new JsonObject();
        c.addProperty("count", n);
        return c;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /** Matches a request against "segment/*" patterns and keeps the "*" parts. */
    private static final class Route {
        final String method;
        final String[] seg;
        final List<String> args = new ArrayList<>();

        Route(String method, String path) {
            this.method = method;
            this.seg = path.split("/");
        }

        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!m.equals(method) || p.length != seg.length) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(seg[i]);
                } else if (!p[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }
    }
}
