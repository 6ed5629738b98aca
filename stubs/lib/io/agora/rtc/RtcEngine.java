// Stand-in for Agora RTC's RtcEngine: no media; channel membership is kept by the server stand-in.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joining a channel registers the uid with the server's channel list; while joined, the list is
 * read every 500 ms, and uids that appear or go are reported as users joining or going offline.
 * Channel state is touched only on the worker thread, where the handler is also called.
 */
public class RtcEngine {

    public static final int USER_OFFLINE_QUIT = 0;
    private static final String CHANNELS_URL = "https://api.messenger.example/agora/channels/";
    private static RtcEngine instance;

    private final Context context;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private volatile IRtcEngineEventHandler handler;
    private volatile boolean videoEnabled;
    private volatile VideoEncoderConfiguration.VideoDimensions dimensions = new VideoEncoderConfiguration.VideoDimensions(640, 360);
    private ScheduledFuture<?> poller;
    private String channel;
    private int uid;
    private long joinedAt;
    private final Set<Integer> peers = new HashSet<>();

    private RtcEngine(Context context) {
        this.context = context;
    }

    /**
     * One engine per process, as in the SDK: a later call returns it with the new handler.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (instance == null) {
            instance = new RtcEngine(context.getApplicationContext());
        }
        instance.handler = handler;
        return instance;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String token, final String channelName, String optionalInfo, final int optionalUid) {
        worker.execute(() -> {
            try {
                request("POST", CHANNELS_URL + channelName + "/join", "{\"uid\":" + optionalUid + "}");
            } catch (IOException e) {
                // A failed join only prints the error and the handler hears nothing, whereas the
                // SDK reports join failures through the handler.
                e.printStackTrace();
                return;
            }
            channel = channelName;
            uid = optionalUid;
            joinedAt = System.currentTimeMillis();
            peers.clear();
            // elapsed is always 0 here, while the SDK reports the time since joinChannel was
            // called.
            handler.onJoinChannelSuccess(channelName, optionalUid, 0);
            poller = worker.scheduleWithFixedDelay(this::readChannel, 500, 500, TimeUnit.MILLISECONDS);
        });
        // Always 0, even for a channel name or uid that the SDK would refuse with a negative error
        // code.
        return 0;
    }

    public int leaveChannel() {
        worker.execute(() -> {
            if (channel == null) {
                return;
            }
            poller.cancel(false);
            try {
                request("POST", CHANNELS_URL + channel + "/leave", "{\"uid\":" + uid + "}");
            } catch (IOException e) {
                e.printStackTrace();
            }
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((System.currentTimeMillis() - joinedAt) / 1000);
            channel = null;
            peers.clear();
            handler.onLeaveChannel(stats);
        });
        return 0;
    }

    private void readChannel() {
        try {
            JSONArray uids = new JSONObject(request("GET", CHANNELS_URL + channel, null)).getJSONArray("uids");
            Set<Integer> present = new HashSet<>();
            for (int i = 0; i < uids.length(); i++) {
                present.add(uids.getInt(i));
            }
            present.remove(uid);
            int elapsed = (int) (System.currentTimeMillis() - joinedAt);
            for (Integer peer : present) {
                if (peers.add(peer)) {
                    handler.onUserJoined(peer, elapsed);
                    if (videoEnabled) {
                        // Sent as soon as the peer appears, whether or not that peer sends video,
                        // and sized by this engine's own encoder setting; the SDK sends it when
                        // the peer's first frame is decoded, at that frame's size.
                        handler.onFirstRemoteVideoDecoded(peer, dimensions.width, dimensions.height, elapsed);
                    }
                }
            }
            for (Iterator<Integer> iterator = peers.iterator(); iterator.hasNext(); ) {
                int peer = iterator.next();
                if (!present.contains(peer)) {
                    iterator.remove();
                    // Every departure is reported as a quit; the SDK reports USER_OFFLINE_DROPPED
                    // when a peer times out.
                    handler.onUserOffline(peer, USER_OFFLINE_QUIT);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        dimensions = config.dimensions;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enabled);
        return 0;
    }

    // Without media, the calls below only acknowledge the request.

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }
}
