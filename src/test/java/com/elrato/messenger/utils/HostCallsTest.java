/*
 * Exercises the calls that the MessengerDatabaseUtils singleton offers a host app, made after
 * signIn from AppTestCase, and checks each one against the server's recorded state and the intents
 * it starts. Answers to sendMessageToUser arrive asynchronously through the one shared callback,
 * which turns each into a string in answers. Tests then poll with waitFor before comparing
 * answers.toString(). Server state is read through get, which sends a GET by server to paths such
 * as stub/state or api/customers/101. Started activities are read from Robolectric shadows of the
 * hosting activity.
 */
package com.elrato.messenger.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.SearchContactsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the calls MessengerDatabaseUtils offers its host, made as the host makes them once the user is signed in. */
public class HostCallsTest extends AppTestCase {

    /**
     * Holds each callback outcome in arrival order, as "sent BODY" or "error MESSAGE". JUnit makes
     * a fresh test instance for every test, so the list starts empty in each one.
     */
    private final List<String> answers = new ArrayList<>();

    private final OnResponseListener callback = new OnResponseListener() {
        @Override
        public void onSuccess(JSONObject response) {
            // optString gives an empty string when the response has no body, so such a success is
            // recorded as "sent " with nothing after the space.
            answers.add("sent " + response.optString("body"));
        }

        @Override
        public void onError(String message) {
            answers.add("error " + message);
        }
    };

    @Test
    public void sendMessageToUserReachesTheChat() throws Exception {
        signIn("alice");
        MessengerDatabaseUtils.getInstance().sendMessageToUser(app, "102", "Tickets & seats", callback);
        waitFor("the answer", () -> !answers.isEmpty());
        // The expected body has & written as &amp;, so the success response carries the text in
        // escaped form, not as it was passed to sendMessageToUser.
        assertEquals("[sent Tickets &amp; seats]", answers.toString());
        JSONObject sent = lastMessage();
        assertEquals("chat-alice-bob", sent.getString("chatId"));
        // 101 is the id the other tests use for alice (push token, customer record and cache
        // keys), so the message goes out as the signed-in user into the chat the test expects for
        // recipient 102.
        assertEquals("101", sent.getString("ownerId"));
    }

