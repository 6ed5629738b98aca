/*
 * Renders one chat message row: the inner layout named by the android:layout attribute is inflated
 * into this LinearLayout in onFinishInflate, and then bind fills it. For each row the adapter
 * passes, bind stores the message, position and listeners in fields. It then shows the one content
 * block that fits the message type (sticker, gif, image, video, location, text/link, audio or
 * unread marker), hides the others, and finally sets the owner name and the timestamp with its
 * status icon. Picture loading goes through loadImage, which drives a progress bar and the
 * download button. Audio uses a MediaPlayer taken from, or prepared for, a map keyed by position;
 * onClick and updatePlaybackProgress then run playback and the seek bar. The constructor must set
 * layoutId before onFinishInflate runs, and onFinishInflate must finish before bind, because bind
 * uses the bound views and imageLoader.
 */
package com.elrato.messenger.conversation.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.conversation.adapter.MessageListAdapter;
import com.elrato.messenger.interfaces.AudioPlayListener;
import com.elrato.messenger.interfaces.DownloadListener;
import com.elrato.messenger.interfaces.ImageLoadCallback;
import com.elrato.messenger.interfaces.AudioPreparedListener;
import com.elrato.messenger.interfaces.MessageRetryListener;
import com.elrato.messenger.interfaces.QuoteClickListener;
import com.elrato.messenger.interfaces.StoragePermissionListener;
import com.elrato.messenger.interfaces.MessageActionListener;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.ui.CircleProgressBar;
import com.elrato.messenger.utils.BitmapCache;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener only for the play control tvPlay, which onFinishInflate
 * registers. Every other tap handler is an anonymous listener created inside bind.
 */
public class ConversationMessageView extends LinearLayout implements View.OnClickListener {
  @Nullable @BindView(R2.id.videoLoadingProgress) public ProgressBar pbVideoLoading;
  @Nullable @BindView(R2.id.gif_image) public ImageView ivGif;
  @Nullable @BindView(R2.id.video_retry) public TextView tvVideoRetry;
  @Nullable @BindView(R2.id.play_button) public ImageView ivVideoIcon;
  @Nullable @BindView(R2.id.unread_message_view) public TextView tvUnreadMessageView;
  @Nullable @BindView(R2.id.textMessageView) public View textMessageView;
  @Nullable @BindView(R2.id.videoThumbnail) public ImageView ivVideoThumbnail;
  @Nullable @BindView(R2.id.tv_typing) public TextView tvTyping;
  @Nullable @BindView(R2.id.quoteDescription) public TextView tvQuoteDescription;
  @Nullable @BindView(R2.id.playButtonIcon) public TextView tvPlay;
  @Nullable @BindView(R2.id.quoteView) public RelativeLayout rlQuoteView;
  @Nullable @BindView(R2.id.progress) public ProgressBar pbMusicLoading;
  @Nullable @BindView(R2.id.quoteImage) public ImageView ivQuoteImage;
  @Nullable @BindView(R2.id.time) public TextView tvMsgTimeStamp;
  @Nullable @BindView(R2.id.user_name) public TextView tvMsgOwnerName;
  @Nullable @BindView(R2.id.tv_meta_message) public TextView tvMetaMessage;
  @Nullable @BindView(R2.id.message) public TextView tvMsgBody;
  @Nullable @BindView(R2.id.quoteHeader) public TextView tvQuoteTitle;
  @Nullable @BindView(R2.id.playback_view_seekbar) public SeekBar sbMusic;
  @BindView(R2.id.stickerLayout) @Nullable public View stickerView;
  @Nullable @BindView(R2.id.imageLoadingProgress) public ProgressBar pbImageLoading;
  @Nullable @BindView(R2.id.videoLayout) public RelativeLayout rlVideoView;
  @Nullable @BindView(R2.id.stickerLoadingProgress) public ProgressBar pbStickerLoading;
  @Nullable @BindView(R2.id.dateTextView) public TextView tvDate;
  @Nullable @BindView(R2.id.retryText) public TextView tvRetry;
  @BindView(R2.id.messageLayout) @Nullable public View messageView;
  @Nullable @BindView(R2.id.image) public ImageView ivPhotoAttachment;
  @Nullable @BindView(R2.id.downloadProgress) public CircleProgressBar pbDownload;
  @Nullable @BindView(R2.id.textBufferDuration) public TextView tvBufferDuration;
  @Nullable @BindView(R2.id.sticker_image) public ImageView ivSticker;
  @BindView(R2.id.gifLayout) @Nullable public View gifView;
  @Nullable @BindView(R2.id.conversationMessageLayout) public RelativeLayout rlConversationMessage;
  @Nullable @BindView(R2.id.imageLayout) public RelativeLayout rlPhotoView;
  @Nullable @BindView(R2.id.gifLoadingProgress) public ProgressBar pbGifLoading;
  @Nullable @BindView(R2.id.download) public TextView tvDownload;
  @Nullable @BindView(R2.id.location_title) public TextView tvLocationTitle;
  @Nullable @BindView(R2.id.location_image) public ImageView ivLocationThumbnail;
  @Nullable @BindView(R2.id.locationLayout) public View locationView;
  @Nullable @BindView(R2.id.gif_icon) public ImageView ivGifIcon;
  @Nullable @BindView(R2.id.location_description) public TextView tvLocationDescription;
  @Nullable @BindView(R2.id.musicIcon) public TextView tvMusicIcon;
  @Nullable @BindView(R2.id.textDuration) public TextView tvDuration;
  @Nullable @BindView(R2.id.locationLoadingProgress) public ProgressBar pbLocationImageLoading;
  @Nullable @BindView(R2.id.audioLayout) public RelativeLayout rlAudioView;

