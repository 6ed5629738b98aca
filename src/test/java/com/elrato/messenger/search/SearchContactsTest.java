/*
 * Robolectric tests that drive the contact search screen with real taps and editor actions, then
 * check what its list shows and which screen it starts. Each test signs a user in and launches
 * SearchContactsActivity, either directly or from the intent a home-screen tap recorded. Because
 * results arrive asynchronously, each test polls with waitFor until the expected rows exist. The
 * static helpers submit, row and titles are shared with ShareForwardTest. row forces a measure and
 * layout of the RecyclerView before it inspects any child, and titles relies on that step. Server
 * records are changed with server(...) calls, and the test then waits for the open screen to show
 * the change.
 */
package com.elrato.messenger.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.search.presenter.SearchPresenter;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: search contacts and groups from the home screen, open a chat, call from the results. */
public class SearchContactsTest extends AppTestCase {

    @Test
    public void searchBarFindsContactsAndGroupsAndOpensTheirChats() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        home.findViewById(R.id.searchViewLayout).performClick();
        // Under Robolectric the tap on the search bar only records an intent, so launching the
        // recorded intent runs the search screen the way the app would have opened it.
        SearchContactsActivity search = launch(SearchContactsActivity.class, shadowOf(home).getNextStartedActivity());
        // Both a contact and a group must be present before any check. The presenter has separate
        // customer and chat loaders, as the last test shows, and either may finish first.
        waitFor("contacts and groups", () -> row(search, "Dave Evans") != null && row(search, "Weekend trip") != null);

        // Bob comes online: his row shows it.
        assertFalse(shown(row(search, "Bob Chen").findViewById(R.id.online_icon)));
        // Marking customer 102 online on the server with no new search means the open list has to
        // pick up the change by itself.
        server("PUT", "api/customers/102", "{\"isOnline\":true}");
        waitFor("bob's online dot", () -> shown(row(search, "Bob Chen").findViewById(R.id.online_icon)));

        // Of the four names, only Carol Diaz has no "e", which leaves the three titles asserted
        // below in list order.
        submit(search, "e");
        // The row alone could belong to the unfiltered list, so the wait also requires the shimmer
        // placeholder to be GONE, which shows the search has ended.
        waitFor("the results", () -> row(search, "Weekend trip") != null && search.shimmerViewContainer.getVisibility() == View.GONE);
        assertEquals("[Bob Chen, Dave Evans, Weekend trip]", titles(search).toString());
        submit(search, "o");
        // "o" matches Bob Chen and Carol Diaz but not Dave Evans or Weekend trip. The key check
        // requires resultsByQuery to hold an entry for this exact query.
        waitFor("the next results, groups searched too", () -> titles(search).equals(java.util.Arrays.asList("Bob Chen", "Carol Diaz"))
                && SearchContactsActivity.resultsByQuery.containsKey("o"));
        submit(search, "e");
        waitFor("the first results again", () -> row(search, "Dave Evans") != null);

