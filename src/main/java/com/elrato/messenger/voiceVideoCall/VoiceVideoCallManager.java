/*
 * Coordinates voice and video calls for the whole process, from placing or receiving a call
 * through ringing, connection and hang-up. The call state lives in a VoiceVideoCallModel that
 * UserPrefs stores. Each entry point reads that model back, checks it and rewrites or clears it,
 * so the stored model links startOutgoingCall, startIncomingCall, showCallNotification, the ring
 * timeout and endCall. Ringtone players, the vibration loop, wake locks and speaker state are
 * acquired by the play and show methods and are released together by releaseCallResources. RTC
 * engine callbacks go to one CallEventListener, while string actions go to every registered
 * VoiceVideoActionListener. initialize must run before anything else, because nearly every method
 * uses the context and clients it sets.
 */
package com.elrato.messenger.voiceVideoCall;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.BitmapCallback;
import com.elrato.messenger.interfaces.CallEventListener;
import com.elrato.messenger.interfaces.OnMissedCallUpdateListener;
import com.elrato.messenger.interfaces.VoiceVideoActionListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;
import com.elrato.messenger.voiceVideoCall.api.CallApiClient;
import com.elrato.messenger.voiceVideoCall.pip.CallActivity;
import com.elrato.messenger.voiceVideoCall.pip.CallEvent;
import com.elrato.messenger.voiceVideoCall.pip.CallEventBus;
import com.elrato.messenger.voiceVideoCall.pip.VideoService;
import com.elrato.messenger.voiceVideoCall.receiver.VoiceVideoCallActionReceiver;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One shared coordinator that every screen, receiver and service reaches through getInstance
 * instead of constructing its own.
 */
public class VoiceVideoCallManager {

    /**
     * The instance is created eagerly when the class loads, but it stays unusable until initialize
     * supplies the context it keeps in a field.
     */
    @SuppressLint("StaticFieldLeak")
    private static final VoiceVideoCallManager INSTANCE =
            new VoiceVideoCallManager();

    /**
     * The class is first loaded on whichever thread logs in (an OkHttp thread), so the handlers
     * name the main looper, where all posted runnables run.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Drives elapsedTimeRunnable once a second while a call is connected.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Schedules repeatVibrationRunnable, which restarts the ring vibration.
     */
    private Handler vibrationHandler = new Handler(Looper.getMainLooper());
    /**
     * The same 25000 ms value sets the unanswered-ring delay in startRingTimeout and the timeout
     * of both wake locks in showCallNotification, so a wake lock taken for a ringing call lasts no
     * longer than the ringing.
     */
    private long ringTimeoutMillis = 25000L;
    private Context context;
    /**
     * Holds the last broadcast PendingIntent built for a notification action. Each
     * showCallNotification call overwrites it several times.
     */
    private PendingIntent actionPendingIntent;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getRtcEngine. It stays null if creation throws.
     */
    private RtcEngine rtcEngine;
    /**
     * Holds a single listener, so a later setCallEventListener call replaces the earlier one.
     */
    private CallEventListener callEventListener;
    /**
     * ArrayList.add does not check for duplicates, so a listener added twice receives each
     * dispatched action twice.
     */
    private List<VoiceVideoActionListener> actionListeners = new ArrayList<>();
    /**
     * Both wake locks are created only when showCallNotification finds the screen off, so they can
     * be null during a call.
     */
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock fullWakeLock;
    /**
     * Both startTime and elapsedTime use the SystemClock.uptimeMillis clock, in milliseconds.
     */
    private long startTime;
    private long elapsedTime;
    /**
     * Non-null only while the ring vibration loop should keep running; releaseCallResources sets
     * it back to null.
     */
    private Vibrator vibrator;

    /**
     * Shared by the incoming and the outgoing ringtone. Each play method assigns a new player to
     * this field.
     */
    private MediaPlayer mediaPlayer;
    /**
     * ISO timestamp taken when an outgoing or incoming call begins, returned by getCallStartTime.
     */
    private String callStartTime;

    /**
     * Uses the standard Android pattern layout: no initial delay, 250 ms on, 250 ms off, 250 ms
     * on. Only incoming-call notifications use it.
     */
    private static final long[] VIBRATE_PATTERN =
            new long[]{0, 250, 250, 250};

