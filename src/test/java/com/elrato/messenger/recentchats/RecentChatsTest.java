package com.elrato.messenger.recentchats;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.model.Conversation;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the recent chats tab of the messenger home, against the server stand-in. */
public class RecentChatsTest extends AppTestCase {

    MessengerActivity home;
    RecentConversationListFragment recent;

    @Test
    public void recentChatsListTheChatsAndANewMessageMovesItsChatUp() throws Exception {
        open("alice");
        assertTrue(row(0).containsAll(List.of("Bob Chen", "Did you get the tickets?", "1")));
        assertTrue(row(1).containsAll(List.of("Weekend trip", "Count me in too", "2")));

        server("POST", "api/messages/send", new JSONObject().put("ownerId", "103").put("chatId", "chat-trip")
                .put("body", "Bring snacks").put("id", "m-recent-1").toString());
        waitFor("the trip on top", () -> row(0).contains("Bring snacks"));
        assertTrue(row(0).containsAll(List.of("Weekend trip", "3")));

        recent.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-trip", chat.getStringExtra("chatId"));
        assertTrue(chat.getBooleanExtra("isGroup", false));
    }

    @Test
    public void typingReadPresenceBlockAndMemberEventsUpdateTheRows() throws Exception {
        open("alice");
        MessengerManager.getInstance(app).publishMessage("users/101/chats/isTyping",
                new JSONObject().put("chatId", "chat-alice-bob").put("userId", "102").put("isTyping", true));
        waitFor("bob typing", () -> row(0).contains("Typing…"));

        server("POST", "api/chats/chat-alice-bob/user/101/markAllAsRead", "{}");
        waitFor("the read chat", () -> chat(0).getUnreadCount() == 0 && !row(0).contains("1"));

        server("PUT", "api/customers/102", "{\"isOnline\":true}");
        waitFor("bob online", () -> chat(0).getCustomer().isOnline() && shown(onlineIcon(0)));

        server("POST", "api/customers/101/block", "{\"userId\":\"102\"}");
        waitFor("bob blocked", () -> chat(0).isMuted() && !chat(0).isAllActive());
        server("POST", "api/customers/102/block", "{\"userId\":\"101\"}");
        waitFor("alice blocked by bob", () -> chat(0).isInactive());

        server("POST", "api/customers/101/chats/chat-trip/add-chat-members", "{\"members\":[\"104\"]}");
        waitFor("the trip with dave on top", () -> chat(0).getMembers().containsKey("104") && row(0).contains("Weekend trip"));
    }

    @Test
    public void cachedChatsShowWhileTheLoadFailsAndTheRetryBarLoadsThem() throws Exception {
        open("alice");
        home.finish();
        // MessengerApiClient sends a failed request four times; the recent and the groups tab both fail.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":8}");

        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        waitFor("the retry bar", () -> shown(recent.tvRetry));
        assertTrue(row(0).containsAll(List.of("Bob Chen", "Did you get the tickets?")));
        assertFalse(recent.dataLoaded);

        recent.tvRetry.performClick();
        waitFor("the loaded list", () -> recent.dataLoaded && !shown(recent.tvRetry));
        assertEquals(2, recent.conversations.size());
    }

    @Test
    public void aUserWithoutChatsSeesTheEmptyMessage() throws Exception {
        signIn("dave");
        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        waitFor("the empty message", () -> shown(recent.noChatErrorView));
        assertEquals("No recent chats yet", recent.tvErrorMessage.getText().toString());
        assertEquals(0, recent.conversations.size());
    }

    @Test
    public void pagesOf30LoadOnScrollAndAFailedPageRetries() throws Exception {
        for (int i = 1; i <= 29; i++) {
            server("POST", "api/chats", new JSONObject().put("ownerId", "101").put("title", "Group " + i)
                    .put("members", new org.json.JSONArray().put("102")).toString());
        }
        open("alice");
        assertEquals(30, recent.conversations.size());
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":4}");

        recent.mRecyclerView.scrollToPosition(29);
        waitFor("the retry footer", () -> "retry_request".equals(last()));
        // A live event while the footer is listed still reaches its chat.
        server("PUT", "api/customers/102", "{\"isOnline\":true}");
        waitFor("bob online", () -> chat(positionOf("Bob Chen")).getCustomer().isOnline());

        recent.mRecyclerView.scrollToPosition(30);
        idle();
        recent.mRecyclerView.findViewHolderForAdapterPosition(30).itemView.performClick();
        waitFor("the second page", () -> recent.conversations.size() == 31 && last() instanceof Conversation);
        assertFalse(recent.hasMoreData);
        assertEquals(1, positions("Bob Chen"));
    }

    void open(String user) throws Exception {
        signIn(user);
        home = launch(MessengerActivity.class, new Intent());
        recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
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
            if (recent.conversations.get(i) instanceof Conversation && title.equals(chat(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    int positions(String title) {
        int n = 0;
        for (Object item : recent.conversations) {
            n += item instanceof Conversation && title.equals(((Conversation) item).getTitle()) ? 1 : 0;
        }
        return n;
    }

    View onlineIcon(int position) {
        RecyclerView.ViewHolder holder = recent.mRecyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(com.elrato.messenger.R.id.online_icon);
    }

    /** The texts a row of the list shows, top to bottom. */
    List<String> row(int position) {
        RecyclerView.ViewHolder holder = recent.mRecyclerView.findViewHolderForAdapterPosition(position);
        List<String> out = new ArrayList<>();
        if (holder != null) {
            collect(holder.itemView, out);
        }
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
