/*
 * Checks the groups tab of the home: tile order as groups are created and messaged, removal only
 * for the member who was removed, paging by 30 with a retry footer, and the retry bar and empty
 * message. Data is changed by posting to the server, then the tests poll the fragment's static
 * items list or the visible tiles until the live update arrives. open signs in, switches the pager
 * to the groups page and waits for the first load; tiles drains the main looper and returns the
 * text of every bound tile in adapter order.
 */
package com.elrato.messenger.groups;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.model.Conversation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the groups tab of the messenger home, against the server stand-in. */
public class GroupsListTest extends AppTestCase {

    /**
     * Set by open, or by a test that needs to act before the first load, and read by the helpers.
     */
    MessengerActivity home;
    GroupsListFragment groups;

    @Test
    public void myGroupsShowANewGroupComesFirstAndATapOpensIt() throws Exception {
        open("alice");
        // This user starts with one group.
        assertEquals(List.of("Weekend trip"), tiles());

        // A group created by another user with this user as member must appear at the top without
        // a reload.
        server("POST", "api/chats", new JSONObject().put("ownerId", "102").put("title", "Book club")
                .put("members", new JSONArray().put("101")).toString());
        waitFor("the new group", () -> tiles().equals(List.of("Book club", "Weekend trip")));

        // With the new group first, position 1 is the older group, which the tap must open.
        groups.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-trip", chat.getStringExtra("chatId"));
        assertTrue(chat.getBooleanExtra("isGroup", false));
        ConversationActivity opened = launch(ConversationActivity.class, chat);
        waitFor("the chat", () -> texts(opened.getWindow().getDecorView()).containsAll(List.of("Weekend trip", "Count me in too")));
    }

    @Test
    public void messagesMoveAGroupUpAndOnlyTheRemovedMemberLosesIt() throws Exception {
        server("POST", "api/chats", new JSONObject().put("ownerId", "102").put("title", "Book club")
                .put("members", new JSONArray().put("101")).toString());
        open("alice");
        assertEquals(List.of("Book club", "Weekend trip"), tiles());

        server("POST", "api/messages/send", new JSONObject().put("ownerId", "102").put("chatId", "chat-trip")
                .put("body", "Leaving at 8").put("id", "m-groups-1").toString());
        // A message in a group moves it ahead of groups with older activity.
        waitFor("the trip first", () -> tiles().equals(List.of("Weekend trip", "Book club")));
        // A direct message, addressed by userId instead of chatId, touches no group, so the order
        // must not change.
        server("POST", "api/messages/send", new JSONObject().put("ownerId", "102").put("userId", "101")
                .put("body", "Just us").put("id", "m-groups-2").toString());

        // Removing a different member keeps the group in this user's list; the new group is
        // awaited so the order check runs after both events are handled.
        server("POST", "api/customers/101/chats/chat-trip/remove-chat-members", "{\"members\":[\"103\"]}");
        server("POST", "api/chats", new JSONObject().put("ownerId", "102").put("title", "Chess")
                .put("members", new JSONArray().put("101")).toString());
        waitFor("the new group", () -> tiles().contains("Chess"));
        assertEquals(List.of("Chess", "Weekend trip", "Book club"), tiles());

        // Now this user is removed by another member, and the group must leave the list.
        server("POST", "api/customers/102/chats/chat-trip/remove-chat-members", "{\"members\":[\"101\"]}");
        waitFor("the trip gone", () -> tiles().equals(List.of("Chess", "Book club")));
    }

    @Test
    public void pagesOf30LoadOnScrollAndAFailedPageRetries() throws Exception {
        // Thirty new groups fill the first page exactly and push the older starting group onto the
        // second page.
        for (int i = 1; i <= 30; i++) {
            server("POST", "api/chats", new JSONObject().put("ownerId", "101").put("title", "Group " + i)
                    .put("members", new JSONArray().put("102")).toString());
        }
        open("alice");
        // A full page of 30 tells the fragment that another page may follow.
        assertEquals(30, GroupsListFragment.items.size());
        // MessengerApiClient sends a failed request four times.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/chats\",\"times\":4}");

        // Scrolling to the end asks for the next page; with every try failing, a retry_request
        // marker is added as the last item.
        groups.mRecyclerView.scrollToPosition(29);
        waitFor("the retry footer", () -> "retry_request".equals(last()));
        groups.mRecyclerView.scrollToPosition(30);
        idle();
        // The footer sits at position 30; tapping it retries the page, and the failure count is
        // spent by now.
        groups.mRecyclerView.findViewHolderForAdapterPosition(30).itemView.performClick();
        // 31 items are the 30 new groups plus the starting group, with no footer left at the end.
        waitFor("the second page", () -> GroupsListFragment.items.size() == 31 && last() instanceof Conversation);
        assertEquals("Weekend trip", ((Conversation) last()).getTitle());
        // A short second page ends paging.
        assertFalse(groups.hasMorePages);
    }

    @Test
    public void aFailedLoadRetriesAndAUserWithoutGroupsSeesTheEmptyMessage() throws Exception {
        // One hundred failures outlast all of the client's tries, so the first load fails.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/104/chats\",\"times\":100}");
        signIn("dave");
        home = launch(MessengerActivity.class, new Intent());
        // Index 2 of the pager is the groups tab, both for the fragment and for the page shown.
        groups = (GroupsListFragment) home.pagerAdapter.getItem(2);
        home.viewPager.setCurrentItem(2);
        waitFor("the retry bar", () -> shown(groups.tvRetry));

        // A count of zero stops the failures for this path, so the retry succeeds.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/104/chats\",\"times\":0}");
        groups.tvRetry.performClick();
        waitFor("the empty message", () -> shown(groups.noChatErrorView) && !shown(groups.tvRetry));
        assertEquals("No groups yet", groups.tvErrorMessage.getText().toString());
    }

    void open(String user) throws Exception {
        signIn(user);
        home = launch(MessengerActivity.class, new Intent());
        groups = (GroupsListFragment) home.pagerAdapter.getItem(2);
        home.viewPager.setCurrentItem(2);
        // Waits for the load flag and at least one bound tile, so callers read a laid-out list.
        waitFor("the groups", () -> groups.dataLoaded && !tiles().isEmpty());
        // The MQTT subscriptions are made by now; let the broker settle them.
        Thread.sleep(300);
        idle();
    }

    /**
     * Reads the static list directly, so it also sees the retry_request marker that no tile text
     * shows.
     */
    Object last() {
        return GroupsListFragment.items.get(GroupsListFragment.items.size() - 1);
    }

    /** The names the group tiles show, in order. */
    List<String> tiles() {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < groups.adapter.getItemCount(); i++) {
            // Only bound holders add text; a position not laid out gives null and is skipped.
            RecyclerView.ViewHolder holder = groups.mRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                out.addAll(texts(holder.itemView));
            }
        }
        return out;
    }
}