    @Test
    public void shareInMessengerOpensTheContactPicker() throws Exception {
        signIn("alice");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessengerDatabaseUtils.getInstance().shareInMessenger(host, "Look at this");
        // Takes the next intent the host started, or null if there is none; the later tests rely
        // on that null to show that nothing was opened.
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchContactsActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("is_share_option", false));
        assertEquals("Look at this", share.getStringExtra("message_body"));
    }

    @Test
    public void logoutUserDeletesTheTokenSetsOfflineAndClearsTheData() throws Exception {
        signIn("alice");
        // Waiting for the token first means an empty entry after logout shows that it was deleted,
        // not that it never arrived.
        waitFor("the push token", () -> get("stub/state").optJSONObject("pushTokens").has("101"));
        MessengerDatabaseUtils.getInstance().logoutUser(app);
        // Both conditions must hold: the 101 entry in pushTokens is an empty object, and the
        // customer record reports isOnline false, which optBoolean also gives when the field is
        // absent.
        waitFor("the logout on the server", () -> get("stub/state").optJSONObject("pushTokens").optJSONObject("101").length() == 0
                && !get("api/customers/101").optBoolean("isOnline"));
        assertNull(UserPrefs.getCurrentUserId(app));
    }

    @Test
    public void clearLastCacheRefreshesTheCaches() throws Exception {
        signIn("alice");
        // The display name changes on the server first, so the cached "Alice M." awaited below can
        // only come from a fetch made after clearLastCache.
        server("PUT", "api/customers/101", "{\"displayName\":\"Alice M.\"}");
        MessengerDatabaseUtils utils = MessengerDatabaseUtils.getInstance();
        utils.clearLastCache();
        // Each cache key is a cache name followed by alice's id 101. The condition holds only once
        // all four keys hold an object and the user cache carries the new name.
        waitFor("the fresh caches", () -> cached("logged_in_user_cache101", CustomerModel.class) != null
                && "Alice M.".equals(cached("logged_in_user_cache101", CustomerModel.class).getDisplayName())
                && cached("recent_chat_cache101", Conversation.class) != null
                && cached("group_chat_cache101", Conversation.class) != null
                && cached("contacts_cache101", CustomerModel.class) != null);
        // The stored cache date must be today's date as a two-digit day, a two-digit month and a
        // four-digit year, joined by slashes.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()), UserPrefs.getCacheDate(app));
    }

    @Test
    public void updateAppLocaleSwitchesTheResources() throws Exception {
        signIn("alice");
        // updateAppLocale also changes the JVM default locale, so the finally block restores it
        // and later tests don't run in French.
        Locale before = Locale.getDefault();
        try {
            MessengerDatabaseUtils.getInstance().updateAppLocale(Locale.FRENCH);
            assertEquals(Locale.FRENCH, app.getResources().getConfiguration().getLocales().get(0));
            assertEquals(Locale.FRENCH, Locale.getDefault());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void pushDataOpensItsChatFromTheHome() throws Exception {
        signIn("alice");
        // The home activity starts with an empty intent, and the push extras then reach the
        // already running activity as a new intent.
        ActivityController<MessengerActivity> home = Robolectric.buildActivity(MessengerActivity.class, new Intent()).setup();
        Bundle push = new Bundle();
        push.putString("chatId", "chat-alice-bob");
        push.putString("chat_room_title", "Bob Chen");
        // All push values are strings; the chat intent below shows "false" turned into a boolean
        // extra.
        push.putString("isGroup", "false");
        push.putString("isSingleChat", "true");
        home.newIntent(new Intent().putExtras(push));
        Intent chat = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-alice-bob", chat.getStringExtra("chatId"));
        // getBooleanExtra defaults to true here, so the check passes only if isGroup was put as
        // the boolean false.
        assertFalse(chat.getBooleanExtra("isGroup", true));
        // Mapped once: a second call leaves the booleans as they are.
        Bundle again = MessengerDatabaseUtils.getInstance().getPushNotificationData(app, new Bundle(push));
        // The Bundle copy leaves push untouched, and isSingleChat, put as the string "true", must
        // still read as boolean true after the second mapping.
        assertTrue(MessengerDatabaseUtils.getInstance().getPushNotificationData(app, again).getBoolean("isSingleChat"));
    }

    @Test
    public void withoutUserOrTextNothingIsSent() throws Exception {
        // Before signIn there is no user. The send fails with the app's pm_something_went_wrong
        // text, checked without waitFor, the share starts nothing, and clearLastCache leaves no
        // cache date.
        MessengerDatabaseUtils utils = MessengerDatabaseUtils.getInstance();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        utils.sendMessageToUser(host, "102", "hello", callback);
        utils.shareInMessenger(host, "hello");
        utils.clearLastCache();
        assertEquals("[error " + app.getString(R.string.pm_something_went_wrong) + "]", answers.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(UserPrefs.getCacheDate(app));

        signIn("alice");
        // Even when signed in, an empty share text starts nothing.
        utils.shareInMessenger(host, "");
        assertNull(shadowOf(host).getNextStartedActivity());
        int before = get("stub/state").getJSONArray("messages").length();
        // An empty text is not refused: the server gains one message with no body, and its answer
        // joins the earlier error to make two.
        utils.sendMessageToUser(host, "102", "", callback);
        waitFor("the answer", () -> answers.size() == 2);
        assertEquals(before + 1, get("stub/state").getJSONArray("messages").length());
        assertFalse(lastMessage().has("body"));
    }

    /**
     * Returns the most recent message the server holds; optJSONObject gives null for an empty
     * list, since index -1 is out of range.
     */
    private JSONObject lastMessage() {
        JSONArray messages = get("stub/state").optJSONArray("messages");
        return messages.optJSONObject(messages.length() - 1);
    }

    /**
     * Reads the singleton's cache entry for the key; the tests compare it with null while they
     * wait for a refresh to fill it.
     */
    private static <T> T cached(String key, Class<T> type) {
        return MessengerDatabaseUtils.getInstance().getCacheManagerInstance().get(key, type).getCachedObject();
    }

    /**
     * Wraps any failure of server in a RuntimeException, so the waitFor conditions and the other
     * helpers can call it without handling checked exceptions.
     */
    private static JSONObject get(String path) {
        try {
            return server("GET", path, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
