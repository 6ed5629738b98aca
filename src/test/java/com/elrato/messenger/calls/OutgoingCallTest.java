/*
 * Drives an outgoing call from Alice to Bob (id 102) end to end through Robolectric, checking the
 * app's own state and what Bob receives. Each test signs Alice in with signInAndListen and
 * registers a Peer that collects messages on the named topics. It then starts the call from the
 * profile's voice button or from MessengerDatabaseUtils.startVoiceVideoCallActivity. Control
 * passes through CallActivity for permissions into the VideoService that owns the call screen, the
 * ongoing notification and the channel membership. Mute, speaker, video, connection and channel
 * name are read back from the call model in UserPrefs. The call record and channel members come
 * from outcome and channel.
 */
package com.elrato.messenger.calls;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.elrato.messenger.R;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;
import com.elrato.messenger.voiceVideoCall.pip.VideoService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: a voice or video call placed by the user, its permissions, ringing, connection, controls and end. */
public class OutgoingCallTest extends CallTestCase {

    @Test
    public void voiceCallFromAProfileConnectsWhenThePeerJoinsAndRecordsItsDuration() throws Exception {
        signInAndListen("alice");
        // The end topic is registered with a + segment because the channel id is only learned
        // later, from the invite.
        Peer bob = peer("102", "users/102/call/invite", "calls/+/end", "users/101/call/update");
        UserProfile profile = launch(UserProfile.class, new Intent().putExtra("user_id", "102"));
        waitFor("bob's profile", () -> shown(profile.findViewById(R.id.voice_call_view)));
        profile.findViewById(R.id.voice_call_view).performClick();

        // Drawing over other apps, then the microphone.
        CallActivity permissions = launch(CallActivity.class, shadowOf(app).getNextStartedActivity());
        // The overlay permission dialog comes first; accepting it opens the system settings screen
        // for a result.
        assertTrue(permissions.permissionDialog.isShowing());
        permissions.permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings;
        // Skips any other activities started for a result until the one with request code 74, the
        // settings screen.
        do {
            settings = shadowOf(permissions).getNextStartedActivityForResult();
        } while (settings.requestCode != 74);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Overlay drawing is granted before the result is delivered, so the check that follows
        // RESULT_OK passes and the activity goes on to ask for the microphone.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permissions).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not call this callback itself, so the test grants the permission and
        // then delivers the result with request code 13 by hand. The activity then finishes,
        // leaving the call to the service.
        permissions.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());

        VideoService call = startedCallService();
        JSONObject invite = bob.await("users/102/call/invite");
        String channel = invite.getString("callId");
        // Type, caller name and caller id are joined into one string so a single assert checks all
        // three fields of the invite.
        assertEquals("voice Alice Martin 101", invite.getString("type") + " " + invite.getString("displayName") + " " + invite.getString("userId"));
        assertEquals("Bob Chen", call.tvUserName.getText().toString());
        assertEquals("Connecting ...", call.tvCallStatus.getText().toString());
        waitFor("the call record", () -> outcome(channel, "102") != null);
        // Only Alice (101) is in the channel until Bob joins.
        assertEquals("[101]", channel(channel));

