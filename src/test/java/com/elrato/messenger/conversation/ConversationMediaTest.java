/*
 * Exercises sending and viewing media in Alice's chat with Bob. @Before installs Phone, and the
 * Phone shadows named in @Config take over the keyboard, downloads, microphone and Retriever.
 * NATIVE graphics mode lets real pictures decode. openChatWithBob opens the conversation from the
 * home screen, and tapAttachment and openPicker drive the attachment sheet and the picker it
 * starts. When the picker finishes, returnResult hands its result back to the conversation.
 * bobGets then polls the server state for the message Bob received. Bob's own messages are sent
 * with bobSends directly over OkHttp, and rows in the chat are found with row.
 */
package com.elrato.messenger.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.view.ConversationMessageView;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.multiimageselector.MultiImageSelectorActivity;
import com.elrato.messenger.multiimageselector.MultiImageSelectorFragment;
import com.elrato.messenger.placePicker.PlacePicker;
import com.elrato.messenger.stickersGif.BottomGridView;
import com.elrato.messenger.stickersGif.StickerGifPopup;
import com.elrato.messenger.utils.MediaPicker;
import com.giphy.sdk.core.models.Media;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J16: media in a conversation: gallery, audio files, voice clips, stickers and GIFs, places, the photo preview. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.KeyboardView.class, Phone.Downloads.class, Phone.DownloadRequest.class, Phone.Microphone.class, Phone.Retriever.class})
public class ConversationMediaTest extends AppTestCase {

    @Before
    public void phone() {
        // Installed before every test so each one starts from a fresh phone.
        Phone.install(app);
    }