  /**
   * Saved from the constructor; it is used for resources, colors, permission checks and starting
   * activities.
   */
  public Context context;
  /**
   * Holds the message most recently bound. Listeners that read
   * ConversationMessageView.this.message see whatever this row shows at click time, while those
   * that use the bind parameter keep the message they were created with.
   */
  public ChatMessage message;
  /**
   * The adapter position of the current bind. It is passed to every listener callback and is the
   * key used to look up this row's player in the map.
   */
  public int position;
  /**
   * Either taken from playerMap in bind or created there when no player exists and the message is
   * not yet prepared. onClick, updatePlaybackProgress and onDetachedFromWindow all act on it.
   */
  public MediaPlayer mediaPlayer;
  public MessageActionListener playListener;
  public MessageRetryListener retryListener;
  public StoragePermissionListener storagePermissionListener;
  /**
   * Despite its type name, it is only used by startDownload, which calls startDownload(position)
   * after storage permission is confirmed.
   */
  public AudioPlayListener downloadListener;
  /**
   * Read once, when the view is created. It is compared with sender ids to choose own-message
   * colors and status icons, and with mention ids so that tapping your own mention opens nothing.
   */
  public String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
  /**
   * Set only when attributes are given. With no attribute set it stays 0, and onFinishInflate
   * inflates whatever this holds.
   */
  public int layoutId;
  public GlideImageLoader imageLoader;
  /**
   * Copied from message.getDuration() each time playback starts. It is the divisor for the seek
   * bar percentage and the text shown in tvDuration.
   */
  public long duration;
  /**
   * Bound to the thread that builds the view. It runs the one-second progress runnables that
   * updatePlaybackProgress schedules.
   */
  public final Handler handler = new Handler();

