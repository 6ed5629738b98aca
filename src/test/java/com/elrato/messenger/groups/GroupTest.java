/*
 * Drives the group screens end to end under Robolectric and checks both what each screen shows and
 * what the server then holds, read back through stub/state. Screens hand off by intent: the test
 * takes the intent the current activity started, launches the next activity with it, and sends
 * results back with receiveResult. Work that finishes asynchronously is checked inside waitFor
 * polls, while idle() is used where draining the main looper is enough. The private helpers find
 * list rows by their visible text, read and click the latest options dialog, look up a chat in the
 * server state, and pick a photo through the picker and the preview screen.
 */
package com.elrato.messenger.groups;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.conversation.NewConversationActivity;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.multiimageselector.MultiImageSelectorActivity;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.ui.search.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J18: a group made from the home's FAB, and its details screen with the members' and admins' actions. */
public class GroupTest extends AppTestCase {

    /**
     * The contact lists are static: each test starts, as a new process would, without those of the one before. The
     * photo picker may read storage.
     */
    @Before
    public void newProcess() {
        // Granted before every test so the storage the photo picker may read is already allowed
        // when a test taps an upload trigger; the one test that needs a refusal calls
        // onRequestPermissionsResult directly instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Walks the whole create flow: two contacts ticked from the full list, a third found by
     * search, a photo picked, a title typed and submit pressed; the chat it then opens must carry
     * the photo path and the new chat id.
     */
    @Test
    public void aGroupIsCreatedFromTheHomeFab() throws Exception {
        signIn("alice");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        home.fabNewGroup.performClick();
        // getNextStartedActivity takes the intent the FAB click started, so the creation screen is
        // launched with exactly the extras the home gave it.
        NewConversationActivity create = launch(NewConversationActivity.class, shadowOf(home).getNextStartedActivity());
        View screen = create.getWindow().getDecorView();
        // The contacts load asynchronously, so rows can only be tapped once the expected names are
        // displayed.
        waitFor("the contacts", () -> texts(screen).contains("Carol Diaz"));

        // Ticked before searching, so the final member list also shows that selections survive the
        // list being filtered.
        row(screen, "Bob Chen").performClick();
        row(screen, "Carol Diaz").performClick();
        MaterialSearchView search = create.findViewById(R.id.search_view);
        search.showSearch();
        search.searchText.setText("dav");
        // setText does not press the keyboard's search key, so the IME search action is fired
        // explicitly.
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both conditions are needed: the searched name must show and an unmatched name must be
        // gone, proving the filter was applied before the row is tapped.
        waitFor("the search result", () -> texts(screen).contains("Dave Evans") && !texts(screen).contains("Carol Diaz"));
        row(screen, "Dave Evans").performClick();
        // pickPhoto taps the upload button, runs the picker and preview, and returns the local
        // path that the creation screen later forwards.
        String photo = pickPhoto(create, create.findViewById(R.id.upload_image));
        // Once a photo is chosen, the picked image view replaces the upload button.
        assertTrue(shown(create.findViewById(R.id.group_image)) && !shown(create.findViewById(R.id.upload_image)));
        ((TextView) create.findViewById(R.id.groupTitle)).setText("Book club");
        // clickMenuItem calls the options-menu handler directly; that handler is where the title
        // and members are checked and the group is sent.
        shadowOf(create).clickMenuItem(R.id.submit);

        // The screen finishes only after the group is made, so isFinishing marks the end of the
        // server round trip.
        waitFor("the new group's chat", () -> create.isFinishing());
        Intent opened = shadowOf(create).getNextStartedActivity();
        // The local photo path is passed to the opened chat in this extra; the upload itself is
        // checked at the end of the test.
        assertEquals(photo, opened.getStringExtra("group_image_upload"));
        String chatId = opened.getStringExtra("chatId");
        JSONObject group = chat(chatId);
        assertEquals("Book club", group.getString("title"));
        // activeMembers sorts the ids, so the expected list is ascending and independent of pick
        // order: the creator plus the three picked contacts.
        assertEquals(Arrays.asList("101", "102", "103", "104"), activeMembers(group));
        // GroupsListFragment.items is static, so the new group is visible there without opening
        // the tab; the probe is a Conversation built from the id alone, so the check relies on
        // Conversation equality matching that id.
        waitFor("the group in the home's groups tab", () -> GroupsListFragment.items.contains(new Conversation(chatId)));
        // The chat it opens uploads the photo.
        launch(ConversationActivity.class, opened);
        // optString gives an empty string while no photo URL is stored, so any non-empty value
        // means the chat's upload reached the server.
        waitFor("the group photo", () -> !chat(chatId).optString("profileImageUrl").isEmpty());
    }

    /**
     * Validation: first a blank title, then a group whose only member was removed; each submit
     * must show its error text, keep the screen open and create nothing on the server.
     */
    @Test
    public void newGroupNeedsATitleAndAMember() throws Exception {
        signIn("alice");
        NewConversationActivity create = launch(NewConversationActivity.class, new Intent(app, NewConversationActivity.class));
        View screen = create.getWindow().getDecorView();
        waitFor("the contacts", () -> texts(screen).contains("Bob Chen"));
        row(screen, "Bob Chen").performClick();
        idle();
        assertTrue(ticked(screen, "Bob Chen"));
        View name = row(screen, "Bob Chen").findViewById(R.id.user_name);
        // Layout check: the name must have real width and end before the check box starts, so a
        // long name cannot run under the box.
        assertTrue("the name beside the check box", name.getWidth() > 0
                && name.getRight() <= row(screen, "Bob Chen").findViewById(R.id.selectUserCheckBox).getLeft());
        ((TextView) create.findViewById(R.id.groupTitle)).setText("   ");
        shadowOf(create).clickMenuItem(R.id.submit);
        idle();
        assertTrue(texts(screen).contains(create.getString(R.string.pm_enter_group_name)));
        // Advances the main looper by five seconds so delayed UI work left by the first error has
        // run before the next submit is tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Removing the chip leaves no member.
        RecyclerView chips = create.findViewById(R.id.recycler_view);
        // The online_icon view inside a selected-member chip acts as its remove control; removing
        // the chip must also untick the matching list row.
        chips.getChildAt(0).findViewById(R.id.online_icon).performClick();
        idle();
        assertFalse(ticked(screen, "Bob Chen"));
        ((TextView) create.findViewById(R.id.groupTitle)).setText("Solo");
        shadowOf(create).clickMenuItem(R.id.submit);
        idle();
        assertTrue(texts(screen).contains(create.getString(R.string.pm_group_member_count_error_msg)));
        assertFalse(create.isFinishing());
        // The server state keeps its starting two chats, so neither rejected submit reached the
        // server.
        assertEquals(2, server("GET", "stub/state", null).getJSONArray("chats").length());
    }

    /**
     * From a group chat the header opens the details screen for a result; members are filtered by
     * search, a profile is opened, and messaging a member closes both the details and the chat
     * behind it.
     */
    @Test
    public void membersAreSearchedViewedAndMessagedFromTheChatHeader() throws Exception {
        signIn("alice");
        ConversationActivity chat = launch(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra("chatId", "chat-trip").putExtra("isGroup", true).putExtra("sender", "101"));
        View header = chat.findViewById(R.id.headerView);
        // The header click is repeated inside the poll because it starts the details screen only
        // once the chat has loaded; peek leaves the intent queued so the next line can take it.
        waitFor("the group chat", () -> {
            header.performClick();
            return shadowOf(chat).peekNextStartedActivityForResult() != null;
        });
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        // The chat must start the details with request code 15; the same intent is used below to
        // deliver the details' result back to the chat.
        assertEquals(15, opened.requestCode);
        GroupDetails details = launch(GroupDetails.class, opened.intent);
        View screen = details.getWindow().getDecorView();
        // All four texts are required, so both the group title and the member rows have come from
        // the server before the test acts.
        waitFor("the members", () -> texts(screen).containsAll(Arrays.asList("Weekend trip", "Bob Chen", "Carol Diaz", "Alice Martin")));

        details.searchView.showSearch();
        details.searchView.searchText.setText("car");
        details.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Checked on the member list alone, so the same text elsewhere on the screen cannot make
        // the assertion pass.
        assertFalse(texts(details.recyclerView).contains("Bob Chen"));
        row(details.recyclerView, "Carol Diaz").performClick();
        // choose selects the dialog entry by its label text, so the test does not depend on where
        // the option sits in the list.
        choose(details.getString(R.string.pm_view_profile));
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by the user id the server holds for the tapped member, passed as a
        // string extra.
        assertEquals("103", profile.getStringExtra("user_id"));

        // Closing the search must restore the full list, otherwise the member filtered out above
        // could not be found.
        details.searchView.closeSearch();
        idle();
        row(details.recyclerView, "Bob Chen").performClick();
        choose(details.getString(R.string.pm_new_message));
        Intent message = shadowOf(details).getNextStartedActivity();
        assertEquals("102", message.getStringExtra("destination"));
        // The details close and tell the group's chat to close as well.
        assertTrue(details.isFinishing());
        // Robolectric does not pass results between activities on its own, so the details' result
        // code is delivered by hand under the original request intent.
        shadowOf(chat).receiveResult(opened.intent, shadowOf(details).getResultCode(), null);
        assertTrue(chat.isFinishing());
    }

    /**
     * The admin path in order: promote, remove, add, rename, new photo, then leave; each step
     * waits on both the server record and the screen, so the next step starts from a settled
     * state.
     */
    @Test
    public void anAdminChangesTheGroup() throws Exception {
        signIn("alice");
        GroupDetails details = launch(GroupDetails.class, new Intent(app, GroupDetails.class).putExtra("chatId", "chat-trip"));
        waitFor("the members", () -> texts(details.recyclerView).contains("Carol Diaz"));

        row(details.recyclerView, "Bob Chen").performClick();
        choose(details.getString(R.string.pm_make_group_admin_text));
        // Both the server flag for that member and the admin label in the list must change before
        // moving on.
        waitFor("bob made admin", () -> isAdmin(chat("chat-trip"), "102")
                && texts(details.recyclerView).contains(details.getString(R.string.pm_admin)));
        row(details.recyclerView, "Carol Diaz").performClick();
        choose(details.getString(R.string.pm_remove_user));
        waitFor("carol removed", () -> !activeMembers(chat("chat-trip")).contains("103")
                && !texts(details.recyclerView).contains("Carol Diaz"));

        // The add icon starts the contact picker in its add-to-group mode, which must leave out
        // people already in the group.
        details.ivAddMembersIcon.performClick();
        NewConversationActivity add = launch(NewConversationActivity.class, shadowOf(details).getNextStartedActivity());
        View addScreen = add.getWindow().getDecorView();
        waitFor("the contacts to add", () -> texts(addScreen).contains("Dave Evans"));
        // Still a member, so this contact must not be offered for adding.
        assertFalse(texts(addScreen).contains("Bob Chen"));
        row(addScreen, "Dave Evans").performClick();
        // In this mode the menu action is add_to_group instead of submit.
        shadowOf(add).clickMenuItem(R.id.add_to_group);
        waitFor("dave added", () -> activeMembers(chat("chat-trip")).contains("104")
                && texts(details.recyclerView).contains("Dave Evans"));

        details.findViewById(R.id.tv_change_group_name).performClick();
        // The rename prompt is an appcompat dialog, so it is cast to the support AlertDialog,
        // unlike the platform dialog that options() reads.
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText("Road trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new title", () -> chat("chat-trip").optString("title").equals("Road trip")
                && details.tvTitle.getText().toString().equals("Road trip"));

        // Toolbar items are addressed by numeric id; after item 1 the screen has already started
        // the image picker, so pickPhoto is given no trigger.
        details.toolbar.getMenu().performIdentifierAction(1, 0);
        pickPhoto(details, null);
        // The starting photo URL ends with weekend-trip.png, so any other ending means the new
        // picture replaced it.
        waitFor("the new photo", () -> !chat("chat-trip").optString("profileImageUrl").endsWith("weekend-trip.png"));

        // With bob as second admin, alice may leave.
        details.toolbar.getMenu().performIdentifierAction(3, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After leaving, the details screen stays open and switches to its not-a-member view.
        waitFor("alice out", () -> !activeMembers(chat("chat-trip")).contains("101") && shown(details.tvNotGroupMember));
    }

    /**
     * The details screen stays open while another member changes the group through the server;
     * title, members and admin state must each reach it live, without a reload.
     */
    @Test
    public void otherMembersSeeEachChangeLive() throws Exception {
        signIn("bob");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        RecyclerView chats = home.findViewById(R.id.recycler_view);
        waitFor("the recent chats", () -> row(chats, "Weekend trip") != null);
        // Tapping a recent chat's avatar opens a dialog whose info icon starts the details screen.
        row(chats, "Weekend trip").findViewById(R.id.user_image).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_icon).performClick();
        GroupDetails details = launch(GroupDetails.class, shadowOf(home).getNextStartedActivity());
        waitFor("the members", () -> texts(details.recyclerView).contains("Carol Diaz"));

        // Posted as user 101 straight to the server, so the change can reach this screen only
        // through the live update.
        server("POST", "api/customers/101/changeChatTitle/chat-trip", "{\"title\":\"Road trip\",\"id\":\"chat-trip\"}");
        waitFor("the new title", () -> details.tvTitle.getText().toString().equals("Road trip"));
        server("POST", "api/customers/101/chats/chat-trip/add-chat-members", "{\"chatId\":\"chat-trip\",\"ownerId\":\"101\",\"members\":[\"104\"]}");
        waitFor("dave in", () -> texts(details.recyclerView).contains("Dave Evans"));
        server("PUT", "api/customers/101/addGroupAdmin/chat-trip", "{\"id\":\"101\",\"chatId\":\"chat-trip\",\"userId\":\"102\"}");
        // The promoted member is the signed-in user, so the screen's own isAdmin flag must turn
        // true as well as the label appearing.
        waitFor("bob admin", () -> details.isAdmin && texts(details.recyclerView).contains(details.getString(R.string.pm_admin)));
        server("POST", "api/customers/101/chats/chat-trip/remove-chat-members", "{\"id\":\"101\",\"chatId\":\"chat-trip\",\"members\":[\"103\"]}");
        waitFor("carol out", () -> !texts(details.recyclerView).contains("Carol Diaz"));
    }

    /**
     * A plain member sees no admin toolbar items, no add-members block, and only the two non-admin
     * options on a member row.
     */
    @Test
    public void aMemberGetsNoAdminActions() throws Exception {
        signIn("bob");
        GroupDetails details = launch(GroupDetails.class, new Intent(app, GroupDetails.class).putExtra("chatId", "chat-trip"));
        waitFor("the members", () -> texts(details.recyclerView).contains("Alice Martin"));
        assertTrue(details.isMember && !details.isAdmin);
        // findItem returns null when the menu has no item with that id, so these show the admin
        // items were never added.
        assertNull(details.toolbar.getMenu().findItem(1));
        assertNull(details.toolbar.getMenu().findItem(2));
        assertFalse(shown(details.llAddMembersBlock));
        row(details.recyclerView, "Alice Martin").performClick();
        assertEquals(Arrays.asList(details.getString(R.string.pm_view_profile), details.getString(R.string.pm_new_message)), options());
    }

    /**
     * An empty rename, a storage refusal and a leave by the only admin must each be stopped on the
     * device and leave the server data unchanged.
     */
    @Test
    public void theOnlyAdminCannotLeaveAndAnEmptyNameChangesNothing() throws Exception {
        signIn("alice");
        GroupDetails details = launch(GroupDetails.class, new Intent(app, GroupDetails.class).putExtra("chatId", "chat-trip"));
        waitFor("the members", () -> texts(details.recyclerView).contains("Bob Chen"));
        // Item 2 opens the rename dialog, which the next line reads as the latest dialog.
        details.toolbar.getMenu().performIdentifierAction(2, 0);
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty name must stop before any request, so the progress dialog was never shown.
        assertFalse(details.progressDialog.isShowing());

        // Storage refused once: the reason is given in a dialog of its own.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Calls the permission callback directly with a refusal, -1 being PERMISSION_DENIED, under
        // request code 3; with the rationale flag set the screen must explain the refusal in a new
        // dialog.
        details.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // Having no EditText tells this dialog apart from the rename dialog opened before, so the
        // latest dialog really is the new one.
        assertNull(editText(rationale.getWindow().getDecorView()));
        rationale.dismiss();

        details.toolbar.getMenu().performIdentifierAction(3, 0);
        idle();
        // This user is the group's only admin, so leaving must show this alert instead of sending
        // the leave request.
        assertTrue(texts(details.getWindow().getDecorView()).contains(details.getString(R.string.pm_admin_leave_group_alert_message)));
        // A request that must not happen leaves nothing to poll for, so a fixed wait gives any
        // stray request time to land before the server is read.
        Thread.sleep(500);
        JSONObject trip = chat("chat-trip");
        assertEquals("Weekend trip", trip.getString("title"));
        // The title survived the empty rename and all three members are still active, so neither
        // action reached the server.
        assertEquals(Arrays.asList("101", "102", "103"), activeMembers(trip));
    }

    /** Taps the trigger (if any), answers the picker with a local picture and confirms it in the preview; gives its path. */
    private String pickPhoto(Activity screen, View trigger) throws Exception {
        // A null trigger means the caller has already started the picker, as the toolbar action
        // does.
        if (trigger != null) {
            trigger.performClick();
        }
        // If the trigger started nothing for a result, this returns null and the next line fails,
        // so the picker must be started before this point.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        // An actual 8×8 PNG is written to the app's files, so whatever later decodes or uploads
        // the picked path finds a valid image.
        File file = new File(app.getFilesDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker answers with a list of paths under select_result; exactly one is given here.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(file.getAbsolutePath()))));
        // Receiving the pick makes the screen start a preview for result, which must be confirmed
        // before the image is used.
        ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        PhotoPreviewActivity previewScreen = launch(PhotoPreviewActivity.class, preview.intent);
        previewScreen.findViewById(R.id.choose_button).performClick();
        // The preview's own result code and intent are passed back unchanged, just as the system
        // would deliver them.
        shadowOf(screen).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(), shadowOf(previewScreen).getResultIntent());
        idle();
        return file.getAbsolutePath();
    }

    /** The labels of the member options dialog. */
    private static List<String> options() {
        // Reads the latest platform AlertDialog, which is the kind the member options use;
        // appcompat dialogs are not seen by ShadowAlertDialog.
        List<String> out = new ArrayList<>();
        for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            out.add(item.toString());
        }
        return out;
    }

    /** Picks an option of the member options dialog. */
    private static void choose(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched on exact label text, so callers pass the same string resource the
        // screen itself uses.
        shadowOf(dialog).clickOnItem(options().indexOf(label));
        idle();
    }

    /** The chat as the server holds it. */
    private static JSONObject chat(String id) {
        try {
            // Each call reads the whole server state afresh, so a waitFor poll always sees the
            // latest data; null is returned when no chat has the id.
            JSONArray chats = server("GET", "stub/state", null).getJSONArray("chats");
            for (int i = 0; i < chats.length(); i++) {
                if (chats.getJSONObject(i).getString("id").equals(id)) {
                    return chats.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isAdmin(JSONObject chat, String userId) {
        // The chat must carry a _membersList array; if it were absent optJSONArray would give null
        // and the loop would throw.
        JSONArray members = chat.optJSONArray("_membersList");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("userId").equals(userId)) {
                // The first entry with this user id decides; a user not listed counts as not an
                // admin.
                return members.optJSONObject(i).optBoolean("isAdmin");
            }
        }
        return false;
    }

    private static List<String> activeMembers(JSONObject chat) {
        List<String> ids = new ArrayList<>();
        JSONArray members = chat.optJSONArray("_membersList");
        for (int i = 0; i < members.length(); i++) {
            // Members who left stay listed with isActive false, so only active entries are
            // collected.
            if (members.optJSONObject(i).optBoolean("isActive")) {
                ids.add(members.optJSONObject(i).optString("userId"));
            }
        }
        // sort(null) uses natural String order, giving a stable list to compare against expected
        // ids.
        ids.sort(null);
        return ids;
    }

    /**
     * Depth-first search for the first EditText in the tree; null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean ticked(View screen, String name) {
        // Fails with a NullPointerException when no shown row has this name, because row then
        // returns null.
        return ((CheckBox) row(screen, name).findViewById(R.id.selectUserCheckBox)).isChecked();
    }

    /** The shown list row holding this text. */
    private static View row(View view, String text) {
        // Only views that are shown count, so rows hidden by a filter or a hidden screen are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
            // Climbs to the direct child of the RecyclerView, which is the item view; the text
            // must sit inside a list, or the climb fails at the window root.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