    /**
     * Kept in a field so the asynchronous avatar callback can add the large icon and post the
     * notification again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private CallApiClient callApiClient;
    private MessengerManager messengerManager;
    private MessengerDatabaseUtils databaseUtils;
    /**
     * Written only through setCallEnded; showCallNotification resets it to false each time it
     * shows a call.
     */
    private boolean callEnded = false;

    public static VoiceVideoCallManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any other method, which all use this context or the clients built here.
     * Calling it again replaces the context and builds a new CallApiClient.
     */
    public void initialize(Context context) {

        this.context = context;
        callApiClient = new CallApiClient(this.context);
        messengerManager = MessengerManager.getInstance(context);
        databaseUtils = MessengerDatabaseUtils.getInstance();
    }

    public void addActionListener(VoiceVideoActionListener listener) {
        this.actionListeners.add(listener);
    }

    public void setCallEventListener(CallEventListener callEventListener) {
        this.callEventListener = callEventListener;
    }

    /**
     * A null action or an empty listener list is ignored. Otherwise each listener gets the action
     * in the order it was registered.
     */
    public void dispatchVoiceVideoAction(String action) {
        Logcat.d(VoiceVideoCallManager.class, "onVoiceVideoAction: " + action);
        if (this.actionListeners != null && this.actionListeners.size() > 0 && action != null) {
            for (VoiceVideoActionListener actionListener : this.actionListeners) {
                actionListener.onVoiceVideoAction(action);
            }

        }
    }

