/*
 * Robolectric tests of the user profile, own settings, blocked contacts and profile dialog
 * screens. Each test signs in, launches the screen and waits until server data is shown. It taps
 * through the local click helper, which idles the main looper after every tap, then checks the
 * started intents or the server's record. Settings tests read customer 101 back through alice().
 * List rows are found either by adapter position with row or by shown text with rowWith.
 */
package com.elrato.messenger.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.ui.ProfileDialog;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J25: a user's profile, the own settings, the blocked contacts and the profile dialog. */
public class ProfileSettingsTest extends AppTestCase {

    @Test
    public void profileShowsTheServersUserAndItsActions() throws Exception {
        signIn("bob");
        List<String> redirected = new ArrayList<>();
        // The listener only collects the ids it is given, so the view_profile tap can be checked
        // as a single redirect carrying 101.
        MessengerDatabaseUtils.getInstance().setOnUserProfileListener(redirected::add);
        UserProfile profile = launch(UserProfile.class, new Intent().putExtra("user_id", "101"));
        TextView name = profile.findViewById(R.id.user_name_view);
        // The name must be both visible and filled in, because the profile loads asynchronously.
        waitFor("alice's profile", () -> shown(name) && name.getText().toString().equals("Alice Martin"));

        click(profile.findViewById(R.id.view_profile));
        assertEquals("[101]", redirected.toString());
        click(profile.findViewById(R.id.user_image_view));
        assertEquals(PhotoPreviewActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        click(profile.findViewById(R.id.send_message));
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("101", chat.getStringExtra("destination"));
        click(profile.findViewById(R.id.voice_call_view));
        // The call screen is started from the application context, not from the profile activity.
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreSavedOnTheServerAndShownAgain() throws Exception {
        signIn("alice");
        UserSettings settings = launch(UserSettings.class, new Intent());
        RecyclerView rows = settings.findViewById(R.id.recycler_view);
        // pbUpdate being hidden marks the end of the first load, which makes the rows ready to
        // tap.
        waitFor("the settings rows from the server", () -> texts(rows).contains("Online") && !shown(settings.pbUpdate));

        // Row 1 holds the notification switch. Row 2 opens a choice dialog whose item 1 sets the
        // user offline.
        click(row(rows, 1).findViewById(R.id.notification_setting_switch));
        waitFor("notifications off on the server", () -> !alice().optBoolean("notification"));
        click(row(rows, 2));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        waitFor("alice offline on the server", () -> !alice().optBoolean("visibility"));
        // Notifications stay off after the visibility change, so the second save did not overwrite
        // the first.
        assertFalse(alice().optBoolean("notification"));

        settings.finish();
        // Destroying through instrumentation runs onDestroy, after which the activity must no
        // longer be among MessengerManager's message listeners.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(settings);
        assertFalse(MessengerManager.getMessageListeners(MessengerManager.getInstance(app)).contains(settings));
        // A new instance loads from the server again and must show Offline and an unchecked
        // switch.
        UserSettings again = launch(UserSettings.class, new Intent());
        RecyclerView shown = again.findViewById(R.id.recycler_view);
        waitFor("the saved settings", () -> texts(shown).contains("Offline"));
        assertFalse(((SwitchCompat) row(shown, 1).findViewById(R.id.notification_setting_switch)).isChecked());
    }

    @Test
    public void aPushedUserIsShownButNotSentBack() throws Exception {
        signIn("alice");
        UserSettings settings = launch(UserSettings.class, new Intent());
        RecyclerView rows = settings.findViewById(R.id.recycler_view);
        waitFor("the settings rows", () -> texts(rows).contains("Online"));

        // The user record for 101 is pushed with notification false, and the switch follows it.
        // The sleep and idle give any save time to happen, and the server still holding true
        // proves the pushed value was not sent back.
        MessengerManager.getInstance(app).publishMessage("users/101", alice().put("notification", false));
        waitFor("the pushed user", () -> !((SwitchCompat) row(rows, 1).findViewById(R.id.notification_setting_switch)).isChecked());
        Thread.sleep(500);
        idle();
        assertTrue(alice().optBoolean("notification"));
    }

    @Test
    public void aFailedLoadOffersARetry() throws Exception {
        signIn("alice");
        // Setting current user id 999 makes the settings load fail and leaves a clickable retry
        // banner with the progress bar hidden.
        MessengerDatabaseUtils.getInstance().setCurrentUserId("999");
        UserSettings settings = launch(UserSettings.class, new Intent());
        TextView retry = settings.findViewById(R.id.retry);
        waitFor("the retry banner", () -> shown(retry) && retry.isClickable());
        assertFalse(shown(settings.findViewById(R.id.progressBar)));
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSo() throws Exception {
        signIn("bob");
        // Loading profile 999 fails, which must show pm_something_went_wrong and hide pbLoading.
        UserProfile profile = launch(UserProfile.class, new Intent().putExtra("user_id", "999"));
        waitFor("the error message", () -> texts(profile.getWindow().getDecorView()).contains(profile.getString(R.string.pm_something_went_wrong)));
        assertFalse(shown(profile.pbLoading));
    }

    @Test
    public void blockedContactsListsAndUnblocks() throws Exception {
        signIn("dave");
        BlockedContactsActivity blocked = launch(BlockedContactsActivity.class, new Intent());
        RecyclerView list = blocked.contactsFragment.mRecyclerView;
        // The list and its count both come from the server, and dave's block list holds only Carol
        // Diaz.
        waitFor("the block list and its count", () -> texts(list).contains("Carol Diaz") && blocked.contactsFragment.totalItemCount == 1);

        click(list.getChildAt(0));
        // Item 0 of the row's dialog unblocks, which must empty the server's blocks, drop the row
        // and bring totalItemCount to 0.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        waitFor("the unblock on the server", () -> get("stub/state").optJSONArray("blocks").length() == 0);
        waitFor("carol gone from the list", () -> !texts(list).contains("Carol Diaz"));
        assertEquals(0, blocked.contactsFragment.totalItemCount);
    }

    @Test
    public void theChatAvatarOpensTheProfileDialog() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        waitFor("the recent chats", () -> texts(chats).contains("Bob Chen") && texts(chats).contains("Weekend trip"));

        click(rowWith(chats, "Bob Chen").findViewById(R.id.user_image));
        ProfileDialog dialog = (ProfileDialog) ShadowDialog.getLatestDialog();
        // The title shows the initials of Bob Chen, and a blank name passed to showProfile leaves
        // the title empty.
        assertEquals("BC", dialog.tvTitle.getText().toString());
        dialog.showProfile("  ", 0, dialog.chatModel, null);
        assertEquals("", dialog.tvTitle.getText().toString());
        // The info icon opens UserProfile for the chat partner, 102.
        click(dialog.ivInfo);
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), info.getComponent().getClassName());
        assertEquals("102", info.getStringExtra("user_id"));

        // A group's dialog can open the photo preview. Its message icon starts the group chat by
        // chatId and dismisses the dialog.
        click(rowWith(chats, "Weekend trip").findViewById(R.id.user_image));
        dialog = (ProfileDialog) ShadowDialog.getLatestDialog();
        click(dialog.ivPreview);
        assertEquals(PhotoPreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(dialog.ivMessage);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-trip", chat.getStringExtra("chatId"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Unlike SearchContactsTest.row, this helper throws when no row shows the text, so a missing
     * row fails the test at once.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static JSONObject alice() {
        return get("api/customers/101");
    }

    /**
     * Checked exceptions are wrapped so get and alice can be called inside waitFor lambdas.
     */
    private static JSONObject get(String path) {
        try {
            return server("GET", path, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // this line then throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    /** A tap, then the main looper runs (ButterKnife takes the next tap only after that). */
    static void click(View view) {
        view.performClick();
        idle();
    }
}
