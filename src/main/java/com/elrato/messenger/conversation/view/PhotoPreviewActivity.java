/*
 * Shows one image full screen in one of three modes chosen from intent extras. In the first mode,
 * a list of local image URIs is offered for picking, and Choose returns the first one with result
 * code 11. In the second, a chat message's attachment is shown and can be saved to storage. In the
 * third, a plain image URL is shown with the action buttons hidden. A videoUrl extra additionally
 * shows a play icon and opens the video in an external player. Saving needs storage write
 * permission; the request and its result share request code 3, so a grant resumes the download.
 */
package com.elrato.messenger.conversation.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.interfaces.DownloadProgressListener;
import com.elrato.messenger.interfaces.ImageLoadCallback;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.ui.CircleProgressBar;
import com.elrato.messenger.ui.TouchImageView;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.SnackbarHelper;
import com.garlavia.mobiapp.R;
import com.elrato.messenger.R2;

import java.io.File;
import java.util.ArrayList;

public class PhotoPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R2.id.buttonsLayout)
    public View actionButtons;
    @BindView(R2.id.image)
    public TouchImageView ivMainImage;
    @BindView(R2.id.navigation_back)
    public ImageView ivNavigationBack;
    @BindView(R2.id.play_button)
    public ImageView ivVideoPlay;
    @BindView(R2.id.cancel_action)
    public TextView tvCancel;
    @BindView(R2.id.choose_button)
    public TextView tvChoose;
    @BindView(R2.id.downloadView)
    public View downloadView;
    @BindView(R2.id.download)
    public TextView tvDownload;
    @BindView(R2.id.downloadProgress)
    public CircleProgressBar pbDownload;
    /**
     * Starts empty so the size check in onCreate works when no image list is passed. It is
     * replaced only when the "image" extra is present.
     */
    public ArrayList<String> imageUris = new ArrayList<>();
    public String imageUrl;
    public String videoUrl;
    public ChatMessage message;
    /**
     * Index of the message in the caller's list, read from the "position" extra with a default of
     * 0 and only in message mode. Both the download and the database update use this value.
     */
    public int position;
    public Context context;
    public GlideImageLoader imageLoader;
    public PermissionHelper permissionHelper;

    /**
     * Message mode is not a picker, so Cancel and Choose are hidden. The loader is given both the
     * attachment URL and the local path and decides which one to show.
     */
    private void setupMainImage() {
        tvCancel.setVisibility(View.INVISIBLE);
        tvChoose.setVisibility(View.INVISIBLE);
        imageLoader.loadLocalOrUrlImage(message.getAttachmentUrl(), message.getLocalPath(), ivMainImage, new ImageLoadCallback() {
            @Override
            public void onLoadSuccess() {
                // If a local copy exists, the download control is hidden. It is shown only when
                // there is no local file and no download in progress; during a download neither
                // branch runs, so the visibility is left unchanged.
                if (message.getLocalPath() != null && new File(message.getLocalPath()).exists()) {
                    tvDownload.setVisibility(View.GONE);
                    downloadView.setVisibility(View.INVISIBLE);
                } else if (!message.isDownloading()) {
                    tvDownload.setVisibility(View.VISIBLE);
                    downloadView.setVisibility(View.VISIBLE);
                }
                // The tap handler is attached only after a successful load. When the load fails,
                // the download control is never wired up.
                tvDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload();
                    }
                });
            }

            @Override
            public void onLoadFailed() {

            }
        });
    }

    /**
     * Passes videoUrl to any app that handles ACTION_VIEW for the video/mp4 type.
     */
    private void playVideo() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
        startActivity(intent);
    }

    private void startDownload() {
        // Without permission, a request is made with code 3, and onRequestPermissionsResult calls
        // this method again once the permission is granted.
        if (PermissionUtils.hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            tvDownload.setVisibility(View.GONE);
            pbDownload.setVisibility(View.VISIBLE);
            // The listener's callbacks touch views, so each one posts to the UI thread and does
            // nothing if the activity is already finishing.
            CommonUtils.downloadImage(context, position, message, new DownloadProgressListener() {
                @Override
                public void onDownloadComplete(int position) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pbDownload != null) {
                                    pbDownload.setVisibility(View.GONE);
                                    // Marks the in-memory message as downloaded and stores its
                                    // local path in the database under this activity's position,
                                    // not the callback's position argument.
                                    message.markDownloaded();
                                    MessengerDatabaseUtils.getInstance().onFileDownloaded(
                                            PhotoPreviewActivity.this.position,
                                            message.getLocalPath()
                                    );
                                }
                            }
                        });
                    }
                }

                @Override
                public void onDownloadProgress(int position, final int progress) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pbDownload != null) {
                                    pbDownload.setProgress(progress);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            PermissionUtils.requestPermission(context,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elrato.messenger.R.layout.pm_activity_photo_preview);
        // Views must be bound before any of the setup below reads them.
        ButterKnife.bind(this);
        context = PhotoPreviewActivity.this;
        imageLoader = new GlideImageLoader(getApplicationContext());
        permissionHelper = new PermissionHelper(context);

        tvDownload.setTypeface(CommonUtils.getIconFont(context));
        tvDownload.setText("\uF019");
        // Assumes the download control's background is a GradientDrawable. mutate() gives this
        // view its own drawable state, so the color change does not spread to other views sharing
        // that drawable.
        GradientDrawable gradientDrawable = (GradientDrawable) tvDownload.getBackground();
        gradientDrawable.mutate();
        gradientDrawable.setColor(ContextCompat.getColor(context, com.elrato.messenger.R.color.pm_colorDividerTransparent));
        tvDownload.setBackground(gradientDrawable);

        tvCancel.setOnClickListener(this);
        tvChoose.setOnClickListener(this);
        ivNavigationBack.setOnClickListener(this);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            // The "image" list takes priority. Only when it is absent are the message, imageUrl
            // and videoUrl extras read.
            if (getIntent().hasExtra("image")) {
                imageUris = getIntent().getStringArrayListExtra("image");
            } else {
                message = getIntent().getParcelableExtra("message_model");
                imageUrl = getIntent().hasExtra("imageUrl")
                        ? getIntent().getStringExtra("imageUrl") : null;
                videoUrl = getIntent().hasExtra("videoUrl")
                        ? getIntent().getStringExtra("videoUrl") : null;
            }
        }

        // A message wins over an image list, and both win over imageUrl, so a plain URL shows only
        // when neither of the others is present.
        if (message != null) {
            position = getIntent().getIntExtra("position", 0);
            setupMainImage();
        } else if (imageUris != null && imageUris.size() != 0) {
            imageLoader.loadLocalImage(imageUris.get(0), ivMainImage);
        } else if (imageUrl != null) {
            imageLoader.loadUrlImagePlainWithPlaceholder(imageUrl,
                    com.elrato.messenger.R.drawable.pm_default_error, ivMainImage);
            actionButtons.setVisibility(View.GONE);
        }

        // Playback starts as soon as the screen opens. Tapping the image starts it again through
        // onClick.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            ivMainImage.setOnClickListener(PhotoPreviewActivity.this);
            ivVideoPlay.setVisibility(View.VISIBLE);
            playVideo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 18 closes this screen, whatever the result code.
        if (requestCode == 18) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant the download is retried. If a rationale should be shown, the helper explains
        // the need again; otherwise a snackbar points the user to the settings.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionHelper.showPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        3);
            } else {
                SnackbarHelper.showPermissionSettingsSnackbar(context,
                        ivMainImage, 3);
            }
        }
    }

    /**
     * Dispatches by view id. The image id reaches this method only when a videoUrl was supplied,
     * because only then is the image given this listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == com.elrato.messenger.R.id.cancel_action) {
            finish();
        } else if (view.getId() == com.elrato.messenger.R.id.choose_button) {
            Intent data = new Intent();
            data.putExtra("imageUri", imageUris.get(0));
            setResult(11, data);
            finish();
        } else if (view.getId() == com.elrato.messenger.R.id.navigation_back) {
            Logcat.d(PhotoPreviewActivity.class, " inside navigation_back ");
            finish();
        } else if (view.getId() == com.elrato.messenger.R.id.image) {
            playVideo();
        }
    }
}
