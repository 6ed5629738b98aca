// Stand-in for the phone and the host app: runs the app under Robolectric, signs in the --user and obeys commands read on stdin.
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garlavia.mobiapp.classes.common.utils.PreferencesUtils;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Started by ./run: {@code java stubdevice.Device} with -Ddevice.user=EMAIL (the user signed in to the host, optional)
 * and -Ddevice.log=FILE (logcat, optional). Commands, one per line on stdin: tap NAME, longpress NAME, type NAME TEXT,
 * enter, back, menu ITEM_ID_OR_TITLE, wait MS, shot FILE.png, screen, quit. NAME is an id name or a text (see find).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Phone.KeyboardView.class, Phone.Downloads.class, Phone.DownloadRequest.class, Phone.Microphone.class, Phone.Retriever.class})
public class Device {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("app crashed: " + failure.getException());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An activity on the back stack, and the activity its result goes to. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
    }

    final List<Screen> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    Application app;
    ShadowApplication shadowApp;
    ShadowLooper mainLooper;
    int startId;
    int toasts;
    Bitmap display;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        mainLooper = shadowOf(Looper.getMainLooper());
        display = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        String log = System.getProperty("device.log");
        if (log != null) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
        }
        ShadowLog.setCaptureLogsEnabled(false);
        // The phone's clock is the real one; alarms (MQTT pings) fire as it passes.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Animations are off, as in the phone's developer options: Robolectric plays one through at once by moving the
        // clock on, ahead of the real one, and the clock then stands still (a voice clip of 3 s lasted none).
        ValueAnimator.setDurationScale(0);
        ShadowAlarmManager.setAutoSchedule(true);
        // What the phone itself has: a media store with a few files, a GPS fix, a soft keyboard, a download service.
        Phone.install(app);
        Phone.storeSamples();
        // The app was installed with the permissions its manifest asks for granted (as "adb install -g" does).
        shadowApp.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // MqttAndroidClient starts and binds MqttService; the bind gets this instance's binder.
        Intent mqtt = new Intent().setClassName(app, MqttService.class.getName());
        ServiceController<MqttService> mqttService = Robolectric.buildService(MqttService.class, mqtt).create();
        services.put(MqttService.class.getName(), mqttService);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(mqtt,
                new ComponentName(app, MqttService.class), mqttService.get().onBind(mqtt));

        // The host's sign-in, before the launcher starts: the user signs in with the email and the password that the
        // server stand-in holds for it, and the host stores them as the user's detail.
        String email = System.getProperty("device.user");
        if (email != null) {
            JSONObject detail = new JSONObject().put("email", email);
            JSONArray users = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.dir", "stubs"),
                    "server", "seed.json")), StandardCharsets.UTF_8)).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (email.equalsIgnoreCase(users.getJSONObject(i).optString("email"))) {
                    detail.put("password", users.getJSONObject(i).optString("password"));
                }
            }
            PreferencesUtils.updateUserDetails(app, detail.toString());
        }
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);

        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    commands.put(line.trim());
                }
                commands.put("quit");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("device ready");
        while (!stack.isEmpty()) {
            pump();
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if (command == null || command.isEmpty()) {
                continue;
            }
            System.out.println("> " + command);
            if (!obey(command)) {
                break;
            }
        }
        if (stack.isEmpty()) {
            System.out.println("app closed");
        }
        System.out.flush();
    }

    /** Starts what the app asked for, retires what finished and runs the main looper up to now, until nothing changes. */
    void pump() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; changed = true) {
                startService(intent);
            }
            for (ShadowActivity.IntentForResult started; (started = shadowApp.getNextStartedActivityForResult()) != null; changed = true) {
                shadowApp.getNextStartedActivity();
                startActivity(started.intent, started.requestCode);
            }
            Phone.runDownloads(app);
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; changed = true) {
                stopService(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    changed = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
            long lag = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
            if (lag > 0) {
                mainLooper.idleFor(Duration.ofMillis(lag));
            } else {
                mainLooper.idle();
            }
        }
        // The display draws a frame: what moves while it is drawn (a pager's scroll to another tab) moves on.
        if (!stack.isEmpty()) {
            Canvas frame = new Canvas(display);
            for (View window : windows()) {
                window.draw(frame);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    void startActivity(Intent intent, int requestCode) throws Exception {
        Activity caller = stack.isEmpty() ? null : top().controller.get();
        if (caller != null && Phone.capture(app, intent)) {
            System.out.println("camera: " + intent.getAction());
            // A capture intent accepted by Phone.capture gets RESULT_OK with no data at once, and
            // no activity is started. On Android the result arrives only when the launched camera
            // activity finishes.
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            return;
        }
        ResolveInfo info = intent == null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (info == null && intent != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // The phone's settings screen, where the user allows drawing over other apps and comes back.
            ShadowSettings.setCanDrawOverlays(true);
            System.out.println("settings: drawing over other apps allowed");
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        if (info == null) {
            System.out.println("no activity for " + intent);
            // When nothing resolves the intent, this stub prints a line and goes on, handing
            // RESULT_CANCELED back for a start made for a result. On Android, startActivity throws
            // ActivityNotFoundException instead.
            if (caller != null && requestCode >= 0) {
                shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        if (caller != null) {
            top().controller.pause();
        }
        Screen screen = new Screen();
        // Every start builds a new instance on top of the stack, because launch modes and intent
        // flags such as FLAG_ACTIVITY_CLEAR_TOP are not applied here. Android honours them and may
        // reuse or clear existing activities.
        screen.controller = Robolectric.buildActivity(loadClass(info.activityInfo.name, Activity.class), intent).setup();
        screen.caller = requestCode >= 0 ? caller : null;
        screen.requestCode = requestCode;
        if (caller != null) {
            top().controller.stop();
        }
        stack.add(screen);
        System.out.println("started " + info.activityInfo.name);
    }

    void finish(int index) {
        Screen screen = stack.remove(index);
        Activity activity = screen.controller.get();
        boolean wasTop = index == stack.size();
        if (wasTop) {
            screen.controller.pause();
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.restart();
        }
        if (screen.caller != null && !screen.caller.isDestroyed()) {
            ShadowActivity result = shadowOf(activity);
            shadowOf(screen.caller).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.resume().topActivityResumed(true);
        }
        if (wasTop) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        System.out.println("finished " + activity.getClass().getName());
    }

    void startService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            System.out.println("no service for " + intent);
            return;
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(loadClass(name, Service.class), intent).create();
            services.put(name, service);
        }
        // startId counts across all services in this stub, while Android numbers each service's
        // start requests on their own. A service here can therefore see gaps between its ids.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            // The service is destroyed at once, whether it stopped itself or was stopped, even
            // while a client such as the bound MQTT client is still bound. On Android a stopped
            // service stays alive until its bound clients unbind.
            service.destroy();
        }
    }

    /** Carries out one command; false on quit. */
    boolean obey(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
            case "longpress": {
                View view = find(arg, View.class);
                if (view != null) {
                    touch(view, words[0].equals("longpress"));
                }
                break;
            }
            case "type": {
                String[] parts = arg.split(" ", 2);
                EditText field = (EditText) find(parts[0], EditText.class);
                if (field != null) {
                    // As a keyboard: a field gets the cursor at its end when it gets the focus, the text goes in at the cursor.
                    if (!field.hasFocus()) {
                        field.requestFocus();
                        field.setSelection(field.length());
                    }
                    int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
                    field.getText().replace(start, Math.max(start, field.getSelectionEnd()), parts.length > 1 ? parts[1] : "");
                }
                break;
            }
            case "enter": {
                // The keyboard's action key (search, send, done ...) on the focused field of the topmost window that has one.
                View field = null;
                for (View window : windows()) {
                    field = window.findFocus() instanceof TextView ? window.findFocus() : field;
                }
                EditorInfo info = new EditorInfo();
                if (field == null || field.onCreateInputConnection(info) == null) {
                    System.out.println("error: no text field has the focus");
                } else if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                } else {
                    ((TextView) field).onEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
                }
                break;
            }
            case "back": {
                List<View> windows = windows();
                View root = windows.get(windows.size() - 1);
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "wait":
                for (long end = Instant.now().toEpochMilli() + Long.parseLong(arg); Instant.now().toEpochMilli() < end; ) {
                    Thread.sleep(20);
                    pump();
                }
                break;
            case "shot":
                shot(arg);
                break;
            case "screen":
                screen();
                break;
            case "quit":
                return false;
            default:
                System.out.println("error: unknown command " + words[0]);
        }
        pump();
        return true;
    }

    /** Presses the view's visible middle with real touch events, like a finger. */
    void touch(View view, boolean longPress) {
        Rect visible = new Rect();
        view.getGlobalVisibleRect(visible);
        View root = view.getRootView();
        float x = visible.exactCenterX(), y = visible.exactCenterY();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mainLooper.idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks an options-menu item of the top activity by id name or title ("home" is the Up button). */
    void menu(String name) {
        Activity activity = top().controller.get();
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size() && item == null; i++) {
            MenuItem candidate = menu.getItem(i);
            if (name.equals(idName(candidate.getItemId())) || name.equalsIgnoreCase(String.valueOf(candidate.getTitle()))) {
                item = candidate;
            }
        }
        int id = activity.getResources().getIdentifier(name, "id", "android");
        if (item == null && id != 0) {
            item = menu.add(Menu.NONE, id, Menu.NONE, name);
        }
        if (item == null) {
            System.out.println("error: no menu item " + name);
        } else {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    /** The top activity's window, then its dialogs and popups (windows on its token or on one of these) and overlays above it. */
    List<View> windows() {
        View decor = top().controller.get().getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        List<Object> tokens = new ArrayList<>();
        windows.add(decor);
        tokens.add(((WindowManager.LayoutParams) decor.getLayoutParams()).token);
        tokens.add(decor.getWindowToken());
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != decor && root.isShown() && (tokens.contains(params.token) || params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)) {
                windows.add(root);
                tokens.add(root.getWindowToken());
            }
        }
        return windows;
    }

    /**
     * A shown view of the kind, topmost window first: by id name (a view with neither id nor text by its type, as
     * screen shows it), then by text (a field also by its hint), then by text contained; NAME#N is the N-th of them.
     */
    View find(String target, Class<? extends View> kind) {
        Matcher numbered = Pattern.compile("(.+)#(\\d+)").matcher(target);
        String name = numbered.matches() ? numbered.group(1) : target;
        int n = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        List<View> windows = windows();
        for (int pass = 0; pass < 3; pass++) {
            int count = 0;
            for (int w = windows.size() - 1; w >= 0; w--) {
                for (View view : shown(windows.get(w), new ArrayList<>())) {
                    String text = text(view), id = idName(view.getId());
                    CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
                    if (kind.isInstance(view) && (pass == 0 ? name.equals(id != null || text != null ? id : view.getClass().getSimpleName())
                            : pass == 1 ? name.equals(text) || hint != null && name.contentEquals(hint)
                            : text != null && text.toLowerCase().contains(name.toLowerCase())) && ++count == n) {
                        return view;
                    }
                }
            }
        }
        System.out.println("error: nothing shown matches " + target);
        return null;
    }

    List<View> shown(View view, List<View> into) {
        if (view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect())) {
            into.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), into);
                }
            }
        }
        return into;
    }

    /** The text a user reads on the view: its text, else its hint, else its description. */
    static String text(View view) {
        CharSequence text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
        }
        if (text == null || text.length() == 0) {
            text = view.getContentDescription();
        }
        return text == null || text.length() == 0 ? null : text.toString();
    }

    String idName(int id) {
        try {
            return id == View.NO_ID || id >>> 24 == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints each shown view that has text, takes clicks and has an id or no children, or is a picture with an id: "id Type "text" [checked] [*]". */
    void screen() {
        List<View> windows = windows();
        for (View window : windows) {
            System.out.println("# " + (window == windows.get(0) ? top().controller.get().getClass().getName()
                    : window.getClass().getSimpleName()));
            for (View view : shown(window, new ArrayList<>())) {
                String text = text(view), id = idName(view.getId());
                boolean clickable = view.isClickable() || view.isLongClickable();
                if (text != null || clickable && (id != null || !(view instanceof ViewGroup)) || id != null && view instanceof ImageView) {
                    System.out.println((id == null ? "-" : id) + " " + view.getClass().getSimpleName()
                            + (text == null ? "" : " \"" + text.replace("\n", "\\n") + "\"")
                            + (view instanceof Checkable && ((Checkable) view).isChecked() ? " checked" : "")
                            + (clickable ? " *" : ""));
                }
            }
        }
    }

    /** Draws the top activity's window and its dialogs and popups into one PNG. */
    void shot(String file) throws Exception {
        List<View> windows = windows();
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window != decor && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    Screen top() {
        return stack.get(stack.size() - 1);
    }

    static <T> Class<? extends T> loadClass(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