  /**
   * Only the XML-inflation constructor exists, so layoutId is read here from the attribute set
   * before onFinishInflate needs it.
   */
  public ConversationMessageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    readLayoutAttribute(context, attrs);
  }

  /**
   * With WRITE_EXTERNAL_STORAGE granted, it swaps the download button for the circular progress
   * and marks the message as downloading, so later binds and loadImage keep the button hidden. It
   * then asks the listener to download this position. Without the permission it only notifies
   * storagePermissionListener, if one is set, and leaves the button in place so the user can tap
   * again after granting.
   */
  private void startDownload() {
    if (PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      tvDownload.setVisibility(GONE);
      pbDownload.setVisibility(VISIBLE);
      message.setDownloading(true);
      downloadListener.startDownload(position);
    } else {
      if (storagePermissionListener != null) {
        this.storagePermissionListener.onStoragePermissionRequired(position);
      }
    }
  }

  private void readLayoutAttribute(Context context, AttributeSet attrs) {
    if (attrs != null) {
      // A one-entry attribute array makes index 0 refer to android:layout. When the attribute is
      // missing, getResourceId falls back to the destination item layout. recycle returns the
      // TypedArray to the system pool and must run after the read.
      TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout });
      layoutId = a.getResourceId(0, R.layout.pm_merge_conversation_message_item_destination);
      a.recycle();
    }
  }

  /**
   * Called for every adapter bind, including on reused rows. Each branch therefore sets the
   * visibility of every block explicitly instead of relying on what an earlier message left
   * behind. The parameters that are not stored in fields (playerMap, gifPlayListener,
   * quoteClickListener, audioPreparedListener) are captured by the listeners created below.
   */
  public void bind(int position, final ChatMessage message, Map<Integer, MediaPlayer> playerMap,
                   MessageActionListener playListener, MessageRetryListener retryListener,
                   StoragePermissionListener storagePermissionListener, DownloadListener gifPlayListener,
                   QuoteClickListener quoteClickListener, AudioPreparedListener audioPreparedListener,
                   AudioPlayListener downloadListener) {
    this.message = message;
    this.position = position;
    this.playListener = playListener;
    this.retryListener = retryListener;
    this.storagePermissionListener = storagePermissionListener;
    this.downloadListener = downloadListener;

    if (null != rlConversationMessage) {
      // The lookup uses contains, so selection follows ChatMessage equality. A selected row is
      // drawn at half opacity over the selection color; any other row is restored to full opacity
      // with a transparent background (color 0).
      if (MessageListAdapter.selectedMessages.contains(message)) {
        rlConversationMessage.setAlpha(0.5f);
        rlConversationMessage.setBackgroundColor(ContextCompat.getColor(context, R.color.pm_selectedMessageColor));
      } else {
        rlConversationMessage.setAlpha(1.0f);
        rlConversationMessage.setBackgroundColor(0);
      }
    }

    if (messageView != null) {
      // Clears any horizontal offset that earlier use left on this view, so the bubble always
      // starts at its layout position.
      messageView.setTranslationX(0);
    }
    long sentTime = message.getTimestamp();

    if (tvDate != null) {
      tvDate.setText(CallTimeFormatter.getFormattedDate(context, sentTime));
    }

    // Meta text and typing text are written only when non-empty. A null or empty value leaves the
    // TextView with whatever text it already had.
    if (tvMetaMessage != null && message.getMetaMessage() != null && !message.getMetaMessage().isEmpty()) {
      tvMetaMessage.setText(message.getMetaMessage());
    }

    if (tvTyping != null && message.getTypingText() != null && !message.getTypingText().isEmpty()) {
      tvTyping.setText(message.getTypingText());
    }

    // The type string picks exactly one content block. Any type not listed falls to default, which
    // hides only the text block and the unread marker.
    switch (message.getType()) {
      case "sticker":
        stickerView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }
        // Stickers load at a fixed 100dp square with resizeImage true. removeIconOnSuccess is
        // false, so no download button is involved.
        pbStickerLoading.setVisibility(View.VISIBLE);

        loadImage(message.getMediaUrl(),
                false,
                true,
                context.getResources().getDimensionPixelSize(R.dimen.dimen_100dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_100dp),
                message,
                pbStickerLoading,
                ivSticker);
        break;
      case "gif":
        gifView.setVisibility(View.VISIBLE);
        stickerView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }
        pbGifLoading.setVisibility(View.VISIBLE);
        ivGifIcon.setVisibility(View.VISIBLE);

        // The first gif load passes resizeImage false. Tapping the gif icon reloads the same URL
        // with true after hiding the icon, reporting the position to gifPlayListener and marking
        // the bound message as playing.
        loadImage(message.getMediaUrl(),
                false,
                false,
                context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                context.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height),
                message,
                pbGifLoading,
                ivGif);
        ivGifIcon.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Every tap handler in this view checks multi-select first, so a tap made while
            // messages are being selected neither opens nor starts anything.
            if (!ConversationUtils.isConversationMultiSelect()) {
              ivGifIcon.setVisibility(GONE);
              gifPlayListener.onDownload(position);
              ConversationMessageView.this.message.setPlaying(true);
              loadImage(message.getMediaUrl(),
                      false,
                      true,
                      context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                      context.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height),
                      message,
                      pbGifLoading,
                      ivGif);
            }
          }
        });
        break;
      // Image messages have three states. If a remote attachment exists and the message has not
      // failed, it is shown from the URL. If only a local path exists, it is shown from disk with
      // an optional retry. With neither, a grey placeholder is shown with a spinner.
      case "image":
        rlPhotoView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        stickerView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }

        // Taps on the picture are turned off up front while multi-select is active; the local-path
        // and placeholder branches below also turn them off.
        ivPhotoAttachment.setClickable(!ConversationUtils.isConversationMultiSelect());
        if (message.getAttachmentUrl() != null && !message.getAttachmentUrl().isEmpty() && !message.isFailed()) {
          pbImageLoading.bringToFront();
          pbImageLoading.setVisibility(View.VISIBLE);

          int width = context.getResources().getDimensionPixelOffset(
                  R.dimen.conversation_message_image_width);

          int height = context.getResources().getDimensionPixelOffset(
                  R.dimen.conversation_message_image_height);

          if (pbDownload != null) {
            // While a download is running, the circular bar shows message.getDownloadProgress()
            // and the download button stays hidden. Otherwise the bar is hidden, and loadImage's
            // success callback decides whether the button appears.
            if (message.isDownloading()) {
              pbDownload.setVisibility(View.VISIBLE);
              pbDownload.setProgress(message.getDownloadProgress());
              tvDownload.setVisibility(View.GONE);
            } else {
              pbDownload.setVisibility(View.GONE);
            }
          }

          // Only this call passes removeIconOnSuccess as true, so only remote images get the
          // download-button logic in loadImage.
          loadImage(message.getAttachmentUrl(),
                  true,
                  false,
                  context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                  context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height),
                  message,
                  pbImageLoading,
                  ivPhotoAttachment);

          ivPhotoAttachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!ConversationUtils.isConversationMultiSelect()) {
                // Opens the full-screen preview with the message, its position and the attachment
                // URL as extras.
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("message_model", ConversationMessageView.this.message);
                intent.putExtra("position", position);
                intent.putExtra("imageUrl", message.getAttachmentUrl());
                context.startActivity(intent);
              }
            }
          });

          if (tvRetry != null) {
            tvRetry.setVisibility(View.GONE);
          }
        } else if (message.getLocalPath() != null) {
          ivPhotoAttachment.setClickable(false);
          pbImageLoading.bringToFront();
          pbImageLoading.setVisibility(View.VISIBLE);
          if (this.tvRetry != null && !message.isFailed()) {
            tvRetry.setVisibility(View.GONE);
          }
          if (tvDownload != null && pbDownload != null) {
            pbDownload.setVisibility(GONE);
            tvDownload.setVisibility(GONE);
          }

          int width = context.getResources().getDimensionPixelOffset(
                  R.dimen.conversation_message_image_width);
          int height = context.getResources().getDimensionPixelOffset(
                  R.dimen.conversation_message_image_height);

          imageLoader.loadFileImage(
                  new File(message.getLocalPath()),
                  R.color.pm_grey,
                  width,
                  height,
                  ivPhotoAttachment);
          // For a failed message, the spinner is replaced by the retry text. Tapping retry brings
          // the spinner back and hands the message to retryListener; the outcome arrives with a
          // later bind.
          if (message.isFailed() && tvRetry != null) {
            tvRetry.setVisibility(View.VISIBLE);
            pbImageLoading.setVisibility(GONE);
            tvRetry.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (!ConversationUtils.isConversationMultiSelect()) {
                  pbImageLoading.bringToFront();
                  pbImageLoading.setVisibility(VISIBLE);
                  tvRetry.setVisibility(View.GONE);
                  retryListener.onRetry(message);
                }
              }
            });
          }
        } else {
          if (tvDownload != null && pbDownload != null) {
            pbDownload.setVisibility(GONE);
            tvDownload.setVisibility(GONE);
          }
          ivPhotoAttachment.setClickable(false);
          ivPhotoAttachment.setImageResource(R.color.pm_grey);
          ivPhotoAttachment.setBackgroundResource(R.color.pm_grey);
          pbImageLoading.bringToFront();
          pbImageLoading.setVisibility(VISIBLE);
        }
        break;
      // Unlike the other branches, this one does not show rlVideoView up front. Each of the three
      // states below sets its visibility, and the last one hides it.
      case "video":
        stickerView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }

        ivVideoThumbnail.setClickable(!ConversationUtils.isConversationMultiSelect());
        if (message.getAttachmentUrl() != null && !message.getAttachmentUrl().isEmpty() && !message.isFailed()) {
          ivVideoIcon.setVisibility(View.VISIBLE);
          rlVideoView.setVisibility(View.VISIBLE);

          // Without a thumbnail URL, a plain grey color resource stands in for the picture. The
          // play icon still shows, and tapping opens the preview with the video URL.
          if (message.getThumbnailUrl() != null && !message.getThumbnailUrl().isEmpty()) {
            loadImage(
                    message.getThumbnailUrl(),
                    false,
                    false,
                    context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                    context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height),
                    message,
                    pbVideoLoading,
                    ivVideoThumbnail);
          } else {
            ivVideoThumbnail.setImageResource(R.color.pm_grey);
          }

          if (tvVideoRetry != null) {
            tvVideoRetry.setVisibility(View.GONE);
          }

          ivVideoThumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!ConversationUtils.isConversationMultiSelect()) {
                // The preview activity receives the thumbnail as imageUrl and the remote file as
                // videoUrl. No message or position extras are sent, unlike the photo case.
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("imageUrl", message.getThumbnailUrl());
                intent.putExtra("videoUrl", message.getAttachmentUrl());
                context.startActivity(intent);
              }
            }
          });
        } else if (message.getLocalPath() != null) {
          ivVideoThumbnail.setClickable(false);
          rlVideoView.setVisibility(View.VISIBLE);
          pbVideoLoading.bringToFront();
          pbVideoLoading.setVisibility(View.VISIBLE);
          ivVideoIcon.setVisibility(View.VISIBLE);

          if (tvVideoRetry != null && !message.isFailed()) {
            tvVideoRetry.setVisibility(View.GONE);
          }
          // A bitmap stored in BitmapCache under the local path is used directly. Otherwise the
          // path is passed to loadUrlImageNoSize as the image source.
          if (BitmapCache.getInstance(context).getCache().get(message.getLocalPath()) != null) {
            ivVideoThumbnail.setImageBitmap(
                    BitmapCache.getInstance(context).getCache().get(message.getLocalPath()));
          } else {
            imageLoader.loadUrlImageNoSize(message.getLocalPath(), R.color.pm_grey, ivVideoThumbnail);
          }

          // Retry works like the image case, but it also hides the play icon while the retry text
          // is shown and restores it when retry is tapped.
          if (message.isFailed() && tvVideoRetry != null) {
            tvVideoRetry.setVisibility(View.VISIBLE);
            pbVideoLoading.setVisibility(GONE);
            ivVideoIcon.setVisibility(GONE);
            tvVideoRetry.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (!ConversationUtils.isConversationMultiSelect()) {
                  pbVideoLoading.bringToFront();
                  pbVideoLoading.setVisibility(VISIBLE);
                  ivVideoIcon.setVisibility(VISIBLE);
                  tvVideoRetry.setVisibility(View.GONE);
                  retryListener.onRetry(message);
                }
              }
            });
          }
        } else {
          rlVideoView.setVisibility(View.GONE);
        }
        break;
      case "location":
        locationView.setVisibility(View.VISIBLE);
        stickerView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }

        String imageUrl;
        if (message.getLocationThumbnail() != null && !message.getLocationThumbnail().isEmpty()) {
          imageUrl = message.getLocationThumbnail();
        } else {
          imageUrl = message.getLocationThumbnail();
        }
        loadImage(imageUrl,
                false,
                false,
                context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height),
                message,
                pbLocationImageLoading,
                ivLocationThumbnail);

        String locationTitle;
        if (message.getLocationTitle() != null && !message.getLocationTitle().isEmpty()) {
          locationTitle = message.getLocationTitle();
        } else {
          locationTitle = context.getResources().getString(R.string.pm_unnamed_location);
        }
        // When the message has no title, the unnamed-location string is shown. The description is
        // set as given, even when it is null or empty.
        tvLocationTitle.setText(locationTitle);
        tvLocationDescription.setText(message.getLocationDescription());

        locationView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!ConversationUtils.isConversationMultiSelect()) {
              // The URI carries the coordinates twice plus a zoom level. For example, latitude
              // 12.5, longitude 77.6 and title Cafe give geo:12.5,77.6?z=16&q=12.5,77.6 (Cafe),
              // which ACTION_VIEW hands to any app that handles geo URIs.
              Uri gmmIntentUri = Uri.parse("geo:" + message.getLatitude() + "," + message.getLongitude() + "?z=16&q=" + message.getLatitude() + "," + message.getLongitude() + " (" + message.getLocationTitle() + ")");
              Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
              context.startActivity(intent);
            }
          }
        });
        break;
      case "link":
      // Link and text messages render the same way. The whole branch is skipped when the layout
      // has no text block, which leaves the other blocks as they were.
      case "text":
        if (textMessageView != null) {
          textMessageView.setVisibility(View.VISIBLE);
          tvMsgBody.setVisibility(View.VISIBLE);
          gifView.setVisibility(View.GONE);
          stickerView.setVisibility(View.GONE);
          locationView.setVisibility(View.GONE);
          rlPhotoView.setVisibility(View.GONE);
          rlAudioView.setVisibility(View.GONE);
          rlVideoView.setVisibility(View.GONE);
          // LinkMovementMethod is what passes taps on ClickableSpans to their onClick. Without it,
          // mention taps would do nothing.
          tvMsgBody.setMovementMethod(LinkMovementMethod.getInstance());

          if (tvUnreadMessageView != null) {
            tvUnreadMessageView.setVisibility(View.GONE);
          }

          String messageText = message.getBody();
          Map<String, JSONObject> mentionsMap = message.getMentions();

          // Holds the top padding of the body. It is set below to 0dp when a quote sits above the
          // text and to 9dp otherwise.
          int toPad = 0;
          // Each mention entry maps a user id to start and end offsets in the body. For "hi
          // @user", start 3 and end 8 cover "@user". optInt returns 0 for a missing key, and
          // offsets beyond the body length make setSpan throw.
          if (mentionsMap != null && !mentionsMap.isEmpty()) {
            SpannableString spannableString = new SpannableString(messageText);

            for (final String userId : mentionsMap.keySet()) {
              JSONObject mentionData = mentionsMap.get(userId);
              int start = mentionData.optInt("start");
              int end = mentionData.optInt("end");
              ClickableSpan userSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                  // Tapping a mention opens that user's profile, except for the signed-in user's
                  // own mention or while multi-select is on.
                  if (!userId.equals(currentUserId) && !ConversationUtils.isConversationMultiSelect()) {
                    Intent intent = new Intent(context, UserProfile.class);
                    intent.putExtra("user_id", userId);
                    context.startActivity(intent);
                  }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                  super.updateDrawState(ds);
                  ds.setUnderlineText(false);
                  ds.setFakeBoldText(true);
                  if (message.getSenderId().equals(currentUserId)) {
                    ds.setColor(ContextCompat.getColor(context, R.color.pm_white));
                  } else {
                    ds.setColor(ContextCompat.getColor(context, R.color.pm_title_color));
                  }
                }
              };
              spannableString.setSpan(userSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvMsgBody.setText(spannableString);
          } else {
            // This path applies only when there are no mentions. The body is read as HTML, so raw
            // newlines, which HTML would collapse, are first turned into <br> to keep line breaks.
            // The mention path keeps plain text.
            String txtLocal = messageText.replaceAll("\n", "<br>");
            tvMsgBody.setText(Html.fromHtml(txtLocal));
          }

          if (message.hasQuote()) {
            toPad = context.getResources().getDimensionPixelSize(R.dimen.dimen_0dp);
            // A quoted reply forces the body to at least 60% of the screen width; on a 1080px
            // screen that is 648px. This keeps the bubble at least that wide next to the quote
            // box.
            tvMsgBody.setMinWidth((int) (0.6 * CommonUtils.getScreenWidth(context)));
            rlQuoteView.setVisibility(View.VISIBLE);

            String quoteText = message.getQuoteText();
            // Quote text gets the same newline-to-<br> treatment before Html.fromHtml so that its
            // line breaks survive.
            quoteText = quoteText.replaceAll("\n", "<br>");

            tvQuoteTitle.setText(message.getQuoteTitle().trim());
            tvQuoteDescription.setText(Html.fromHtml(quoteText));

            // A quote icon of 0 means no icon, and any leftover compound drawable is cleared.
            // Otherwise the drawable is mutated so the tint stays on this copy and does not reach
            // other users of the same resource.
            if (message.getQuoteIcon() != 0) {
              Drawable documentDrawable = ContextCompat.getDrawable(context, message.getQuoteIcon());
              documentDrawable.mutate();
              int color = R.color.pm_secondary_text_color;
              if (message.getSenderId().equals(currentUserId)) {
                color = R.color.pm_white;
              }
              documentDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat
                      .getColor(context, color), PorterDuff.Mode.SRC_ATOP));
              // setCompoundDrawables uses the drawable's own bounds, so a 15dp square is set here
              // explicitly; otherwise the icon would not be sized for the text.
              documentDrawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));
              tvQuoteDescription.setCompoundDrawables(documentDrawable, null, null, null);
            } else {
              tvQuoteDescription.setCompoundDrawables(null, null, null, null);
            }
            if (message.getQuoteImage() != null && !message.getQuoteImage().isEmpty()) {
              ivQuoteImage.setVisibility(View.VISIBLE);
              imageLoader.loadUrlImageWithPlaceholder(message.getQuoteImage(), R.drawable.pm_default_error, ivQuoteImage);
            } else {
              ivQuoteImage.setVisibility(View.GONE);
            }
            // Tapping the quote passes the quoted message id to quoteClickListener, so the
            // receiver can act on the original message. A null listener or multi-select turns the
            // tap off.
            rlQuoteView.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                if (quoteClickListener != null && !ConversationUtils.isConversationMultiSelect()) {
                  quoteClickListener.onQuoteClick(message.getQuotedMessageId());
                }
              }
            });
          } else {
            toPad = context.getResources().getDimensionPixelSize(R.dimen.dimen_9dp);
            tvMsgBody.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.dimen_50dp));
            rlQuoteView.setVisibility(View.GONE);
          }
          // The body gets 14dp on both sides and 9dp at the bottom, with toPad on top. The
          // relative call below applies the same values as start and end.
          tvMsgBody.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_14dp),
                  toPad,
                  context.getResources().getDimensionPixelSize(R.dimen.dimen_14dp),
                  context.getResources().getDimensionPixelSize(R.dimen.dimen_9dp));
          tvMsgBody.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.dimen_14dp),
                  toPad,
                  context.getResources().getDimensionPixelSize(R.dimen.dimen_14dp),
                  context.getResources().getDimensionPixelSize(R.dimen.dimen_9dp));
        }
        break;
      case "audio":
        stickerView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }

        // The player path is used only when a remote URL exists, the message has not failed and
        // cached conversation data is not being shown. Otherwise the audio block shows a spinner,
        // a retry glyph or nothing.
        if (message.getAttachmentUrl() != null && !message.getAttachmentUrl().isEmpty() && !message.isFailed()
                && !ConversationUtils.isConversationCacheDataShowing()) {

          rlAudioView.setVisibility(View.VISIBLE);
          pbMusicLoading.setVisibility(View.GONE);
          // prepareAsync returns at once, so on the first bind the message is still unprepared and
          // the check below shows the spinner. When the player becomes ready, onPrepared passes it
          // to audioPreparedListener with its position and turns the controls on in place. Errors
          // from setDataSource or preparation are printed and leave the row in the unprepared
          // state.
          try {
            //No media player instance is found, create an instance and use and setup the audio file
            mediaPlayer = playerMap.get(position);
            if (mediaPlayer == null && !message.isPrepared()) {
              pbMusicLoading.bringToFront();
              pbMusicLoading.setVisibility(View.VISIBLE);
              tvPlay.setText("");
              mediaPlayer = new MediaPlayer();
              mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
              mediaPlayer.setDataSource(message.getAttachmentUrl());
              mediaPlayer.prepareAsync();
              mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                  if (mp != null) {
                    audioPreparedListener.onAudioPrepared(position, mp);
                    pbMusicLoading.setVisibility(GONE);
                    message.setPrepared(true);
                    sbMusic.setEnabled(true);
                    tvPlay.setClickable(true);
                    tvPlay.setText(message.isPlaying() ? "\uF04C" : "\uF04B");
                  }
                }
              });
              // When playback ends, the seek bar returns to 0, the start glyph comes back, the
              // message is marked as not playing and the elapsed text resets to 00:00, so the next
              // tap starts a fresh run.
              mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                  sbMusic.setProgress(100);
                  tvPlay.setText("\uF04B");
                  message.setPlaying(false);
                  sbMusic.setProgress(0);
                  tvBufferDuration.setText("00:00");
                }
              });
            }
          } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
          }
          // Control state is driven by message.isPrepared rather than by whether a player was
          // found. A reused row whose message was prepared earlier gets working controls at once.
          if (message.isPrepared()) {
            pbMusicLoading.setVisibility(GONE);
            sbMusic.setEnabled(true);
            tvPlay.setClickable(true);
            tvPlay.setText(message.isPlaying() ? "\uF04C" : "\uF04B");
          } else {
            pbMusicLoading.bringToFront();
            pbMusicLoading.setVisibility(VISIBLE);
            sbMusic.setEnabled(false);
            tvPlay.setClickable(false);
            tvPlay.setText("");
          }
        } else if (message.getLocalPath() != null || ConversationUtils.isConversationCacheDataShowing()) {
          rlAudioView.setVisibility(View.VISIBLE);
          pbMusicLoading.bringToFront();
          pbMusicLoading.setVisibility(VISIBLE);
          sbMusic.setEnabled(false);
          if (message.isFailed()) {
            pbMusicLoading.setVisibility(GONE);
            tvPlay.setText("\uF01E");
          } else {
            pbMusicLoading.bringToFront();
            pbMusicLoading.setVisibility(VISIBLE);
            tvPlay.setText("");
          }
        } else {
          rlAudioView.setVisibility(View.GONE);
        }
        break;
      // The unread-divider row hides every content block and shows only the unread marker.
      case "unread_message_id":
        stickerView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        rlAudioView.setVisibility(View.GONE);
        rlPhotoView.setVisibility(View.GONE);
        rlVideoView.setVisibility(View.GONE);
        textMessageView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(VISIBLE);
        }
        break;
      default:
        if (textMessageView != null) {
          textMessageView.setVisibility(View.GONE);
        }

        if (tvUnreadMessageView != null) {
          tvUnreadMessageView.setVisibility(View.GONE);
        }
        break;
    }

    if (tvMsgOwnerName != null) {
      tvMsgOwnerName.setTranslationX(0);
      // A missing sender or an empty display name shows the deleted-user string instead.
      if (message.getSender() != null
              && message.getSender().getDisplayName() != null
              && !message.getSender().getDisplayName().isEmpty()) {
        tvMsgOwnerName.setText(message.getSender().getDisplayName());
      } else {
        tvMsgOwnerName.setText(context.getResources().getString(R.string.pm_deleted_user));
      }
    }

    if (tvMsgTimeStamp != null) {
      tvMsgTimeStamp.setVisibility(View.GONE);
      // The divider row gets empty text and no icon. Every other message gets the formatted time
      // and a status drawable placed after the text at its intrinsic size.
      if (message.getType().equals("unread_message_id")) {
        tvMsgTimeStamp.setText("");
      } else {
        tvMsgTimeStamp.setText(CallTimeFormatter.formatTime(sentTime, context));
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_schedule_24dp);
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_conversation_background), PorterDuff.Mode.SRC_ATOP));
        // Only the current user's own messages get a status icon. Values 0 to 3 each choose a
        // drawable and tint; 2 and 3 share the drawable but differ in tint. Any other value, and
        // every message from someone else, keeps the default schedule icon tinted with the
        // conversation background color.
        if (message.getSenderId().equals(currentUserId)) {
          switch (message.getMessageStatus()) {
            case 0:
              drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_schedule_24dp);
              drawable.mutate();
              drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
              break;
            case 1:
              drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_status_sent_18dp);
              drawable.mutate();
              drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
              break;
            case 2:
              drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_status_delivered_15dp);
              drawable.mutate();
              drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
              break;
            case 3:
              drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_status_delivered_15dp);
              drawable.mutate();
              drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
              break;
          }
        }
        tvMsgTimeStamp.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
      }
    }
  }

  /**
   * Shows the given progress bar in front of the image, then asks imageLoader to fill the view,
   * using a grey placeholder at the requested size. The success callback hides the bar. When
   * removeIconOnSuccess is set, it also decides whether the download button appears.
   */
  private void loadImage(String imageUrl, final boolean removeIconOnSuccess, boolean resizeImage,
                         int width, int height, final ChatMessage message, final ProgressBar pbDownload,
                         ImageView ivDownloadImage) {
    pbDownload.bringToFront();
    pbDownload.setVisibility(VISIBLE);
    imageLoader.loadUrlImageWithOptions(
            imageUrl,
            resizeImage,
            R.color.pm_grey,
            width, height,
            ivDownloadImage,
            new ImageLoadCallback() {
              @Override
              public void onLoadSuccess() {
                pbDownload.setVisibility(GONE);
                if (removeIconOnSuccess) {
                  if (tvDownload != null) {
                    // The button is hidden when the bound message's local file exists or the
                    // current message is downloading. For example, a file not yet saved and no
                    // running download gives VISIBLE, while a saved file gives GONE. && binds
                    // tighter than ||, so the download flag hides the button on its own.
                    tvDownload.setVisibility(message.getLocalPath() != null &&
                            new File(message.getLocalPath()).exists() ||
                            ConversationMessageView.this.message.isDownloading() ? GONE : VISIBLE);
                    tvDownload.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        startDownload();
                      }
                    });
                  }
                }
              }

              @Override
              public void onLoadFailed() {
                // no-op
              }
            });
  }

  /**
   * Turns the seek bar position into a percentage: 45000 played of 180000 gives 25. duration must
   * use the same unit as getCurrentPosition, which is milliseconds. A result of exactly 100 keeps
   * the previous progress. While the player is running, the method reschedules itself every 1000
   * ms and registers the runnable in MessageListAdapter.handlerCallbacks; once playback stops, it
   * is not reposted.
   */
  private void updatePlaybackProgress() {
    if (this.sbMusic != null) {
      tvBufferDuration.setVisibility(VISIBLE);
      tvDuration.setVisibility(VISIBLE);
      tvDuration.setText(CallTimeFormatter.formatDuration(duration));

      this.sbMusic.setEnabled(true);

      // Seek bar update
      int mediaPos = mediaPlayer.getCurrentPosition();
      float timeElapsed = mediaPos;
      float finalTime = duration;
      final int progress = (int) ((timeElapsed / finalTime) * 100);
      if (mediaPlayer.isPlaying()) {
        // The elapsed text is shown 300 ms ahead of the actual position. For example, 4700 is
        // formatted as 5000.
        tvBufferDuration.setText(CallTimeFormatter.formatDuration(mediaPlayer.getCurrentPosition() + 300));
        this.sbMusic.setProgress(progress == 100 ?
                this.sbMusic.getProgress() :
                progress);
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            updatePlaybackProgress();
          }
        };
        MessageListAdapter.handlerCallbacks.put(handler, runnable);
        handler.postDelayed(runnable, 1000);
      }
    }
  }

  /**
   * A failed message turns the tap into a retry. A prepared message toggles play and pause.
   * Starting records this position in MessageListAdapter.playingPosition and notifies playListener
   * before the player starts, then loads duration and begins the progress loop. Pausing resets
   * playingPosition to 0. Any exception is printed and swallowed.
   */
  @Override
  public void onClick(View v) {
    try {
      if (!ConversationUtils.isConversationMultiSelect()) {
        if (message.isFailed()) {
          tvPlay.setText("");
          pbMusicLoading.bringToFront();
          pbMusicLoading.setVisibility(View.VISIBLE);
          retryListener.onRetry(message);
        } else {
          if (message.isPrepared()) {
            if (mediaPlayer != null) {
              if (!mediaPlayer.isPlaying()) {
                MessageListAdapter.playingPosition = position;
                playListener.onPlay(position);
                message.setPlaying(true);
                tvPlay.setText("\uF04C");
                mediaPlayer.start();
                duration = 0L;
                duration = message.getDuration();
                updatePlaybackProgress();
              } else {
                MessageListAdapter.playingPosition = 0;
                message.setPlaying(false);
                mediaPlayer.pause();
                tvPlay.setText("\uF04B");
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    try {
      // Playback is paused only when the conversation is still visible and this row's prepared
      // message is marked as playing. The playing flag and glyph are reset so that a later bind
      // shows the stopped state.
      if (ConversationUtils.isConversationVisible() && mediaPlayer != null && message != null && message.isPrepared() && message.isPlaying()) {
        if (mediaPlayer.isPlaying()) {
          MessageListAdapter.playingPosition = 0;
          message.setPlaying(false);
          mediaPlayer.pause();
          tvPlay.setText("\uF04B");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // The layout is inflated into this view before ButterKnife.bind runs; binding in the other
    // order would find none of the ids and leave every field null.
    inflate(getContext(), layoutId, this);
    ButterKnife.bind(this);
    // The glyph TextViews use the icon font, so their single-character strings appear as icons;
    // tvPlay starts with the same glyph that pausing restores.
    Typeface iconFont = CommonUtils.getIconFont(context);
    if (this.tvPlay != null) {
      this.tvPlay.setTypeface(iconFont);
      this.tvPlay.setText("\uF04B");
      this.tvPlay.setOnClickListener(this);
    }
    if (this.tvMusicIcon != null) {
      this.tvMusicIcon.setTypeface(iconFont);
      this.tvMusicIcon.setText("\uF001");
    }

    if (this.sbMusic != null) {
      // Returning true consumes every touch, so the user cannot drag the seek bar. Its progress
      // changes only through updatePlaybackProgress and the completion listener.
      this.sbMusic.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }

    if (this.tvDownload != null) {
      this.tvDownload.setTypeface(iconFont);
      this.tvDownload.setText("\uF019");
    }
    // imageLoader is created here, so bind and loadImage can only run after inflation has
    // finished.
    imageLoader = new GlideImageLoader(context);
  }

}
