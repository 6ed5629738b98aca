/*
 * Tests the calls tab of the messenger home against the server's seeded call data: the order and
 * labels of recent calls, clearing the missed-call badge, a live update over MQTT, deleting a log
 * from the long-press menu, and a retry after failed loads. The history screen for one contact is
 * tested as well, with its mark-as-read event and its call and message buttons. Private helpers
 * open the tab and wait for its rows, find a row by the name it shows, and read the signed-in
 * user's member entry in a call thread from the server's state.
 */
package com.elrato.messenger.calls;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.voiceVideoCall.CallHistoryActivity;
import com.elrato.messenger.voiceVideoCall.CallListFragment;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the calls tab with the recent calls, the missed-call badge, deleting a log, and the history with one contact. */
public class CallsTabTest extends CallTestCase {

    @Test
    public void callsTabShowsRecentCallsClearsTheMissedBadgeAndTakesLiveUpdates() throws Exception {
        String me = signInAndListen("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        // The bottom bar's texts in order include the badge count "1" just before the Calls label,
        // so this waits until the one unread missed call is counted.
        waitFor("the missed-call badge", () -> texts(home.mBottomNavigationView).equals(List.of("Recent", "Contacts", "Groups", "1", "Calls")));
        CallListFragment calls = openCallsTab(home);
        List<String> rows = texts(calls.mRecyclerView);
        // User 103's row must come above user 102's row.
        assertTrue(rows.toString(), rows.indexOf("Carol Diaz") < rows.indexOf("Bob Chen"));
        // Two texts after the name comes the row's duration or status, e.g. "01:05" for 103 and
        // "Missed" for 102.
        assertEquals("01:05", rows.get(rows.indexOf("Carol Diaz") + 2));
        assertEquals("Missed", rows.get(rows.indexOf("Bob Chen") + 2));
        // Opening the tab must bring the server's newMissedCount for the thread with 102 to zero
        // and remove the badge.
        waitFor("the calls marked read", () -> missed(me, "102") == 0 && !texts(home.mBottomNavigationView).contains("1"));

        // The call service reports a call that bob made and alice missed.
        peer(me).say("users/" + me + "/call/update", new JSONObject().put("callId", "call-9").put("createdAt", CommonUtils.getIsoTimestamp())
                .put("type", "video").put("state", "3").put("duration", 0).put("userId", "102"));
        // Position 1 among the list's texts, so 102's row now comes first.
        waitFor("bob's row on top", () -> texts(calls.mRecyclerView).indexOf("Bob Chen") == 1);
    }

    @Test
    public void longPressOnACallLogDeletesIt() throws Exception {
        String me = signInAndListen("alice");
        CallListFragment calls = openCallsTab(launch(MessengerActivity.class, new Intent()));
        row(calls, "Bob Chen").performLongClick();
        // The long press opens the fragment's options dialog, whose first item must be Delete.
        ListView options = calls.optionsDialog.listView;
        assertEquals("Delete", options.getAdapter().getItem(0));
        // Clicking item 0 asks for confirmation, and the positive button of the latest dialog
        // confirms it.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("bob's row gone", () -> !texts(calls.mRecyclerView).contains("Bob Chen"));
        // The server keeps the user's member entry in the thread and flags it as deleted; the
        // other contact's row stays.
        assertTrue(member(me, "102").getBoolean("isDeleted"));
        assertTrue(texts(calls.mRecyclerView).contains("Carol Diaz"));
    }

    @Test
    public void historyWithOneContactShowsItsCallsMarksThemReadAndCallsOrMessagesBack() throws Exception {
        String me = signInAndListen("alice");
        // A peer connected as the same user, listening on the mark-as-read topic.
        Peer phone = peer(me, "users/" + me + "/call/markAsRead");
        CallListFragment calls = openCallsTab(launch(MessengerActivity.class, new Intent()));
        row(calls, "Bob Chen").performClick();
        // The click only queues the intent; the history screen is built from it below.
        Intent opened = shadowOf(calls.getActivity()).getNextStartedActivity();
        assertEquals(CallHistoryActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<CallHistoryActivity> screen = Robolectric.buildActivity(CallHistoryActivity.class, opened).setup();
        CallHistoryActivity history = screen.get();
        idle();
        assertEquals("Bob Chen", history.tvTitle.getText().toString());
        List<String> rows = texts(history.mRecyclerView);
        assertTrue(rows.toString(), rows.contains("Missed"));
        // The published callId is the thread id that member() reads from the server for users 101
        // and 102.
        String thread = phone.await("users/" + me + "/call/markAsRead").getString("callId");
        assertEquals(member(me, "102").getString("threadId"), thread);

        history.ivMessage.performClick();
        Intent chat = shadowOf(history).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        idle();
        // The call screen's intent is read from the application's queue, unlike the chat's, which
        // was read from the history activity's.
        history.ivVoiceCall.performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Closed other than by back, the screen leaves the messenger's listeners.
        history.finish();
        // Driven to destroy by hand, so no back press reaches the screen.
        screen.pause().stop().destroy();
        assertFalse(MessengerManager.instance.messageListeners.contains(history));
        assertFalse(MessengerManager.instance.connectionListeners.contains(history));
    }

    @Test
    public void failedLoadOffersARetryThatLoadsTheCalls() throws Exception {
        signInAndListen("alice");
        // Each load is tried four times by the client and four times by the calls API: the first load fails.
        server("POST", "stub/fail", new JSONObject().put("path", "/v1/recentCalls").put("times", 16).toString());
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        // Page 3 is the calls tab; the fragment is taken from the pager so its retry view can be
        // checked once the tab is selected.
        CallListFragment calls = (CallListFragment) home.pagerAdapter.getItem(3);
        home.mBottomNavigationView.selectTab(3);
        waitFor("the retry banner", () -> shown(calls.tvRetry) && calls.tvRetry.getText().toString().equals("No connection. Tap to retry"));
        assertTrue(calls.items.isEmpty());

        calls.tvRetry.performClick();
        // The tap reloads after all 16 planned failures are used up, so the load succeeds and the
        // banner goes away.
        waitFor("the recent calls", () -> texts(calls.mRecyclerView).contains("Bob Chen") && !shown(calls.tvRetry));
    }

    private static CallListFragment openCallsTab(MessengerActivity home) {
        CallListFragment calls = (CallListFragment) home.pagerAdapter.getItem(3);
        home.mBottomNavigationView.selectTab(3);
        // Waits until both seeded rows are shown.
        waitFor("the recent calls", () -> texts(calls.mRecyclerView).containsAll(List.of("Carol Diaz", "Bob Chen")));
        return calls;
    }

    private static View row(CallListFragment calls, String name) {
        // Only attached children are searched, so the row must be on screen; the first child
        // showing the name wins.
        for (int i = 0; i < calls.mRecyclerView.getChildCount(); i++) {
            if (texts(calls.mRecyclerView.getChildAt(i)).contains(name)) {
                return calls.mRecyclerView.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The server's row for the user in the call thread with the other user, with the thread's id added. */
    private static JSONObject member(String user, String other) throws Exception {
        // A thread matches when one member has the user's id and any member has the other user's
        // id; the first match is returned. Each state() call parses a fresh object, so put only
        // changes this copy.
        JSONArray threads = state().getJSONArray("callThreads");
        for (int i = 0; i < threads.length(); i++) {
            JSONObject mine = null;
            boolean withOther = false;
            JSONArray members = threads.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                String id = members.getJSONObject(j).getString("userId");
                mine = id.equals(user) ? members.getJSONObject(j) : mine;
                withOther |= id.equals(other);
            }
            if (mine != null && withOther) {
                return mine.put("threadId", threads.getJSONObject(i).getString("id"));
            }
        }
        throw new AssertionError("no call thread of " + user + " with " + other);
    }

    private static int missed(String user, String other) {
        try {
            // Wraps checked exceptions so the method can be called inside waitFor lambdas; if no
            // matching thread exists, it throws AssertionError.
            return member(user, other).getInt("newMissedCount");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
