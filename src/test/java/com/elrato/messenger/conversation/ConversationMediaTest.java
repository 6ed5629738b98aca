package com.elrato.messenger.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.multiimageselector.MultiImageSelectorActivity;
import com.elrato.messenger.multiimageselector.MultiImageSelectorFragment;
import com.elrato.messenger.placePicker.PlacePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13-J16: media in a conversation: gallery, audio files, voice clips, stickers and GIFs, places, the photo preview. */
public class ConversationMediaTest extends AppTestCase {

    @Before
    public void phone() {
        Phone.install(app);
        ShadowLog.stream = System.out;
    }

    /** Alice opens her chat with Bob from the messenger's home, as its recent-chats row does. */
    private ConversationActivity openChatWithBob() throws Exception {
        signIn("alice");
        server("POST", "api/chats/chat-alice-bob/user/101/markAllAsRead", "{}");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        Conversation chat = new Conversation(server("GET", "api/customers/101/oneToOneChats/102", null));
        ConversationUtils.startConversationActivity(home, chat);
        ConversationActivity screen = launch(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor("the chat's messages", () -> screen.messages.size() > 0);
        return screen;
    }

    /** A file of the phone's storage, copied from one of the stand-in's pictures. */
    private static File storeFile(String path, String sample) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/files", sample), file.toPath());
        return file;
    }

    private static void tapAttachment(ConversationActivity screen, String title) {
        screen.findViewById(R.id.attachmentButton).performClick();
        idle();
        RecyclerView options = screen.persistentBottomSheet.findViewById(R.id.recycler_view);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (texts(row).contains(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no attachment option " + title + " in " + texts(options));
    }

    /** The texts that the view and its children show. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The messages of Alice's chat with Bob that the server holds for Bob, oldest first. */
    private static List<JSONObject> bobsMessages() {
        try {
            List<JSONObject> out = new ArrayList<>();
            JSONArray all = server("GET", "stub/state", null).getJSONArray("messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.getString("chatId").equals("chat-alice-bob") && m.getJSONArray("recipients").toString().contains("\"102\"")) {
                    out.add(m);
                }
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for Bob's newest message to be of the type, and gives it. */
    private static JSONObject bobGets(String attachmentType) {
        waitFor("Bob's " + attachmentType + " message", () -> bobsMessages().get(bobsMessages().size() - 1).optString("attachmentType").equals(attachmentType));
        return bobsMessages().get(bobsMessages().size() - 1);
    }

    @Test
    public void probePlaces() throws Exception {
        signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacePicker picker = launch(PlacePicker.class, new Intent());
        waitFor("the nearby places", () -> picker.placesAdapter.getItemCount() > 0);
        System.out.println("PLACES " + texts(picker.recyclerView));
        picker.searchView.searchText.setText("nothing here");
        picker.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the empty search", () -> picker.noResultsErrorView.isShown());
        System.out.println("EMPTY " + texts(picker.noResultsErrorView));
        picker.searchView.searchText.setText("market");
        picker.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> texts(picker.recyclerView).contains("Harbour Market"));
        picker.recyclerView.getChildAt(0).performClick();
        System.out.println("RESULT " + shadowOf(picker).getResultCode() + " " + shadowOf(picker).getResultIntent().getParcelableExtra("place_model"));
    }

    @Test
    public void probeGallery() throws Exception {
        storeFile("DCIM/Camera/beach.png", "weekend-trip.png");
        storeFile("Movies/clip.mp4", "red.gif");
        storeFile("Music/song.mp3", "red.gif");
        signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = launch(MessengerActivity.class, new Intent());
        com.elrato.messenger.utils.MediaPicker.openImageVideoPicker(host, 1, false, 10, false);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
        MultiImageSelectorFragment grid = (MultiImageSelectorFragment) picker.getSupportFragmentManager().findFragmentById(R.id.image_grid);
        waitFor("the gallery", () -> grid.imageAdapter.getItemCount() > 1);
        System.out.println("GRID " + grid.imageAdapter.getItemCount() + " " + texts(picker.getWindow().getDecorView()));
        RecyclerView cells = grid.recyclerView;
        cells.getChildAt(0).performClick();
        idle();
        cells.getChildAt(1).performClick();
        idle();
        System.out.println("SELECTED " + picker.imagePaths + " " + picker.videoPaths + " " + texts(picker.getWindow().getDecorView()));
        picker.commitButton.performClick();
        System.out.println("RESULT " + shadowOf(picker).getResultCode() + " " + shadowOf(picker).getResultIntent().getExtras());
    }

    @Test
    public void aPhotoFromTheGalleryReachesBob() throws Exception {
        File photo = storeFile("DCIM/Camera/beach.png", "weekend-trip.png");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationActivity screen = openChatWithBob();

        tapAttachment(screen, "Gallery");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, pick);
        MultiImageSelectorFragment grid = (MultiImageSelectorFragment) picker.getSupportFragmentManager().findFragmentById(R.id.image_grid);
        waitFor("the gallery", () -> grid.imageAdapter.getItemCount() > 0);
        grid.recyclerView.getChildAt(0).performClick();
        picker.commitButton.performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        System.out.println("GOT " + bobGets("image").toString(1));
    }
}
