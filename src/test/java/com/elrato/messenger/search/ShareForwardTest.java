/*
 * Robolectric tests of the share and forward flows, which both end on SearchContactsActivity in a
 * selection mode. Tapping rows collects targets into selectedAdapter, and ivSentIcon sends to them
 * and finishes the screen. Each test then reads the messages the server recorded and, for
 * delivery, signs the recipient in on the same device and waits for the text in their recent
 * chats. The tests reuse row, titles and submit from SearchContactsTest and poll with waitFor,
 * because loads, sends and pushes are asynchronous.
 */
package com.elrato.messenger.search;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.recentchats.RecentConversationListFragment;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;
import com.garlavia.mobiapp.classes.core.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elrato.messenger.search.SearchContactsTest.row;
import static com.elrato.messenger.search.SearchContactsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: share text and forward messages to chosen contacts and groups. */
public class ShareForwardTest extends AppTestCase {

    @Test
    public void sharedTextReachesAContactAndAGroup() throws Exception {
        // The host shares from its own screen once the user is in.
        PreferencesUtils.updateUserDetails(app, new JSONObject().put("email", "alice@example.com").put("password", "alice-pass").toString());
        // MainActivity logs into the messenger with the saved user details. The wait requires
        // MessengerManager to exist and be connected before sharing starts.
        MainActivity host = launch(MainActivity.class, new Intent());
        waitFor("the messenger login", () -> MessengerManager.instance != null && MessengerManager.instance.isConnected());
        // shareInMessenger starts the share screen from the host activity, and the recorded intent
        // is launched on the next line.
        MessengerDatabaseUtils.getInstance().shareInMessenger(host, "Look at this");
        SearchContactsActivity share = launch(SearchContactsActivity.class, shadowOf(host).getNextStartedActivity());
        waitFor("the targets, contacts and groups", () -> row(share, "Weekend trip") != null && row(share, "Dave Evans") != null);

        // The group is chosen before the search, so the selection has to survive the new results.
        // The selected strip below lists both targets in the order they were picked.
        row(share, "Weekend trip").performClick();
        SearchContactsTest.submit(share, "bo");
        waitFor("bob", () -> titles(share).equals(Arrays.asList("Bob Chen")));
        row(share, "Bob Chen").performClick();
        // The idle lets the selected strip and the send icon become visible after the last tap.
        idle();
        assertTrue(shown(share.selectedChatView) && shown(share.ivSentIcon));
        assertEquals("[Weekend trip, Bob Chen]", texts(share.selectedRecyclerView).toString());
        share.ivSentIcon.performClick();
        // Sending finishes the share screen at once, and delivery is then checked on the server
        // side.
        assertTrue(share.isFinishing());

        // The text must appear both in the group chat and in the one-to-one chat.
        waitFor("both messages", () -> bodies("chat-trip").contains("Look at this") && bodies("chat-alice-bob").contains("Look at this"));
        waitForItOnTheScreenOf("bob", "Look at this");
    }

