package com.elrato.messenger.calls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrato.messenger.AppTestCase;
import com.elrato.messenger.utils.TlsSocketFactory;
import com.elrato.messenger.utils.UserPrefs;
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

public class IncomingCallTest extends AppTestCase {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        com.elrato.messenger.utils.Logcat.loggingEnabled = true;
        signIn("alice");
        System.out.println("SIGNED IN " + System.currentTimeMillis());
        long until = System.currentTimeMillis() + 1000;
        waitFor("settle", () -> System.currentTimeMillis() > until);
        System.out.println("IDLED " + System.currentTimeMillis());
        com.elrato.messenger.MessengerManager.instance.addMessageListener((com.elrato.messenger.interfaces.ConnectionListener) (t, b) -> System.out.println("ARRIVED " + t + " " + b));
        List<String> got = new CopyOnWriteArrayList<>();
        MqttClient carol = new MqttClient("ssl://api.messenger.example:8883", "carol-peer", new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("103");
        o.setSocketFactory(new TlsSocketFactory());
        carol.connect(o);
        String ch = "ch-explore-1";
        carol.subscribe("calls/" + ch + "/#", (t, m) -> got.add(t + " " + new String(m.getPayload())));
        server("POST", "v1/calls", new JSONObject().put("callerId", "103").put("userId", "101").put("id", ch).put("type", "voice").toString());
        server("POST", "agora/channels/" + ch + "/join", "{\"uid\":103}");
        carol.subscribe("users/101/call/invite", (t, m) -> System.out.println("CAROL SAW " + t));
        System.out.println("PUBLISHING " + System.currentTimeMillis());
        carol.publish("users/101/call/invite", new MqttMessage(new JSONObject().put("callId", ch).put("type", "voice").put("userId", "103")
                .put("displayName", "Carol Jones").put("profileImageUrl", "").toString().getBytes()));
        waitFor("the call screen", () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(CallActivity.class.getName());
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        launch(CallActivity.class, shadowOf(app).getNextStartedActivity());
        Intent svc;
        while (!(svc = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(VideoService.class.getName())) { }
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, svc).create();
        waitFor("received", () -> got.toString().contains("/received"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(9364);
        System.out.println("NOTIF " + n + " actions " + n.actions.length + " " + n.actions[0].title);
        System.out.println("PICKUP " + service.get().ivCallPickUp.isShown() + " " + service.get().tvUserName.getText() + " " + service.get().tvCallStatus.getText());
        n.actions[0].actionIntent.send();
        waitFor("connected", () -> UserPrefs.getVoiceVideoCallModel(app).isCallStarted());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        carol.publish("calls/" + ch + "/end", new MqttMessage("{\"userId\":\"103\"}".getBytes()));
        waitFor("ended", () -> UserPrefs.getVoiceVideoCallModel(app).getChannelName() == null);
        Thread.sleep(1000);
        idle();
        System.out.println("GOT " + got);
        System.out.println("STOPPED " + shadowOf(service.get()).isStoppedBySelf());
        System.out.println("CH " + server("GET", "stub/state", null).getJSONObject("channels"));
        carol.disconnect();
    }
}