        // Bob answers: he joins the channel.
        server("POST", "agora/channels/" + channel + "/join", "{\"uid\":102}");
        waitFor("the connection", () -> UserPrefs.getVoiceVideoCallModel(app).isCallStarted());
        call.ivMuteUnMute.performClick();
        // Each click is followed by idle so the posted changes reach the call model in UserPrefs
        // before the asserts read it.
        idle();
        call.ivSpeaker.performClick();
        idle();
        assertTrue(UserPrefs.getVoiceVideoCallModel(app).isMicrophoneMuted());
        assertTrue(UserPrefs.getVoiceVideoCallModel(app).isSpeakerOn());
        call.ivMinimize.performClick();
        idle();
        assertFalse(shown(call.callOptionsView));
        long down = SystemClock.uptimeMillis();
        // Down and up with the same timestamp make a tap on the minimized window, which brings the
        // call options back.
        call.helperText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        call.helperText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(call.callOptionsView));
        // Minimized again, the small window keeps its place from the top left corner.
        call.ivMinimize.performClick();
        idle();
        // The second minimize positions the window with START | TOP gravity, so its x and y
        // offsets count from the top left corner.
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) call.helperText.getRootView().getLayoutParams()).gravity);
        call.helperText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        call.helperText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));

        // Advancing the main looper by 5 seconds gives the call its length; the record and the
        // update below expect 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(9364);
        // The ongoing notification has Bob's name as its title and Hang up as its first action.
        assertEquals("Bob Chen Hang up", ongoing.extras.getString(Notification.EXTRA_TITLE) + " " + ongoing.actions[0].title);
        call.ivCancelCall.performClick();
        assertEquals("{\"userId\":\"101\"}", bob.await("calls/" + channel + "/end").toString());
        // Per its label, "1 5000" is the record of the answered call with the 5000 ms from the
        // clock advanced above.
        waitFor("the answered call with its duration", () -> "1 5000".equals(outcome(channel, "102")));
        JSONObject update = bob.await("users/101/call/update");
        // Alice's own update topic gets state 0 and the 5000 ms duration for callee 102.
        assertEquals(channel + " 0 5000 102", update.getString("callId") + " " + update.getString("state") + " "
                + update.getLong("duration") + " " + update.getString("userId"));
        // After Alice leaves, only Bob remains in the channel.
        waitFor("alice leaving the channel", () -> channel(channel).equals("[102]"));
        assertTrue(shadowOf(call).isStoppedBySelf());
        // Stopping the service also removes its notification.
        assertNull(shadowOf(notifications).getNotification(9364));
    }

    @Test
    public void unansweredCallEndsAfterTheRingTimeoutAsMissedAndNoSecondCallWhileItRings() throws Exception {
        signInAndListen("alice");
        Peer bob = peer("102", "users/102/call/invite", "calls/+/end");
        CustomerModel callee = new CustomerModel(server("GET", "api/customers/102", null));
        // A video call started straight from the utility, as a chat screen would; openCallScreen
        // then returns the service.
        MessengerDatabaseUtils.getInstance().startVoiceVideoCallActivity("video", callee);
        VideoService call = openCallScreen();
        String channel = bob.await("users/102/call/invite").getString("callId");
        waitFor("the call record", () -> outcome(channel, "102") != null);
        // Video can be switched off while the call still rings.
        call.ivVideoEnableDisable.performClick();
        assertFalse(UserPrefs.getVoiceVideoCallModel(app).isVideoEnabled());

        // A second call while the first rings is refused with a toast and starts no activity.
        MessengerDatabaseUtils.getInstance().startVoiceVideoCallActivity("voice", callee);
        assertEquals(app.getString(R.string.pm_can_not_place_call), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // No end is sent after 24 seconds, but one is sent after 25, so the ring timeout falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertNull(bob.last("calls/" + channel + "/end"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bob.await("calls/" + channel + "/end");
        // Per its label, "3 0" is the missed call, with no duration.
        waitFor("the missed call", () -> "3 0".equals(outcome(channel, "102")));
        // Bob never joined, so the channel is empty once Alice leaves.
        waitFor("alice leaving the channel", () -> channel(channel).equals("[]"));
        assertTrue(shadowOf(call).isStoppedBySelf());
        assertNull(UserPrefs.getVoiceVideoCallModel(app).getChannelName());
    }

    @Test
    public void busyCalleeEndsTheCallWithoutADuration() throws Exception {
        String me = signInAndListen("alice");
        Peer bob = peer("102", "users/102/call/invite", "users/" + me + "/call/update");
        MessengerDatabaseUtils.getInstance().startVoiceVideoCallActivity("voice", new CustomerModel(server("GET", "api/customers/102", null)));
        VideoService call = openCallScreen();
        String channel = bob.await("users/102/call/invite").getString("callId");

        // Bob rejects with busy set; the app ends the call without ever connecting.
        bob.say("calls/" + channel + "/reject", new JSONObject().put("userId", "102").put("busy", true));
        JSONObject update = bob.await("users/" + me + "/call/update");
        // The update to Alice's topic reports state 2 and duration 0 for Bob.
        assertEquals(channel + " 2 0 102", update.getString("callId") + " " + update.getString("state") + " "
                + update.getLong("duration") + " " + update.getString("userId"));
        assertEquals("Bob Chen is busy on some another call", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(call).isStoppedBySelf());
        waitFor("alice leaving the channel", () -> channel(channel).equals("[]"));
    }
}