    @Test
    public void forwardedMessageReachesTheChosenContact() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        waitFor("the recent chats", () -> texts(chats).contains("Bob Chen"));
        // Every row whose text contains the name is clicked. Only the first intent queued from
        // home is launched below.
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (texts(chats.getChildAt(i)).contains("Bob Chen")) {
                chats.getChildAt(i).performClick();
            }
        }
        ConversationActivity chat = launch(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor("the messages", () -> texts(chat.messageRecyclerView).contains("Did you get the tickets?"));

        // Long-press the message, then forward.
        View message = null;
        for (int i = 0; i < chat.messageRecyclerView.getChildCount(); i++) {
            if (texts(chat.messageRecyclerView.getChildAt(i)).contains("Did you get the tickets?")) {
                message = chat.messageRecyclerView.getChildAt(i);
            }
        }
        // The point is the centre of the row in the list's own coordinates, because getLeft and
        // getTop are measured from the parent list.
        float x = message.getLeft() + message.getWidth() / 2f, y = message.getTop() + message.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down, the looper runs for one second while it stays down, and the finger
        // comes up at the same point. Together this counts as a long press, which selects the
        // message and reveals the forward item.
        chat.messageRecyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chat.messageRecyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(chat.forwardMenuItem.isVisible());
        // The forward action is invoked through the action mode callback directly, in place of a
        // menu tap.
        chat.actionModeCallback.onActionItemClicked(chat.actionMode, chat.forwardMenuItem);

        SearchContactsActivity forward = launch(SearchContactsActivity.class, shadowOf(chat).getNextStartedActivity());
        waitFor("the targets", () -> row(forward, "Carol Diaz") != null);
        row(forward, "Carol Diaz").performClick();
        forward.ivSentIcon.performClick();

        // carolsCopy skips the original chat, so any match is the new copy, and that copy must
        // carry isForwarded.
        waitFor("the forwarded copy", () -> {
            JSONObject copy = carolsCopy();
            return copy != null && copy.optBoolean("isForwarded");
        });
        // Page 0 of the home pager is the recent chats fragment. Its conversations must gain a
        // Carol Diaz entry whose last message is the forwarded body, without home being reopened.
        RecentConversationListFragment recent = (RecentConversationListFragment) home.pagerAdapter.getItem(0);
        waitFor("the new chat's row with its last message", () -> recent.conversations.stream().anyMatch(c -> c instanceof Conversation
                && ((Conversation) c).getTitle().equals("Carol Diaz") && ((Conversation) c).getLastMessage() != null
                && ((Conversation) c).getLastMessage().getBody().equals("Did you get the tickets?")));
        waitForItOnTheScreenOf("carol", "Did you get the tickets?");
    }

    @Test
    public void noMoreThanTenTargets() throws Exception {
        // The eight groups owned by 101, added to the four default rows (Bob Chen, Carol Diaz,
        // Dave Evans, Weekend trip), make the twelve targets waited for below.
        for (int i = 1; i <= 8; i++) {
            server("POST", "api/chats", new JSONObject().put("ownerId", "101").put("title", "Group " + i)
                    .put("members", new JSONArray().put("102")).toString());
        }
        signIn("alice");
        SearchContactsActivity share = launch(SearchContactsActivity.class,
                new Intent(app, SearchContactsActivity.class).putExtra("is_share_option", true).putExtra("message_body", "hi"));
        waitFor("twelve targets", () -> titles(share).size() == 12);
        List<String> names = titles(share);
        // Ten taps fill the selection to its limit of 10.
        for (int i = 0; i < 10; i++) {
            row(share, names.get(i)).performClick();
        }
        assertEquals(10, share.selectedAdapter.getItemCount());

        // The eleventh is refused with a notice.
        View eleventh = row(share, names.get(10));
        // The eleventh tap must leave the count at 10, keep the row's checkbox hidden and show the
        // pm_max_share_limit notice somewhere in the window.
        eleventh.performClick();
        idle();
        assertEquals(10, share.selectedAdapter.getItemCount());
        assertFalse(shown(eleventh.findViewById(R.id.selectUserCheckBox)));
        assertTrue(texts(share.getWindow().getDecorView()).contains(share.getString(R.string.pm_max_share_limit)));

        // Tapping a chosen one again frees a place.
        row(share, names.get(0)).performClick();
        row(share, names.get(10)).performClick();
        idle();
        assertEquals(10, share.selectedAdapter.getItemCount());
        assertTrue(shown(row(share, names.get(10)).findViewById(R.id.selectUserCheckBox)));
        assertFalse(shown(row(share, names.get(0)).findViewById(R.id.selectUserCheckBox)));
    }

    /** The message alice forwarded to carol, as the server holds it (in their one-to-one chat). */
    private static JSONObject carolsCopy() {
        try {
            // Returns the first message with the forwarded body that lists 103 among its
            // recipients and does not belong to chat-alice-bob, the chat the message came from.
            JSONArray messages = server("GET", "stub/state", null).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optString("body").equals("Did you get the tickets?") && m.getJSONArray("recipients").toString().contains("\"103\"")
                        && !m.optString("chatId").equals("chat-alice-bob")) {
                    return m;
                }
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can be called inside a waitFor lambda.
            throw new RuntimeException(e);
        }
    }

    /** Signs the other user in on this phone, as the host does after a logout, and looks for the text in their recent chats. */
    private void waitForItOnTheScreenOf(String name, String text) throws Exception {
        // The current connection is closed and the static instance cleared, so signIn starts a
        // fresh session for the other user on the same device.
        MessengerManager.instance.closeConnection();
        MessengerManager.instance = null;
        signIn(name);
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        waitFor(text + " on " + name + "'s screen", () -> texts(chats).contains(text));
    }

    /**
     * Collects the bodies of every recorded message in the given chat, in server order.
     */
    private static List<String> bodies(String chatId) {
        try {
            List<String> out = new ArrayList<>();
            JSONObject state = server("GET", "stub/state", null);
            JSONArray messages = state.optJSONArray("messages");
            // A missing messages array gives an empty list instead of an exception.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                if (chatId.equals(messages.getJSONObject(i).optString("chatId"))) {
                    out.add(messages.getJSONObject(i).optString("body"));
                }
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
