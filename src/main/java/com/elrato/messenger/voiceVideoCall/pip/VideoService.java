/*
 * Shows an ongoing voice or video call in an overlay window drawn over other apps, and switches it
 * between a full-screen view and a small draggable one. The call's state lives in a
 * VoiceVideoCallModel kept in UserPrefs: onCreate reads it, stops at once if it has no call type
 * or channel, restores the speaker, mic and camera flags, subscribes to the call's message topics,
 * builds the view and adds the window. Setup runs checkPermissions, then setupCallView, which
 * sends the invite or received message and joins the RTC channel for outgoing or picked-up calls.
 * RTC callbacks reach this class through the listener registered with MessengerDatabaseUtils and
 * are posted to the main thread, where startCallDuration starts the timer and publishes the
 * accept. Messages on the call topics and CallEventBus events end the call, pick it up or bring
 * back the full window; endCall leaves the channel and stops the service, and onDestroy removes
 * the window and unregisters every listener and receiver.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.CallEventListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages and connection changes from MessengerManager and the RTC engine's call events all
 * arrive through the three listener interfaces, which onCreate registers and onDestroy removes.
 */
public class VideoService extends Service implements MessageListener, ConnectionListener, CallEventListener {

    /**
     * Subscription to CallEventBus made in subscribeToCallEvents; onDestroy disposes it so events
     * stop reaching a destroyed service.
     */
    private Disposable eventDisposable;

    private Context appContext;

    /**
     * The views below are bound from rootView by ButterKnife in onCreate, so they are null until
     * that bind runs and no method touching them may be called earlier.
     */
    @BindView(R2.id.activity_call_main)
    public View mainView;
    @BindView(R2.id.remote_video_view_container)
    public FrameLayout flRemoteVideoView;
    @BindView(R2.id.local_video_view_container)
    public FrameLayout flLocalVideoView;
    @BindView(R2.id.callPickOrCancelView)
    public View callPickCancelView;
    @BindView(R2.id.callOptionsView)
    public View callOptionsView;

    @BindView(R2.id.status)
    public Chronometer tvCallStatus;
    @BindView(R2.id.user_name_view)
    public TextView tvUserName;
    @BindView(R2.id.helper_text)
    public TextView helperText;
    @BindView(R2.id.user_image_view)
    public CircularImageView ivUserImage;

    @BindView(R2.id.enableVideo)
    public ImageView ivVideoEnableDisable;
    @BindView(R2.id.speaker)
    public ImageView ivSpeaker;
    @BindView(R2.id.callCancel)
    public ImageView ivCancelCall;
    @BindView(R2.id.callHangUp)
    public ImageView ivCallHangUp;
    @BindView(R2.id.callPickUp)
    public ImageView ivCallPickUp;
    @BindView(R2.id.cameraFlip)
    public ImageView ivCameraFlip;
    @BindView(R2.id.callMute)
    public ImageView ivMuteUnMute;
    @BindView(R2.id.minimize)
    public ImageView ivMinimize;

    /**
     * Maps each subscribed topic to a short action key; onMessageArrived drops topics that are not
     * keys here and switches on the mapped value, and onConnecting subscribes every key again.
     * Created in onCreate as a ConcurrentHashMap.
     */
    private Map<String, String> topicMap;
    private GlideImageLoader imageLoader;
    private CustomerModel remoteUser;
    /**
     * rootView is added to the window manager once, at the end of onCreate; after that only
     * windowParams is replaced and applied with updateViewLayout when the window changes size.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View rootView;
    /**
     * Both captured in updateCallStatusText; the local one is later changed by
     * onRemoteVideoScreenClicked and the image one by the full and small window switches.
     */
    private RelativeLayout.LayoutParams localLayoutParams;
    private RelativeLayout.LayoutParams userImageLayoutParams;
    /**
     * Size of the small window and of the remote container inside it; setupCallView sets them to
     * 130dp by 180dp for both call types.
     */
    private int popupWidth;
    private int popupHeight;
    private int maxXPosition;
    private int maxYPosition;
    /**
     * These hold color resource IDs, not color values; applyButtonStyle resolves them.
     * normalBackgroundColor becomes black translucent once remote video shows and plain black
     * after the remote side leaves.
     */
    private int normalBackgroundColor;
    private int activeBackgroundColor;
    private int activeTintColor;
    /**
     * Overlay window type picked from the API level in onCreate and reused for every window params
     * object built later.
     */
    private static int windowType;
    /**
     * Last position of the small window; a drag updates it and showFullWindow saves it, so the
     * small window reopens where it was left.
     */
    private int windowX = 0;
    private int windowY = 0;
    /**
     * Last state read from a headset broadcast; 1 (wired plugged in) or 2 (bluetooth connected)
     * turns the speaker off, and 0 lets a video call turn it on.
     */
    private int headsetState = 0;
    /**
     * Time of the last ACTION_DOWN on helperText, compared at ACTION_UP to tell a tap from a drag.
     */
    private long touchDownTime;
    private ScreenStateReceiver screenStateReceiver;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * The receiver compares actions by index, and each index reads a different state extra, so the
     * order here must match the checks in headsetReceiver.
     */
    private static final String[] headsetActions = {
            Intent.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"
    };
    /**
     * Guards showFullWindow and showSmallWindow so that calling either in the state it already
     * produces does nothing.
     */
    private boolean isSmallWindow = false;
    /**
     * True whenever the current window params carry no gravity; showSmallWindow sets START|TOP
     * only while this is true.
     */
    private boolean gravityPending = true;
    private boolean speakerOn = false;
    private boolean micMuted = false;
    private boolean cameraEnabled = true;
    /**
     * Set by startCallDuration; it keeps onUserJoined and onFirstRemoteVideoDecoded from starting
     * the call a second time, and it allows tapping the video to toggle the controls.
     */
    private boolean callConnected = false;
    /**
     * Copied from the stored model; it picks state code "0" when the call state is reported and
     * decides whether setupCallView invites or announces receipt.
     */
    private boolean outgoingCall = false;
    /**
     * Set by startCallDuration; it picks between the "1" code and the not-started codes when the
     * call state is reported, and keeps showFullWindow from showing incoming buttons.
     */
    private boolean callStarted = false;

