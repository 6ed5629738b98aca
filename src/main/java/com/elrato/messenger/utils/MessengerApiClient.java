/*
 * Sends the messaging API's HTTP requests through OkHttp and reports results to one
 * OnResponseListener. Each public entry point stores its settings (params, URL, method, attachment
 * or file path) in instance fields. It then calls send, which builds a JSON or multipart body;
 * getWithTag skips that step. Both end in execute, which enqueues the call and parses the reply.
 * Because these fields and the single Request.Builder persist, values from an earlier call, such
 * as an attachment path or a tag, carry into later calls on the same object. Message sends
 * register the instance in Constants.RUNNING_API_REQUEST under the message id.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.elrato.messenger.Constants;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.OnResponseListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessengerApiClient extends OkHttpClient {

    public Context context;
    public Request.Builder requestBuilder;
    /**
     * String values become multipart form fields; the whole map also becomes the JSON body when no
     * file is attached
     */
    public Map<String, Object> params;
    public OnResponseListener listener;
    public String apiBaseUrl;
    public String actionUrl;
    public String httpMethod;
    /**
     * When set, send attaches this file, and a network or HTTP failure is reported as a pending
     * message instead of an error
     */
    public String attachmentPath;
    public String attachmentType;
    public String filePath;
    /**
     * Form part name for filePath; uploadAttachment overwrites it, and postRequest passes null
     */
    public String fieldName = "file";
    /**
     * The configured client used for every call, built from this instance's default settings
     * through newBuilder
     */
    public OkHttpClient httpClient;

    public MessengerApiClient(Context context) {
        this(context, true);
    }

    public MessengerApiClient(Context context, boolean addRequestAuth) {
        try {
            this.context = context;
            this.apiBaseUrl = MessengerDatabaseUtils.getApiDefaultUrl();

            // Read and connect time out after 60 seconds; a write timeout of 0 means no limit in
            // OkHttp
            httpClient = newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .sslSocketFactory(new TlsSocketFactory(), new TlsTrustManager())
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            Response response = chain.proceed(request);
                            // Repeats a non-2xx request up to three more times, four attempts in
                            // all, and returns the last response whatever its status
                            int tryCount = 0;
                            while (!response.isSuccessful() && tryCount < 3) {
                                Logcat.d(MessengerApiClient.class, "intercept, Request is not successful - " + tryCount);
                                tryCount++;
                                response = chain.proceed(request);
                            }
                            return response;
                        }
                    }).build();

            // One builder serves all requests on this instance: url and method are set again each
            // time, while the auth header and any tag stay
            this.requestBuilder = new Request.Builder();
            if (addRequestAuth) {
                // Basic auth carries the API key alone, Base64-encoded from UTF-8; NO_WRAP keeps
                // line breaks out of the header value
                String basicAuthHeader = Base64.encodeToString(MessengerDatabaseUtils.getApiKey().getBytes("UTF-8"), Base64.NO_WRAP);
                requestBuilder.addHeader("authorization", "Basic " + basicAuthHeader);
            }
        } catch (Exception e) {
            // Any exception is printed and not rethrown, leaving the fields after the failing step
            // unset
            e.printStackTrace();
        }
    }

    public void setListener(OnResponseListener listener) {
        this.listener = listener;
    }

    public void get(String url, OnResponseListener onResponseListener) {
        getWithTag(url, null, onResponseListener);
    }

    /**
     * With a non-empty tag, the instance is registered under it in RUNNING_API_REQUEST and the
     * request carries it as its tag. This path skips send, so params and attachments play no part
     */
    public void getWithTag(String url, String requestTag, OnResponseListener onResponseListener) {
        try {
            this.listener = onResponseListener;

            requestBuilder.url(url);
            requestBuilder.get();

            if (requestTag != null && !requestTag.isEmpty()) {
                Constants.RUNNING_API_REQUEST.put(requestTag, this);
                requestBuilder.tag(requestTag);
            }
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null file path and field name, so unless an attachment path remains from earlier,
     * the body is the JSON of params
     */
    public void postRequest(String url, Map<String, Object> params) {
        uploadAttachment(url, params, null, null);
    }

    public void putRequest(String url, Map<String, Object> params) {
        this.params = params;
        this.actionUrl = url;
        this.httpMethod = "PUT";
        send(null);
    }

    public void deleteRequest(String url, Map<String, Object> params) {
        this.params = params;
        this.actionUrl = url;
        this.httpMethod = "DELETE";
        send(null);
    }

    /**
     * The file at filePath goes out as a multipart part named fieldName, alongside the string
     * params as form fields
     */
    public void uploadAttachment(String url, Map<String, Object> params, String filePath, String fieldName) {
        this.params = params;
        this.filePath = filePath;
        this.actionUrl = url;
        this.fieldName = fieldName;
        this.httpMethod = "POST";
        send(null);
    }

    public void sendAudioMessage(String audioPath, Map<String, Object> params) {
        this.attachmentType = "audio";
        sendNewMessage(audioPath, params);
    }

    public void sendVideoMessage(String videoPath, Map<String, Object> params) {
        this.attachmentType = "video";
        sendNewMessage(videoPath, params);
    }

    public void sendImageMessage(String imagePath, Map<String, Object> params) {
        this.attachmentType = "image";
        sendNewMessage(imagePath, params);
    }

    /**
     * params must hold a String "id"; it keys the registry entry and tags the request
     */
    public void sendTextMessage(Map<String, Object> params) {
        this.params = params;
        this.actionUrl = apiBaseUrl + "messages/send";
        this.httpMethod = "POST";
        Constants.RUNNING_API_REQUEST.put((String) params.get("id"), this);
        send((String) params.get("id"));
    }

    public void forwardMessage(Map<String, Object> params) {
        this.params = params;
        this.actionUrl = apiBaseUrl + "messages/forward";
        this.httpMethod = "POST";
        send(null);
    }

    /**
     * A status of "failed" selects the retry endpoint; any other value, or null, posts to
     * messages/send
     */
    public void sendChatMessage(String attachmentPath, String attachmentType, String status, Map<String, Object> params) {
        this.attachmentPath = attachmentPath;
        this.attachmentType = attachmentType;
        this.params = params;
        this.actionUrl = (status != null && status.equals("failed")) ?
                apiBaseUrl + "messages/retry" : apiBaseUrl + "messages/send";
        this.httpMethod = "POST";
        Constants.RUNNING_API_REQUEST.put((String) params.get("id"), this);
        send((String) params.get("id"));
    }

    public void registerFcmToken(Map<String, Object> params) {
        this.params = params;
        // For userId 42 this gives apiBaseUrl + "customers/42/fcmTokens"
        this.actionUrl = apiBaseUrl + "customers/" + this.params.get("userId") + "/fcmTokens";
        this.httpMethod = "POST";
        send(null);
    }

    private void sendNewMessage(String attachmentPath, Map<String, Object> params) {
        this.attachmentPath = attachmentPath;
        this.params = params;
        this.actionUrl = apiBaseUrl + "messages/send";
        this.httpMethod = "POST";
        Constants.RUNNING_API_REQUEST.put((String) params.get("id"), this);
        send((String) params.get("id"));
    }

    /**
     * With params and no file, the body is the JSON of the whole map. With an attachmentPath or
     * filePath, the JSON is dropped and the multipart form, made of the string params plus the
     * files, is sent instead. For example, params {id:"m1", text:"hi"} with attachment "/x/a.jpg"
     * send form fields id and text and a file part
     */
    private void send(final String requestTag) {
        MultipartBody.Builder mBuilderMultipart = new MultipartBody.Builder();
        mBuilderMultipart.setType(MultipartBody.FORM);
        RequestBody requestBody = null;

        if (this.params != null) {
            for (String key : this.params.keySet()) {
                // Non-String values, such as numbers or nested maps, appear only in the JSON body,
                // never as form fields
                if (this.params.get(key) instanceof String) {
                    mBuilderMultipart.addFormDataPart(key, (String) this.params.get(key));
                }
            }

            MediaType JSON = MediaType.parse("application/json");
            JSONObject json = new JSONObject(this.params);
            Logcat.d(MessengerApiClient.class, "PostParams: " + this.params);
            Logcat.d(MessengerApiClient.class, "JSON Parameter: " + json);
            requestBody = RequestBody.create(JSON, json.toString());
        }
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            File file = new File(attachmentPath);
            String mimeType = CommonUtils.getMimeType(attachmentPath);
            Logcat.d(MessengerApiClient.class, "AttachmentPath: " + attachmentPath);
            Logcat.d(MessengerApiClient.class, "mimeType: " + mimeType);
            // Audio files also send their duration in milliseconds as read from the media
            // metadata; if reading fails, that part is left out
            if (mimeType != null && mimeType.contains("audio/")) {
                try {
                    Uri audioUri = Uri.parse(attachmentPath);
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(context, audioUri);
                    long audioFileDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mBuilderMultipart.addFormDataPart("duration", String.valueOf(audioFileDuration));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The attachment part is always named "file", whatever fieldName holds
            mBuilderMultipart.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
            requestBody = null;
        }
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            mBuilderMultipart.addFormDataPart(fieldName, file.getName(), RequestBody.create(MediaType.parse(CommonUtils.getMimeType(filePath)), file));
            requestBody = null;
        }

        if (requestBody == null) {
            requestBody = mBuilderMultipart.build();
        }

        Logcat.d(MessengerApiClient.class, "Action Url: " + actionUrl);
        requestBuilder.url(actionUrl);
        switch (httpMethod) {
            case "POST":
                requestBuilder.post(requestBody);
                break;
            case "PUT":
                requestBuilder.put(requestBody);
                break;
            case "DELETE":
                requestBuilder.delete(requestBody);
                break;
        }
        if (requestTag != null && !requestTag.isEmpty()) {
            requestBuilder.tag(requestTag);
        }
        execute();
    }

    /**
     * Runs the call asynchronously; OkHttp invokes these callbacks on its own worker thread, so
     * the listener is not called on the main thread
     */
    private void execute() {
        httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Canceled calls report nothing. Attachment sends turn the failure into a
                // pending-message success, and other requests get the generic error string
                if (listener != null && !call.isCanceled()) {
                    if (attachmentPath != null) {
                        sendPendingNotification();
                    } else {
                        listener.onError(context.getResources().getString(R.string.pm_something_went_wrong));
                    }
                }
                Logcat.d(MessengerApiClient.class, "onFailure, exception: " + e + ", " + call.request().toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (listener != null) {
                        // A successful reply is parsed, and attachment sends pass it through
                        // handleMessageJson. An empty or unparseable body still yields onSuccess
                        // with an empty object
                        if (response.isSuccessful() && response.body() != null) {
                            JSONObject jsonObject = parseResponseString(response.body().string());
                            if (attachmentPath != null && jsonObject != null) {
                                listener.onSuccess(handleMessageJson(jsonObject));
                            } else if (jsonObject != null) {
                                listener.onSuccess(jsonObject);
                            } else {
                                listener.onSuccess(new JSONObject());
                            }
                            closeResponseBody(response);
                        } else if (!response.isSuccessful()) {
                            // Non-2xx replies are closed first, then reported like a network
                            // failure: pending for attachments, the HTTP status message otherwise
                            closeResponseBody(response);
                            if (attachmentPath != null) {
                                sendPendingNotification();
                            } else {
                                listener.onError(response.message());
                            }
                        } else {
                            // Reached only for a successful reply with no body
                            listener.onError(context.getResources().getString(R.string.pm_something_went_wrong));
                        }
                    }
                    Logcat.d(MessengerApiClient.class, "onResponse: " + response);
                } catch (Exception e) {
                    // Errors while reading or handling the reply fall back to the generic error,
                    // including ones thrown by the listener's onSuccess
                    if (listener != null) {
                        listener.onError(context.getResources().getString(R.string.pm_something_went_wrong));
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JSONTokener.nextValue reveals the top-level type: an object is returned as is and an array
     * is wrapped under "response". Anything else, empty input or a parse error gives null
     */
    private JSONObject parseResponseString(String jsonString) {
        try {
            if (jsonString != null && !jsonString.isEmpty()) {
                Object json = new JSONTokener(jsonString).nextValue();
                if (json instanceof JSONObject) {
                    return new JSONObject(jsonString);
                } else if (json instanceof JSONArray) {
                    return wrapArrayResponse(new JSONArray(jsonString));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONObject wrapArrayResponse(JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();
        if (jsonArray != null) {
            try {
                jsonObject.put("response", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        return null;
    }

    /**
     * Only a reply with status "pending" is changed: it gains an attachment object with empty URLs
     * and the local file path. Each registered MessageListener then gets it on a topic such as
     * "message/m1/isMessageFailed" for id "m1". The object is returned either way
     */
    private JSONObject handleMessageJson(JSONObject messageJson) {
        try {
            if (messageJson.optString("status").equals("pending")) {
                JSONObject attachment = new JSONObject();
                attachment.put("thumbnailUrl", "");
                attachment.put("fileUrl", "");
                attachment.put("filePath", attachmentPath);
                messageJson.put("attachment", attachment);
                if (messageJson.optString("id") != null) {
                    for (MessageListener messageListener : MessengerManager.getMessageListeners(MessengerManager.getInstance(context))) {
                        messageListener.onMessageArrived("message/" + messageJson.optString("id") + "/isMessageFailed", messageJson.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageJson;
    }

    /**
     * Builds a pending message from the stored request fields and reports it through onSuccess
     * with isRetry true. ownerId falls back to the params' userId when there is no ownerId key,
     * and params must be non-null
     */
    private void sendPendingNotification() {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("status", "pending");
            messageJson.put("filePath", attachmentPath);
            messageJson.put("id", params.get("id"));
            messageJson.put("ownerId", (!params.containsKey("ownerId")) ? params.get("userId") : params.get("ownerId"));
            messageJson.put("attachmentType", attachmentType);
            messageJson.put("filePath", attachmentPath);
            messageJson.put("isRetry", true);
            listener.onSuccess(messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the connection behind the response; skipped when there is no body
     */
    private void closeResponseBody(Response response) {
        if (response != null && response.body() != null) {
            response.body().close();
        }
    }
}
