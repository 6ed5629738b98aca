/*
 * Drives the conversation screen end to end under Robolectric, against a stub server reached
 * through server(...) and MQTT peers made by peer(...). Each test signs in as Alice, launches
 * MessengerActivity and then reaches ConversationActivity in one of two ways: by tapping a recent
 * chat, or by taking the intent the messenger started. Most tests then wait for the history to
 * load before acting. Checks read both the screen, through texts(...) on RecyclerViews, and the
 * server's state, through stub/state. Because both sides update asynchronously, most checks poll
 * with waitFor instead of asserting right after an action. The home field is shared with the
 * helpers, which set it or read its chat list and started-activity queue.
 */
package com.elrato.messenger.conversation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.SearchContactsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10-J12: Alice opens a chat (from her recent chats, a contact, a push, a group), sends and receives, sees typing
 * and receipts, and acts on selected messages; Bob is the other user, acting through the server and MQTT.
 */
public class ConversationTest extends AppTestCase {

    /**
     * The messenger activity launched by the current test; openFromRecentChats and several tests
     * assign it before anything reads its list or started intents.
     */
    private MessengerActivity home;

    // ---------------------------------------------------------------- J10 open a chat

    @Test
    public void aRecentChatOpensWithItsHeaderHistoryAndUnreadMarker() throws Exception {
        ConversationActivity chat = openFromRecentChats("Bob Chen");

        assertEquals("Bob Chen", chat.tvTitle.getText().toString());
        List<String> rows = texts(chat.messageRecyclerView);
        // indexOf gives -1 when the marker is absent, so the first check requires the marker to
        // exist; the second requires it to sit above Bob's unread message in list order.
        // rows.toString() prints every row on failure.
        assertTrue(rows.toString(), rows.indexOf("New messages") >= 0 && rows.indexOf("New messages") < rows.indexOf("Did you get the tickets?"));
        // Opening read the chat: the server holds Bob's message as read by Alice, and her chat list no longer counts it.
        waitFor("the chat read", () -> recipientStatus("msg-4", "101") == 3);
        // The messenger launched by openFromRecentChats is still alive under the chat, so its list
        // can be read after the chat opened.
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        // texts returns separate strings, so contains("1") matches only a text that is exactly 1,
        // such as an unread badge.
        waitFor("the unread count cleared", () -> !texts(row(chats, "Bob Chen")).contains("1"));
    }

