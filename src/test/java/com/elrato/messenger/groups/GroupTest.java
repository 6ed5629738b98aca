package com.elrato.messenger.groups;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.conversation.NewConversationActivity;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.multiimageselector.MultiImageSelectorActivity;
import com.elrato.messenger.ui.search.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J18: a group made from the home's FAB, and its details screen with the members' and admins' actions. */
public class GroupTest extends AppTestCase {

    @Test
    public void aGroupIsCreatedFromTheHomeFab() throws Exception {
        ShadowLog.stream = System.out;
        signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        home.fabNewGroup.performClick();
        NewConversationActivity create = launch(NewConversationActivity.class, shadowOf(home).getNextStartedActivity());
        View screen = create.getWindow().getDecorView();
        waitFor("the contacts", () -> texts(screen).contains("Carol Diaz"));

        row(screen, "Bob Chen").performClick();
        row(screen, "Carol Diaz").performClick();
        MaterialSearchView search = create.findViewById(R.id.search_view);
        search.showSearch();
        search.searchText.setText("dav");
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search result", () -> texts(screen).contains("Dave Evans") && !texts(screen).contains("Carol Diaz"));
        row(screen, "Dave Evans").performClick();

        // The photo: the picker answers with a file, the preview confirms it.
        create.findViewById(R.id.upload_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        String photo = picture();
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(photo))));
        ShadowActivity.IntentForResult preview = shadowOf(create).getNextStartedActivityForResult();
        PhotoPreviewActivity previewScreen = launch(PhotoPreviewActivity.class, preview.intent);
        previewScreen.findViewById(R.id.choose_button).performClick();
        shadowOf(create).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(), shadowOf(previewScreen).getResultIntent());
        assertTrue(shown(create.findViewById(R.id.group_image)) && !shown(create.findViewById(R.id.upload_image)));

        ((TextView) create.findViewById(R.id.groupTitle)).setText("Book club");
        shadowOf(create).clickMenuItem(R.id.submit);
        waitFor("the new group", () -> create.isFinishing());
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(photo, chat.getStringExtra("group_image_upload"));
        String chatId = chat.getStringExtra("chatId");
        System.out.println("STATE " + server("GET", "stub/state", null));
    }

    /** A local picture, as the picker would hand it over. */
    private String picture() throws Exception {
        File file = new File(app.getFilesDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** The texts a view shows. */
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

    /** The shown list row holding this text. */
    private static View row(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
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