    private String channelName;
    /**
     * Either "voice" or "video"; onCreate replaces it with the stored type, falling back to
     * "video" if that is empty.
     */
    private String callType = "voice";
    private SurfaceView localSurfaceView;
    private RtcEngine rtcEngine;
    /**
     * RTC user id for this device, parsed from currentUserId; the same number is passed to
     * joinChannel and to the local video canvas.
     */
    private int localUid;
    private MessengerDatabaseUtils databaseUtils;
    private MessengerManager messengerClient;
    /**
     * Field initializers run before the constructor body, so this id is already set when the
     * constructor parses it; a non-numeric id makes the parse throw NumberFormatException and the
     * service cannot be built.
     */
    private String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();

    /**
     * Colors get their resource IDs here; the other values repeat the field defaults.
     */
    public VideoService() {
        maxXPosition = 0;
        maxYPosition = 0;
        windowX = 0;
        windowY = 0;
        headsetState = 0;
        outgoingCall = false;
        localUid = Integer.parseInt(currentUserId);
        normalBackgroundColor = R.color.pm_black_translucent;
        activeBackgroundColor = R.color.pm_transparent_white;
        activeTintColor = R.color.pm_black;
    }

    /**
     * Keeps the speaker in line with headset changes while a call is stored; onCreate registers it
     * and onDestroy unregisters it.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three checks are independent, so only the check matching the action updates
            // headsetState, each from that action's own extra.
            if (intent.getAction().equals(headsetActions[0])) {
                headsetState = intent.getIntExtra("state", 0);
                Logcat.d(VideoService.class, "***1***  state: " + headsetState);
            }
            if (intent.getAction().equals(headsetActions[1])) {
                headsetState = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
                Logcat.d(VideoService.class, "***2***  state: " + headsetState);
            }
            if (intent.getAction().equals(headsetActions[2])) {
                headsetState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                Logcat.d(VideoService.class, "***3***  state: " + headsetState);
            }

            // Once the stored call is cleared the receiver unregisters itself and leaves the
            // speaker alone.
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
            if (voiceVideoCallModel == null || voiceVideoCallModel.getCallType() == null
                    || voiceVideoCallModel.getCallType().isEmpty()) {
                unregisterReceiver(headsetReceiver);
                return;
            }

            // Plugging in a wired headset (state 1) turns the speaker off; unplugging (state 0)
            // forces it on for a video call and keeps the user's earlier choice for a voice call.
            if (headsetState == 1 || headsetState == 2) {
                speakerOn = false;
            } else if (headsetState == 0) {
                speakerOn = voiceVideoCallModel.getCallType().equals("video") || speakerOn;
            }
            // The button is restyled before the engine is told, so the shown state follows
            // speakerOn even if the engine call fails.
            refreshSpeakerButton();
            rtcEngine.setEnableSpeakerphone(speakerOn);
        }
    };

    /**
     * Runs on the main thread from onFirstRemoteVideoDecoded: it hides the name, status and avatar
     * and puts the remote user's video in the large container.
     */
    private void setupRemoteVideo(int uid) {
        Logcat.d(VideoService.class, "setupRemoteVideo");
        normalBackgroundColor = R.color.pm_black_translucent;
        tvUserName.setVisibility(View.GONE);
        tvCallStatus.setVisibility(View.GONE);
        ivUserImage.setVisibility(View.GONE);
        flRemoteVideoView.setVisibility(View.VISIBLE);
        // Before the call starts, setupCallView puts the local preview in this container; clearing
        // it leaves room for the remote surface.
        flRemoteVideoView.removeAllViews();
        refreshControlStates();
        if (flRemoteVideoView.getChildCount() >= 1) {
            return;
        }
        SurfaceView surfaceView = RtcEngine.CreateRendererView(appContext);
        flRemoteVideoView.addView(surfaceView);
        // RENDER_MODE_HIDDEN fills the surface and crops the overflow; the uid tag is what
        // onRemoteVideoMuteChanged matches later.
        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        surfaceView.setTag(uid);
        // The stored call time is 0 for a new call and the time already spent for a resumed one,
        // so the timer continues from there.
        startCallDuration(databaseUtils.getCallTime());
    }

