/*
 * Base class for the call tests. Before each test it makes media playable so ringtones can play;
 * after each test it destroys the VideoService controllers it started and makes the Agora engine
 * leave its channel. Helpers sign in and let the subscriptions settle, let real time pass while
 * the main looper runs, and open the call screen the app requested and start its service by hand.
 * Others read channel membership and per-party call outcomes from the server's state.
 */
package com.elrato.messenger.calls;

import android.Manifest;
import android.content.Intent;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;
import com.elrato.messenger.voiceVideoCall.pip.VideoService;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The calls tests: the other party is a second MQTT client signed in as another user, the server's REST API, or a
 * member of the Agora channel through the server's channel list.
 */
public abstract class CallTestCase extends AppTestCase {

    /**
     * The services started through startedCallService, which hangUpEverything destroys.
     */
    private final List<ServiceController<VideoService>> services = new ArrayList<>();

    @Before
    public void phoneHasRingtones() {
        // The phone's ringtones and the app's outgoing tone are playable media, an hour long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void hangUpEverything() throws Exception {
        for (ServiceController<VideoService> service : services) {
            // Destroying a service runs its onDestroy, so its cleanup happens inside the test that
            // started it.
            service.destroy();
        }
        // The engine outlives the test: it leaves its channel and reports to nobody.
        RtcEngine.create(app, null, new IRtcEngineEventHandler() {
        }).leaveChannel();
    }

    /** Signs the user in and lets the app's MQTT subscriptions settle, so that invites to it arrive. */
    protected String signInAndListen(String name) throws Exception {
        String id = signIn(name);
        // A fixed second of real time, with the looper running, before the caller sends any
        // invites.
        pause(1000);
        return id;
    }

    /** Runs the main looper for this long of real time. */
    protected static void pause(long millis) {
        long until = System.currentTimeMillis() + millis;
        // Goes through waitFor, so a pause is capped by its 30 s limit: pause(40000) would fail
        // the test.
        waitFor("time to pass", () -> System.currentTimeMillis() > until);
    }

    /** The call screen the app started, opened with drawing over apps and the microphone and camera allowed. */
    protected VideoService openCallScreen() {
        // The overlay permission and the runtime permissions are granted before the screen is
        // launched, so the call screen's checks pass when it is created.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor("the call screen", () -> {
            // Peeks rather than pops, so the intent stays queued for the launch below.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CallActivity.class.getName());
        });
        // getNextStartedActivity pops the same intent that was just peeked.
        launch(CallActivity.class, shadowOf(app).getNextStartedActivity());
        return startedCallService();
    }

    /** Runs the call service the app started, as the phone would. */
    protected VideoService startedCallService() {
        Intent intent;
        do {
            // Pops started-service intents until it finds the VideoService one and discards any
            // before it; the precondition is that the app has already started that service.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(VideoService.class.getName()));
        // Only onCreate runs here; onStartCommand is not called.
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, intent).create();
        services.add(service);
        idle();
        return service.get();
    }

    /** The members of an Agora channel, as the server keeps them. */
    protected static String channel(String name) {
        JSONObject channels = state().optJSONObject("channels");
        // Channels are keyed by name, and an absent channel reads as "[]", the same as an emptied
        // one; e.g. "[103,101]" while two users are in.
        return channels.has(name) ? channels.optJSONArray(name).toString() : "[]";
    }

    /** The state and duration that the server's record of a call holds for one party, e.g. "1 5000"; null if no record. */
    protected static String outcome(String callId, String userId) {
        // Scans every call; the inner loop runs only for the call whose id matches, and the first
        // recipient with the user's id wins.
        JSONArray calls = state().optJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONArray recipients = calls.optJSONObject(i).optJSONArray("recipients");
            for (int j = 0; j < recipients.length() && calls.optJSONObject(i).optString("id").equals(callId); j++) {
                JSONObject r = recipients.optJSONObject(j);
                if (r.optString("userId").equals(userId)) {
                    return r.optString("state") + " " + r.optLong("duration");
                }
            }
        }
        return null;
    }
}