    @Test
    public void aContactOpensTheirChatOrAnEmptyOneThatTheFirstMessageMakes() throws Exception {
        signIn("alice");
        home = launch(MessengerActivity.class, new Intent());
        // The model is built from user 102's profile as the server returns it, and the intent the
        // helper starts is then taken from the messenger's shadow.
        ConversationUtils.startConversationActivity(home, new CustomerModel(server("GET", "api/customers/102", null)));
        ConversationActivity bob = open(shadowOf(home).getNextStartedActivity());
        // Starting from a contact resolves the existing chat with that contact, not a new one.
        assertEquals("chat-alice-bob", bob.chatId);
        assertTrue(texts(bob.messageRecyclerView).contains("Did you get the tickets?"));

        // User 103 has no chat with Alice yet, so this opens an empty conversation.
        ConversationUtils.startConversationActivity(home, new CustomerModel(server("GET", "api/customers/103", null)));
        // This uses launch rather than open, so it does not wait on the history flag; readiness is
        // judged below by the empty-state view and an enabled input.
        ConversationActivity carol = launch(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor("the empty chat", () -> carol.errorView.isShown() && carol.etMessage.isEnabled());
        assertEquals("Carol Diaz", carol.tvTitle.getText().toString());
        type(carol, "Hi Carol");
        carol.ibSendMessage.performClick();
        // chatId stays empty until the first send creates the chat on the server.
        waitFor("the new chat", () -> !carol.chatId.isEmpty());
        assertEquals(carol.chatId, serverMessageWithBody("Hi Carol").getString("chatId"));
        // The new chat's first message is recorded for Carol with status 1, which is sent but not
        // read.
        assertEquals(1, recipientStatus(serverMessageWithBody("Hi Carol").getString("id"), "103"));
    }

    @Test
    public void aPushOpensItsChatByIdAlone() throws Exception {
        signIn("alice");
        // The extras name the chat only by id, type and title, with no customer model, as a push
        // payload would.
        Intent push = new Intent().putExtra("chatId", "chat-alice-bob").putExtra("isSingleChat", true).putExtra("isGroup", false)
                .putExtra("chat_room_title", "Bob Chen");
        home = launch(MessengerActivity.class, push);
        ConversationActivity chat = open(shadowOf(home).getNextStartedActivity());
        // Both the header text and an enabled input are needed, since the title may be filled from
        // the extra before loading finishes.
        waitFor("the header", () -> chat.tvTitle.getText().toString().equals("Bob Chen") && chat.etMessage.isEnabled());
        assertTrue(texts(chat.messageRecyclerView).contains("Did you get the tickets?"));
    }

    @Test
    public void aChatClosedWithoutBackLeavesTheConnection() throws Exception {
        signIn("alice");
        home = launch(MessengerActivity.class, new Intent().putExtra("chatId", "chat-alice-bob").putExtra("isSingleChat", true));
        // An ActivityController lets the test drive the lifecycle itself; setup runs create, start
        // and resume.
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Lets any work the chat posted while starting run before it is torn down.
        idle();
        // The chat is paused, stopped and destroyed without onBackPressed, as when the system
        // closes it.
        chat.pause().stop().destroy();
        // After destroy, the activity must be in neither listener list of the MessengerManager
        // singleton.
        assertFalse(MessengerManager.instance.messageListeners.contains(chat.get()));
        assertFalse(MessengerManager.instance.connectionListeners.contains(chat.get()));
    }

    @Test
    public void olderMessagesLoadTwentyAtATimeWhenScrollingUp() throws Exception {
        // Alice has read Bob's first 25 messages and not his last 2, so the unread marker is on the first page.
        for (int i = 1; i <= 24; i++) {
            // Together with the fixture's msg-4, these 24 messages make the 25 that Alice reads
            // before the last two arrive.
            bobSends("chat-alice-bob", "page-" + i, "page " + i);
        }
        // Marks everything so far as read by user 101, so only page-25 and page-26 stay unread.
        server("POST", "api/chats/chat-alice-bob/user/101/markAllAsRead", "{}");
        bobSends("chat-alice-bob", "page-25", "page 25");
        bobSends("chat-alice-bob", "page-26", "page 26");
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        // The first page holds the newest 20, page-7 through page-26, so the last id is page-26
        // and the unread marker before page-25 falls inside it.
        assertEquals(20, realMessages(chat).size());
        assertEquals("page-26", realMessages(chat).get(19));
        assertTrue(texts(chat.messageRecyclerView).contains("New messages"));

        RecyclerView list = chat.messageRecyclerView;
        // Scrolls up at most 20 times and stops as soon as the list grows past 20; each step runs
        // the looper and sleeps so the background page load can land.
        for (int i = 0; i < 20 && realMessages(chat).size() == 20; i++) {
            list.scrollBy(0, -400);
            idle();
            Thread.sleep(100);
        }
        waitFor("the older page", () -> realMessages(chat).size() > 20);
        // The full list is msg-4 then page-1 to page-26, 27 in all. Index 6 is page-6, so the
        // second page added the remaining 7 in order ahead of the first.
        assertEquals("msg-4", realMessages(chat).get(0));
        assertEquals("page-6", realMessages(chat).get(6));
        assertEquals(27, realMessages(chat).size());
    }

    @Test
    public void theCachedHistoryShowsFirstAndStaysWhenTheServerFails() throws Exception {
        // The first opening loads the history from the server and fills the local cache.
        ConversationActivity first = openFromRecentChats("Bob Chen");
        first.onBackPressed();
        // Tells the stub to fail requests to the chat's messages path, with a count of 5, so the
        // reopened chat can only show what it cached.
        server("POST", "stub/fail", new JSONObject().put("path", "/api/chats/chat-alice-bob/messages").put("times", 5).toString());

        // Reopening with the first intent targets the same chat.
        ConversationActivity again = launch(ConversationActivity.class, first.getIntent());
        waitFor("the cached history", () -> texts(again.messageRecyclerView).contains("Did you get the tickets?"));
        waitFor("the retry bar", () -> again.tvRetry.isShown());
        // No row may carry the date that time 0 formats to; such a row would come from a message
        // without a timestamp.
        assertFalse(texts(again.messageRecyclerView).contains(CallTimeFormatter.formatDate(0)));
    }

    // ---------------------------------------------------------------- J11 send and receive

    @Test
    public void aSentMessageReachesBobAndHisReplyAndReadTickShowLive() throws Exception {
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        // A peer connected as user 102 on his messages topic; each heard entry keeps the payload
        // text at index 1.
        Peer bob = peer("102", "users/102/chats/messages");
        type(chat, "Yes, two of them");
        chat.ibSendMessage.performClick();
        waitFor("the message on the server", () -> serverMessageWithBody("Yes, two of them") != null);
        String id = serverMessageWithBody("Yes, two of them").getString("id");
        // The server records the new message as sent (1) to Bob, not yet read.
        assertEquals(1, recipientStatus(id, "102"));
        // A successful send clears the input.
        assertEquals("", chat.etMessage.getText().toString());
        waitFor("the message at Bob's", () -> bob.heard.stream().anyMatch(m -> m[1].contains("Yes, two of them")));

        // Bob's app sends as Alice's does: to the server and to each member, with no time.
        JSONObject reply = new JSONObject().put("id", "m-reply").put("chatId", "chat-alice-bob").put("ownerId", "102")
                .put("body", "Great, see you there").put("attachmentType", "text").put("owner", new JSONObject().put("id", "102"));
        // Alice's app gets the reply on the users/101 topic; the server and Bob's own topic get
        // the same copy.
        for (String topic : new String[]{"users/server/chat/messages", "users/101/chats/messages", "users/102/chats/messages"}) {
            bob.say(topic, reply);
        }
        waitFor("Bob's reply on screen", () -> texts(chat.messageRecyclerView).contains("Great, see you there"));
        // The pause and idle give late or duplicate deliveries time to arrive before the copies
        // are counted.
        Thread.sleep(500);
        idle();
        assertEquals("one copy at Bob's", 1, bob.heard.stream().filter(m -> m[1].contains("Yes, two of them")).count());
        // The reply came over three topics but must be listed once.
        assertEquals("one copy at Alice's", 1, chat.messages.stream().filter(m -> "m-reply".equals(m.getId())).count());
        // The reply carried no time, so the test expects today's date on it; the lookup builds a
        // ChatMessage from the id alone.
        assertTrue(android.text.format.DateUtils.isToday(chat.messages.get(chat.messages.indexOf(new ChatMessage("m-reply"))).getTimestamp()));
        // Showing Bob's reply in the open chat marks it read (3) for Alice on the server.
        waitFor("Bob's reply read", () -> recipientStatus("m-reply", "101") == 3);

        server("POST", "api/chats/chat-alice-bob/user/102/markAllAsRead", "{}");
        // Bob's mark-all-read reaches Alice live, and her message's tick becomes 3 without
        // reopening.
        waitFor("the read tick", () -> chat.messages.get(chat.messages.indexOf(new ChatMessage(id))).getMessageStatus() == 3);
    }

    @Test
    public void aQuotedReplyCarriesTheQuotedMessage() throws Exception {
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        RecyclerView list = chat.messageRecyclerView;
        // The long press starts selection mode on Bob's message.
        longPress(list, row(list, "Did you get the tickets?"));
        // Quoting opens the quote bar, titled with the quoted sender's name.
        menuItem(chat, R.id.action_quote);
        assertTrue(chat.rlQuoteView.isShown());
        assertEquals("Bob Chen", chat.tvQuoteTitle.getText().toString());

        type(chat, "Yes, two");
        chat.ibSendMessage.performClick();
        waitFor("the reply on the server", () -> serverMessageWithBody("Yes, two") != null);
        JSONObject sent = serverMessageWithBody("Yes, two");
        // The reply links to the quoted message by id and also carries its body.
        assertEquals("msg-4", sent.getString("parentMsgId"));
        assertEquals("Did you get the tickets?", sent.getJSONObject("quotedMessage").getString("body"));
        // Sending clears the quote bar so the next message is not quoted.
        assertFalse(chat.rlQuoteView.isShown());
        waitFor("the quote in the row", () -> texts(row(list, "Yes, two")).contains("Did you get the tickets?"));
    }

    @Test
    public void aGroupMessageMentionsAMemberPickedFromTheSuggestions() throws Exception {
        ConversationActivity chat = openFromRecentChats("Weekend trip");
        // The subtitle shows the member count once the group's details have loaded.
        waitFor("the header", () -> chat.tvSubTitle.getText().toString().equals("3 members"));
        assertEquals("Weekend trip", chat.tvTitle.getText().toString());

        // A partial name after @ opens the member suggestions.
        type(chat, "Thanks @Bo");
        waitFor("the suggestions", () -> chat.memberSuggestionRecyclerView.isShown());
        // Only Bob's name matches the prefix Bo.
        assertEquals(List.of("Bob Chen"), texts(chat.memberSuggestionRecyclerView));
        chat.memberSuggestionRecyclerView.getChildAt(0).performClick();
        // Picking a suggestion replaces @Bo with the full name and a trailing space, leaving the
        // cursor after it.
        assertEquals("Thanks Bob Chen ", chat.etMessage.getText().toString());
        // type inserts at the cursor, so the text lands after the picked name.
        type(chat, "for driving");
        chat.ibSendMessage.performClick();

        // On the server the mention becomes a %s placeholder in the body.
        waitFor("the message on the server", () -> serverMessageWithBody("Thanks %s for driving") != null);
        JSONObject tag = serverMessageWithBody("Thanks %s for driving").getJSONArray("tags").getJSONObject(0);
        assertEquals("102", tag.getString("userId"));
        // wordCount is 2 because the inserted name, Bob Chen, has two words.
        assertEquals(2, tag.getInt("wordCount"));
        // On screen the placeholder is filled back with the member's name.
        waitFor("the mention in the row", () -> texts(chat.messageRecyclerView).contains("Thanks Bob Chen for driving"));
    }

    @Test
    public void typingShowsOnBothSides() throws Exception {
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        Peer bob = peer("102", "chats/chat-alice-bob/isTyping");

        type(chat, "H");
        // The first keystroke publishes isTyping true on the chat's typing topic.
        waitFor("Alice typing, at Bob's", () -> bob.heard.stream().anyMatch(m -> m[1].contains("\"isTyping\":true")));
        // The app checks the stop against the wall clock, and its timer runs on the main looper.
        Thread.sleep(3000);
        // Advances the main looper's clock as well, so the app's stop timer fires; the real sleep
        // covers its wall-clock check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("Alice stopped, at Bob's", () -> bob.heard.stream().anyMatch(m -> m[1].contains("\"isTyping\":false")));

        bob.say("chats/chat-alice-bob/isTyping", new JSONObject().put("chatId", "chat-alice-bob").put("userId", "102").put("isTyping", true));
        // Bob's typing event adds a Typing… row to Alice's list, and his stop event removes it.
        waitFor("Bob typing, at Alice's", () -> texts(chat.messageRecyclerView).contains("Typing\u2026"));
        bob.say("chats/chat-alice-bob/isTyping", new JSONObject().put("chatId", "chat-alice-bob").put("userId", "102").put("isTyping", false));
        waitFor("Bob stopped, at Alice's", () -> !texts(chat.messageRecyclerView).contains("Typing\u2026"));
    }

    @Test
    public void aServerMessageGivesItsTickReadStateQuoteAndMentions() throws Exception {
        signIn("alice");
        // Members keyed by user id; the parser uses them to fill mentions and the sender.
        Map<String, CustomerModel> members = new HashMap<>();
        members.put("102", new CustomerModel(server("GET", "api/customers/102", null)));
        members.put("103", new CustomerModel(server("GET", "api/customers/103", null)));
        // The body has two %s placeholders and an HTML entity; the tags give the order in which
        // members fill the placeholders and how many words of each name to use.
        JSONObject json = new JSONObject().put("id", "m-1").put("chatId", "chat-trip").put("ownerId", "101").put("status", "success")
                .put("body", "Thanks %s and %s &amp; co").put("attachmentType", "text")
                .put("recipients", new JSONArray().put(recipient("101", 3)).put(recipient("102", 3)).put(recipient("103", 1)))
                .put("tags", new JSONArray().put(new JSONObject().put("userId", "102").put("wordCount", 1).put("order", 1))
                        .put(new JSONObject().put("userId", "103").put("wordCount", 2).put("order", 2)))
                .put("quotedMessage", new JSONObject().put("id", "q-1").put("ownerId", "102").put("body", "Who drives?")
                        .put("owner", new JSONObject().put("id", "102").put("displayName", "Bob Chen")));
        // ownerId 101 is Alice, so this is her own message.
        ChatMessage mine = new ChatMessage(json, members);
        // Alice's own message is read by her; its tick is the lowest of the others'.
        assertTrue(mine.isRead());
        // Bob has read it (3) but Carol has only been sent it (1), so the tick is min(3, 1) = 1.
        assertEquals(1, mine.getMessageStatus());
        // Tag 1 takes one word of Bob Chen and tag 2 takes both words of Carol Diaz, and &amp;
        // decodes to &.
        assertEquals("Thanks Bob and Carol Diaz & co", mine.getBody());
        // Thanks plus its space is 7 characters, so Bob spans 7 up to an exclusive end of 10.
        assertEquals(7, mine.getMentions().get("102").getInt("start"));
        assertEquals(10, mine.getMentions().get("102").getInt("end"));
        // Thanks Bob and with its spaces is 7 + 3 + 5 = 15 characters, so Carol's mention starts
        // at 15.
        assertEquals(15, mine.getMentions().get("103").getInt("start"));
        // The quote's title comes from the quoted owner's display name and its text from the
        // quoted body.
        assertEquals("Bob Chen", mine.getQuoteTitle());
        assertEquals("Who drives?", mine.getQuoteText());

        // The same JSON is reused as a message from Bob that failed, without mentions.
        json.put("ownerId", "102").put("status", "failed").remove("tags");
        // Alice's own recipient entry has status 1, so the message is unread for her.
        json.put("recipients", new JSONArray().put(recipient("101", 1)).put(recipient("102", 3)));
        ChatMessage bobs = new ChatMessage(json, members);
        assertFalse(bobs.isRead());
        assertTrue(bobs.isFailed());
        // The sender is resolved from the members map by ownerId.
        assertEquals("Bob Chen", bobs.getSender().getDisplayName());
    }

    // ---------------------------------------------------------------- J12 act on messages

    @Test
    public void selectedMessagesAreCopiedForwardedAndDeleted() throws Exception {
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        RecyclerView list = chat.messageRecyclerView;
        longPress(list, row(list, "Did you get the tickets?"));
        // The action mode title is the number of selected messages.
        assertEquals("1", chat.actionMode.getTitle().toString());
        menuItem(chat, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Did you get the tickets?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying ends selection mode and clears the reference.
        assertNull(chat.actionMode);

        longPress(list, row(list, "Did you get the tickets?"));
        menuItem(chat, R.id.action_forward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(SearchContactsActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("is_share_option", false));
        // The selected ids are passed to the contact picker as a JSON array, with the share flag
        // set.
        assertEquals("[\"msg-4\"]", forward.getStringExtra("forward_messages"));

        // Forwarding left the selection open, so delete acts on the same message.
        menuItem(chat, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the message gone", () -> !texts(list).contains("Did you get the tickets?"));
        // Deleting removes Alice's recipient entry (-1) but leaves Bob's read state (3), so the
        // message is gone only for her.
        assertEquals(-1, recipientStatus("msg-4", "101"));
        assertEquals(3, recipientStatus("msg-4", "102"));
    }

    @Test
    public void aFailedSendShowsRetryAndSendsAgain() throws Exception {
        // A file under external storage that the audio picker result will name below.
        File clip = new File(Environment.getExternalStorageDirectory(), "Music/clip.mp3");
        clip.getParentFile().mkdirs();
        // Writes a few bytes so the file exists and is not empty.
        Files.write(clip.toPath(), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        // Granting storage permission lets the app read the picked file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationActivity chat = openFromRecentChats("Bob Chen");
        // The app's client sends a failed request three more times before it gives up.
        server("POST", "stub/fail", new JSONObject().put("path", "/api/messages/send").put("times", 4).toString());

        // The attachment button opens the persistent bottom sheet with the attachment options.
        chat.findViewById(R.id.attachmentButton).performClick();
        idle();
        RecyclerView options = chat.persistentBottomSheet.findViewById(R.id.recycler_view);
        // The Audio option starts an activity for a result, which the test answers itself.
        row(options, "Audio").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Returns RESULT_OK with the file's path under audio_result, as the picker would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("audio_result", clip.getPath()));
        // After every attempt fails, the last message is marked failed and its row shows the icon
        // text that the next line looks for.
        waitFor("the failed clip", () -> chat.messages.get(chat.messages.size() - 1).isFailed()
                && texts(chat.messageRecyclerView).contains("\uF01E"));
        // The row's play icon doubles as the retry button while the message is failed.
        TextView retry = row(chat.messageRecyclerView, "\uF01E").findViewById(R.id.playButtonIcon);

        // The stub's four failures are used up by now, so this resend reaches the server.
        retry.performClick();
        waitFor("the clip on the server", () -> {
            List<JSONObject> all = serverMessages();
            return all.get(all.size() - 1).optString("attachmentType").equals("audio");
        });
        // The same message entry clears its failed state rather than a new one being added.
        waitFor("the clip sent", () -> !chat.messages.get(chat.messages.size() - 1).isFailed());
    }

    // ---------------------------------------------------------------- helpers

    /** Alice signs in, opens the messenger and taps the recent chat with this title. */
    private ConversationActivity openFromRecentChats(String title) throws Exception {
        signIn("alice");
        home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        // The list fills asynchronously after launch, so the row must appear before it is tapped.
        waitFor("the recent chats", () -> texts(chats).contains(title));
        // Taps each visible row whose texts include the title.
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (texts(chats.getChildAt(i)).contains(title)) {
                chats.getChildAt(i).performClick();
            }
        }
        // open waits for the history before the test acts.
        return open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Launches the chat from the given intent and blocks until isHistoryLoaded is set; tests that
     * expect an empty chat call launch directly instead.
     */
    private ConversationActivity open(Intent intent) {
        ConversationActivity chat = launch(ConversationActivity.class, intent);
        waitFor("the history", () -> chat.isHistoryLoaded);
        return chat;
    }

    private static JSONObject recipient(String userId, int status) throws Exception {
        // One entry of a message's recipients array, in the server's JSON shape that ChatMessage
        // parses.
        return new JSONObject().put("recipientId", userId).put("messageStatus", status);
    }

    /** Typing into the message field, at the cursor. */
    private static void type(ConversationActivity chat, String text) {
        // Inserting into the Editable fires the field's text watchers, as a keystroke would; idle
        // then runs the work they post.
        chat.etMessage.getText().insert(chat.etMessage.getSelectionStart(), text);
        idle();
    }

    /** A tap on an item of the selection's action bar. */
    private static void menuItem(ConversationActivity chat, int id) {
        // Calls the action mode callback with the menu item directly instead of touching the
        // action bar.
        chat.actionModeCallback.onActionItemClicked(chat.actionMode, chat.actionMenu.findItem(id));
        idle();
    }

    /** The ids of the messages the screen lists, without its placeholder, marker and typing rows. */
    private static List<String> realMessages(ConversationActivity chat) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : chat.messages) {
            // Keeps only entries with a non-negative list index and an id that are not the typing
            // indicator; the order follows chat.messages.
            if (m.getListIndex() >= 0 && m.getId() != null && !m.isTypingIndicator()) {
                out.add(m.getId());
            }
        }
        return out;
    }

    /** Bob sends a text to the chat through the server's REST API. */
    private static void bobSends(String chatId, String id, String body) throws Exception {
        // Sends as owner 102 with a chosen id, so tests can later find the message by it.
        server("POST", "api/messages/send", new JSONObject().put("ownerId", "102").put("chatId", chatId).put("id", id).put("body", body).toString());
    }

    /** The messages the server holds, oldest first. */
    private static List<JSONObject> serverMessages() {
        try {
            // stub/state returns the server's stored messages.
            JSONArray all = server("GET", "stub/state", null).getJSONArray("messages");
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                out.add(all.getJSONObject(i));
            }
            return out;
        } catch (Exception e) {
            // Wraps failures unchecked so callers need not handle checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first server message with this id, or null when none has it.
     */
    private static JSONObject serverMessage(String id) {
        for (JSONObject m : serverMessages()) {
            if (m.optString("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** The last message the server holds whose body is this text. */
    private static JSONObject serverMessageWithBody(String body) {
        // Keeps the last match, so when a body was sent more than once the newest copy is
        // returned.
        JSONObject found = null;
        for (JSONObject m : serverMessages()) {
            if (m.optString("body").equals(body)) {
                found = m;
            }
        }
        return found;
    }

    /** A recipient's tick on a message the server holds: 1 sent, 3 read; -1 if the recipient has none. */
    private static int recipientStatus(String messageId, String userId) {
        JSONObject m = serverMessage(messageId);
        // A message the server does not hold counts as having no recipients, which gives -1.
        JSONArray recipients = m == null ? new JSONArray() : m.optJSONArray("recipients");
        for (int i = 0; i < recipients.length(); i++) {
            if (recipients.optJSONObject(i).optString("recipientId").equals(userId)) {
                return recipients.optJSONObject(i).optInt("messageStatus");
            }
        }
        return -1;
    }

    /** The list row that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Searches only the rows currently attached to the list, so an off-screen row is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every visible row's texts.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** A finger held on the row until the long press fires. */
    private static void longPress(RecyclerView list, View row) {
        // getX and getY are relative to the list, so this is the row's centre in the list's own
        // coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper a full second, past the long-press timeout, so the pending
        // long-press fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The up event reuses the down time so it ends the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