    /**
     * Marks the call connected, stops the ringtone, sets the speaker route, publishes the accept
     * the first time and starts the on-screen timer; lastDuration is the milliseconds already
     * spent in the call.
     */
    private void startCallDuration(long lastDuration) {
        Logcat.d(VideoService.class, "startCallDuration");
        callConnected = true;
        databaseUtils.stopRingtoneAndPlayer();
        // A voice call keeps the user's speaker choice; a video call uses the speaker only while
        // no headset is reported (state 0).
        rtcEngine.setEnableSpeakerphone(callType.equals("voice") ? speakerOn : headsetState == 0);

        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
        // The accept message is published only the first time a call starts. The stored
        // callStarted flag keeps a recreated service from sending it again. It is stored before
        // the accept goes out, because this user's own accept comes back on the call's topic and
        // must find the call started.
        boolean firstStart = !voiceVideoCallModel.isCallStarted();
        voiceVideoCallModel.setCallStarted(true);
        UserPrefs.setVoiceVideoCallModel(appContext, voiceVideoCallModel);
        if (firstStart) {
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("userId", currentUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.messengerClient.publishMessage("calls/" + channelName + "/accept", dataJson);
        }

        // Replaces the chronometer's own text with m:s under an hour and h:m:s from an hour on,
        // each part padded to two digits.
        tvCallStatus.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: 3,725,000 ms gives h=1, m=(3,725,000-3,600,000)/60,000=2,
                // s=5,000/1,000=5, shown as "01:02:05"; 125,000 ms gives h=0 and shows "02:05".
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chronometer.setText(h == 0 ? mm + ":" + ss : hh + ":" + mm + ":" + ss);
            }
        });
        tvCallStatus.setText("00:00");
        // Moving the base back by lastDuration lets a resumed call continue its count, so 90,000
        // ms starts the display at 01:30.
        tvCallStatus.setBase(SystemClock.elapsedRealtime() - lastDuration);
        tvCallStatus.start();

        // Reread from storage so that reporting the call state uses the stored direction.
        outgoingCall = voiceVideoCallModel.isOutgoing();
        callStarted = true;
        // Only a fresh call starts the stored duration tracking and its time handler; a resumed
        // call keeps the tracking already running.
        if (lastDuration != 0) return;
        databaseUtils.startCallDuration();
        databaseUtils.startCallTimeHandler();
    }

    /**
     * Each call creates a new renderer for the given container; before the call starts this is the
     * large container, so the user sees the preview full-size.
     */
    private void setupLocalVideo(FrameLayout localView) {
        Logcat.d(VideoService.class, "setupLocalVideo");
        localView.setVisibility(View.VISIBLE);

        localSurfaceView = RtcEngine.CreateRendererView(appContext);
        // Puts the local surface above the remote surface so the small preview stays visible over
        // the remote video.
        localSurfaceView.setZOrderMediaOverlay(true);
        localView.addView(localSurfaceView);
        rtcEngine.setupLocalVideo(new VideoCanvas(localSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, localUid));
        rtcEngine.startPreview();
        // In the small window only the remote container shows, so the new preview is hidden right
        // away and showFullWindow makes it visible again.
        if (isSmallWindow) {
            localView.setVisibility(View.GONE);
            localSurfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Styles a round call button from two color resource IDs; the background must be a
     * GradientDrawable or the cast throws ClassCastException.
     */
    private void applyButtonStyle(ImageView imageView, int bgColor, int tintColor) {
        GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
        // mutate gives this view its own drawable state, so recoloring one button does not recolor
        // other views built from the same resource.
        drawable.mutate();
        drawable.setColor(ContextCompat.getColor(appContext, bgColor));
        // A zero-width transparent stroke removes any border that the drawable resource defines.
        drawable.setStroke(
                appContext.getResources().getDimensionPixelSize(R.dimen.dimen_0dp),
                ContextCompat.getColor(appContext, R.color.pm_transparent));
        // SRC_ATOP tints only the icon's drawn pixels and keeps its shape.
        imageView.setColorFilter(ContextCompat.getColor(appContext, tintColor),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Publishes one call record to this user's call update topic, with the channel as call id, the
     * stored start time, the type, the caller-chosen state code and duration, and the remote
     * user's id. Any exception, including a JSON error, is printed and nothing is sent.
     */
    private void sendCallState(String callState, long time) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callId", channelName);
            jsonObject.put("createdAt", databaseUtils.getCallStartTime());
            jsonObject.put("type", callType);
            jsonObject.put("state", callState);
            jsonObject.put("duration", time);
            jsonObject.put("userId", remoteUser.getId());
            messengerClient.publishMessage("users/" + currentUserId + "/call/update", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buttons are disabled first so repeated taps do nothing while the call closes. sendToServer
     * is true only when this user hangs up; the call's state then goes to this user's calls list
     * here, since the service stops listening before its own end or reject message comes back.
     */
    private void endCall(boolean sendToServer) {
        ivMuteUnMute.setClickable(false);
        ivCancelCall.setClickable(false);
        ivSpeaker.setClickable(false);
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
        databaseUtils.cancelCallNotification(sendToServer);
        if (sendToServer) {
            // Example: an outgoing call always reports "0"; an incoming call that was answered
            // reports "1" with the stored call time; an incoming call hung up before answering
            // reports "2" with 0.
            sendCallState(outgoingCall ? "0" : callStarted ? "1" : "2", callStarted ? databaseUtils.getCallTime() : 0);
            databaseUtils.resetCallTime();
            databaseUtils.setCallEnded(true);
        }
        // stopSelf leads to onDestroy, which removes the overlay window and all listeners.
        stopSelf();

        if (!MessengerActivity.IS_MESSENGER_ACTIVE) {
            this.databaseUtils.isAppActive();
        }
    }

    /**
     * incoming shows hang-up and pick-up and hides the options row; otherwise a voice call shows
     * speaker and cancel and a video call shows camera flip, video toggle and hang-up.
     */
    private void updateCallButtons(boolean incoming, boolean connected) {
        UserPrefs.getVoiceVideoCallModel(appContext);
        if (incoming) {
            ivCallHangUp.setVisibility(View.VISIBLE);
            ivCallPickUp.setVisibility(View.VISIBLE);
            callOptionsView.setVisibility(View.GONE);
        } else {
            callOptionsView.setVisibility(View.VISIBLE);
            ivCallPickUp.setVisibility(View.GONE);
            if (callType.equals("voice")) {
                ivSpeaker.setVisibility(View.VISIBLE);
                ivCancelCall.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.GONE);
                ivCameraFlip.setVisibility(View.GONE);
                ivVideoEnableDisable.setVisibility(View.GONE);
            } else {
                ivCameraFlip.setVisibility(View.VISIBLE);
                ivVideoEnableDisable.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.VISIBLE);
                ivSpeaker.setVisibility(View.GONE);
                ivCancelCall.setVisibility(View.GONE);
                // This only sets the flag; the engine's speaker route changes when
                // startCallDuration or the headset receiver applies it.
                speakerOn = true;
            }
        }
    }

    /**
     * Also captures the layout params that later window and control toggles change, so it must run
     * before them, as onCreate ensures.
     */
    private void updateCallStatusText() {
        localLayoutParams = (RelativeLayout.LayoutParams) flLocalVideoView.getLayoutParams();
        userImageLayoutParams = (RelativeLayout.LayoutParams) ivUserImage.getLayoutParams();
        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
        // An outgoing call shows "ringing" once the other side reported receipt and "connecting"
        // before that until it starts; every other case shows the incoming text until
        // startCallDuration starts the timer.
        tvCallStatus.setText(voiceVideoCallModel.isOutgoing() && voiceVideoCallModel.isRinging()
                ? appContext.getResources().getString(R.string.pm_ringing)
                : voiceVideoCallModel.isOutgoing() && !voiceVideoCallModel.isCallStarted()
                ? appContext.getResources().getString(R.string.pm_connecting) + " ..."
                : appContext.getResources().getString(R.string.pm_incoming) + " ...");

        // Cancel and hang-up share the hang-up color and pick-up uses light green, all with white
        // icons.
        applyButtonStyle(ivCancelCall, R.color.pm_call_hangup_color, R.color.pm_white);
        applyButtonStyle(ivCallHangUp, R.color.pm_call_hangup_color, R.color.pm_white);
        applyButtonStyle(ivCallPickUp, R.color.pm_light_green, R.color.pm_white);
        refreshControlStates();
    }

    // Drags the small window around; a quick tap brings back the full window.
    private void setupHelperTouchListener() {
        helperText.setOnTouchListener(new View.OnTouchListener() {
            private float touchStartX;
            private float touchStartY;
            private int initialWindowX;
            private int initialWindowY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Starting positions are recorded so each move adds the finger's total
                        // offset to where the window began; returning true keeps the move and up
                        // events coming.
                        initialWindowX = windowParams.x;
                        initialWindowY = windowParams.y;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        touchDownTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // Only a touch released within 200 ms counts as a tap and opens the full
                        // window; a longer press or drag leaves the small window as it is.
                        if (currentTime - touchDownTime <= 200L) {
                            helperText.setVisibility(View.GONE);
                            showFullWindow();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: window at x=16 and the finger moved 50 px right gives x=66; the
                        // position is also saved to windowX and windowY for the next small window.
                        int currentXPos = initialWindowX + (int) (event.getRawX() - touchStartX);
                        int currentYPos = initialWindowY + (int) (event.getRawY() - touchStartY);

                        windowParams.x = currentXPos;
                        windowParams.y = currentYPos;
                        windowX = windowParams.x;
                        windowY = windowParams.y;
                        windowManager.updateViewLayout(rootView, windowParams);
                        return true;
                }
                return false;
            }
        });
    }

    private void subscribeToCallEvents() {
        // Events come from CallEventBus; the answer action also brings back the full window, and
        // the close action ends the call without reporting its state, unlike the hang-up buttons.
        eventDisposable = CallEventBus.getInstance()
                .toObservable()
                .subscribe(new Consumer<CallEvent>() {
                    @Override
                    public void accept(CallEvent callEvent) {
                        String action = callEvent.getEvent();
                        Logcat.d(VideoService.class, "RxEventBus accept CallAction : " + action);
                        switch (callEvent.getEvent()) {
                            case "com.elrato.messenger.action_answer_call":
                                joinCallOnPickUp();
                                // answering also brings back the full window
                            case "call_event_open":
                                helperText.setVisibility(View.GONE);
                                showFullWindow();
                                break;
                            case "call_event_close":
                                endCall(false);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * The minimize button shows only while the messenger screen or the app is active, and is
     * hidden otherwise.
     */
    private void updateMinimizeVisibility() {
        ivMinimize.setVisibility(MessengerActivity.IS_MESSENGER_ACTIVE || databaseUtils.isAppActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Restyles the mic, speaker, video and flip buttons from the current flags and background
     * color.
     */
    private void refreshControlStates() {
        refreshMicButton();
        refreshSpeakerButton();
        refreshVideoToggle();
        refreshCameraFlip();
    }

    /**
     * Besides restyling, this applies cameraEnabled to the engine and stores it, so a service
     * created again restores the same camera state in onCreate.
     */
    private void refreshVideoToggle() {
        if (rtcEngine != null) rtcEngine.enableLocalVideo(cameraEnabled);

        VoiceVideoCallModel callInfo = UserPrefs.getVoiceVideoCallModel(appContext);
        callInfo.setVideoEnabled(cameraEnabled);
        UserPrefs.setVoiceVideoCallModel(appContext, callInfo);

        if (cameraEnabled) {
            applyButtonStyle(ivVideoEnableDisable, normalBackgroundColor, R.color.pm_white);
        } else {
            applyButtonStyle(ivVideoEnableDisable, activeBackgroundColor, activeTintColor);
        }
    }

    private void refreshCameraFlip() {
        applyButtonStyle(ivCameraFlip, normalBackgroundColor, R.color.pm_white);
    }

    /**
     * The active colors mark the speaker as on; the normal background with a white icon marks it
     * as off.
     */
    private void refreshSpeakerButton() {
        if (speakerOn) {
            applyButtonStyle(ivSpeaker, activeBackgroundColor, activeTintColor);
        } else {
            applyButtonStyle(ivSpeaker, normalBackgroundColor, R.color.pm_white);
        }
    }

    /**
     * Same styling rule as the speaker button, driven by micMuted.
     */
    private void refreshMicButton() {
        if (micMuted) {
            applyButtonStyle(ivMuteUnMute, activeBackgroundColor, activeTintColor);
        } else {
            applyButtonStyle(ivMuteUnMute, normalBackgroundColor, R.color.pm_white);
        }
    }

    /**
     * Answering stops the ringtone, switches to in-call buttons and joins the channel; the timer
     * starts later, when the RTC callback reports the other user or their video.
     */
    private void joinCallOnPickUp() {
        Logcat.d(VideoService.class, "joinCallOnPickUp");
        databaseUtils.stopRingtoneAndPlayer();
        ivCallPickUp.setVisibility(View.GONE);
        updateCallButtons(false, true);
        joinChannel();
    }

    /**
     * Initials are shown when the image URL is null, empty, the text "null", or when the receiver
     * blocked this user; otherwise the image is loaded and any old initials cleared.
     */
    private void loadRemoteUserInfo() {
        boolean showInitials = remoteUser.getProfileImageUrl() == null
                || remoteUser.getProfileImageUrl().isEmpty()
                || remoteUser.getProfileImageUrl().equals("null")
                || remoteUser.isBlockedByReceiver();
        if (showInitials) {
            ivUserImage.setInitials(remoteUser.getDisplayName(), remoteUser.getProfileColor());
        } else {
            ivUserImage.clearInitials();
            this.imageLoader.loadPersonImage(remoteUser.getProfileImageUrl(), ivUserImage);
        }
        tvUserName.setText(remoteUser.getDisplayName().trim());
    }

    /**
     * A video call needs audio, camera and storage permission and a voice call only audio; without
     * them setupCallView never runs, so no channel is joined and nothing is published.
     */
    private void checkPermissions() {
        boolean hasPermission = callType.equals("video")
                ? PermissionUtils.hasPermission(appContext, Manifest.permission.RECORD_AUDIO)
                && PermissionUtils.hasPermission(appContext, Manifest.permission.CAMERA)
                && PermissionUtils.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                : PermissionUtils.hasPermission(appContext, Manifest.permission.RECORD_AUDIO);
        if (hasPermission) setupCallView();
    }

    /**
     * Prepares media for the call type, then joins or waits depending on whether the call already
     * started, whether it is outgoing and whether it is already ongoing.
     */
    private void setupCallView() {
        VoiceVideoCallModel callModel = UserPrefs.getVoiceVideoCallModel(appContext);
        Logcat.d(VideoService.class, "setupCallView, voiceVideoCallModel: " + callModel.toString());
        // Only a call not yet marked ongoing shows the ongoing notification and, when outgoing, is
        // placed through databaseUtils.
        if (!callModel.isOngoing()) {
            this.databaseUtils.showNotificationForOngoingCall();
            if (this.outgoingCall) {
                this.databaseUtils.makeOutgoingCall(channelName, remoteUser.getId(), callType);
            }
        }

        if (callType.equals("video")) {
            popupWidth = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
            popupHeight = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_180dp);
            configureVideoEncoder();
            // Before the call starts the local preview fills the large container; once it has
            // started the preview goes into the small local container.
            setupLocalVideo(!callModel.isCallStarted() ? flRemoteVideoView : flLocalVideoView);

            if (callModel.isCallStarted()) {
                tvUserName.setVisibility(View.GONE);
                tvCallStatus.setVisibility(View.GONE);
                ivUserImage.setVisibility(View.GONE);
            }
        } else {
            popupWidth = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
            popupHeight = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_180dp);
            // A voice call turns video off in the shared engine so no camera is used.
            rtcEngine.disableVideo();
        }

        // The call is already running, so the channel is joined again and the timer resumes from
        // the stored call time; for video it resumes with the first remote frame, which shows the
        // remote video again.
        if (callModel.isCallStarted()) {
            updateCallButtons(false, false);
            ivCallPickUp.setVisibility(View.GONE);
            joinChannel();
            if (callType.equals("voice")) startCallDuration(databaseUtils.getCallTime());
            return;
        }

        // Incoming calls either join if already picked up or wait with pick-up buttons; outgoing
        // calls not yet ongoing play the ringback tone and send the invite once; outgoing ongoing
        // calls only set buttons. Both outgoing paths then join the channel below.
        if (!outgoingCall || !callModel.isOngoing()) {
            if (!outgoingCall) {
                if (callModel.isCallPickedUp()) {
                    joinCallOnPickUp();
                    return;
                }

                // An incoming call that is not picked up returns here without joining; joining
                // happens in joinCallOnPickUp.
                updateCallButtons(true, false);
                ivCallPickUp.setVisibility(View.VISIBLE);
                JSONObject dataJson = new JSONObject();
                try {
                    dataJson.put("userId", currentUserId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Tells the caller this device got the call; the caller's call_received handler
                // then shows "ringing".
                this.messengerClient.publishMessage("calls/" + channelName + "/received", dataJson);
                return;
            }

            updateCallButtons(false, false);
            // The stored flag is set and saved before the invite goes out, so a service created
            // again for the same call does not play the tone or invite twice.
            if (!callModel.isCallToneRinging()) {
                callModel.setCallToneRinging(true);
                this.databaseUtils.playMediaPlayer(appContext);
                UserPrefs.setVoiceVideoCallModel(appContext, callModel);

                // The invite carries the call id, type and this user's id plus the display name
                // and image URL of the logged-in user from the cache.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("callId", channelName);
                    jsonObject.put("type", callType);
                    jsonObject.put("userId", currentUserId);

                    CustomerModel customerModel = this.databaseUtils.getCacheManagerInstance()
                            .get("logged_in_user_cache" + currentUserId, CustomerModel.class).getCachedObject();
                    jsonObject.put("displayName", customerModel.getDisplayName());
                    jsonObject.put("profileImageUrl", customerModel.getProfileImageUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent to the remote user's own invite topic; startCallHandler runs only together
                // with the invite.
                this.messengerClient.publishMessage("users/" + remoteUser.getId() + "/call/invite", jsonObject);
                this.databaseUtils.startCallHandler();
            }
        } else {
            updateCallButtons(false, false);
        }

        // Reached only by outgoing calls; the caller joins at once and the timer starts when the
        // callee joins.
        ivCallPickUp.setVisibility(View.GONE);
        joinChannel();
    }

    /**
     * The invite topic uses this user's id and the other four use the channel name; the values are
     * the keys onMessageArrived switches on, so the two must change together.
     */
    private void registerTopicHandlers() {
        this.topicMap.put("users/" + currentUserId + "/call/invite", "call_invite");
        this.topicMap.put("calls/" + channelName + "/end", "call_end");
        this.topicMap.put("calls/" + channelName + "/received", "call_received");
        this.topicMap.put("calls/" + channelName + "/reject", "call_reject");
        this.topicMap.put("calls/" + channelName + "/accept", "call_accept");

        for (Map.Entry<String, String> entry : this.topicMap.entrySet()) {
            this.messengerClient.subscribeTopic(entry.getKey());
        }
    }

    /**
     * Video must be enabled before the encoder is configured; the stream is 720x1280 at 7 fps with
     * the orientation fixed to portrait.
     */
    private void configureVideoEncoder() {
        rtcEngine.enableVideo();
        VideoEncoderConfiguration.VideoDimensions videoDimensions = new VideoEncoderConfiguration.VideoDimensions(720, 1280);
        VideoEncoderConfiguration config = new VideoEncoderConfiguration(videoDimensions,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT);
        rtcEngine.setVideoEncoderConfiguration(config);
    }

    private void joinChannel() {
        // The channel name is the call id and localUid is this user's numeric id; the token is
        // null and the info string goes to the engine as given.
        rtcEngine.joinChannel(null, channelName, "Extra Optional Data", localUid);
    }

    /**
     * Called on the main thread when the remote user goes offline; restyles the buttons on a black
     * background, drops the remote video and ends the call.
     */
    private void resetRemoteView() {
        normalBackgroundColor = R.color.pm_black;
        refreshControlStates();
        flRemoteVideoView.removeAllViews();
        endCallByRemote();
    }

    /**
     * The other side ended the call (its end message, or it left the channel, whichever comes
     * first). The isCallEnded flag makes a repeated end a no-op, so the call state is reported and
     * the time reset only once.
     */
    private void endCallByRemote() {
        if (this.databaseUtils.isCallEnded()) return;
        endCall(false);
        // Unlike a hang-up here, an incoming call that never started reports "3" rather than "2";
        // the duration is the stored call time in every case.
        sendCallState(outgoingCall ? "0" : callStarted ? "1" : "3", this.databaseUtils.getCallTime());
        this.databaseUtils.resetCallTime();
        this.databaseUtils.setCallEnded(true);
    }

    /**
     * Switches the small window back to full size; the work is skipped when the window is already
     * full, and any exception is printed and leaves the window as it was.
     */
    private void showFullWindow() {
        try {
            if (isSmallWindow) {
                isSmallWindow = false;
                userImageLayoutParams.setMargins(
                        0,
                        appContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                        0, 0);
                callPickCancelView.setVisibility(View.VISIBLE);
                callOptionsView.setVisibility(View.VISIBLE);
                flRemoteVideoView.setVisibility(View.VISIBLE);
                updateMinimizeVisibility();

                VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
                // An incoming call that is not yet started gets pick-up and hang-up buttons again;
                // every other case gets the in-call buttons.
                updateCallButtons(!voiceVideoCallModel.isOutgoing() && !callStarted, false);
                Logcat.d(VideoService.class, "showFullWindow");

                // Saves the small window's last position before the params are replaced, so
                // showSmallWindow can put it back there.
                windowX = windowParams.x;
                windowY = windowParams.y;
                // Without FLAG_NOT_FOCUSABLE this window gets key events, so the back key handler works.
                windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                // These params have no gravity, so the next small window must set it again.
                gravityPending = true;

                windowManager.updateViewLayout(rootView, windowParams);

                // The remote container goes back to full width after being sized to the small
                // window.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                flRemoteVideoView.setLayoutParams(layoutParams);
                helperText.setVisibility(View.GONE);
                // The local container is shown only once the call started, since before that the
                // preview lives in the remote container; the preview surface itself is shown
                // either way.
                if (callType.equals("video")) {
                    if (callStarted) flLocalVideoView.setVisibility(View.VISIBLE);
                    localSurfaceView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the window to popupWidth by popupHeight at the saved position, hides every control
     * and keeps only the remote container and the drag and tap text.
     */
    private void showSmallWindow() {
        try {
            if (!isSmallWindow) {
                isSmallWindow = true;
                Logcat.d(VideoService.class, "showSmallSizeWindow");
                userImageLayoutParams.setMargins(
                        0,
                        appContext.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        0, 0);
                callPickCancelView.setVisibility(View.GONE);
                callOptionsView.setVisibility(View.GONE);
                flLocalVideoView.setVisibility(View.GONE);
                ivMinimize.setVisibility(View.GONE);
                flRemoteVideoView.setVisibility(View.VISIBLE);

                // FLAG_NOT_FOCUSABLE keeps the small window from taking key input, so keys go to
                // the app below.
                windowParams = new WindowManager.LayoutParams(popupWidth, popupHeight, windowType,
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                // With START|TOP gravity, x and y are pixel offsets from the top-left corner,
                // which is how windowX and windowY are recorded.
                if (gravityPending) {
                    windowParams.gravity = Gravity.START | Gravity.TOP;
                    gravityPending = false;
                }
                windowParams.x = this.windowX;
                windowParams.y = this.windowY;

                windowManager.updateViewLayout(rootView, windowParams);
                Logcat.d(VideoService.class, "Coordinates are, x: " + this.windowX + ", y: " + this.windowY);

                // The remote container takes the exact window size so the remote video or avatar
                // fills the small window.
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(popupWidth, popupHeight);
                flRemoteVideoView.setLayoutParams(layoutParams);
                helperText.setVisibility(View.VISIBLE);
                // The local preview is hidden so only the remote video shows in the small window.
                if (callType.equals("video")) localSurfaceView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for screen on, screen off and user present; onDestroy unregisters it.
     */
    private void registerScreenReceiver() {
        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenStateReceiver, filter);
    }

    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen broadcasts are received but not acted upon.
            if (intent != null && intent.getAction() != null
                    && !intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    && !intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                intent.getAction().equals(Intent.ACTION_USER_PRESENT);
            }
        }
    }

    // Subscribes again to every registered call topic.
    @Override
    public void onConnecting() {
        // Any exception stops the loop and is printed, so later topics are not resubscribed in
        // that pass.
        try {
            for (Map.Entry<String, String> entry : this.topicMap.entrySet()) {
                this.messengerClient.subscribeTopic(entry.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Engine callback, not on the main thread; the timer start is posted to the main looper
     * because it touches views.
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        Logcat.d(VideoService.class, "onUserJoined, isCallConnected: " + callConnected);
        // Only voice calls start here; video calls start when the first remote frame is decoded,
        // and callConnected keeps either from running twice.
        if (!callConnected && callType.equals("voice")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startCallDuration(databaseUtils.getCallTime());
                }
            });
        }
    }

    /**
     * The first remote frame of a video call moves the local preview into the small container and
     * shows the remote video, which starts the timer.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        Logcat.d(VideoService.class, "onFirstRemoteVideoDecoded");
        // Captures uid for the posted runnable; callConnected is checked here, before posting, so
        // two frames arriving before the first post runs could both queue setup.
        if (!callConnected && callType.equals("video")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupLocalVideo(flLocalVideoView);
                    setupRemoteVideo(uid);
                }
            });
        }
    }

    @Override
    public void onRemoteAudioMuteChanged(int uid, boolean muted) {
    }

    /**
     * Hides the remote surface while that user's video is muted and shows it again when unmuted.
     */
    @Override
    public void onRemoteVideoMuteChanged(int uid, boolean muted) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Matches the change to the surface by the uid tag set in setupRemoteVideo, so a
                // change for another uid is ignored.
                SurfaceView surfaceView = (SurfaceView) flRemoteVideoView.getChildAt(0);
                Object tag = surfaceView.getTag();
                if (tag != null && ((Integer) tag) == uid) {
                    surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, String uid) {
        // When this user joins a voice call the engine starts on the earpiece; startCallDuration
        // later applies the user's speaker choice.
        if (uid.equals(currentUserId) && callType.equals("voice")) {
            rtcEngine.setEnableSpeakerphone(false);
        }
    }

    /**
     * Handles the call topics; a topic not registered, or a stored call without a channel name, is
     * dropped before parsing. Any exception, including invalid JSON, is printed.
     */
    @Override
    public void onMessageArrived(String topic, String message) {
        try {
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
            if (!this.topicMap.containsKey(topic)
                    || voiceVideoCallModel.getChannelName() == null
                    || voiceVideoCallModel.getChannelName().isEmpty()) return;
            JSONObject jsonObject = new JSONObject(message);

            Logcat.d(VideoService.class, "onMessageArrived, topic: " + topic +
                    ", voiceVideoCallModel: " + voiceVideoCallModel.toString());

            switch (this.topicMap.get(topic)) {
                // A caller gets a toast naming the callee as busy or rejecting, from the busy
                // field, and the call ends; a callee ends only when the message's userId is this
                // user.
                case "call_reject":
                    if (voiceVideoCallModel.isOutgoing()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, jsonObject.optBoolean("busy") ?
                                        remoteUser.getDisplayName() + " is busy on some another call"
                                        : remoteUser.getDisplayName() + " has rejected your call",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        endCall(false);
                    } else if (jsonObject.optString("userId").equals(currentUserId)) {
                        endCall(false);
                    }
                    // Every reject on a registered topic is reported with state "2" and zero
                    // duration, even when the call is not ended above.
                    sendCallState("2", 0);
                    return;
                // endCallByRemote's isCallEnded check makes this safe if onUserOffline already
                // ended the call.
                case "call_end":
                    endCallByRemote();
                    return;
                case "call_accept":
                    // Since startCallDuration stores callStarted before publishing its accept, an
                    // accept with this user's id that finds the call not started did not come from
                    // this service; the service then marks the call ended, clears the stored model
                    // and closes without reporting.
                    if (!voiceVideoCallModel.isCallStarted()) {
                        if (jsonObject.optString("userId").equals(currentUserId)) {
                            this.databaseUtils.setCallEnded(true);
                            voiceVideoCallModel.setOngoing(true);
                            UserPrefs.setVoiceVideoCallModel(appContext, null);
                            unregisterReceiver(headsetReceiver);
                            endCall(false);
                            return;
                        }
                        return;
                    } else if (!voiceVideoCallModel.isOutgoing() || jsonObject.optString("userId").equals(currentUserId)) {
                        return;
                    } else {
                        return;
                    }
                // Only the caller reacts: the ringing flag is stored so a service created again
                // shows "ringing", and the status text changes at once on the main thread.
                case "call_received":
                    if (voiceVideoCallModel.isOutgoing()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                voiceVideoCallModel.setRinging(true);
                                UserPrefs.setVoiceVideoCallModel(appContext, voiceVideoCallModel);
                                tvCallStatus.setText(appContext.getResources().getString(R.string.pm_ringing));
                            }
                        });
                        return;
                    }
                    return;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Engine callback when the remote user leaves; posted to the main thread because it changes
     * views and ends the call.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resetRemoteView();
            }
        });
    }

    /**
     * Started, not bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: ButterKnife must bind before any method that touches a view, the listeners
     * must be registered before a call can send events, and the window is added last, after the
     * view is fully set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        appContext = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        registerScreenReceiver();

        // Before API 26 the overlay uses TYPE_PHONE; from API 26 on only TYPE_APPLICATION_OVERLAY
        // may be drawn over other apps.
        windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        maxXPosition = size.x - getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
        maxYPosition = size.y - getResources().getDimensionPixelSize(R.dimen.dimen_180dp);

        Logcat.d(VideoService.class, "maxAllowXPosition: " + this.maxXPosition
                + ", maxAllowYPosition: " + this.maxYPosition);

        // The first window is full-screen; its gravity and position of 16 px from the left and 16
        // px plus an icon size from the top become the small window's starting place.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, windowType,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.x = 16;
        windowParams.y = 16 + CommonUtils.getIconSizePx(getResources());
        windowX = windowParams.x;
        windowY = windowParams.y;

        // Home and recent-apps presses shrink the call to the small window instead of leaving it
        // covering the screen.
        this.homeKeyWatcher = new HomeKeyWatcher(this);
        this.homeKeyWatcher.setCallback(new HomeKeyWatcher.HomeKeyCallback() {
            @Override
            public void onHomeKeyPressed() {
                showSmallWindow();
            }

            @Override
            public void onRecentKeyPressed() {
                showSmallWindow();
            }
        });
        this.homeKeyWatcher.startWatching();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the window manager, not a view tree, holds it.
        rootView = layoutInflater.inflate(R.layout.pm_activity_voice_video_call, null);

        ButterKnife.bind(VideoService.this, rootView);
        imageLoader = new GlideImageLoader(appContext);
        databaseUtils =  MessengerDatabaseUtils.getInstance();
        // The engine is shared through databaseUtils, and this service becomes the receiver of its
        // call callbacks until onDestroy clears it.
        rtcEngine = databaseUtils.getRtcEngine();
        databaseUtils.setOnRtcEngineInterface(this);
        messengerClient = MessengerManager.getInstance(appContext);
        messengerClient.addMessageListener(this);
        messengerClient.addConnectionListener(this);

        // Must exist before registerTopicHandlers fills it and before onConnecting or
        // onMessageArrived read it.
        topicMap = new ConcurrentHashMap<>();
        subscribeToCallEvents();
        IntentFilter filter = new IntentFilter();
        for (String action : headsetActions) {
            filter.addAction(action);
        }

        Logcat.d(VideoService.class, "onCreate");
        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
        // Registered before the stored call is checked, so onDestroy's unregister also finds it
        // when the service stops right away.
        registerReceiver(headsetReceiver, filter);

        // stop if call inactive
        if (voiceVideoCallModel == null || voiceVideoCallModel.getCallType() == null
                || voiceVideoCallModel.getCallType().isEmpty()
                || voiceVideoCallModel.getChannelName() == null
                || voiceVideoCallModel.getChannelName().isEmpty()) {
            stopSelf();
            return;
        }

        // Restores the state saved by the buttons, so a service created again mid-call keeps the
        // same speaker, mic and camera settings.
        outgoingCall = voiceVideoCallModel.isOutgoing();
        speakerOn = voiceVideoCallModel.isSpeakerOn();
        micMuted = voiceVideoCallModel.isMicrophoneMuted();
        cameraEnabled = voiceVideoCallModel.isVideoEnabled();
        remoteUser = voiceVideoCallModel.getCustomer();
        callType = voiceVideoCallModel.getCallType();
        // The check above already stopped the service for an empty type, so this fallback only
        // applies if the type changes between the two reads.
        if (callType == null || callType.isEmpty()) callType = "video";
        channelName = voiceVideoCallModel.getChannelName();

        registerTopicHandlers();
        // Before the call starts, a voice call applies the speaker flag and an incoming call plays
        // the ringtone once, guarded by the stored callToneRinging flag.
        if (!voiceVideoCallModel.isCallStarted()) {
            if (rtcEngine != null && callType.equals("voice"))
                rtcEngine.setEnableSpeakerphone(speakerOn);
            if (!outgoingCall && !voiceVideoCallModel.isCallToneRinging()) {
                voiceVideoCallModel.setCallToneRinging(true);
                this.databaseUtils.playRingtoneForIncomingCall(appContext);
                UserPrefs.setVoiceVideoCallModel(appContext, voiceVideoCallModel);
            }
        }

        // Initial buttons are in-call ones; checkPermissions then leads to setupCallView, which
        // changes them to incoming ones where needed.
        updateCallStatusText();
        loadRemoteUserInfo();
        updateCallButtons(false, false);
        updateMinimizeVisibility();
        checkPermissions();
        setupHelperTouchListener();

        // The root view must be focusable to get key events, which the full window receives
        // because it lacks FLAG_NOT_FOCUSABLE.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Logcat.d(VideoService.class, "keyCode:" + keyCode + ",event:" + event);
                // Every key event is consumed; only a released back key acts, and it shrinks the
                // window.
                if (event.getAction() != KeyEvent.ACTION_UP) return true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    showSmallWindow();
                }
                return true;
            }
        });

        windowManager.addView(rootView, this.windowParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logcat.d(VideoService.class.getSimpleName(), "onDestroy, Service Destroyed");

        // Stops call events first so nothing acts on views after the window is gone.
        if (eventDisposable != null) eventDisposable.dispose();
        messengerClient.removeMessageListener(this);
        messengerClient.removeConnectionListener(this);
        databaseUtils.setOnRtcEngineInterface(null);
        try {
            windowManager.removeView(rootView);
            homeKeyWatcher.stopWatching();
            unregisterReceiver(screenStateReceiver);
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * START_NOT_STICKY means the system does not restart the service after killing it; a restart
     * depends on the call state kept in UserPrefs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Swiping the app from recents cancels the call notification with the same flag a hang-up
     * uses.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        databaseUtils.cancelCallNotification(true);
        Logcat.d(VideoService.class.getSimpleName(), "onTaskRemoved, ClearFromRecentService");
    }

    /**
     * Both end buttons report the call state to the server, unlike ends that come from the other
     * side or a close event.
     */
    @OnClick(R2.id.callCancel)
    public void onCallCancelClicked() {
        endCall(true);
    }

    @OnClick(R2.id.callHangUp)
    public void onCallHangupClicked() {
        endCall(true);
    }

    /**
     * Answering from the button follows the same path as the answer action from CallEventBus.
     */
    @OnClick(R2.id.callPickUp)
    public void onCallPickClicked() {
        joinCallOnPickUp();
    }

    /**
     * Switching is ignored while the camera is off.
     */
    @OnClick(R2.id.cameraFlip)
    public void onCameraFlipClicked() {
        if (rtcEngine != null && cameraEnabled) rtcEngine.switchCamera();
    }

    /**
     * The button state always toggles, but the choice is stored and sent to the engine only when
     * an engine exists.
     */
    @OnClick(R2.id.speaker)
    public void onSpeakerOnOffClick() {
        speakerOn = !speakerOn;
        refreshSpeakerButton();
        if (rtcEngine != null) {
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
            voiceVideoCallModel.setSpeakerOn(speakerOn);
            UserPrefs.setVoiceVideoCallModel(appContext, voiceVideoCallModel);
            rtcEngine.setEnableSpeakerphone(speakerOn);
        }
    }

    /**
     * Stored before the engine is told, so a service created again restores the mute even if this
     * engine call fails.
     */
    @OnClick(R2.id.callMute)
    public void onMicroPhoneOnOffClicked() {
        micMuted = !micMuted;
        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(appContext);
        voiceVideoCallModel.setMicrophoneMuted(micMuted);
        UserPrefs.setVoiceVideoCallModel(appContext, voiceVideoCallModel);
        refreshMicButton();
        if (rtcEngine != null) rtcEngine.muteLocalAudioStream(micMuted);
    }

    /**
     * refreshVideoToggle applies, stores and restyles the new camera state.
     */
    @OnClick(R2.id.enableVideo)
    public void onVideoEnableDisable() {
        cameraEnabled = !cameraEnabled;
        refreshVideoToggle();
    }

    @OnClick(R2.id.minimize)
    public void onMinimizeClicked() {
        showSmallWindow();
    }

    @OnClick(R2.id.remote_video_view_container)
    public void onRemoteVideoScreenClicked() {
        // Tapping the video in a connected video call toggles the controls. 0 clears the bottom
        // alignment.
        if (callConnected && callType.equals("video")) {
            Logcat.d(VideoService.class, "onRemoteVideoScreenClicked");

            // The hang-up button's visibility decides which way to toggle; hiding the controls
            // pins the local preview to the bottom and showing them clears that rule.
            if (ivCallHangUp.getVisibility() == View.VISIBLE) {
                callOptionsView.setVisibility(View.GONE);
                ivCallHangUp.setVisibility(View.GONE);
                ivMinimize.setVisibility(View.GONE);
                localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            } else {
                callOptionsView.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.VISIBLE);
                updateMinimizeVisibility();
                localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }
    }
}