        row(search, "Dave Evans").performClick();
        // Robolectric queues started intents instead of opening them, and getNextStartedActivity
        // pops the one this tap produced.
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // A contact row opens its chat by destination id (Dave Evans is 104), while a group row
        // opens by chatId with isGroup set.
        assertEquals("104", chat.getStringExtra("destination"));
        row(search, "Weekend trip").performClick();
        chat = shadowOf(search).getNextStartedActivity();
        assertEquals("chat-trip", chat.getStringExtra("chatId"));
        assertTrue(chat.getBooleanExtra("isGroup", false));
    }

    @Test
    public void aGroupIsFoundByANameWithAnAmpersand() throws Exception {
        // The group is created before sign-in so the first load already contains it. Its owner is
        // 102 and its only listed member is 101.
        server("POST", "api/chats", "{\"ownerId\":\"102\",\"title\":\"Rock & Roll\",\"members\":[\"101\"]}");
        signIn("alice");
        SearchContactsActivity search = launch(SearchContactsActivity.class, new Intent(app, SearchContactsActivity.class));
        waitFor("contacts and groups", () -> row(search, "Rock & Roll") != null);

        // The query keeps the ampersand, and the wait demands that exactly that one group comes
        // back.
        submit(search, "rock &");
        waitFor("the group found", () -> search.shimmerViewContainer.getVisibility() == View.GONE
                && titles(search).equals(java.util.Arrays.asList("Rock & Roll")));
    }

    @Test
    public void callButtonCallsAContactFromTheResults() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        // The home screen's call button opens the same search screen in a mode that lists contacts
        // only, which the null check for the group row confirms.
        home.findViewById(R.id.call).performClick();
        SearchContactsActivity search = launch(SearchContactsActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor("contacts", () -> row(search, "Carol Diaz") != null);
        assertNull("contacts only", row(search, "Weekend trip"));

        // A call icon tapped right after a search, before the list is laid out again, has no row: nobody is called.
        View video = row(search, "Carol Diaz").findViewById(R.id.status);
        // The text is set and the search fired without idle(), so the old list is still laid out
        // when the stale call icon is clicked.
        search.searchView.searchText.setText("car");
        search.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        video.performClick();
        // No activity started from the application context means no call was placed.
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor("the result", () -> row(search, "Carol Diaz") != null);

        // The view with id mute starts the call; the call type and callee are then read back from
        // UserPrefs.
        row(search, "Carol Diaz").findViewById(R.id.mute).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        VoiceVideoCallModel call = UserPrefs.getVoiceVideoCallModel(app);
        assertEquals("voice", call.getCallType());
        // 103 is the id of the row tapped, Carol Diaz.
        assertEquals("103", call.getCustomer().getId());
    }

    @Test
    public void emptyQueryKeepsTheListAndAFailedSearchEndsTheSpinner() throws Exception {
        signIn("alice");
        SearchContactsActivity search = launch(SearchContactsActivity.class, new Intent(app, SearchContactsActivity.class));
        waitFor("contacts", () -> row(search, "Weekend trip") != null);
        // The adapter is kept so the test can prove an empty query leaves the same instance in
        // place instead of swapping one in.
        RecyclerView.Adapter start = search.recyclerView.getAdapter();

        submit(search, "");
        assertTrue(search.recyclerView.getAdapter() == start);
        // The four rows are Bob Chen, Carol Diaz, Dave Evans and Weekend trip.
        assertEquals(4, titles(search).size());

        // More friends than loaded: the server searches; here it fails.
        ContactsListFragment.totalContactCount = 60;
        SearchPresenter presenter = (SearchPresenter) search.presenter;
        // Both loaders are pointed at a path the server does not answer, so the server-side search
        // fails.
        presenter.customerLoader.apiUrl = presenter.chatLoader.apiUrl = "https://api.messenger.example/gone/";
        search.searchView.searchText.setText("car");
        search.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The check runs right after the editor action, with no idle, so it catches the loading
        // state before the failure arrives.
        assertTrue(shown(search.shimmerViewContainer));
        waitFor("the spinner to end on the no-result notice", () -> !shown(search.shimmerViewContainer) && shown(search.errorView));

        // Clearing the box brings the starting list back.
        search.searchView.searchText.setText("");
        // Clearing the box hides the error at once, with no idle needed, and restores all four
        // rows.
        assertFalse(shown(search.errorView));
        assertEquals(4, titles(search).size());
    }

    /**
     * Taps the search menu item first, then sets the text and fires IME_ACTION_SEARCH as the
     * keyboard's search key would. The final idle lets work posted to the main looper run before
     * the caller asserts.
     */
    static void submit(SearchContactsActivity search, String query) {
        shadowOf(search).clickMenuItem(R.id.action_search);
        search.searchView.searchText.setText(query);
        search.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The shown row with this title, or null. */
    static View row(SearchContactsActivity search, String title) {
        RecyclerView list = search.recyclerView;
        // Each call measures and lays out the list at a fixed 1080x1920 size, so the children
        // reflect the current adapter data. Only rows that fit in that height become children and
        // can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a user_name view are skipped.
            TextView name = list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && name.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static java.util.List<String> titles(SearchContactsActivity search) {
        // The result is discarded; row is called only for its measure and layout.
        row(search, "");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < search.recyclerView.getChildCount(); i++) {
            TextView name = search.recyclerView.getChildAt(i).findViewById(R.id.user_name);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }
}
