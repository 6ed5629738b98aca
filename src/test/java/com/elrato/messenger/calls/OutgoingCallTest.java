package com.elrato.messenger.calls;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.R;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.utils.TlsSocketFactory;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;
import com.elrato.messenger.voiceVideoCall.pip.VideoService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class OutgoingCallTest extends AppTestCase {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        signIn("alice");
        List<String> got = new CopyOnWriteArrayList<>();
        MqttClient bob = new MqttClient("ssl://api.messenger.example:8883", "bob-peer", new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("102");
        o.setSocketFactory(new TlsSocketFactory());
        bob.connect(o);
        bob.subscribe("users/102/call/invite", (t, m) -> got.add(t + " " + new String(m.getPayload())));

        UserProfile profile = launch(UserProfile.class, new Intent().putExtra("user_id", "102"));
        waitFor("bob's profile", () -> shown(profile.findViewById(R.id.voice_call_view)));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        profile.findViewById(R.id.voice_call_view).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        launch(CallActivity.class, call);
        Intent svc;
        while (!(svc = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(VideoService.class.getName())) { }
        System.out.println("SERVICE " + svc);
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, svc).create();
        waitFor("the invite", () -> !got.isEmpty());
        System.out.println("GOT " + got);
        String ch = new JSONObject(got.get(0).substring(got.get(0).indexOf(' ') + 1)).getString("callId");
        server("POST", "agora/channels/" + ch + "/join", "{\"uid\":102}");
        waitFor("connected", () -> com.elrato.messenger.utils.UserPrefs.getVoiceVideoCallModel(app).isCallStarted());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        service.get().ivCancelCall.performClick();
        idle();
        Thread.sleep(1500);
        System.out.println("STATE " + server("GET", "stub/state", null).getJSONArray("calls"));
        System.out.println("CH " + server("GET", "stub/state", null).getJSONObject("channels"));
        bob.disconnect();
    }
}
