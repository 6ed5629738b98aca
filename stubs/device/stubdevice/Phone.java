// Stand-in for the phone's own services that Robolectric leaves empty: the media store over the files in external storage, the MIME table, what media players and the media retriever know of a file, the download service, a GPS fix, the soft keyboard's place on the screen, the camera app and the microphone.
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {

    private static final String[][] MIME_TYPES = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"gif", "image/gif"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
            {"aac", "audio/aac"}, {"wav", "audio/x-wav"}, {"pdf", "application/pdf"}};

    private Phone() {
    }

    /** Where the phone is: near the server stand-in's seeded places. */
    public static final double LATITUDE = 52.5200, LONGITUDE = 13.4050;

    /** How long a clip plays, in ms. */
    static final int CLIP_LENGTH = 3000;

    /** The phone's MIME table, media store, mounted storage, players (a clip plays for 3 s), last GPS fix and soft keyboard. */
    public static void install(Application app) {
        for (String[] type : MIME_TYPES) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The external storage is mounted; the app targets API 28, so the phone gives it the whole of it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Its public folders (Pictures, Music ...) are folders of that storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Every source a player opens reports 3000 ms and no error, whatever the file holds, while
        // Android's player reads the clip's real length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_LENGTH, 0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The camera app, for photos and videos (capture() takes them).
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        keyboardShown = false;
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setSoftInputVisibilityHandler(shown -> {
            keyboardShown = shown;
            // The windows are resized to the space above the keyboard, as adjustResize does.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                root.requestLayout();
            }
        });
    }

    /** A photo, a video and a song in the phone's storage, for the gallery and the audio picker (placeholder bytes but the photo). */
    public static void storeSamples() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "DCIM/Camera").mkdirs();
        new File(storage, "Movies").mkdirs();
        new File(storage, "Music").mkdirs();
        Files.copy(Paths.get(System.getProperty("stubserver.dir", "stubs"), "server", "files", "weekend-trip.png"),
                new File(storage, "DCIM/Camera/IMG_0001.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(storage, "Movies/VID_0001.mp4").toPath(), "a recorded video".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, "Music/song.mp3").toPath(), "a song".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The camera app, when the intent asks it for a photo or a video: it writes a picture (a clip) to the intent's
     * EXTRA_OUTPUT and the caller gets RESULT_OK. False for any other intent.
     */
    public static boolean capture(Context context, Intent intent) throws Exception {
        boolean video = intent != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());
        if (!video && (intent == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))) {
            return false;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // The video is a few fixed text bytes and the photo is a copy of a stored PNG; a real
            // camera app writes media it has just captured.
            out.write(video ? "a recorded video".getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get(System.getProperty("stubserver.dir", "stubs"), "server", "files", "alice.png")));
        }
        return true;
    }

    /**
     * The microphone: a recording writes its file when it stops, as the phone's recorder would. A test or driver class
     * that records names this shadow in its {@code @Config(shadows = ...)}.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {

        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // The file holds fixed text bytes rather than encoded audio, so only its presence
                // and the length kept in RECORDED match a real recording.
                Files.write(Paths.get(getOutputPath()), "a voice clip".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            RECORDED.put(getOutputPath(), SystemClock.uptimeMillis() - started);
        }
    }

    /** How long each recording lasted, in ms, by its file. */
    private static final Map<String, Long> RECORDED = new ConcurrentHashMap<>();

    /**
     * The media retriever: a file is as long as the players say, a recording as long as it was recorded. A test or
     * driver class that reads a clip's length names this shadow in its {@code @Config(shadows = ...)}.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {

        private String path;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            super.setDataSource(context, uri);
            path = uri.getPath();
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            if (value != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null || !new File(path).isFile()) {
                return value;
            }
            // A duration the base shadow lacks comes from RECORDED for a recorded file and is
            // otherwise 3000 ms for any existing file, whatever its contents; Android reads it
            // from the file itself.
            return String.valueOf(RECORDED.getOrDefault(path, (long) CLIP_LENGTH));
        }
    }

    /** Whether the soft keyboard is up; it then covers the bottom two fifths of the screen. */
    static volatile boolean keyboardShown;

    /**
     * The part of the screen a window can show while the soft keyboard is up: the screen above the keyboard, as a
     * RelativeLayout (the root of the screens that watch for the keyboard) reports it; Robolectric's own views report the
     * whole screen. A test or driver class that opens the keyboard names this shadow in its {@code @Config(shadows = ...)}.
     */
    @Implements(RelativeLayout.class)
    public static class KeyboardView extends ShadowViewGroup {

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            super.getWindowVisibleDisplayFrame(rect);
            if (keyboardShown) {
                // The keyboard always takes a fixed two fifths: a frame 1000 pixels high loses 400
                // at the bottom, while a real keyboard's height depends on the input method.
                rect.bottom -= rect.height() * 2 / 5;
            }
        }
    }

    /**
     * A download request as the phone takes it from an app on the legacy external storage (the app targets API 28): any
     * folder of the storage may hold the file. A test or driver class that downloads names this shadow in its {@code @Config}.
     */
    @Implements(DownloadManager.Request.class)
    public static class DownloadRequest extends ShadowDownloadManager.ShadowRequest {

        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
            if (!Environment.isExternalStorageLegacy()) {
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            }
            // Android builds the folder's path under the storage as File(storage, dirType) does, also for "/app/folder".
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
            }
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /**
     * The download service's table as the phone's provider answers a query: a row per download with the columns the
     * app reads (Robolectric's own cursor answers getInt for the status alone).
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE});
            // Only the query's ids filter the rows; a status filter set on the query is ignored
            // here, unlike Android's download provider.
            long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
            for (long id = 0; id < getRequestCount(); id++) {
                boolean asked = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++) {
                    asked |= ids[i] == id;
                }
                if (asked && getRequest(id) != null) {
                    ShadowDownloadManager.ShadowRequest request = shadowOf(getRequest(id));
                    cursor.addRow(new Object[]{id, request.getStatus(), request.getBytesSoFar(), request.getTotalSize(),
                            String.valueOf(request.getUri()), String.valueOf(request.getDestination()), String.valueOf(request.getTitle())});
                }
            }
            return cursor;
        }
    }

    /**
     * Does the download service's work for each download not yet done: fetches the URL into the destination and
     * marks it successful. Runs on a worker thread, as the service does.
     */
    public static void runDownloads(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            if (request.getStatus() == 0 || request.getStatus() == DownloadManager.STATUS_PENDING) {
                request.setStatus(DownloadManager.STATUS_RUNNING);
                new Thread(() -> {
                    try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                        File to = new File(request.getDestination().getPath());
                        to.getParentFile().mkdirs();
                        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        request.setTotalSize(to.length());
                        request.setBytesSoFar(to.length());
                        // Success only sets the status; no ACTION_DOWNLOAD_COMPLETE broadcast is
                        // sent, as Android's download service would send.
                        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    } catch (Exception e) {
                        request.setStatus(DownloadManager.STATUS_FAILED);
                    }
                }, "download-" + id).start();
            }
        }
    }

    /** The phone's media store: the files under external storage, with the columns the system's provider has. */
    public static class MediaStoreProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Lists the files of the media types that a selection of "media_type=N" terms names (all without one). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI, selectionArgs, sortOrder and any selection terms other than media_type=N
            // are ignored, and rows always come newest first by file time; Android's media store
            // applies all of them.
            List<Integer> types = new ArrayList<>();
            if (selection != null) {
                Matcher m = Pattern.compile(MediaStore.Files.FileColumns.MEDIA_TYPE + "\\s*=\\s*(\\d+)").matcher(selection);
                while (m.find()) {
                    types.add(Integer.parseInt(m.group(1)));
                }
            }
            List<File> files = new ArrayList<>();
            // Storage is rescanned on every query, so a file written since then shows up at once,
            // without the media scan Android needs.
            collect(Environment.getExternalStorageDirectory(), files);
            files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            MatrixCursor cursor = new MatrixCursor(projection);
            long id = 0;
            for (File file : files) {
                String name = file.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                int type = mediaType(mime);
                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE || !(types.isEmpty() || types.contains(type))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = column(projection[i], ++id, file, mime, type);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private static void collect(File dir, List<File> into) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        collect(child, into);
                    } else {
                        into.add(child);
                    }
                }
            }
        }

        private static int mediaType(String mime) {
            if (mime == null) {
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
            } else if (mime.startsWith("image/")) {
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else if (mime.startsWith("video/")) {
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            } else if (mime.startsWith("audio/")) {
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            }
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }

        private static Object column(String name, long id, File file, String mime, int type) {
            String title = file.getName().replaceFirst("\\.[^.]*$", "");
            switch (name) {
                case MediaStore.Files.FileColumns._ID:
                    return id;
                case MediaStore.MediaColumns.DATA:
                    return file.getAbsolutePath();
                case MediaStore.MediaColumns.DATE_ADDED:
                case MediaStore.MediaColumns.DATE_MODIFIED:
                    return file.lastModified() / 1000;
                case MediaStore.MediaColumns.DISPLAY_NAME:
                    return file.getName();
                case MediaStore.Files.FileColumns.MEDIA_TYPE:
                    return type;
                case MediaStore.MediaColumns.MIME_TYPE:
                    return mime;
                case MediaStore.MediaColumns.TITLE:
                    return title;
                case MediaStore.MediaColumns.SIZE:
                    return file.length();
                case MediaStore.MediaColumns.DURATION:
                    // Audio and video always report 3000 ms here, not their real length.
                    return type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? null : (long) CLIP_LENGTH;
                default:
                    return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored: insert gives null, and delete and update report no rows, where
            // Android's media store would change its table.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
