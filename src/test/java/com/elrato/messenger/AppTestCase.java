/*
 * Base class for the app's Robolectric tests. Before each test, startDevice resets the server's
 * data and the app's static singletons, and binds the Paho MqttService so the app's MQTT client
 * can connect as on a phone. After each test, stopDevice disconnects the peers, closes the app's
 * MQTT connection and detaches the windows of the launched screens. Subclasses sign a user in with
 * signIn, open screens with launch, and drive the paused main looper with idle or waitFor. Other
 * helpers read the server's data over HTTP and the texts a view shows. Peer objects are extra MQTT
 * clients that publish messages and record what arrives for other users.
 */
package com.elrato.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.conversation.ConversationActivity;
import com.elrato.messenger.conversation.adapter.MessageListAdapter;
import com.elrato.messenger.groups.GroupsListFragment;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.TlsSocketFactory;
import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;
import com.garlavia.mobiapp.classes.common.utils.PrimeMessengerUtils;

import butterknife.internal.DebouncingOnClickListener;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app under Robolectric, as the device driver runs it, against the server stand-in
 * (reset before each test). Users of the seed: 101 alice, 102 bob, 103 carol, 104 dave.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected Application app;
    /**
     * Every Peer made through peer(); stopDevice forcibly disconnects each one so no client
     * carries over into the next test.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Activities opened through launch(), whose decor views stopDevice detaches.
     */
    private final List<Activity> launched = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server's data is reset first, so the seeded users and records are the same in every
        // test; if this request throws, the test does not run.
        server("POST", "stub/reset", null);
        // The process is new for each test: the app's singletons start empty.
        MessengerManager.instance = null;
        MessengerDatabaseUtils.instance = null;
        MessengerDatabaseUtils.sharedCacheManager = null;
        MessengerActivity.IS_MESSENGER_ACTIVE = false;
        ContactsListFragment.groupListLoaded = false;
        ContactsListFragment.contactItems.clear();
        ContactsListFragment.totalContactCount = 0;
        ContactsListFragment.groupItems.clear();
        GroupsListFragment.items.clear();
        ConversationActivity.isMultiSelectMode = false;
        MessageListAdapter.selectedMessages.clear();
        // ButterKnife turns clicks back on from a post to the clicked view; a view that was never attached keeps
        // them off for the rest of the process.
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        // The field is static, so null is passed as the target; setting it to true re-enables
        // clicks whatever state an earlier test left.
        clicks.setBoolean(null, true);
        // Sets SystemClock to the current wall-clock time rather than leaving it at the shadow
        // clock's own starting value.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Alarms the app schedules fire on their own when the looper reaches their time, without
        // the test triggering them.
        ShadowAlarmManager.setAutoSchedule(true);
        // MqttAndroidClient binds MqttService, as on a phone.
        Intent mqtt = new Intent().setClassName(app, MqttService.class.getName());
        // One real MqttService is created per test, and its binder is returned to every
        // bindService call made with this intent.
        MqttService service = Robolectric.buildService(MqttService.class, mqtt).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqtt,
                new ComponentName(app, MqttService.class), service.onBind(mqtt));
    }

    @After
    public void stopDevice() throws Exception {
        for (Peer peer : peers) {
            // Allows 1000 ms for each disconnect to complete.
            peer.client.disconnectForcibly(1000);
        }
        // The instance is null when the test never signed in.
        if (MessengerManager.instance != null) {
            MessengerManager.instance.closeConnection();
        }
        // The screens' windows go with the test: a late callback must not lay one out in the next test.
        for (Activity activity : launched) {
            // Skips screens whose decor view is already detached.
            if (activity.getWindow().getDecorView().isAttachedToWindow()) {
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
            }
        }
    }

    /** Signs the user in as the host does (its stored detail, then the messenger login), and waits for MQTT. */
    protected String signIn(String name) throws Exception {
        PreferencesUtils.updateUserDetails(app, new JSONObject().put("email", name + "@example.com")
                .put("password", name + "-pass").toString());
        // Reads the detail back through PreferencesUtils, so the login receives the stored form
        // rather than the JSON built above.
        JSONObject detail = new JSONObject(PreferencesUtils.getUserDetail(app));
        PrimeMessengerUtils.loginInMessenger(app, detail.optString("email"), detail);
        // The login finishes asynchronously, so the looper runs until the manager exists and
        // reports itself connected, failing after 30 s.
        waitFor("the MQTT link", () -> MessengerManager.instance != null && MessengerManager.instance.isConnected());
        // Returns the id the messenger holds for the user, e.g. "101" for alice.
        return PrimeMessengerUtils.getCurrentUserId();
    }

    /**
     * setup() drives the activity through create, start and resume; the activity is then recorded
     * for teardown, and the main looper is drained so that posted work has run before the caller
     * inspects the screen.
     */
    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller.get());
        idle();
        return controller.get();
    }

    /** Runs the main looper until the condition holds, as the phone's main thread would, for up to 30 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Real wall time limits the wait, not the shadow clock; the looper is idled on every round
        // so the main-thread work the condition depends on keeps moving.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Because the looper is idled before the first check, a condition that already-posted
            // work satisfies passes without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                // Short real sleeps give background threads, such as MQTT and HTTP callbacks, time
                // to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(View view) {
        // A view missing from the layout (null) counts as not shown.
        return view != null && view.isShown();
    }

    /** A call to the server stand-in, as another party or to read what it holds ({@code stub/state}). */
    protected static JSONObject server(String method, String path, String body) throws Exception {
        // The path is relative, e.g. "stub/reset" or "api/customers/101".
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.messenger.example/" + path).openConnection();
        c.setRequestMethod(method);
        // Only requests with a body turn on output and send a JSON content type; GET requests and
        // POSTs without a body send headers only.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Responses with status 400 or higher are read from the error stream, so the caller gets
        // the server's JSON either way; a body that is empty or not a JSON object makes the
        // constructor below throw.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream; read returns 0 only for a
            // zero-length buffer, which this one is not.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** What the server stand-in holds. */
    protected static JSONObject state() {
        try {
            // Checked exceptions are wrapped so the method can be called inside the lambdas passed
            // to waitFor.
            return server("GET", "stub/state", null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts that a view and its children show. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Walks depth-first in child order; isShown also checks ancestors, so a hidden TextView,
        // or any TextView inside a hidden group, adds nothing.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected Peer peer(String userId, String... topics) throws Exception {
        // The constructor connects before the peer is recorded, and the subscriptions are made
        // afterward, so any message published after this method returns is heard.
        Peer peer = new Peer(userId);
        peers.add(peer);
        for (String topic : topics) {
            peer.listen(topic);
        }
        return peer;
    }

    /** Another user's MQTT client, as that user's app connects; it keeps what arrives on the topics it listens to. */
    protected static class Peer {
        public final String userId;
        public final MqttClient client;
        /**
         * Each entry is {topic, UTF-8 payload}; the list is copy-on-write because Paho's callback
         * thread appends to it while the test thread iterates.
         */
        public final List<String[]> heard = new CopyOnWriteArrayList<>();

        Peer(String userId) throws Exception {
            this.userId = userId;
            // Each peer gets a random client id, and in-memory persistence writes no files.
            client = new MqttClient("ssl://api.messenger.example:8883", MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // The user id is sent as the MQTT user name.
            options.setUserName(userId);
            options.setSocketFactory(new TlsSocketFactory());
            // A blocking connect: the constructor returns only once connected, or throws.
            client.connect(options);
        }

        public void listen(String topic) throws Exception {
            // The listener runs on Paho's thread, not on the main looper.
            client.subscribe(topic, (t, m) -> heard.add(new String[]{t, new String(m.getPayload(), StandardCharsets.UTF_8)}));
        }

        public void say(String topic, JSONObject body) throws Exception {
            // Uses MqttMessage's defaults: QoS 1, not retained.
            client.publish(topic, new MqttMessage(body.toString().getBytes(StandardCharsets.UTF_8)));
        }

        /** The last message heard on the topic, or null. */
        public JSONObject last(String topic) throws Exception {
            // Scans every entry and keeps the last match, so the newest message wins; a payload
            // that is not a JSON object makes the constructor throw.
            JSONObject found = null;
            for (String[] m : heard) {
                if (m[0].equals(topic)) {
                    found = new JSONObject(m[1]);
                }
            }
            return found;
        }

        public JSONObject await(String topic) throws Exception {
            // Uses waitFor, so the main looper keeps running during the wait, and the test fails
            // after 30 s if nothing arrives on the topic.
            waitFor(topic, () -> {
                try {
                    return last(topic) != null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return last(topic);
        }
    }
}
