/*
 * Tests the messenger's start-up: the host launcher logging in a stored user and opening the
 * messenger, no login without a stored user, the messenger home loading its tabs and the server's
 * data, a recreated home leaving no duplicate listeners behind, and an MQTT message event reaching
 * a registered listener.
 */
package com.elrato.messenger;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.groups.GroupsListFragment;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.recentchats.RecentConversationListFragment;
import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;
import com.garlavia.mobiapp.classes.common.utils.PrimeMessengerUtils;
import com.garlavia.mobiapp.classes.core.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J3: the host's launcher logs the user in, the messenger home shows the server's data, MQTT events arrive. */
public class StartTest extends AppTestCase {

    @Test
    public void dashboardResponseLogsTheSignedInUserIntoTheMessenger() throws Exception {
        // With bob's detail stored, the launcher logs in on its own; the test then expects user id
        // 102.
        PreferencesUtils.updateUserDetails(app, new JSONObject().put("email", "bob@example.com").put("password", "bob-pass").toString());
        MainActivity launcher = launch(MainActivity.class, new Intent());
        View entry = launcher.findViewById(com.garlavia.mobiapp.R.id.messenger_entry);

        // The id, the visible entry view and the connected manager each become true
        // asynchronously, so all three are polled together.
        waitFor("the messenger login and its MQTT link", () -> PrimeMessengerUtils.getCurrentUserId() != null && entry.isShown()
                && MessengerManager.instance != null && MessengerManager.instance.isConnected());
        assertEquals("102", PrimeMessengerUtils.getCurrentUserId());
        entry.performClick();
        // Under Robolectric the click only records the start intent, and the next started activity
        // shows which screen was requested.
        assertEquals(MessengerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noStoredUserMeansNoLogin() {
        MainActivity launcher = launch(MainActivity.class, new Intent());
        View entry = launcher.findViewById(com.garlavia.mobiapp.R.id.messenger_entry);
        // The entry appears even without a stored user; clicking it must neither log in nor start
        // a screen.
        waitFor("the dashboard", entry::isShown);
        entry.performClick();
        assertNull(PrimeMessengerUtils.getCurrentUserId());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void homeShowsTheTabsWithTheServersData() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        waitFor("the recent chats", () -> texts(chats).contains("Weekend trip"));
        // Checked only after the first tab's data has arrived, so the adapter is fully built by
        // then.
        assertEquals(4, home.pagerAdapter.getCount());
        // The server's isOnline flag for user 101 turns true some time after sign-in, so it is
        // polled.
        waitFor("alice online", () -> {
            try {
                return server("GET", "api/customers/101", null).optBoolean("isOnline");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aRecreatedHomeLeavesNoListenerBehind() throws Exception {
        signIn("alice");
        // Built directly rather than through launch, so this activity is not recorded for
        // teardown; the test destroys it itself at the end.
        ActivityController<MessengerActivity> home = Robolectric.buildActivity(MessengerActivity.class, new Intent()).setup();
        // recreate destroys the activity and its fragments and creates new instances, so the old
        // instances must have unregistered by now.
        home.recreate();
        idle();
        // Each screen is in both lists of the manager once: the destroyed home and its tabs are gone from them.
        List<Object> listeners = new ArrayList<>(MessengerManager.instance.messageListeners);
        listeners.addAll(MessengerManager.instance.connectionListeners);
        for (Class<?> screen : List.of(MessengerActivity.class, RecentConversationListFragment.class,
                ContactsListFragment.class, GroupsListFragment.class)) {
            // Exactly 2 per class means one entry in each list, from the new instance only; a
            // count of 4 would mean the destroyed instance was still registered.
            assertEquals(screen.getSimpleName(), 2, listeners.stream().filter(screen::isInstance).count());
        }
        home.pause().stop().destroy();
    }

    @Test
    public void aMessageOnTheUsersTopicReachesARegisteredListener() throws Exception {
        String me = signIn("alice");
        List<String> arrived = new ArrayList<>();
        MessengerManager manager = MessengerManager.getInstance(app);
        // The cast gives the lambda its target type, MessageListener.
        manager.addMessageListener((MessageListener) (topic, body) -> arrived.add(topic + " " + body));
        manager.subscribeTopic("users/" + me + "/chats/messages");
        idle();
        // Gives the subscription real time to take effect before the message is sent; idle() alone
        // does not wait for the network.
        Thread.sleep(300);

        // Sent through the REST API from user 102 to the signed-in user; the listener is expected
        // to hear it on that user's messages topic.
        server("POST", "api/messages/send", new JSONObject().put("ownerId", "102").put("userId", me)
                .put("body", "hello alice").put("id", "m-start-1").toString());
        waitFor("the message event", () -> arrived.toString().contains("hello alice"));
        // Each entry is the topic, a space, then the body, so the first entry starts with the
        // signed-in user's messages topic.
        assertTrue(arrived.get(0).startsWith("users/101/chats/messages "));
    }
}
