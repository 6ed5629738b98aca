/*
 * Checks the recent chats tab of the home: order and unread counts, live updates from the broker
 * and from server changes, a cached list while loads fail, paging by 30 with a retry footer, and
 * each long-press option. Data is changed through the server or MessengerManager, then the tests
 * poll the fragment's conversations list and the bound rows until the update lands. longPress and
 * pick drive the fragment's optionsDialog by label, confirm presses the positive button of the
 * latest appcompat dialog, and member and blocks read the server state to show that each choice
 * reached it.
 */
package com.elrato.messenger.recentchats;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.model.Conversation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4, J5: the recent chats tab of the messenger home and its long-press options, against the server stand-in. */
public class RecentChatsTest extends AppTestCase {

    /**
     * Set by open or by a test that relaunches the home, then read by the helpers.
     */
    MessengerActivity home;
    RecentConversationListFragment recent;

    @Test
    public void recentChatsListTheChatsAndANewMessageMovesItsChatUp() throws Exception {
        open("alice");
        // A row's texts hold title, last message and unread count; the direct chat starts first
        // with one unread and the trip second with two.
        assertTrue(row(0).containsAll(List.of("Bob Chen", "Did you get the tickets?", "1")));
        assertTrue(row(1).containsAll(List.of("Weekend trip", "Count me in too", "2")));

        server("POST", "api/messages/send", new JSONObject().put("ownerId", "103").put("chatId", "chat-trip")
                .put("body", "Bring snacks").put("id", "m-recent-1").toString());
        // A message from another member raises the trip's unread count from 2 to 3 and moves it to
        // the top.
        waitFor("the trip on top", () -> row(0).contains("Bring snacks"));
        assertTrue(row(0).containsAll(List.of("Weekend trip", "3")));

        recent.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-trip", chat.getStringExtra("chatId"));
        ConversationActivity opened = launch(ConversationActivity.class, chat);
        waitFor("the chat", () -> texts(opened.getWindow().getDecorView()).containsAll(List.of("Weekend trip", "Bring snacks")));
    }

    @Test
    public void typingReadPresenceBlockAndMemberEventsUpdateTheRows() throws Exception {
        open("alice");
        // Published on the signed-in user's typing topic, so the row changes with no server call
        // at all.
        MessengerManager.getInstance(app).publishMessage("users/101/chats/isTyping",
                new JSONObject().put("chatId", "chat-alice-bob").put("userId", "102").put("isTyping", true));
        waitFor("bob typing", () -> row(0).contains("Typing…"));

        server("POST", "api/chats/chat-alice-bob/user/101/markAllAsRead", "{}");
        // Both the model's unread count and the row's badge text must drop from 1.
        waitFor("the read chat", () -> chat(0).getUnreadCount() == 0 && !row(0).contains("1"));

        server("PUT", "api/customers/102", "{\"isOnline\":true}");
        // The online icon is read from the bound row, so the adapter must have rebound it after
        // the model changed.
        waitFor("bob online", () -> chat(0).getCustomer().isOnline() && shown(rowView(0, com.elrato.messenger.R.id.online_icon)));

        server("POST", "api/customers/101/block", "{\"userId\":\"102\"}");
        // Blocking from this side mutes the chat and makes it not fully active.
        waitFor("bob blocked", () -> chat(0).isMuted() && !chat(0).isAllActive());
        server("POST", "api/customers/102/block", "{\"userId\":\"101\"}");
        // Once the other side blocks too, the chat becomes inactive.
        waitFor("alice blocked by bob", () -> chat(0).isInactive());

        server("POST", "api/customers/101/chats/chat-trip/add-chat-members", "{\"members\":[\"104\"]}");
        // Adding a member to the trip updates its member map and moves it to the top.
        waitFor("the trip with dave on top", () -> chat(0).getMembers().containsKey("104") && row(0).contains("Weekend trip"));
    }

