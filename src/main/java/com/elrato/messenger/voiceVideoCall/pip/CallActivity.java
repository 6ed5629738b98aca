/*
 * Prepares a pending voice or video call stored in UserPrefs. onCreate shows the caller's name and
 * picture, then checks for the draw-over-other-apps permission. When the check passes, the
 * activity either hands the open event to a VideoService that is already running or collects the
 * runtime permissions and starts that service. Results from settings and permission prompts come
 * back through onActivityResult and onRequestPermissionsResult, which run the same checks again.
 * Missing call data, a denial or a cancel all lead to terminateCall.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.MessengerActivity;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.ExitAndRemoveFromRecentAppsDummyActivity;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;
import com.garlavia.mobiapp.R;
import com.elrato.messenger.R2;

/**
 * An activity that checks the overlay and runtime permissions, then starts or joins the call service
 */

public class CallActivity extends AppCompatActivity {

    public Context context;
    /**
     * Built on first need and reused each time the overlay prompt is shown again.
     */
    public AlertDialog permissionDialog;
    @BindView(R2.id.callOptionsView)
    public View callOptionsView;
    @BindView(R2.id.callPickOrCancelView)
    public View callPickCancelView;
    @BindView(R2.id.user_image_view)
    public CircularImageView ivUserImage;
    @BindView(R2.id.minimize)
    public ImageView ivMinimize;
    @BindView(R2.id.user_name_view)
    public TextView tvUserName;
    @BindView(R2.id.status)
    public Chronometer tvCallStatus;
    public GlideImageLoader imageLoader;
    /**
     * Copied from the stored call model in onCreate; bindCallerInfo and checkPermissionsAndStart
     * read these, and onCreate returns before either runs if the model lacks a call type.
     */
    public CustomerModel customer;
    public String callType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elrato.messenger.R.layout.pm_activity_voice_video_call);
        ButterKnife.bind(this);
        // Lets this screen show over the lock screen, wake the display and keep it on while the
        // checks run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Call controls, the pick and cancel buttons and the timer stay hidden; this screen only
        // shows who the call is with.
        callPickCancelView.setVisibility(View.GONE);
        callOptionsView.setVisibility(View.GONE);
        tvCallStatus.setVisibility(View.GONE);

        context = this;
        imageLoader = new GlideImageLoader(context);
        VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
        // Without a call type and channel name no call can start, so the screen closes at once;
        // the return skips everything below.
        if (voiceVideoCallModel == null || voiceVideoCallModel.getCallType() == null
                || voiceVideoCallModel.getCallType().isEmpty()
                || voiceVideoCallModel.getChannelName() == null
                || voiceVideoCallModel.getChannelName().isEmpty()) {
            terminateCall(false);
            return;
        }
        customer = voiceVideoCallModel.getCustomer();
        callType = voiceVideoCallModel.getCallType();

        bindCallerInfo();

        // Versions before M have no overlay permission to grant, so only newer versions can stop
        // here for the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
        } else {
            joinOrStartCall();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 74: overlay permission request started in requestOverlayPermission()
        if (requestCode == 74) {
            // Returning from settings checks the permission again instead of reading resultCode.
            // If it is still missing the dialog reappears, so the user loops until granting it or
            // pressing cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                showOverlayPermissionDialog();
            } else {
                joinOrStartCall();
            }
        }
    }

    /**
     * Called when the 'requestPermissions(String[], int)' method is called to get the result
     *
     * @param requestCode  The request code of the permission request
     * @param permissions  The permissions that are requested
     * @param grantResults The result of the permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request from checkPermissionsAndStart asks for one permission, so only the first
        // result is read. A grant runs the checks again to request the next missing permission,
        // and any denial ends the call.
        switch (requestCode) {
            case 2:
            case 3:
            case 13:
            case 21:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsAndStart();
                } else {
                    terminateCall(false);
                }
                break;
        }
    }

    /**
     * Falls back to initials and profile color when the image URL is null, empty or the literal
     * string "null", or when isBlockedByReceiver() is true.
     */
    private void bindCallerInfo() {
        if (customer.getProfileImageUrl() == null
                || customer.getProfileImageUrl().isEmpty()
                || customer.getProfileImageUrl().equals("null")
                || customer.isBlockedByReceiver()) {
            ivUserImage.setInitials(customer.getDisplayName(),
                    customer.getProfileColor());
        } else {
            ivUserImage.clearInitials();
            imageLoader.loadPersonImage(customer.getProfileImageUrl(), ivUserImage);
        }
        tvUserName.setText(customer.getDisplayName().trim());
    }

    /**
     * If the messenger activity or the app is active, finish() is enough; otherwise
     * finishCallScreen also takes the screen out of recent apps.
     */
    private void terminateCall(boolean cancelNotification) {
        MessengerDatabaseUtils messengerDatabaseUtils = MessengerDatabaseUtils.getInstance();
        boolean isChatActive = MessengerActivity.IS_MESSENGER_ACTIVE;
        boolean isAppActive = messengerDatabaseUtils.isAppActive();
        boolean isRootTask = isTaskRoot();
        Logcat.d(CallActivity.class, "terminateCall, IS_MESSENGER_ACTIVE: " + isChatActive
                + ",isAppActive : " + isAppActive
                + ", isTaskRoot(): " + isRootTask);
        messengerDatabaseUtils.cancelCallNotification(cancelNotification);
        if (MessengerActivity.IS_MESSENGER_ACTIVE || messengerDatabaseUtils.isAppActive()) {
            finish();
        } else {
            finishCallScreen();
        }
    }

    /**
     * Not cancelable, not even by touching outside, so the two buttons are the only exits: Allow
     * opens the overlay settings, and Cancel ends the call.
     */
    private void showOverlayPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context,
                        com.elrato.messenger.R.style.Channelize_Theme_CustomDialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            String allow = context.getResources().getString(com.elrato.messenger.R.string.pm_allow);
            String drawOver = context.getResources()
                    .getString(com.elrato.messenger.R.string.pm_draw_over_other_app);
            String drawMessage = context.getResources()
                    .getString(com.elrato.messenger.R.string.pm_draw_message);
            builder.setTitle(drawOver);
            builder.setMessage(drawMessage);
            builder.setPositiveButton(allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestOverlayPermission();
                }
            });
            builder.setNegativeButton(context.getResources().getString(com.elrato.messenger.R.string.pm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    terminateCall(false);
                }
            });
            permissionDialog = builder.create();
            permissionDialog.setCancelable(false);
            permissionDialog.setCanceledOnTouchOutside(false);
        }
        permissionDialog.show();
    }

    /**
     * Opens the system overlay settings page for this package; the result returns to
     * onActivityResult with code 74.
     */
    private void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +
                getPackageName()));
        startActivityForResult(intent, 74);
    }

    /**
     * If VideoService is already running, the open event goes to the ongoing call and this screen
     * closes without asking for permissions.
     */
    private void joinOrStartCall() {
        if (CommonUtils.isServiceRunning(context, VideoService.class)) {
            MessengerDatabaseUtils.getInstance().joinOngoingCall("call_event_open");
            finish();
        } else {
            checkPermissionsAndStart();
        }
    }

    private void checkPermissionsAndStart() {
        // A video call needs camera, audio and storage, and any other call type needs only
        // RECORD_AUDIO. Trace for a video call with nothing granted: CAMERA is requested first
        // (code 2), then RECORD_AUDIO through the fall-through below (code 13), then
        // WRITE_EXTERNAL_STORAGE (code 3), and once all three are held the service starts.
        if (callType.equals("video")) {
            if (PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO) &&
                    PermissionUtils.hasPermission(context, Manifest.permission.CAMERA) &&
                    PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startVideoService();
                return;
            } else if (!PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermission(context, Manifest.permission.CAMERA, 2);
                return;
            } else if (PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                PermissionUtils.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                return;
            }
        } else {
            if (PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                startVideoService();
                return;
            }
        }
        PermissionUtils.requestPermission(context, Manifest.permission.RECORD_AUDIO, 13);
    }

    /**
     * This screen finishes right after asking for the service to start.
     */
    private void startVideoService() {
        context.startService(new Intent(context, VideoService.class));
        finish();
    }

    /**
     * On Lollipop and later, when this is the root of its task, finishAndRemoveTask closes it and
     * drops the task from recents. In any other case the exit activity is launched in a cleared
     * new task that is kept out of recents and has no animation.
     */
    private void finishCallScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot()) {
            finishAndRemoveTask();
        } else {
            Intent closeActivity = new Intent(context, ExitAndRemoveFromRecentAppsDummyActivity.class);
            closeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(closeActivity);
        }
    }

}