    /**
     * Refuses with a toast when the stored model is ongoing, ringing or playing a call tone, or
     * when the phone is not idle. Without a network it shows the offline toast. Otherwise it
     * stores a new outgoing model and opens CallActivity, which takes the call from there.
     */
    public void startOutgoingCall(String callType, CustomerModel calleeModel) {

        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
        if (!voiceVideoCallModel.isOngoing() && isPhoneIdle() && !voiceVideoCallModel.isRinging() && !voiceVideoCallModel.isCallToneRinging()) {
            if (CommonUtils.isNetworkAvailable(context)) {
                resetElapsedTime();
                // The channel name is generated locally for each call. endCall and rejectCall
                // later use it in the "calls/<channel>/end" and "calls/<channel>/reject" topics
                // and in API calls.
                String channelId = UUID.randomUUID().toString();
                callStartTime = CommonUtils.getIsoTimestamp();
                // Passes true as the first constructor argument, where startIncomingCall passes
                // false.
                UserPrefs.setVoiceVideoCallModel(context, new VoiceVideoCallModel(true, callType, channelId, calleeModel));
                Intent intent = new Intent(context, CallActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, as the stored context may be.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.pm_you_are_offline), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.pm_can_not_place_call), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts the call only when the phone and the stored model are both idle. Otherwise the
     * caller gets a busy rejection (busy=true), so a second incoming call never replaces the one
     * in progress.
     */
    public void startIncomingCall(String channelId, String callType, CustomerModel callerModel) {

        try {
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
            if (isPhoneIdle() && !voiceVideoCallModel.isOngoing() && !voiceVideoCallModel.isRinging() && !voiceVideoCallModel.isCallToneRinging()) {
                resetElapsedTime();
                callStartTime = CommonUtils.getIsoTimestamp();
                UserPrefs.setVoiceVideoCallModel(context, new VoiceVideoCallModel(false, callType, channelId, callerModel));
                Intent intent = new Intent(context, CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                rejectCall(channelId, true);
            }
        } catch (Exception e) {
            // Any exception is only printed, and no new model is stored.
            e.printStackTrace();
        }
    }

    public void sendCallSignal(String channelId, String calleeId, String callType) {
        callApiClient.makeOutgoingCall(channelId, calleeId, callType);
    }

    /**
     * Cancels notification 9364 first, so it disappears even if a later step throws. With
     * sendAction true, the peer is told according to the call's state. Examples: an outgoing call
     * that is never answered publishes "end" and then reports no answer for the callee. An
     * answered incoming call publishes "end" and reports the duration with the current user as
     * callee. An incoming call that is never answered is rejected with busy=false. The model is
     * then cleared and resources are released whether sendAction is true or false.
     */
    public void endCall(boolean sendAction) {

        try {
            getOrCreateNotificationManager().cancel(9364);
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
            Logcat.d(VoiceVideoCallManager.class, "cancelCallNotification, performAction: " + sendAction + ", voiceVideoCallModel: " + voiceVideoCallModel);
            if (sendAction) {
                // When the call type or channel name is missing, nothing is signalled, but the
                // cleanup below still runs.
                if (voiceVideoCallModel.getCallType() != null && voiceVideoCallModel.getChannelName() != null) {
                    if (voiceVideoCallModel.isCallStarted() || voiceVideoCallModel.isOutgoing()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userId", databaseUtils.getCurrentUserId());
                        messengerManager.publishMessage("calls/" + voiceVideoCallModel.getChannelName() + "/end", jsonObject);
                        if (voiceVideoCallModel.isCallStarted()) {
                            String calleeId;
                            // The callee is the other party when this device placed the call, and
                            // the current user when it received the call.
                            if (voiceVideoCallModel.isOutgoing()) {
                                calleeId = voiceVideoCallModel.getCustomer().getId();
                            } else {
                                calleeId = databaseUtils.getCurrentUserId();
                            }
                            reportCallDuration(voiceVideoCallModel.getChannelName(), calleeId);
                        } else {
                            sendCallStatus(voiceVideoCallModel.getChannelName(), voiceVideoCallModel.getCustomer().getId());
                        }
                    } else {
                        // busy=false marks a user decline or ring timeout, unlike the busy
                        // rejection sent by startIncomingCall.
                        rejectCall(voiceVideoCallModel.getChannelName(), false);
                    }
                }
            }
            voiceVideoCallModel.setOngoing(false);
            // The stored model is cleared to null, so the isOngoing change above affects only this
            // local copy.
            UserPrefs.setVoiceVideoCallModel(context, null);
            if (!sendAction) {
                if (voiceVideoCallModel.getCallType() != null) {
                    voiceVideoCallModel.getChannelName();
                }
            }

            // stopTimer runs after reportCallDuration, so the duration sent is the elapsedTime
            // value from the last one-second tick.
            releaseCallResources();
            stopTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends elapsedTime, measured in milliseconds as computed by elapsedTimeRunnable.
     */
    private void reportCallDuration(String callId, String calleeId) {
        callApiClient.endCallWithDuration(callId, calleeId, elapsedTime);
    }

    private void sendCallStatus(String callId, String calleeId) {
        callApiClient.endCallWithoutAnswer(callId, calleeId);
    }

    /**
     * Publishes the reject message and then calls the REST reject. Both share one try block, so a
     * failure in publishing also skips the API call.
     */
    private void rejectCall(String channelName, boolean busy) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", databaseUtils.getCurrentUserId());
            jsonObject.put("busy", busy);
            messengerManager.publishMessage("calls/" + channelName + "/reject", jsonObject);
            callApiClient.rejectIncomingCall(channelName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If create throws, rtcEngine keeps its old value, so getRtcEngine tries again on its next
     * call when that value is null.
     */
    public void initRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(this.context, MessengerDatabaseUtils.getAgoraAppId(), rtcEventHandler);
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.e(VoiceVideoCallManager.class.getSimpleName(), "NEED TO check rtc sdk init fatal error: " + e);
        }
    }

    /**
     * Loops the default ringtone on the ring stream and starts the vibration loop once prepare has
     * succeeded. Any exception in these steps leaves no player, so the phone stays silent and only
     * a vibration already started can continue.
     */
    public void playRingtone(Context context) {

        try {

            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, ringtoneUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            vibrate(context);
        } catch (Exception e) {
            e.printStackTrace();
            // A player that was not prepared cannot start.
            mediaPlayer = null;
        }
        Logcat.d(VoiceVideoCallManager.class, "mPlayer: " + mediaPlayer);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Removes any pending restart first, so only one repeatVibrationRunnable is ever queued at a
     * time. The vibrator is fetched only when the ringer mode is not silent.
     */
    private void vibrate(Context context) {

        vibrationHandler.removeCallbacks(repeatVibrationRunnable);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // Create a repeating vibration pattern
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Vibrate with repeating pattern
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0)); // 0 means repeat indefinitely
            } else {
                vibrator.vibrate(pattern, 0); // 0 means repeat indefinitely
            }

            // Restart the vibration after 2 seconds
            vibrationHandler.postDelayed(repeatVibrationRunnable, 2000);
        }
    }

    /**
     * Uses the context field, not the context passed to playRingtone, when it calls vibrate again.
     */
    private Runnable repeatVibrationRunnable = new Runnable() {
        @Override
        public void run() {
            // Restart the vibration while the vibrator is still in use
            if (vibrator != null) {
                vibrate(context);
            }
        }
    };

    /**
     * List.remove removes only the first equal entry, so a listener added twice stays registered
     * once.
     */
    public void removeActionListener(VoiceVideoActionListener actionListener) {
        this.actionListeners.remove(actionListener);
    }

    /**
     * Posts the action to CallEventBus only while a call is ongoing or ringing; otherwise the
     * action is dropped.
     */
    public void joinOngoingCall(String callAction) {

        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
        if (voiceVideoCallModel.isOngoing() || voiceVideoCallModel.isCallToneRinging() || voiceVideoCallModel.isRinging()) {
            Logcat.d(VoiceVideoCallManager.class, "joinOngoingCall: " + callAction);
            CallEventBus.getInstance().post(new CallEvent(callAction));
        }
    }

    /**
     * Passed to RtcEngine.create in initRtcEngine. Each callback that concerns a remote user or
     * the local join is forwarded to callEventListener when one is set; the others are only
     * logged.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            super.onFirstRemoteAudioFrame(uid, elapsed);
            Logcat.d(VoiceVideoCallManager.class, "onFirstRemoteAudioFrame, uid: " + uid + ", elapsed: " + elapsed);
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
            Logcat.d(VoiceVideoCallManager.class, "onFirstRemoteVideoDecoded, uid: " + uid);
            if (VoiceVideoCallManager.this.callEventListener != null) {
                VoiceVideoCallManager.this.callEventListener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if (VoiceVideoCallManager.this.callEventListener != null) {
                // The numeric uid is converted to a String for the listener.
                VoiceVideoCallManager.this.callEventListener.onJoinChannelSuccess(channel, String.valueOf(uid));
            }
            Logcat.d(VoiceVideoCallManager.class, "onJoinChannelSuccess, channel: " + channel + ", uid: " + uid);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            Logcat.d(VoiceVideoCallManager.class, "onLeaveChannel, stats: " + stats);
            // The engine's totalDuration is only logged; the duration reported to the API comes
            // from elapsedTime.
            Logcat.d(VoiceVideoCallManager.class, "onLeaveChannel, totalDuration: " + stats.totalDuration);
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            if (VoiceVideoCallManager.this.callEventListener != null) {
                VoiceVideoCallManager.this.callEventListener.onUserJoined(uid, elapsed);
            }
            Logcat.d(VoiceVideoCallManager.class, "onUserJoined, uid: " + uid);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            if (VoiceVideoCallManager.this.callEventListener != null) {
                VoiceVideoCallManager.this.callEventListener.onRemoteAudioMuteChanged(uid, muted);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (VoiceVideoCallManager.this.callEventListener != null) {
                VoiceVideoCallManager.this.callEventListener.onRemoteVideoMuteChanged(uid, muted);
            }
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            Logcat.d(VoiceVideoCallManager.class, "onUserOffline, uid: " + uid);
            if (VoiceVideoCallManager.this.callEventListener != null) {
                VoiceVideoCallManager.this.callEventListener.onUserOffline(uid, reason);
            }
        }
    };

    /**
     * Can still return null when engine creation fails.
     */
    public RtcEngine getRtcEngine() {
        if (this.rtcEngine == null) {
            initRtcEngine();
        }
        return this.rtcEngine;
    }

    /**
     * MediaPlayer.create returns a prepared player or null. On null, the next call throws, the
     * exception is caught, and the null check below skips start. Before the tone plays, the audio
     * mode is set to in-communication with the speakerphone off.
     */
    public void playOutgoingRingtone(Context context) {

        try {
            mediaPlayer = MediaPlayer.create(context, R.raw.outgoing_ringtone);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Each step checks for null or isHeld first, so the method can run again after the resources
     * are already released. Timed wake locks may already have expired by the time it runs.
     */
    public void releaseCallResources() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (vibrator != null) {
            vibrator.cancel();
            // Nulling the vibrator ends the restart loop, because repeatVibrationRunnable only calls
            // vibrate again while it is non-null.
            vibrator = null;
            vibrationHandler.removeCallbacks(repeatVibrationRunnable);
        }

        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(false);
        }
        if (fullWakeLock != null && fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    public boolean isVideoServiceRunning(Context context) {
        return CommonUtils.isServiceRunning(context, VideoService.class);
    }

    /**
     * Returns early unless the stored model has a channel name and call type. Otherwise it builds
     * the call notification with answer and decline or hang-up actions, marks and stores the model
     * as ongoing, posts it under id 9364 (the id endCall cancels), and wakes the screen when it is
     * off.
     */
    public void showCallNotification() {

        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
        if (voiceVideoCallModel == null || voiceVideoCallModel.getChannelName() == null || voiceVideoCallModel.getChannelName().isEmpty() ||
                voiceVideoCallModel.getCallType() == null || voiceVideoCallModel.getCallType().isEmpty()) {
            return;
        }
        Intent activityIntent = new Intent(context, CallActivity.class);

        setCallEnded(false);

        Intent actionIntent = new Intent(context, VoiceVideoCallActionReceiver.class);
        // A first PendingIntent without an action; both branches below replace it with ones that
        // have an action.
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        CustomerModel customerModel = voiceVideoCallModel.getCustomer();
        // Content text: a started call shows the ongoing text, an unstarted incoming call shows
        // the incoming text, and an unstarted outgoing call shows the ringing text. Incoming calls
        // get high priority.
        notificationBuilder = new NotificationCompat.Builder(context, "123")
                .setSmallIcon(R.drawable.pm_ic_voice_call)
                .setContentTitle(customerModel.getDisplayName())
                .setContentText(voiceVideoCallModel.isCallStarted() ?
                        context.getResources().getString(R.string.pm_ongoing_call) : !voiceVideoCallModel.isOutgoing() ?
                        context.getResources().getString(R.string.pm_incoming) + " ..." : context.getResources().getString(R.string.pm_ringing))
                .setPriority(voiceVideoCallModel.isOutgoing() ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(voiceVideoCallModel.isOutgoing() ? new long[]{0} : VIBRATE_PATTERN)
                .setAutoCancel(false)
                .setOngoing(true)
                .setLights(ContextCompat.getColor(context, R.color.themeButtonColor), 3000, 10)
                .setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Android 8.0 and later require a channel. The id is fixed, so creating the channel again
        // can update its name, but Android keeps the importance chosen when the channel was first
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationBuilder.setChannelId("123");
            NotificationChannel notificationChannel = new NotificationChannel("123", customerModel.getDisplayName(), voiceVideoCallModel.isOutgoing() ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.themeButtonColor));
            getOrCreateNotificationManager().createNotificationChannel(notificationChannel);
        }
        // The model is stored as ongoing further down, so showing the notification again from that
        // stored state gives the hang-up action instead of answer and decline.
        if (voiceVideoCallModel.isOngoing() || voiceVideoCallModel.isCallStarted() || voiceVideoCallModel.isOutgoing()) {
            this.notificationBuilder.setWhen(System.currentTimeMillis());
            this.notificationBuilder.setUsesChronometer(voiceVideoCallModel.isCallStarted());
            actionIntent.setAction("com.elrato.messenger.action_hang_up_call");
            actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder.addAction(R.drawable.pm_ic_cancel_call,
                    context.getResources().getString(R.string.pm_call_hangup), actionPendingIntent);
        } else {
            // The system compares intent actions when matching PendingIntents, so answer and
            // decline stay separate even though both use request code 0. Changing actionIntent
            // later does not change a PendingIntent already created.
            actionIntent.setAction("com.elrato.messenger.action_answer_call");
            actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder.addAction(R.drawable.pm_ic_voice_call,
                    context.getResources().getString(R.string.pm_answer), actionPendingIntent);

            actionIntent.setAction("com.elrato.messenger.action_decline_call");
            actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder.addAction(R.drawable.pm_ic_cancel_call, context.getResources().getString(R.string.pm_decline), actionPendingIntent);
        }
        // The avatar arrives asynchronously. Its callback posts the notification again under the
        // same id 9364, which replaces the version without an icon.
        GlideImageLoader imageLoader = new GlideImageLoader(this.context);
        imageLoader.loadCircleBitmap(customerModel.getProfileImageUrl(), new BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap croppedBitmap) {
                VoiceVideoCallManager.this.notificationBuilder.setLargeIcon(croppedBitmap);
                VoiceVideoCallManager.this.getOrCreateNotificationManager().notify(9364, VoiceVideoCallManager.this.notificationBuilder.build());
            }
        });
        voiceVideoCallModel.setOngoing(true);
        UserPrefs.setVoiceVideoCallModel(context, voiceVideoCallModel);
        getOrCreateNotificationManager().notify(9364, notificationBuilder.build());

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;
        if (powerManager != null) {
            isScreenOn = powerManager.isScreenOn();
        }

        Logcat.d(VoiceVideoCallManager.class, "isScreenOn: " + isScreenOn);

        if (!isScreenOn) {
            // powerManager is non-null here, because isScreenOn stays true whenever it is null.
            fullWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "channelize:videoVoiceCallAlertTag");

            partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "channelizePartial:videoVoiceCallAlertTag");

