/*
 * Tests the contacts tab of MessengerActivity against the server. open() signs a user in, launches
 * the home, moves the pager to page 1 and waits for ContactsListFragment's first load. Assertions
 * read the fragment's static contactItems list through customers, last and customer. They also
 * read the rows the RecyclerView has bound, through names, online and row, where position 0 may
 * hold a nested RecyclerView showing the online friends. Between steps, server calls add and
 * remove friends, change presence, block users and inject request failures, and waitFor polls
 * until the list reflects each change.
 */
package com.elrato.messenger.contacts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.model.CustomerModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the contacts tab of the messenger home, against the server stand-in. */
public class ContactsListTest extends AppTestCase {

    /**
     * Set by open(), or by the test itself when the first load is expected to fail; all helpers
     * read these two fields.
     */
    MessengerActivity home;
    ContactsListFragment contacts;

    @Before
    public void emptyOnlineRow() {
        // The fragment keeps these in static fields too, which a new process starts without.
        ContactsListFragment.onlineContacts = null;
        ContactsListFragment.onlineHeaderPosition = -1;
    }

    @Test
    public void friendsWithTheOnlineRowAndATapOpensAChat() throws Exception {
        // Bob is online before Alice signs in, so the first load already includes the online row.
        server("PUT", "api/customers/102", "{\"isOnline\":true}");
        open("alice");
        waitFor("the online row", () -> online().equals(List.of("Bob")));
        // names() skips the online row, so only the three friend rows are listed.
        assertEquals(List.of("Bob Chen", "Carol Diaz", "Dave Evans"), names());
        assertEquals(3, contacts.totalItemCount);

        // Tapping a row starts ConversationActivity with the friend's id, 103 for Carol, as
        // destination.
        row("Carol Diaz").performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("103", chat.getStringExtra("destination"));
        ConversationActivity opened = launch(ConversationActivity.class, chat);
        waitFor("the chat", () -> texts(opened.getWindow().getDecorView()).contains("Carol Diaz"));
    }

    @Test
    public void friendPresenceAndBlockEventsUpdateTheList() throws Exception {
        addUser("105", "erin", "Erin Ford");
        open("alice");
        // Friendships added and removed on the server reach the open list without a reload.
        server("POST", "stub/friends", "{\"userId\":\"101\",\"friendId\":\"105\"}");
        waitFor("erin listed", () -> names().contains("Erin Ford"));
        server("DELETE", "stub/friends", "{\"userId\":\"101\",\"friendId\":\"105\"}");
        waitFor("erin gone", () -> !names().contains("Erin Ford"));

        server("PUT", "api/customers/103", "{\"isOnline\":true}");
        server("PUT", "api/customers/104", "{\"isOnline\":true}");
        // Carol (103) came online before Dave (104), yet Dave is listed first: the newest online
        // friend leads the row.
        waitFor("carol and dave online", () -> online().equals(List.of("Dave", "Carol")));
        server("POST", "api/customers/101/block", "{\"userId\":\"104\"}");
        // A blocked friend leaves the online row but stays in the list, marked as blocked by the
        // sender.
        waitFor("dave blocked", () -> online().equals(List.of("Carol")) && customer("Dave Evans").isBlockedBySender());
        server("PUT", "api/customers/103", "{\"isOnline\":false}");
        // Going offline only removes Carol from the online row; all three friends stay listed.
        waitFor("nobody online", () -> online().isEmpty() && names().size() == 3);
    }

    @Test
    public void pagesOf50WithTheTotalCountAndAFailedPageRetries() throws Exception {
        // i runs from 10 to 64, adding 55 friends with ids 210 to 264; with Alice's 3 friends that
        // makes 58.
        for (int i = 10; i < 65; i++) {
            addUser("2" + i, "friend" + i, "Friend " + i);
            server("POST", "stub/friends", "{\"userId\":\"101\",\"friendId\":\"2" + i + "\"}");
        }
        open("alice");
        waitFor("the total", () -> contacts.totalItemCount == 58);
        // The first page holds 50 contacts, while totalItemCount already reports all 58.
        assertEquals(50, customers());
        // MessengerApiClient sends a failed request four times.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/101/friend-list\",\"times\":4}");

        // Scrolling to position 49, the last loaded contact, triggers the next page request that
        // fails.
        contacts.mRecyclerView.scrollToPosition(49);
        waitFor("the retry footer", () -> "retry_request".equals(last()));
        contacts.mRecyclerView.scrollToPosition(50);
        idle();
        // The footer sits at position 50; clicking it retries, the injected failures are spent,
        // and the remaining 8 contacts load, Friend 64 last.
        contacts.mRecyclerView.findViewHolderForAdapterPosition(50).itemView.performClick();
        waitFor("the second page", () -> customers() == 58 && last() instanceof CustomerModel);
        assertEquals("Friend 64", ((CustomerModel) last()).getDisplayName());
    }

