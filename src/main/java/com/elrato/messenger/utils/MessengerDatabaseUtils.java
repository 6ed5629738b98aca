/*
 * Acts as the process-wide hub of the messenger SDK. Static setters hold the server URLs, API keys
 * and Firebase settings, and the lazily created singleton holds the app context, the current user
 * id, the cache manager and the listener hooks. Login posts credentials and retries on error. On
 * success it stores the user id, caches the profile, registers an FCM token through
 * FirebaseTokenTask and initialises calling. The voice and video methods forward to the shared
 * VoiceVideoCallManager. setApplicationContext must run before anything that reads appContext, and
 * the Firebase settings must be set before initializeMessengerApp and the token task.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.spectrum.SpectrumSoLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.DiskCache;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnCacheCreateListener;
import com.elrato.messenger.interfaces.OnConversationClickListener;
import com.elrato.messenger.interfaces.OnMissedCallUpdateListener;
import com.elrato.messenger.interfaces.OnNewMessageReceivedListener;
import com.elrato.messenger.interfaces.OnPushNotificationClearListener;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.interfaces.OnTotalCountListener;
import com.elrato.messenger.interfaces.OnUserProfileListener;
import com.elrato.messenger.interfaces.VoiceVideoActionListener;
import com.elrato.messenger.interfaces.CallEventListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.SearchContactsActivity;
import com.elrato.messenger.voiceVideoCall.VoiceVideoCallManager;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;

import io.agora.rtc.RtcEngine;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MessengerDatabaseUtils {


    /**
     * Created on the first getInstance call; every other class in this file reaches the shared
     * state through it.
     */
    public static MessengerDatabaseUtils instance;
    public Context appContext;
    /**
     * The static configuration fields are set once at startup and read from request code and
     * background tasks; volatile makes a value written on one thread visible on the others.
     */
    public static volatile String apiDefaultUrl;
    public FirebaseApp messengerApp;
    public String appName = "";
    public String currentUserId = "";
    public OnNewMessageReceivedListener onNewMessageReceivedListener;
    public com.elrato.messenger.api.CustomerApi chatRepository;
    public com.elrato.messenger.notification.PushNotificationHelper pushNotificationHelper;
    public OnPushNotificationClearListener pushNotificationClearListener;
    public OnConversationClickListener conversationClickListener;
    public static volatile String apiKey;
    public static volatile String mqttServerUrl;
    public static volatile String giphyApiKey;
    public static volatile String googlePlacesKey;
    public static String firebaseProjectNumber;
    public static String firebaseApplicationId;
    /**
     * Taken from the manager's own singleton when this object is built, so every call method here
     * drives the same manager instance.
     */
    public VoiceVideoCallManager voiceVideoCallManager = VoiceVideoCallManager.getInstance();
    public static volatile boolean googlePlacesEnabled = false;
    public static volatile String agoraAppId;
    public static volatile boolean developmentMode = false;
    /**
     * Filled by prepareDefaultCache. When it is null, the cache lookups fall back to
     * cacheCreateListener.
     */
    public static CacheManager sharedCacheManager;
    public OnCacheCreateListener cacheCreateListener;
    public OnUserProfileListener userProfileListener;
    public com.elrato.messenger.interfaces.OnFileDownloadListener fileDownloadListener;
    /**
     * Counts failed login retries and is shared by both login methods. It is reset to 0 only when
     * a non-empty login response arrives.
     */
    public int loginAttempts = 0;
    public boolean appActive;
    /**
     * Unlike the single-listener setters, this list accumulates. Each listener added stays until
     * removeMissedCallUpdateListener is called with it.
     */
    public List<OnMissedCallUpdateListener> missedCallUpdateListeners = new ArrayList<>();


    public static MessengerDatabaseUtils getInstance() {
        if (instance == null) {
            instance = new MessengerDatabaseUtils();
        }
        return instance;
    }

    public static void setApiDefaultUrl(String apiDefaultUrl) {
        MessengerDatabaseUtils.apiDefaultUrl = apiDefaultUrl;
    }

    public static void setApiKey(String apiKey) {
        MessengerDatabaseUtils.apiKey = apiKey;
    }

    public static void setMQTTServerUrl(String mqttServerUrl) {
        MessengerDatabaseUtils.mqttServerUrl = mqttServerUrl;
    }

    public static void setGiphyApiKey(String giphyApiKey) {
        MessengerDatabaseUtils.giphyApiKey = giphyApiKey;
    }

    public static void setGooglePlacesKey(String googlePlacesKey) {
        MessengerDatabaseUtils.googlePlacesKey = googlePlacesKey;
    }

    /**
     * Derives the flag from the key itself rather than storing the key. For example, null or ""
     * gives false, and any non-empty string gives true.
     */
    public static void setGooglePlacesEnabled(String placesKey) {

        googlePlacesEnabled = placesKey != null && !placesKey.isEmpty();
    }

    public static void setFirebaseProjectNumber(String firebaseProjectNumber) {
        MessengerDatabaseUtils.firebaseProjectNumber = firebaseProjectNumber;
    }

    public static void setFirebaseApplicationId(String firebaseApplicationId) {
        MessengerDatabaseUtils.firebaseApplicationId = firebaseApplicationId;
    }

    public static String getApiDefaultUrl() {
        return apiDefaultUrl;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getMQTTServerUrl() {
        return mqttServerUrl;
    }

    public static String getGiphyApiKey() {
        return giphyApiKey;
    }

    public static String getGooglePlacesKey() {
        return googlePlacesKey;
    }

    public static String getFirebaseProjectNumber() {
        return firebaseProjectNumber;
    }

    public static String getFirebaseApplicationId() {
        return firebaseApplicationId;
    }

    /**
     * Chooses between the development and production base URLs using only the developmentMode
     * flag. Call setDevelopmentMode before building requests, or they go to production.
     */
    public static String getAwsAPIUrl() {
        return isDevelopmentMode() ? "https://dev-api.messenger.example/dev/" : "https://api.messenger.example/v1/";
    }

    public static boolean isGooglePlacesEnabled() {
        return googlePlacesEnabled;
    }

    public static String getAgoraAppId() {
        return agoraAppId;
    }

    public static void setAgoraAppId(String agoraAppId) {
        MessengerDatabaseUtils.agoraAppId = agoraAppId;
    }


    public static void setDevelopmentMode(boolean developmentMode) {
        MessengerDatabaseUtils.developmentMode = developmentMode;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }


    public Context getApplicationContext() {
        return appContext;
    }


    /**
     * Only resets the activity's static visibility flags; the context argument is not read.
     */
    public void appClosed(Context context) {
        MessengerActivity.IS_MESSENGER_ACTIVE = false;
        MessengerActivity.IS_RECENT_CHAT_VISIBLE = false;
    }

    public void cancelCallNotification(boolean endCall) {
        voiceVideoCallManager.endCall(endCall);
    }

    /**
     * Uses the shared manager first and otherwise the listener's manager. If neither exists the
     * method returns without doing anything. Exceptions from clearing are printed and not
     * rethrown.
     */
    public void clearCache() {

        try {
            CacheManager cacheManager;
            if (sharedCacheManager != null) {
                cacheManager = sharedCacheManager;
            } else if (cacheCreateListener != null && cacheCreateListener.getCacheManager() != null) {
                cacheManager = cacheCreateListener.getCacheManager();
            } else {
                return;
            }


            cacheManager.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Skipped when no user is known, because every cache key below ends with the user id. The four
     * refill calls are asynchronous and return at once, so the new date is stamped before their
     * data arrives.
     */
    public void clearLastCache() {
        if (getCurrentUserId() == null || getCurrentUserId().isEmpty())
            return;

        clearCache();


        cacheLoggedInUser();
        cacheRecentChats();
        cacheContacts();
        cacheGroupChats();

        UserPrefs.clearCacheDate(getApplicationContext());
        // Stored in the same "dd/MM/yyyy" English format that getDateDiff parses. A different
        // pattern here would make that parse fail, and getDateDiff would then return -1.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String currentDate = sdf.format(new Date());
        UserPrefs.setCacheDate(getApplicationContext(), currentDate);

    }

    /**
     * Fetches the logged-in user's profile, saves the image URL to preferences and caches the
     * model under a key scoped to that user. A failed fetch is ignored and leaves this entry empty
     * after the clear.
     */
    private void cacheLoggedInUser() {
        com.elrato.messenger.api.CustomerApi customerApi = new CustomerApi(getApplicationContext());
        customerApi.getCustomer(getCurrentUserId(), new ItemCallback<CustomerModel>() {
            @Override
            public void onSuccess(CustomerModel item) {
                UserPrefs.setProfileImage(MessengerDatabaseUtils.this.getApplicationContext(), item.getProfileImageUrl());
                getCacheManagerInstance().putAsync("logged_in_user_cache" + getCurrentUserId(), item, CustomerModel.class, null);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Loads the first page (0) of chats and caches it as one Conversation wrapping the list. An
     * empty result writes nothing, so the entry stays cleared.
     */
    private void cacheRecentChats() {
        com.elrato.messenger.api.ChatApi chatApi = new ChatApi(getApplicationContext());
        chatApi.loadChats(0, new ListCallback<Conversation>() {
            @Override
            public void onSuccess(List<Conversation> data) {
                if (data.size() > 0) {
                    Conversation recentChats = new Conversation(data);
                    getCacheManagerInstance().putAsync("recent_chat_cache" + getCurrentUserId(), recentChats, Conversation.class, null);
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    private void cacheGroupChats() {
        com.elrato.messenger.api.ChatApi chatApi = new ChatApi(getApplicationContext());
        // Restricts this ChatApi instance to group chats. A separate instance is used so the
        // recent-chats request above is not filtered.
        chatApi.setGroupsOnly();
        chatApi.loadChats(0, new ListCallback<Conversation>() {
            @Override
            public void onSuccess(List<Conversation> data) {
                if (data.size() > 0) {
                    Conversation groupChats = new Conversation(data);
                    getCacheManagerInstance().putAsync("group_chat_cache" + getCurrentUserId(), groupChats, Conversation.class, null);
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Caches the first page of friends as one CustomerModel wrapping the list. It is skipped on an
     * empty list, and errors are ignored like the other refills.
     */
    private void cacheContacts() {
        com.elrato.messenger.api.CustomerApi customerApi = new CustomerApi(getApplicationContext());
        customerApi.loadFriendsPage(0, new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> data) {
                if (data.size() > 0) {
                    CustomerModel contactsList = new CustomerModel(data);
                    getCacheManagerInstance().putAsync("contacts_cache" + getCurrentUserId(), contactsList, CustomerModel.class, null);
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Only creates the notification helper on first use; the context is not read.
     */
    public void clearPushNotifications(Context context) {
        if (pushNotificationHelper == null)
            pushNotificationHelper = new com.elrato.messenger.notification.PushNotificationHelper();
    }


    /**
     * Runs the token task in delete mode. It removes the FCM token off the main thread and uploads
     * nothing afterwards.
     */
    public void deleteToken() {
        new FirebaseTokenTask(false).execute();
    }

    public void disconnectMQTTClient() {
        // Reuses the process-wide manager for the stored context and closes its connection.
        MessengerManager messengerManager = com.elrato.messenger.MessengerManager.getInstance(getApplicationContext());
        messengerManager.closeConnection();
    }

    public void enableFirstTimeAppLaunch() {
        UserPrefs.setFirstTimeLaunched(getApplicationContext(), true);
    }

    public void findMissedCallCount() {
        voiceVideoCallManager.observeMissedCalls();
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Gives the same precedence as clearCache: the shared disk cache first, then the listener's
     * manager. Returns null when neither is available.
     */
    public com.elrato.messenger.cache.CacheManager getCacheManagerInstance() {
        if (sharedCacheManager != null)
            return sharedCacheManager;
        else if (cacheCreateListener != null)
            return cacheCreateListener.getCacheManager();
        else
            return null;
    }

    public String getCallStartTime() {
        return voiceVideoCallManager.getCallStartTime();
    }

    public long getCallTime() {
        return voiceVideoCallManager.getElapsedTime();
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Returns whole days since the date saved by clearLastCache, or -1 when no date is stored or
     * parsing fails. Today is formatted and parsed again so both values sit at midnight; for
     * example, a date saved two days ago gives 2.
     */
    public long getDateDiff() {
        long diffInDays = -1;

        try {

            if (UserPrefs.getCacheDate(getApplicationContext()) != null) {
                final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                String currentDateStr = sdf.format(new Date());
                String lastCacheDate = UserPrefs.getCacheDate(getApplicationContext());


                Date currentDate = sdf.parse(currentDateStr);
                Date cacheDate = sdf.parse(lastCacheDate);
                long diff = currentDate.getTime() - cacheDate.getTime();

                // Converting with TimeUnit truncates toward zero, so any part of a day left over
                // is dropped.
                diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            }


            return diffInDays;
        } catch (Exception ex) {
            ex.printStackTrace();
            return diffInDays;
        }
    }

    /**
     * Reads the platform's Settings.Secure.ANDROID_ID, which the logout and token requests send as
     * the device id.
     */
    public String getDeviceUUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    public FirebaseApp getMessengerApp() {
        return messengerApp;
    }

    public int getMissedCallCount() {
        return UserPrefs.getMissedCallCount(appContext);
    }

    public OnNewMessageReceivedListener getOnNewMessageReceivedListener() {
        return onNewMessageReceivedListener;
    }

    /**
     * Only payloads whose isGroup value is a String are rewritten, so a bundle already holding
     * booleans passes through unchanged. For example, isGroup "true" with no isSingleChat key
     * becomes isGroup true and isSingleChat false, and package_name is added.
     */
    public Bundle getPushNotificationData(Context context, Bundle data) {
        if (data != null && (data.get("isGroup") instanceof String)) {
            // Messenger notification data carries its flags as strings; convert them to booleans
            Logcat.d(MessengerDatabaseUtils.class, "Inside stringfy data");


            // containsKey is checked first so a missing flag becomes false instead of a null
            // dereference on equals.
            boolean isGroup = data.containsKey("isGroup") && data.get("isGroup").equals("true");
            boolean isSingleChat = data.containsKey("isSingleChat") && data.get("isSingleChat").equals("true");


            data.putString("chatId", data.getString("chatId"));
            data.putString("chat_room_title", data.getString("chat_room_title"));
            data.putBoolean("isGroup", isGroup);
            data.putBoolean("isSingleChat", isSingleChat);
            data.putString("package_name", context.getPackageName());
        }
        return data;
    }

    public RtcEngine getRtcEngine() {
        return voiceVideoCallManager.getRtcEngine();
    }

    /**
     * Needs chatRepository, which initializeDatabaseUtils creates. The stored id string "null" is
     * rejected along with null and empty.
     */
    public void getUnReadMessageCount() {
        if (currentUserId != null && !currentUserId.isEmpty() && !currentUserId.equals("null")) {
            // The count arrives asynchronously and is passed to the new-message listener only if
            // one is registered at that moment.
            chatRepository.countUnreadMessages(currentUserId, new OnTotalCountListener() {
                @Override
                public void onTotalCount(int totalCount) {

                    if (onNewMessageReceivedListener != null) {
                        onNewMessageReceivedListener.updateNewMessageCount(totalCount, false);
                    }
                }
            });
        }


    }

    /**
     * Restores the user id saved in preferences. A missing, empty or literal "null" value keeps
     * the current in-memory id. It also creates the repository used for unread counts.
     */
    public void initializeDatabaseUtils(Context context) {
        String currentUserId = UserPrefs.getCurrentUserId(context);
        if (currentUserId != null && !currentUserId.isEmpty() && !currentUserId.equals("null"))
            this.currentUserId = currentUserId;

        chatRepository = new com.elrato.messenger.api.CustomerApi(context);

    }

    public void initializeMQTTClient() {
        com.elrato.messenger.MessengerManager.getInstance(getApplicationContext());
    }

    /**
     * Creates a separate FirebaseApp named "messenger", apart from the host app's default
     * instance. It is configured with the static application id and with the project number as
     * sender id, so both setters must run first. FirebaseTokenTask reads this instance through
     * getMessengerApp.
     */
    public void initializeMessengerApp(Context context) {
        messengerApp = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId(MessengerDatabaseUtils.getFirebaseApplicationId())
                .setGcmSenderId(MessengerDatabaseUtils.getFirebaseProjectNumber())
                .build(), "messenger");
    }

    /**
     * Requires setApplicationContext first. The manager is the one process-wide instance; on every
     * login it takes the new user and MQTT client, the stored call model is cleared and the RTC
     * engine is initialised.
     */
    public void initializeVoiceVideoCall() {

        voiceVideoCallManager.initialize(appContext);

        UserPrefs.setVoiceVideoCallModel(appContext, (VoiceVideoCallModel) null);

        voiceVideoCallManager.initRtcEngine();
    }

    public boolean isAppActive() {
        return appActive;
    }

    public boolean isCallEnded() {
        return voiceVideoCallManager.isCallEnded();
    }

    public boolean isTelephonyManagerIdle() {
        return voiceVideoCallManager.isPhoneIdle();
    }

    public boolean isVideoPipRunning(Context context) {
        return voiceVideoCallManager.isVideoServiceRunning(context);
    }

    public void joinOngoingCall(String ongoingCallId) {
        voiceVideoCallManager.joinOngoingCall(ongoingCallId);
    }

    /**
     * Defaults to not opening the messenger screen and to no callback.
     */
    public void loginWithEmailPassword(String email, String password) {

        loginWithEmailPassword(email, password, false, null);
    }

    public void loginWithEmailPassword(String email, String password, boolean openMessenger) {
        loginWithEmailPassword(email, password, openMessenger, null);
    }

    /**
     * Retries by calling itself again with the same arguments while loginAttempts is below 3.
     * After that, the error goes to the callback. The counter is incremented only after the retry
     * request has been issued.
     */
    public void loginWithEmailPassword(final String email, final String password, final boolean shouldOpenMessenger, final OnResponseListener callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("email", email);
        params.put("password", password);

        MessengerApiClient messengerApiClient = new MessengerApiClient(appContext);
        messengerApiClient.setListener(new OnResponseListener() {
            @Override
            public void onError(String message) {
                if (loginAttempts < 3) {
                    loginWithEmailPassword(email, password, shouldOpenMessenger, callback);
                    loginAttempts++;
                } else {
                    if (callback != null)
                        callback.onError(message);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                handleLoginResponse(response, shouldOpenMessenger, callback);
            }
        });
        // On success, handleLoginResponse stores the user and starts token registration and
        // calling.
        messengerApiClient.postRequest(getApiDefaultUrl() + "customers/login?include=user", params);
    }

    /**
     * Same retry and success handling as the email login, but it authenticates with a user id and
     * a server token. The path here carries an extra "v1/" segment compared with the email route.
     */
    public void loginWithUserId(final String userId, final String cometChatToken, final boolean shouldOpenMessenger, final OnResponseListener callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("userId", userId);
        params.put("pmClientServerToken", cometChatToken);
        params.put("authenticationType", 0);


        MessengerApiClient messengerApiClient = new MessengerApiClient(appContext);
        messengerApiClient.setListener(new OnResponseListener() {
            @Override
            public void onError(String message) {
                if (loginAttempts < 3) {
                    loginWithUserId(userId, cometChatToken, shouldOpenMessenger, callback);
                    loginAttempts++;
                } else {
                    if (callback != null)
                        callback.onError(message);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                handleLoginResponse(response, shouldOpenMessenger, callback);
            }
        });
        messengerApiClient.postRequest(getApiDefaultUrl() + "v1/customers/login?include=user", params);
    }

    /**
     * Deletes the push token, clears stored user data, and then notifies the server of logout and
     * offline status. The in-memory currentUserId is not reset in this method, so those two
     * requests still carry the id. The call is ended last.
     */
    public void logoutUser(Context context) {
        deleteToken();
        UserPrefs.clearAllUserData(context);
        logoutUserFromMessenger(context);

        setUserOffline(context);
        cancelCallNotification(true);

    }

    /**
     * Does nothing when no user id is known. The server is told which device logged out using the
     * ANDROID_ID value. No listener is set, so the result is not reported.
     */
    public void logoutUserFromMessenger(Context context) {
        if (currentUserId != null && !currentUserId.isEmpty()) {

            Map<String, Object> params = new HashMap<>();
            params.put("id", currentUserId);
            params.put("deviceId", getDeviceUUID(context));
            MessengerApiClient messengerApiClient = new MessengerApiClient(context);
            messengerApiClient.postRequest(getApiDefaultUrl() + "customers/" + currentUserId + "/loggedOut", params);
        }
    }

    public void makeOutgoingCall(String channel, String callType, String callerId) {
        voiceVideoCallManager.sendCallSignal(channel, callType, callerId);
    }

    public void onConversationClicked(String chatId) {
        if (conversationClickListener != null)
            conversationClickListener.onChatOpened(chatId);
    }

    public void onFileDownloaded(int messageId, String fileName) {
        if (fileDownloadListener != null)
            fileDownloadListener.onFileDownloaded(messageId, fileName);
    }

    /**
     * Notifies listeners in the order they were added. A listener added twice is called twice.
     */
    public void onMissedCallUpdate(int missedCallCount) {
        if (missedCallUpdateListeners != null && missedCallUpdateListeners.size() > 0) {
            for (OnMissedCallUpdateListener missedCallListener : missedCallUpdateListeners)
                missedCallListener.updateMissedCallCount(missedCallCount);
        }
    }

    public void onRedirectToUserProfile(String userId) {
        if (userProfileListener != null)
            userProfileListener.redirectToUser(userId);
    }

    public void onVoiceVideoAction(String action) {
        voiceVideoCallManager.dispatchVoiceVideoAction(action);
    }

    public void playMediaPlayer(Context context) {
        voiceVideoCallManager.playOutgoingRingtone(context);
    }

    public void playRingtoneForIncomingCall(Context context) {
        voiceVideoCallManager.playRingtone(context);
    }

    /**
     * Builds a disk cache in the app's cache directory limited to 50 * 1024 * 1024 = 52,428,800
     * bytes. Requires appContext. If creation throws, sharedCacheManager keeps its previous value
     * and lookups fall back to the listener.
     */
    public void prepareDefaultCache() {
        String cacheDir = appContext.getCacheDir().getPath();
        File folder = new File(cacheDir + File.separator);

        try {
            sharedCacheManager = CacheManager.getInstance(new DiskCache(folder, 1, 50 * 1024 * 1024));
            sharedCacheManager.setDebug(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public void processPushNotification(Context context, RemoteMessage remoteMessage) {


    }

    /**
     * Forwards a notification tap to the registered clear listener, if any.
     */
    public void pushNotificationsClicked() {
        if (pushNotificationClearListener != null)
            pushNotificationClearListener.clearPushNotifications();
    }

    public void removeMissedCallUpdateListener(OnMissedCallUpdateListener missedCallUpdateListener) {
        missedCallUpdateListeners.remove(missedCallUpdateListener);
    }

    public void removeVoiceVideoCallBacks(VoiceVideoActionListener voiceVideoActionListener) {
        voiceVideoCallManager.removeActionListener(voiceVideoActionListener);
    }

    public void resetCallTime() {
        voiceVideoCallManager.resetElapsedTime();
    }

    /**
     * Fails fast with a localized error when no user is logged in. The body is HTML-encoded and
     * left out entirely when the text is null or empty. Each message gets a fresh random UUID as
     * its id.
     */
    public void sendMessageToUser(Context context, String userId, String messageText, final OnResponseListener callback) {

        if (getCurrentUserId() == null || getCurrentUserId().isEmpty()) {
            if (callback != null)
                callback.onError(context.getResources().getString(R.string.pm_something_went_wrong));
            return;
        }

        Map<String, Object> params = new HashMap<>();

        if (messageText != null && !messageText.isEmpty())
            params.put("body", TextUtils.htmlEncode(messageText));

        params.put("ownerId", getCurrentUserId());
        params.put("userId", userId);
        params.put("id", UUID.randomUUID().toString());

        MessengerApiClient messengerApiClient = new MessengerApiClient(context);
        messengerApiClient.setListener(new OnResponseListener() {
            @Override
            public void onError(String message) {
                if (callback != null)
                    callback.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null)
                    callback.onSuccess(response);
            }
        });
        messengerApiClient.sendTextMessage(params);
    }

    public void setAppActiveStatus(boolean isAppActive) {
        this.appActive = isAppActive;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Besides storing the context, it initialises the Spectrum native library loader. Call this
     * before the cache, calling and login methods, which all read appContext.
     */
    public void setApplicationContext(Context context) {
        appContext = context;
        SpectrumSoLoader.init(context);
    }

    public void setCallEnded(boolean callEnded) {
        voiceVideoCallManager.setCallEnded(callEnded);
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    /**
     * Runs the token task in fetch mode. Its result is uploaded only when it differs from the
     * stored token.
     */
    public void setFirebaseToken() {
        new FirebaseTokenTask(true).execute();
    }

    public void setOnCacheCreatedListener(OnCacheCreateListener cacheCreateListener) {
        this.cacheCreateListener = cacheCreateListener;
    }

    public void setOnConversationClickListener(OnConversationClickListener conversationClickListener) {
        this.conversationClickListener = conversationClickListener;
    }

    public void setOnFileDownloadListener(com.elrato.messenger.interfaces.OnFileDownloadListener fileDownloadListener) {
        this.fileDownloadListener = fileDownloadListener;
    }

    /**
     * Adds to the list instead of replacing, so several screens can observe missed-call counts at
     * once.
     */
    public void setOnMissedCallUpdateListener(OnMissedCallUpdateListener missedCallUpdateListener) {
        this.missedCallUpdateListeners.add(missedCallUpdateListener);
    }

    public void setOnNewMessageReceivedListener(OnNewMessageReceivedListener onNewMessageReceivedListener) {
        this.onNewMessageReceivedListener = onNewMessageReceivedListener;
    }

    public void setOnRtcEngineInterface(CallEventListener callEventListener) {
        voiceVideoCallManager.setCallEventListener(callEventListener);
    }

    public void setOnUserProfileListener(OnUserProfileListener userProfileListener) {
        this.userProfileListener = userProfileListener;
    }

    public void setOnVoiceVideoCallBacks(VoiceVideoActionListener voiceVideoActionListener) {
        voiceVideoCallManager.addActionListener(voiceVideoActionListener);
    }

    public void setPushNotificationClearListener(OnPushNotificationClearListener pushNotificationClearListener) {
        this.pushNotificationClearListener = pushNotificationClearListener;
    }

    /**
     * Sends a PUT that sets isOnline to false on the user's record. Like setUserOnline, it is
     * skipped when no user id is known.
     */
    public void setUserOffline(Context context) {
        if (currentUserId != null && !currentUserId.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put("isOnline", false);

            MessengerApiClient messengerApiClient = new MessengerApiClient(context);
            messengerApiClient.putRequest(getApiDefaultUrl() + "customers/" + currentUserId, params);
        }
    }

    public void setUserOnline(Context context) {
        if (currentUserId != null && !currentUserId.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put("isOnline", true);

            MessengerApiClient messengerApiClient = new MessengerApiClient(context);
            messengerApiClient.putRequest(getApiDefaultUrl() + "customers/" + currentUserId, params);
        }
    }

    /**
     * Silently does nothing when no user is logged in or the text is empty. Otherwise it opens
     * contact search in share mode with the text as the message body.
     */
    public void shareInMessenger(Context context, String messageText) {

        if (getCurrentUserId() == null || getCurrentUserId().isEmpty() || messageText == null || messageText.isEmpty())
            return;

        Intent intent = new Intent(context, SearchContactsActivity.class);
        intent.putExtra("is_share_option", true);
        intent.putExtra("message_body", messageText);
        context.startActivity(intent);
    }

    public void showNotificationForOngoingCall() {
        voiceVideoCallManager.showCallNotification();
    }

    /**
     * Delegates to the same call-notification method as showNotificationForOngoingCall.
     */
    public void startCallDuration() {
        voiceVideoCallManager.showCallNotification();
    }

    public void startCallHandler() {
        voiceVideoCallManager.startRingTimeout();
    }

    public void startCallTimeHandler() {
        voiceVideoCallManager.startTimer();
    }

    /**
     * Ignores a missing caller and a call whose caller id equals the current user, so a user's own
     * signal does not ring their device.
     */
    public void startIncomingCallActivity(String callType, String channelId, CustomerModel otherUser) {
        if (otherUser == null || otherUser.getId().equals(getCurrentUserId()))
            return;

        voiceVideoCallManager.startIncomingCall(callType, channelId, otherUser);
    }

    public void startVoiceVideoCallActivity(String callType, CustomerModel otherUser) {

        voiceVideoCallManager.startOutgoingCall(callType, otherUser);
    }

    public void stopCallTimeHandler() {
        voiceVideoCallManager.stopTimer();
    }

    public void stopRingtoneAndPlayer() {
        voiceVideoCallManager.releaseCallResources();
    }

    /**
     * Changes both the JVM default locale and the app's resource configuration. Below API 17 the
     * public locale field is assigned, because setLocale is not available there.
     */
    public void updateAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = appContext.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(locale);
        else
            config.locale = locale;
        appContext.getResources().updateConfiguration(config, appContext.getResources()
                .getDisplayMetrics());
    }

    public void updateNotificationOnChatOpen(Context context, String chatRoomId) {
        if (pushNotificationHelper == null)
            pushNotificationHelper = new com.elrato.messenger.notification.PushNotificationHelper();
    }

    /**
     * A null or empty response does nothing: the callback is not called and loginAttempts is not
     * reset. The user id is stored before the token request and calling setup because both read
     * it, and the opened activity uses NEW_TASK since appContext need not be an Activity.
     */
    private void handleLoginResponse(JSONObject response, boolean shouldOpenMessenger, OnResponseListener callback) {
        if (response != null && response.length() > 0) {

            loginAttempts = 0;

            UserPrefs.setCurrentUserId(appContext, response.optString("userId"));
            setCurrentUserId(UserPrefs.getCurrentUserId(appContext));
            CustomerModel item = new CustomerModel(response.optJSONObject("user"));
            UserPrefs.setProfileImage(appContext, item.getProfileImageUrl());
            getCacheManagerInstance().putAsync("logged_in_user_cache" + getCurrentUserId(), item, CustomerModel.class, null);
            setFirebaseToken();
            initializeVoiceVideoCall();

            if (shouldOpenMessenger) {
                Intent intent = new Intent(appContext, MessengerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }

            if (callback != null) {
                callback.onSuccess(response);
            }
        }
    }

    /**
     * Saves the token locally before sending it, so later fetches of the same token are not
     * uploaded again. The request carries the current user id and the device id.
     */
    private void uploadFirebaseToken(String token) {

        UserPrefs.setFcmToken(appContext, token);

        MessengerApiClient messengerApiClient = new MessengerApiClient(appContext);
        Map<String, Object> params = new HashMap<>();
        params.put("userId", getCurrentUserId());
        params.put("deviceId", getDeviceUUID(appContext));

        if (token != null) {
            params.put("token", token);
            messengerApiClient.registerFcmToken(params);
        }
    }

    /**
     * Does the blocking Firebase token work on a background thread and hands the result to the
     * main thread. The flag decides whether a token is fetched and uploaded or deleted.
     */
    public class FirebaseTokenTask extends AsyncTask<Void, Void, String> {

        public boolean fetchToken = false;

        public FirebaseTokenTask(boolean fetchToken) {
            this.fetchToken = fetchToken;
        }

        @Override
        public String doInBackground(Void... params) {

            return fetchFirebaseToken(params);
        }


        @Override
        public void onPostExecute(String token) {
            onTokenFetched(token);
        }

        /**
         * In fetch mode it returns a token for the project number with scope "FCM". In delete mode
         * it removes that token and returns null. An IOException also yields null.
         */
        public String fetchFirebaseToken(Void... params) {

            try {
                String authorizedEntity = MessengerDatabaseUtils.getFirebaseProjectNumber();

                String token;

                if (fetchToken) {
                    String scope = "FCM";
                    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(MessengerDatabaseUtils.getInstance().getMessengerApp());
                    token = firebaseInstanceId.getToken(authorizedEntity, scope);
                    return token;
                } else {
                    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(MessengerDatabaseUtils.getInstance().getMessengerApp());
                    firebaseInstanceId.deleteToken(getFirebaseProjectNumber(), "FCM");
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Uploads only in fetch mode, and only when the token is non-empty and differs from the
         * stored FCM token. Delete mode and failed fetches finish without a request.
         */
        public void onTokenFetched(String token) {
            super.onPostExecute(token);

            Logcat.d(MessengerDatabaseUtils.class, "Firebase Token: " + (token != null ? "received" : "null"));

            if (fetchToken && token != null && !token.isEmpty() &&
                    (UserPrefs.getFcmToken(appContext) == null || !token.equals(UserPrefs.getFcmToken(appContext)))
            ) {
                uploadFirebaseToken(token);
            }

        }
    }
}