    @Test
    public void photosAndVideosFromTheGalleryReachBob() throws Exception {
        // Files go into external storage, where the gallery looks for them.
        storeFile("DCIM/Camera/beach.png", picture("weekend-trip.png"));
        storeFile("Movies/clip.mp4", bytes("a recorded video"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationActivity screen = openChatWithBob();

        MultiImageSelectorFragment grid = openPicker(screen, "Gallery");
        clickCell(grid, "beach.png");
        clickCell(grid, "clip.mp4");
        ((MultiImageSelectorActivity) grid.getActivity()).commitButton.performClick();
        // Committing finishes the picker; its result is then handed to the chat screen, which
        // uploads the chosen files.
        returnResult(screen, grid.getActivity());

        JSONObject photo = bobGets("image", 1);
        // The PNG from the gallery is sent with the type image/jpeg.
        assertEquals("image/jpeg", photo.getJSONObject("attachment").getString("mimeType"));
        JSONObject video = bobGets("video", 1);
        assertEquals("clip.mp4", video.getJSONObject("attachment").getString("name"));
    }

    @Test
    public void aPhotoFromTheCameraReachesBob() throws Exception {
        storeFile("DCIM/Camera/beach.png", picture("weekend-trip.png"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the picker find a camera app to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ConversationActivity screen = openChatWithBob();

        MultiImageSelectorFragment grid = openPicker(screen, "Gallery");
        grid.getActivity().findViewById(R.id.pm_camera_add).performClick();
        // The camera app takes the picture into the file behind the URI the app hands it.
        ShadowActivity.IntentForResult shot = shadowOf(grid.getActivity()).getNextStartedActivityForResult();
        // The picture is expected in cameraImageFile, whose name ends the EXTRA_OUTPUT URI.
        assertEquals(grid.cameraImageFile.getName(), ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // A picture of 5.5 MB is over the limit of 5 MB.
        try (RandomAccessFile big = new RandomAccessFile(grid.cameraImageFile, "rw")) {
            // 11 << 19 is 11 × 524,288 = 5,767,168 bytes.
            big.setLength(11L << 19);
        }
        shadowOf(grid.getActivity()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals("Files can be at most 5 MB", ShadowToast.getTextOfLatestToast());
        grid.getActivity().findViewById(R.id.pm_camera_add).performClick();
        shot = shadowOf(grid.getActivity()).getNextStartedActivityForResult();
        // The second attempt writes a real, small picture, which is accepted.
        Files.write(grid.cameraImageFile.toPath(), picture("alice.png"));
        shadowOf(grid.getActivity()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        returnResult(screen, grid.getActivity());

        assertEquals("image/jpeg", bobGets("image", 1).getJSONObject("attachment").getString("mimeType"));
    }

    @Test
    public void theGalleryShowsOneFolderAtATime() throws Exception {
        storeFile("DCIM/Camera/beach.png", picture("weekend-trip.png"));
        storeFile("Pictures/Screenshots/shot.png", picture("alice.png"));
        storeFile("Movies/clip.mp4", bytes("a recorded video"));
        // A bare activity as the caller lets the picker be tested without a chat.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPicker.openImageVideoPicker(chat, 1, false, 10, false);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        MultiImageSelectorFragment grid = (MultiImageSelectorFragment) picker.getSupportFragmentManager().findFragmentById(R.id.image_grid);
        // All three files, from three folders, are in the grid at first.
        waitFor("the gallery", () -> grid.imageAdapter.getItemCount() == 3);

        grid.categoryButton.performClick();
        idle();
        // Four entries: "Gallery" with the total of 3, then one per folder (Camera, Screenshots,
        // Movies).
        assertEquals(4, grid.popupWindow.getListView().getCount());
        assertEquals(List.of("Gallery", "3"), texts(grid.popupWindow.getListView().getChildAt(0)));
        int screenshots = -1;
        // The folder rows have no fixed order, so rows 1 to 3 are searched for Screenshots.
        for (int i = 1; i < 4; i++) {
            screenshots = texts(grid.popupWindow.getListView().getChildAt(i)).contains("Screenshots") ? i : screenshots;
        }
        grid.popupWindow.getListView().performItemClick(grid.popupWindow.getListView().getChildAt(screenshots), screenshots, screenshots);
        // The clock is advanced so the grid's delayed switch to the folder runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, grid.imageAdapter.getItemCount());
        assertTrue(grid.imageAdapter.getImage(0).path.endsWith("/Screenshots/shot.png"));
        assertEquals("Screenshots", grid.categoryButton.getText().toString());
    }

    @Test
    public void anAudioFileAndAVoiceClipReachBob() throws Exception {
        storeFile("Music/song.mp3", bytes("a song"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ConversationActivity screen = openChatWithBob();

        MultiImageSelectorFragment grid = openPicker(screen, "Audio");
        clickCell(grid, "song.mp3");
        returnResult(screen, grid.getActivity());
        JSONObject song = bobGets("audio", 1).getJSONObject("attachment");
        assertEquals("song.mp3", song.getString("name"));
        assertEquals(3000, song.getLong("duration"));

        // With nothing typed, the send button opens the voice recorder popup.
        screen.ibSendMessage.performClick();
        StickerGifPopup recorder = screen.audioRecordPopup;
        waitFor("the recorder", recorder::isShowing);
        recorder.micButton.performClick();
        // The mic is tapped twice, 4 seconds apart, to record and then stop; the clip's duration
        // comes out as 4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        recorder.micButton.performClick();
        recorder.sendButton.performClick();
        JSONObject clip = bobGets("audio", 2);
        assertTrue(clip.getJSONObject("attachment").getString("name").startsWith("Record-"));
        assertEquals(12, clip.getJSONObject("attachment").getInt("size"));
        assertEquals(4, clip.getJSONObject("attachment").getLong("duration") / 1000);
    }

    @Test
    public void theGalleryRefusesFilesOverTheSizeLimits() throws Exception {
        // Empty files are created first and then lengthened below; their contents do not matter
        // for the size check.
        storeFile("DCIM/Camera/big.jpg", new byte[0]);
        storeFile("DCIM/Camera/small.png", picture("alice.png"));
        storeFile("Movies/long.mp4", new byte[0]);
        try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/big.jpg"), "rw");
             RandomAccessFile long_ = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "Movies/long.mp4"), "rw")) {
            // (58 << 20) / 10 is 6,081,740 bytes, over the 5 MB image limit; 26 << 20 is
            // 27,262,976 bytes, over the 25 MB video limit.
            big.setLength((58L << 20) / 10);
            long_.setLength(26L << 20);
        }
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPicker.openImageVideoPicker(chat, 1, false, 10, false);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        MultiImageSelectorFragment grid = (MultiImageSelectorFragment) picker.getSupportFragmentManager().findFragmentById(R.id.image_grid);
        waitFor("the gallery", () -> grid.imageAdapter.getItemCount() == 3 && grid.recyclerView.getChildCount() == 3);

        clickCell(grid, "big.jpg");
        assertEquals("Files can be at most 5 MB", ShadowToast.getTextOfLatestToast());
        clickCell(grid, "long.mp4");
        assertEquals("Files can be at most 25 MB", ShadowToast.getTextOfLatestToast());
        clickCell(grid, "small.png");
        // Refused files are left out of the selection; only small.png is in imagePaths.
        assertEquals(1, picker.imagePaths.size());
        assertTrue(picker.videoPaths.isEmpty());
    }

    @Test
    public void aPhotoThatCannotBeDecodedIsNotSent() throws Exception {
        // Text bytes with a .jpg name cannot be decoded as a picture.
        storeFile("DCIM/Camera/broken.jpg", bytes("not a picture"));
        storeFile("DCIM/Camera/beach.png", picture("weekend-trip.png"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationActivity screen = openChatWithBob();

        MultiImageSelectorFragment grid = openPicker(screen, "Gallery");
        clickCell(grid, "broken.jpg");
        clickCell(grid, "beach.png");
        ((MultiImageSelectorActivity) grid.getActivity()).commitButton.performClick();
        returnResult(screen, grid.getActivity());

        bobGets("image", 1);
        // After the first image arrives, another second of the looper clock and a second of real
        // time let any further upload reach the server before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
        int images = 0;
        for (JSONObject m : bobsMessages()) {
            images += m.optString("attachmentType").equals("image") ? 1 : 0;
        }
        assertEquals(1, images);
    }

    @Test
    public void aGifFromThePanelAndAStickerFromASearchReachBob() throws Exception {
        ConversationActivity screen = openChatWithBob();
        StickerGifPopup panel = screen.stickerPopup;

        tapAttachment(screen, "GIF");
        waitFor("the panel over the keyboard", panel::isShowing);
        BottomGridView gifs = panel.gifGrid;
        // Waits until the first item is loaded, not a null slot.
        waitFor("the trending GIFs", () -> gifs.recyclerView.getChildCount() > 0 && gifs.items.get(0) != null);
        Media first = (Media) gifs.items.get(0);
        // The tap is sent as touch events through the root view rather than performClick.
        touch(gifs.recyclerView.getChildAt(0));
        JSONObject gif = bobGets("gif", 1);
        assertEquals(2, gif.getInt("contentType"));
        // The GIF sent is the fixed-height GIF URL of the first trending item; contentType is 2
        // for a GIF.
        assertEquals(first.getImages().getFixedHeight().getGifUrl(), gif.getString("originalUrl"));

        panel.stickerTab.performClick();
        panel.searchButton.performClick();
        search(screen, "party");
        // Search results fill the chat screen's gifStickerRecyclerView and the panel's mediaItems.
        waitFor("the stickers found", () -> screen.gifStickerRecyclerView.getChildCount() > 0 && panel.mediaItems.get(0) instanceof Media);
        screen.gifStickerRecyclerView.getChildAt(0).performClick();
        JSONObject sticker = bobGets("sticker", 1);
        assertTrue(sticker.getString("originalUrl").endsWith("purple.gif"));
    }

    @Test
    public void gifSearchPagesWithoutRepeatsAndTellsWhenNothingIsFound() throws Exception {
        ConversationActivity screen = openChatWithBob();
        StickerGifPopup panel = screen.stickerPopup;
        tapAttachment(screen, "GIF");
        waitFor("the panel over the keyboard", panel::isShowing);
        panel.searchButton.performClick();

        search(screen, "zebra");
        // A search with no matches leaves a single "no_result" marker as the only item.
        waitFor("the empty result", () -> "no_result".equals(panel.mediaItems.get(0)));
        assertEquals(1, screen.gifStickerRecyclerView.getAdapter().getItemCount());

        search(screen, "cat");
        // A page holds 25 results; scrolling to the last one loads one more.
        waitFor("the first page", () -> panel.mediaItems.size() == 25 && panel.mediaItems.get(0) instanceof Media);
        screen.gifStickerRecyclerView.scrollToPosition(24);
        waitFor("the second page", () -> panel.mediaItems.size() == 26 && panel.mediaItems.get(25) != null);
        Set<String> ids = new HashSet<>();
        for (Object media : panel.mediaItems) {
            ids.add(((Media) media).getId());
        }
        // 26 distinct ids among 26 items prove the second page repeats none of the first.
        assertEquals(26, ids.size());
    }

    @Test
    public void aPlaceNearbyReachesBobAndOpensInMaps() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConversationActivity screen = openChatWithBob();

        tapAttachment(screen, "Location");
        // peek leaves the intent queued, so returnResult can take it once the picker is done.
        PlacePicker picker = launch(PlacePicker.class, shadowOf(screen).peekNextStartedActivityForResult().intent);
        waitFor("the places nearby", () -> texts(picker.recyclerView).contains("Corner Cafe"));
        // Each place row shows its name, then its address.
        assertEquals(List.of("Corner Cafe", "12 Market Street", "City Library", "3 Library Square", "Riverside Park", "River Road"),
                texts(picker.recyclerView));
        // Child 1 is the second place, City Library.
        picker.recyclerView.getChildAt(1).performClick();
        returnResult(screen, picker);

        JSONObject place = bobGets("location", 1);
        // A place is sent with contentType 3.
        assertEquals(3, place.getInt("contentType"));
        assertEquals("City Library", place.getJSONObject("data").getString("title"));
        waitFor("the location row", () -> row(screen, "location") != null);
        ConversationMessageView row = row(screen, "location");
        assertEquals("City Library", row.tvLocationTitle.getText().toString());
        row.locationView.performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps intent is a geo URI with the place's coordinates, followed by a query.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:52.5215,13.409?"));
    }

    @Test
    public void placeSearchListsMatchesAndTellsWhenNothingIsFound() throws Exception {
        signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacePicker picker = launch(PlacePicker.class, new Intent());
        waitFor("the places nearby", () -> picker.placesAdapter.getItemCount() == 3);

        picker.searchView.searchText.setText("harbour");
        // The search runs from the keyboard's search action, as on a phone.
        picker.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the match", () -> texts(picker.recyclerView).equals(List.of("Harbour Market", "80 Harbour Street")));

        picker.searchView.searchText.setText("airport");
        picker.searchView.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the empty result", () -> picker.noResultsErrorView.isShown());
        assertEquals("Nothing found", picker.tvErrorMessage.getText().toString());
        // With no matches the list is empty and the error view says so.
        assertEquals(0, picker.placesAdapter.getItemCount());
    }

    @Test
    public void bobsPhotoOpensFullScreenAndDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Bob's photo is on the server before the chat opens, so it comes with the first load.
        bobSends("image/png", "trip.png", picture("weekend-trip.png"));
        ConversationActivity screen = openChatWithBob();

        waitFor("the photo", () -> row(screen, "image") != null);
        row(screen, "image").ivPhotoAttachment.performClick();
        PhotoPreviewActivity preview = launch(PhotoPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        waitFor("the photo full screen", () -> preview.ivMainImage.getDrawable() != null && preview.tvDownload.isShown());
        preview.tvDownload.performClick();
        // The progress bar shows while the download is pending; Phone.runDownloads completes it.
        assertTrue(preview.pbDownload.isShown());
        Phone.runDownloads(app);
        waitFor("the download", () -> !preview.pbDownload.isShown());
        assertEquals(100, preview.pbDownload.progress);
        // The download is saved under external storage, at the path stored on the message.
        File saved = new File(preview.message.getLocalPath());
        assertTrue(saved.getPath(), saved.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(156, saved.length());

        // The saved copy is deleted: the preview shows the photo from its URL again, and offers the download.
        assertTrue(saved.delete());
        // Relaunched with the same extras plus the message, now that its local copy is deleted.
        PhotoPreviewActivity again = launch(PhotoPreviewActivity.class, new Intent(app, PhotoPreviewActivity.class)
                .putExtras(preview.getIntent()).putExtra("message_model", preview.message));
        waitFor("the photo from its URL", () -> again.tvDownload.isShown());
    }

    @Test
    public void audioPlaysInlineAndVideosAndGifsPlay() throws Exception {
        bobSends("audio/mpeg", "hello.mp3", bytes("a voice"));
        bobSends("video/mp4", "trip.mp4", bytes("a video"));
        // A GIF message is posted as JSON with contentType 2 and the same URL for all three sizes.
        server("POST", "api/messages/send", new JSONObject().put("ownerId", "102").put("userId", "101").put("id", UUID.randomUUID().toString())
                .put("attachmentType", "gif").put("contentType", 2).put("originalUrl", "https://api.messenger.example/files/red.gif")
                .put("stillUrl", "https://api.messenger.example/files/red.gif").put("downsampledUrl", "https://api.messenger.example/files/red.gif")
                .toString());
        ConversationActivity screen = openChatWithBob();

        // Play is tapped only once the message's audio is prepared.
        waitFor("the audio ready", () -> row(screen, "audio") != null && row(screen, "audio").message.isPrepared());
        ConversationMessageView audio = row(screen, "audio");
        audio.tvPlay.performClick();
        assertTrue(audio.mediaPlayer.isPlaying());
        // The audio plays from the attachment URL, not from a local copy.
        assertEquals(DataSource.toDataSource(audio.message.getAttachmentUrl()), shadowOf(audio.mediaPlayer).getDataSource());

        row(screen, "video").ivVideoThumbnail.performClick();
        PhotoPreviewActivity preview = launch(PhotoPreviewActivity.class, shadowOf(screen).getNextStartedActivity());
        // The preview hands the video to a player activity, with type video/mp4.
        Intent player = shadowOf(preview).getNextStartedActivity();
        assertEquals("video/mp4", player.getType());
        assertTrue(player.getDataString().endsWith("trip.mp4"));

        ConversationMessageView gif = row(screen, "gif");
        gif.ivGifIcon.performClick();
        // Tapping the GIF's icon starts it playing and hides the icon.
        assertTrue(gif.message.isPlaying());
        assertFalse(gif.ivGifIcon.isShown());
    }

    // ---------------------------------------------------------------- as the user and the phone

    /** Alice opens her chat with Bob from the messenger's home, as its recent-chats row does; she has read what is in it. */
    private ConversationActivity openChatWithBob() throws Exception {
        signIn("alice");
        server("POST", "api/chats/chat-alice-bob/user/101/markAllAsRead", "{}");
        MessengerActivity home = launch(MessengerActivity.class, new Intent());
        // The chat is built from the server's one-to-one chat of 101 and 102, then opened from the
        // home screen.
        Conversation chat = new Conversation(server("GET", "api/customers/101/oneToOneChats/102", null));
        ConversationUtils.startConversationActivity(home, chat);
        ConversationActivity screen = launch(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
        // The chat must already hold a message, or this wait never ends.
        waitFor("the chat's messages", () -> screen.messages.size() > 0);
        return screen;
    }

    /** Puts a file into the phone's storage. */
    private static void storeFile(String path, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created so nested paths such as DCIM/Camera can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** One of the server stand-in's pictures. */
    private static byte[] picture(String name) throws Exception {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/server/files", name));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Opens the attachment sheet and taps the option. */
    private static void tapAttachment(ConversationActivity screen, String title) {
        screen.findViewById(R.id.attachmentButton).performClick();
        idle();
        RecyclerView options = screen.persistentBottomSheet.findViewById(R.id.recycler_view);
        // Waits until the option's row is bound, then clicks the first row that shows the title.
        waitFor("the option " + title, () -> texts(options).contains(title));
        for (int i = 0; i < options.getChildCount(); i++) {
            if (texts(options.getChildAt(i)).contains(title)) {
                options.getChildAt(i).performClick();
                idle();
                return;
            }
        }
    }

    /** Taps the option, starts the picker it asks for and waits for the phone's files in its grid. */
    private MultiImageSelectorFragment openPicker(ConversationActivity screen, String option) {
        tapAttachment(screen, option);
        // peek leaves the intent queued for returnResult to take later.
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(screen).peekNextStartedActivityForResult().intent);
        MultiImageSelectorFragment grid = (MultiImageSelectorFragment) picker.getSupportFragmentManager().findFragmentById(R.id.image_grid);
        // Laid-out children are needed as well as adapter items, since clickCell only looks at
        // children.
        waitFor("the phone's files", () -> grid.imageAdapter.getItemCount() > 0 && grid.recyclerView.getChildCount() > 0);
        return grid;
    }

    private static void clickCell(MultiImageSelectorFragment grid, String fileName) {
        for (int i = 0; i < grid.recyclerView.getChildCount(); i++) {
            View cell = grid.recyclerView.getChildAt(i);
            // Each child is mapped to its adapter position to read its path; matching on "/" +
            // name avoids hitting files whose names only end the same.
            if (grid.imageAdapter.getImage(grid.recyclerView.getChildAdapterPosition(cell)).path.endsWith("/" + fileName)) {
                cell.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no cell for " + fileName);
    }

    /** Hands the finished activity's result to the screen that started it for one. */
    private static void returnResult(ConversationActivity screen, Activity finished) {
        // The finished activity must be finishing; its result code and intent are read from its
        // shadow.
        assertTrue(finished.isFinishing());
        // This takes the intent that the earlier peek left queued.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static void search(ConversationActivity screen, String text) {
        screen.etSearch.setText(text);
        screen.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** A finger's tap on the view: down and up at its middle. */
    private static void touch(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        // Down and up land 50 ms apart at the centre of the view's visible rectangle, in window
        // coordinates.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        idle();
    }

    /** The shown row of the newest message of the type. */
    private static ConversationMessageView row(ConversationActivity screen, String type) {
        RecyclerView list = screen.messageRecyclerView;
        // Children are scanned from the last one, so the newest shown message of the type wins;
        // null if none is laid out.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View child = list.getChildAt(i);
            if (child instanceof ConversationMessageView && type.equals(((ConversationMessageView) child).message.getType())) {
                return (ConversationMessageView) child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Bob's side, on the server

    /** Bob's phone sends Alice a file, as the app does: a multipart messages/send. */
    private static void bobSends(String mimeType, String name, byte[] data) throws Exception {
        // The same fields the app sends: a new message id, Bob as owner, Alice as recipient and
        // the file part.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", UUID.randomUUID().toString())
                .addFormDataPart("ownerId", "102")
                .addFormDataPart("userId", "101")
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse(mimeType), data))
                .build();
        // The response is closed by try-with-resources; a failed upload fails the test.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.messenger.example/api/messages/send").post(body).build()).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    /** The messages of Alice's chat with Bob that the server holds for Bob, oldest first. */
    private static List<JSONObject> bobsMessages() {
        try {
            List<JSONObject> out = new ArrayList<>();
            JSONArray all = server("GET", "stub/state", null).getJSONArray("messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                // Keeps the chat's messages whose recipients include Bob's id "102".
                if (m.getString("chatId").equals("chat-alice-bob") && m.getJSONArray("recipients").toString().contains("\"102\"")) {
                    out.add(m);
                }
            }
            return out;
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called inside waitFor's lambda.
            throw new RuntimeException(e);
        }
    }

    /** Waits until Bob has the n-th message of the type from Alice, and gives it. */
    private static JSONObject bobGets(String attachmentType, int n) {
        List<JSONObject> found = new ArrayList<>();
        waitFor("Bob's " + attachmentType + " message " + n, () -> {
            // Cleared on each poll so the list always reflects the latest server state.
            found.clear();
            for (JSONObject m : bobsMessages()) {
                // ownerId 101 keeps only the messages Alice sent.
                if (m.optString("ownerId").equals("101") && m.optString("attachmentType").equals(attachmentType)) {
                    found.add(m);
                }
            }
            return found.size() >= n;
        });
        // n counts from 1, so the n-th match is at index n - 1.
        return found.get(n - 1);
    }
}