    @Test
    public void aFailedLoadRetriesAndAUserWithoutFriendsSeesTheEmptyMessage() throws Exception {
        addUser("105", "erin", "Erin Ford");
        // With 100 failures queued every try fails, so the first load ends on the retry bar;
        // "times" 0 below clears them.
        server("POST", "stub/fail", "{\"path\":\"/api/customers/105/friend-list\",\"times\":100}");
        signIn("erin");
        home = launch(MessengerActivity.class, new Intent());
        contacts = (ContactsListFragment) home.pagerAdapter.getItem(1);
        home.viewPager.setCurrentItem(1);
        waitFor("the retry bar", () -> shown(contacts.tvRetry));

        server("POST", "stub/fail", "{\"path\":\"/api/customers/105/friend-list\",\"times\":0}");
        contacts.tvRetry.performClick();
        waitFor("the empty message", () -> shown(contacts.errorView) && !shown(contacts.tvRetry));
        assertEquals("No contacts yet", contacts.tvErrorMessage.getText().toString());
    }

    void open(String user) throws Exception {
        signIn(user);
        home = launch(MessengerActivity.class, new Intent());
        contacts = (ContactsListFragment) home.pagerAdapter.getItem(1);
        home.viewPager.setCurrentItem(1);
        // isDataLoaded alone is not enough: at least one CustomerModel must be in contactItems.
        waitFor("the contacts", () -> contacts.isDataLoaded && customers() > 0);
        // The MQTT subscriptions are made by now; let the broker settle them.
        Thread.sleep(300);
        idle();
    }

    static void addUser(String id, String name, String displayName) throws Exception {
        server("POST", "stub/users", new JSONObject().put("id", id).put("email", name + "@example.com")
                .put("password", name + "-pass").put("displayName", displayName).put("profileImageUrl", "").toString());
    }

    int customers() {
        int n = 0;
        // contactItems mixes CustomerModel entries with other items, such as the "retry_request"
        // footer, so only the models are counted.
        for (Object item : ContactsListFragment.contactItems) {
            n += item instanceof CustomerModel ? 1 : 0;
        }
        return n;
    }

    Object last() {
        // Throws if contactItems is empty; callers only use it after a load.
        return ContactsListFragment.contactItems.get(ContactsListFragment.contactItems.size() - 1);
    }

    CustomerModel customer(String name) {
        for (Object item : ContactsListFragment.contactItems) {
            if (item instanceof CustomerModel && name.equals(((CustomerModel) item).getDisplayName())) {
                return (CustomerModel) item;
            }
        }
        return null;
    }

    /** The names the contact rows show, top to bottom. */
    List<String> names() {
        // Idling first lets pending adapter updates bind before the rows are read.
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < contacts.contactsAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = contacts.mRecyclerView.findViewHolderForAdapterPosition(i);
            // Holders that are not bound are null and skipped; a holder whose view is a
            // RecyclerView is the online row and is left out.
            if (holder != null && !(holder.itemView instanceof RecyclerView)) {
                out.addAll(texts(holder.itemView));
            }
        }
        return out;
    }

    /** The first names the online-friends row shows; empty without the row. */
    List<String> online() {
        idle();
        // The online row can only be at position 0; any other view there means there is no row.
        RecyclerView.ViewHolder holder = contacts.mRecyclerView.findViewHolderForAdapterPosition(0);
        return holder != null && holder.itemView instanceof RecyclerView ? texts(holder.itemView) : new ArrayList<>();
    }

    View row(String name) {
        // Returns the first bound row whose texts include the name and throws AssertionError when
        // none does.
        for (int i = 0; i < contacts.contactsAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = contacts.mRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(name)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
