/*
 * Tests incoming voice calls. The invite helper plays the caller's app: it creates the call record
 * on the server, optionally joins the Agora channel through the server, then publishes an invite
 * on the invite topic of user 101. Each test opens the call screen the app requested, or expects
 * none, and checks the MQTT replies the caller's peer hears, the channel membership and call
 * outcomes on the server, the ringing notification and the VideoService state. Because the invites
 * always name user 101, the tests sign in as alice.
 */
package com.elrato.messenger.calls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.pip.VideoService;
import com.elrato.messenger.voiceVideoCall.receiver.VoiceVideoCallActionReceiver;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: a call from another user rings on the incoming screen, is answered or declined, or is busy. */
public class IncomingCallTest extends CallTestCase {

    @Test
    public void inviteWhileTheMessengerIsNotInFrontRingsAndTheNotificationAnswerConnects() throws Exception {
        String me = signInAndListen("alice");
        // The caller's peer (103) hears every subtopic of the channel through the + wildcard, plus
        // the signed-in user's update topic.
        Peer carol = peer("103", "calls/ch-c/+", "users/" + me + "/call/update");
        invite(carol, "ch-c", true);

        VideoService call = openCallScreen();
        assertEquals("Carol Diaz Incoming ...", call.tvUserName.getText() + " " + call.tvCallStatus.getText());
        assertTrue(shown(call.ivCallPickUp));
        // The app tells the caller it received the invite, sending only its own user id.
        assertEquals("{\"userId\":\"101\"}", carol.await("calls/ch-c/received").toString());
        // The ringing notification is looked up by the id the app posts it under.
        Notification ringing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9364);
        assertEquals("Carol Diaz Answer Decline", ringing.extras.getString(Notification.EXTRA_TITLE) + " "
                + ringing.actions[0].title + " " + ringing.actions[1].title);

        // The notification's answer action.
        app.sendBroadcast(new Intent(app, VoiceVideoCallActionReceiver.class).setAction("com.elrato.messenger.action_answer_call"));
        carol.await("calls/ch-c/accept");
        // The server lists the caller first, then 101 once the app has joined.
        waitFor("alice in the channel", () -> channel("ch-c").equals("[103,101]"));
        // Advances the shadow clock by 3 s so the call lasts a measurable time, which the update
        // below reports as 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Carol hangs up: she leaves the channel, and her end message comes after that.
        server("POST", "agora/channels/ch-c/leave", "{\"uid\":103}");
        // Leaving the channel alone ends the call: the service stops itself before the end message
        // is sent.
        waitFor("the call ended", () -> shadowOf(call).isStoppedBySelf());
        carol.say("calls/ch-c/end", new JSONObject().put("userId", "103"));
        JSONObject update = carol.await("users/" + me + "/call/update");
        // The update carries the channel, the type, the state, the duration in milliseconds and
        // the other party's id; the 3000 comes from the 3 s idled above.
        assertEquals("ch-c voice 1 3000 103", update.getString("callId") + " " + update.getString("type") + " "
                + update.getString("state") + " " + update.getLong("duration") + " " + update.getString("userId"));
        // Another half second of real time, so a second update would have arrived before the
        // count.
        Thread.sleep(500);
        assertEquals(1, carol.heard.stream().filter(m -> m[0].endsWith("/call/update")).count());
        // The app leaves the Agora channel, which empties it on the server.
        waitFor("alice leaving the channel", () -> channel("ch-c").equals("[]"));
    }

    @Test
    public void declineFromTheScreenWithTheMessengerInFrontRejectsTheCall() throws Exception {
        signInAndListen("alice");
        // With the messenger screen in front, the invite still opens the call screen.
        launch(MessengerActivity.class, new Intent());
        Peer bob = peer("102", "calls/ch-b/reject");
        invite(bob, "ch-b", false);

        VideoService call = openCallScreen();
        call.ivCallHangUp.performClick();
        // The reject payload marks the call as not busy.
        assertEquals("{\"userId\":\"101\",\"busy\":false}", bob.await("calls/ch-b/reject").toString());
        waitFor("the rejected call", () -> "2 0".equals(outcome("ch-b", "101")));
        assertTrue(shadowOf(call).isStoppedBySelf());
        // Once the call is declined, the stored call model no longer holds a channel.
        assertNull(UserPrefs.getVoiceVideoCallModel(app).getChannelName());
    }

    @Test
    public void invitesAreRejectedAsBusyDuringAPhoneCallOrAnotherCall() throws Exception {
        signInAndListen("alice");
        Peer dave = peer("104", "calls/+/reject");
        Peer carol = peer("103", "calls/ch-c/accept", "calls/ch-c/end");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone is off-hook, the app rejects the invite as busy and starts no screen.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        invite(dave, "ch-d1", false);
        assertEquals("{\"userId\":\"101\",\"busy\":true}", dave.await("calls/ch-d1/reject").toString());
        waitFor("the rejected call", () -> "2 0".equals(outcome("ch-d1", "101")));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        invite(carol, "ch-c", true);
        VideoService call = openCallScreen();
        // The first call is answered, so the second invite arrives while a call is active.
        call.ivCallPickUp.performClick();
        carol.await("calls/ch-c/accept");
        invite(dave, "ch-d2", false);
        assertEquals("{\"userId\":\"101\",\"busy\":true}", dave.await("calls/ch-d2/reject").toString());
        waitFor("the rejected call", () -> "2 0".equals(outcome("ch-d2", "101")));
        // The stored model keeps the active call's channel, and the service keeps running.
        assertEquals("ch-c", UserPrefs.getVoiceVideoCallModel(app).getChannelName());
        assertFalse(shadowOf(call).isStoppedBySelf());

        // Ending the active call sends the end message to the caller.
        call.ivCancelCall.performClick();
        carol.await("calls/ch-c/end");
    }

    /** The caller's app: the call record, the caller in the channel if it joins at once, then the invite. */
    private static void invite(Peer caller, String channel, boolean joins) throws Exception {
        String id = caller.userId;
        // The display name comes from the server's customer record for the caller.
        JSONObject user = server("GET", "api/customers/" + id, null);
        // The call record uses the channel name as its id, which is the id outcome() later looks
        // up.
        server("POST", "v1/calls", new JSONObject().put("callerId", id).put("userId", "101").put("id", channel).put("type", "voice").toString());
        if (joins) {
            server("POST", "agora/channels/" + channel + "/join", "{\"uid\":" + id + "}");
        }
        caller.say("users/101/call/invite", new JSONObject().put("callId", channel).put("type", "voice").put("userId", id)
                .put("displayName", user.getString("displayName")).put("profileImageUrl", ""));
    }
}