    @Test
    public void cachedChatsShowWhileTheLoadFailsAndTheRetryBarLoadsThem() throws Exception {
        open("alice");
        // Finishing the first home before launching another leaves the cached list as the only
        // source while loads fail.
        home.finish();
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":100}");

        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        waitFor("the retry bar", () -> shown(recent.tvRetry));
        // The cached rows show although the load failed, and dataLoaded stays false.
        assertTrue(row(0).containsAll(List.of("Bob Chen", "Did you get the tickets?")));
        assertFalse(recent.dataLoaded);

        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":0}");
        recent.tvRetry.performClick();
        waitFor("the loaded list", () -> recent.dataLoaded && !shown(recent.tvRetry));
        // The direct chat and the trip, with no retry footer.
        assertEquals(2, recent.conversations.size());
    }

    @Test
    public void aUserWithoutChatsSeesTheEmptyMessage() throws Exception {
        signIn("dave");
        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        // No failure is set, so this empty message follows a successful load that returned no
        // chats.
        waitFor("the empty message", () -> shown(recent.noChatErrorView));
        assertEquals("No recent chats yet", recent.tvErrorMessage.getText().toString());
        assertEquals(0, recent.conversations.size());
    }

    @Test
    public void pagesOf30LoadOnScrollAndAFailedPageRetries() throws Exception {
        // 29 new chats plus the two starting chats make 31, one more than a page of 30.
        for (int i = 1; i <= 29; i++) {
            server("POST", "api/chats", new JSONObject().put("ownerId", "101").put("title", "Group " + i)
                    .put("members", new JSONArray().put("102")).toString());
        }
        open("alice");
        assertEquals(30, recent.conversations.size());
        // MessengerApiClient sends a failed request four times.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":4}");

        recent.mRecyclerView.scrollToPosition(29);
        waitFor("the retry footer", () -> "retry_request".equals(last()));
        // A deleted message re-sorts the list while the footer is listed.
        server("POST", "api/customers/101/deleteMessages", "{\"messageIds\":[\"msg-4\"]}");
        waitFor("bob's chat without the message", () -> row(positionOf("Bob Chen")).contains("Bob Chen")
                && !row(positionOf("Bob Chen")).contains("Did you get the tickets?"));
        // The footer must stay last after the re-sort.
        assertEquals("retry_request", last());

        recent.mRecyclerView.scrollToPosition(30);
        idle();
        recent.mRecyclerView.findViewHolderForAdapterPosition(30).itemView.performClick();
        // 31 chats and a chat as the last item mean the footer was replaced by the second page.
        waitFor("the second page", () -> recent.conversations.size() == 31 && last() instanceof Conversation);
        assertFalse(recent.hasMoreData);
        // The page that arrives after the re-sort must not list the direct chat a second time.
        assertEquals(1, positions("Bob Chen"));
    }

    @Test
    public void blockAndUnblockFromTheLongPressMenu() throws Exception {
        open("alice");
        // A direct chat's last option is Block, which becomes Unblock once blocked.
        assertEquals(List.of("Mute conversation", "Clear", "Delete", "Block"), longPress("Bob Chen"));
        pick("Block");
        confirm();
        // The server keeps a block as blocker and blocked ids joined by a bar, and blocking also
        // mutes the chat.
        waitFor("the block", () -> blocks().contains("101|102") && chat(positionOf("Bob Chen")).isMuted());

        assertEquals(List.of("Mute conversation", "Clear", "Delete", "Unblock"), longPress("Bob Chen"));
        pick("Unblock");
        // Unblocking needs no confirmation, so confirm is not called.
        waitFor("the unblock", () -> !blocks().contains("101|102") && chat(positionOf("Bob Chen")).isAllActive());
    }

    @Test
    public void clearAndDeleteEmptyAndDropTheChat() throws Exception {
        open("alice");
        longPress("Weekend trip");
        pick("Clear");
        confirm();
        waitFor("the cleared trip", () -> !row(positionOf("Weekend trip")).contains("Count me in too"));
        // After Clear, no trip message may still list this user among its recipients.
        for (Object m : list(state().getJSONArray("messages"))) {
            if (((JSONObject) m).getString("chatId").equals("chat-trip")) {
                assertFalse(((JSONObject) m).getJSONArray("recipients").toString().contains("\"101\""));
            }
        }

        longPress("Bob Chen");
        pick("Delete");
        confirm();
        waitFor("bob's chat gone", () -> positionOf("Bob Chen") < 0);
        // Delete marks this user's member entry on the server with isDeleted while the row leaves
        // the list.
        assertTrue(member("chat-alice-bob").getBoolean("isDeleted"));
    }

    @Test
    public void unmuteMuteAndLeaveAGroup() throws Exception {
        // Muted on the server before the list loads, so the row starts with the mute icon.
        server("POST", "api/customers/101/chats/chat-trip/update-chat-settings", "{\"settings\":{\"mute\":true}}");
        open("alice");
        assertTrue(shown(rowView(positionOf("Weekend trip"), com.elrato.messenger.R.id.mute)));
        View title = rowView(positionOf("Weekend trip"), com.elrato.messenger.R.id.user_name);
        View mute = rowView(positionOf("Weekend trip"), com.elrato.messenger.R.id.mute);
        // Layout check: the title must have real width and end before the mute icon.
        assertTrue("the title beside the mute icon", title.getWidth() > 0 && title.getRight() <= mute.getLeft());
        assertEquals("Mute", mute.getContentDescription());
        assertEquals(List.of("Unmute conversation", "Clear", "Leave group"), longPress("Weekend trip"));
        pick("Unmute conversation");
        waitFor("the unmuted trip", () -> !shown(rowView(positionOf("Weekend trip"), com.elrato.messenger.R.id.mute)));
        assertFalse(member("chat-trip").getJSONObject("settings").getBoolean("mute"));

        assertEquals(List.of("Mute conversation", "Clear", "Leave group"), longPress("Weekend trip"));
        pick("Mute conversation");
        // Muting marks the conversation as pinned in the model, which is what the wait reads.
        waitFor("the muted trip", () -> chat(positionOf("Weekend trip")).isPinned());
        assertTrue(member("chat-trip").getJSONObject("settings").getBoolean("mute"));

        longPress("Weekend trip");
        pick("Leave group");
        confirm();
        // After leaving, the group stays listed but not fully active, and its options shrink to
        // Clear and Delete.
        waitFor("the left trip", () -> !chat(positionOf("Weekend trip")).isAllActive());
        assertFalse(member("chat-trip").getBoolean("isActive"));
        assertEquals(List.of("Clear", "Delete"), longPress("Weekend trip"));
    }

    /** Long-presses the chat's row and answers the options the dialog lists. */
    List<String> longPress(String title) {
        idle();
        // The row must be bound; an unknown title gives position -1, no holder is found and the
        // click fails.
        recent.mRecyclerView.findViewHolderForAdapterPosition(positionOf(title)).itemView.performLongClick();
        idle();
        List<String> labels = new ArrayList<>();
        // Labels come from the dialog's adapter, in the order the menu shows them.
        for (int i = 0; i < recent.optionsDialog.adapter.getCount(); i++) {
            labels.add(recent.optionsDialog.adapter.getItem(i));
        }
        assertTrue(recent.optionsDialog.dialog.isShowing());
        return labels;
    }

    void pick(String label) {
        ListView options = recent.optionsDialog.listView;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).equals(label)) {
                // performItemClick needs a row view, so one is made from the adapter; the position
                // also serves as the item id.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        idle();
    }

    /** Presses the positive button of the confirmation PermissionHelper shows. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String blocks() {
        try {
            // Returned as JSON text, so callers check membership with contains.
            return state().getJSONArray("blocks").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Alice's member row of a chat on the server. */
    static JSONObject member(String chatId) throws Exception {
        for (Object c : list(state().getJSONArray("chats"))) {
            if (((JSONObject) c).getString("id").equals(chatId)) {
                for (Object m : list(((JSONObject) c).getJSONArray("_membersList"))) {
                    if (((JSONObject) m).getString("userId").equals("101")) {
                        return (JSONObject) m;
                    }
                }
            }
        }
        // Thrown instead of returning null, so a missing member fails the test with the chat id
        // named.
        throw new AssertionError("no member 101 in " + chatId);
    }

    static List<Object> list(JSONArray array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.opt(i));
        }
        return out;
    }

    void open(String user) throws Exception {
        signIn(user);
        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        // Also waits for row 0 to have text, so the first holder is bound before tests read it.
        waitFor("the recent chats", () -> recent.dataLoaded && recent.conversations.size() > 0 && !row(0).isEmpty());
        // The MQTT subscriptions are made by now; let the broker settle them.
        Thread.sleep(300);
        idle();
    }

    Conversation chat(int position) {
        return (Conversation) recent.conversations.get(position);
    }

    Object last() {
        return recent.conversations.get(recent.conversations.size() - 1);
    }

    int positionOf(String title) {
        for (int i = 0; i < recent.conversations.size(); i++) {
            // The instanceof check skips footer markers; -1 when no chat has the title.
            if (recent.conversations.get(i) instanceof Conversation && title.equals(chat(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts chats with this title, catching a chat listed twice.
     */
    int positions(String title) {
        int n = 0;
        for (Object item : recent.conversations) {
            n += item instanceof Conversation && title.equals(((Conversation) item).getTitle()) ? 1 : 0;
        }
        return n;
    }

    View rowView(int position, int id) {
        RecyclerView.ViewHolder holder = recent.mRecyclerView.findViewHolderForAdapterPosition(position);
        // null when the position is not bound, for example when it is off screen.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    /** The texts a row of the list shows. */
    List<String> row(int position) {
        RecyclerView.ViewHolder holder = recent.mRecyclerView.findViewHolderForAdapterPosition(position);
        // An unbound position gives an empty list, so waitFor keeps polling instead of failing.
        return holder == null ? new ArrayList<>() : texts(holder.itemView);
    }
}