            // ACQUIRE_CAUSES_WAKEUP turns the screen on for the ringing call, and both locks
            // expire on their own after ringTimeoutMillis (25 s).
            fullWakeLock.acquire(ringTimeoutMillis);
            partialWakeLock.acquire(ringTimeoutMillis);
        }
    }

    /**
     * The manager is fetched once and cached for later calls.
     */
    private NotificationManager getOrCreateNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A missing TelephonyManager counts as not idle, which blocks both placing and accepting
     * calls.
     */
    public boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Removing the pending runnable first makes each call restart the full 25 s window instead of
     * queuing a second timeout.
     */
    public void startRingTimeout() {
        timeoutHandler.removeCallbacks(ringTimeoutRunnable);
        timeoutHandler.postDelayed(ringTimeoutRunnable, ringTimeoutMillis);
    }

    /**
     * If the call has not started when the timeout fires, it is ended with signalling: an outgoing
     * call is reported as unanswered and an incoming call is rejected as not busy. CallActivity is
     * then told to close. A started call is left alone.
     */
    private Runnable ringTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
            Logcat.d(VoiceVideoCallManager.class, "callRunnableCode, voiceVideoCallModel: " + voiceVideoCallModel);
            if (!voiceVideoCallModel.isCallStarted()) {
                endCall(true);
                CallEventBus.getInstance().post(new CallEvent("call_event_close"));
            }
            timeoutHandler.removeCallbacks(ringTimeoutRunnable);
        }
    };

    /**
     * The first tick runs immediately (delay 0), and elapsedTimeRunnable then posts itself again
     * every second.
     */
    public void startTimer() {
        resetElapsedTime();
        startTime = SystemClock.uptimeMillis();
        timerHandler.removeCallbacks(elapsedTimeRunnable);
        timerHandler.postDelayed(elapsedTimeRunnable, 0);
    }

    private Runnable elapsedTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // This is measured with uptimeMillis, the same clock as startTime, once a second. For
            // example, a start at 10000 and a tick at 75000 give an elapsedTime of 65000 ms, which
            // reportCallDuration sends.
            elapsedTime = SystemClock.uptimeMillis() - startTime;
            // Posting again with `this` keeps the loop running until stopTimer removes the pending
            // tick.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Also clears the stored model, so calling it alone wipes the saved call state.
     */
    public void stopTimer() {
        UserPrefs.setVoiceVideoCallModel(context, null);
        timerHandler.removeCallbacks(elapsedTimeRunnable);
    }

    /**
     * Returns the value from the last tick, which stays unchanged after stopTimer until
     * resetElapsedTime or startTimer resets it.
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    public void resetElapsedTime() {
        this.elapsedTime = 0;
    }

    public void setCallEnded(boolean callEnded) {
        this.callEnded = callEnded;
    }

    public boolean isCallEnded() {
        return callEnded;
    }

    public String getCallStartTime() {
        return callStartTime;
    }

    /**
     * Uses its own CallApiClient instance. Each count it receives is saved in UserPrefs and passed
     * on to the database utilities.
     */
    public void observeMissedCalls() {

        CallApiClient callsApiClient = new CallApiClient(this.context);
        callsApiClient.getMissedCallCount(new OnMissedCallUpdateListener() {
            @Override
            public void updateMissedCallCount(final int missedCalls) {
                UserPrefs.setMissedCallCount(context, missedCalls);
                databaseUtils.onMissedCallUpdate(missedCalls);

            }
        });

    }
}
