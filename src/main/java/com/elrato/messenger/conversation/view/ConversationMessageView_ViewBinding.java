/*
 * Connects a ConversationMessageView to the child views of one message row and later releases
 * them. The constructor looks up each view by id inside the row's root view and stores it in the
 * matching field of the target. Every lookup tolerates a missing id and leaves that field null, so
 * one binding class can serve row layouts that hold only some of these views. unbind reverses the
 * work by nulling every field, and it can succeed only once per binding instance.
 */
package com.elrato.messenger.conversation.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircleProgressBar;

public class ConversationMessageView_ViewBinding implements Unbinder {
  /**
   * Holds the view being bound until unbind clears it; unbind uses a null value here to detect
   * that it has already run.
   */
  public ConversationMessageView target;

  /**
   * Must be called on the UI thread, with source as the root of the inflated row whose ids are
   * searched.
   */
  @UiThread
  public ConversationMessageView_ViewBinding(ConversationMessageView target, View source) {
    this.target = target;

    // These five use plain findViewById, so each gets null when the row's layout lacks that id.
    // Callers must null-check them before use.
    target.messageView = source.findViewById(R.id.messageLayout);
    target.stickerView = source.findViewById(R.id.stickerLayout);
    target.gifView = source.findViewById(R.id.gifLayout);
    target.locationView = source.findViewById(R.id.locationLayout);
    target.textMessageView = source.findViewById(R.id.textMessageView);
    // findOptionalViewAsType returns null when the id is absent and otherwise casts the found view
    // to the given class. The quoted field description is used in the error raised if the view has
    // a different type.
    target.tvDate = Utils.findOptionalViewAsType(source, R.id.dateTextView, "field 'tvDate'", TextView.class);
    target.tvMsgOwnerName = Utils.findOptionalViewAsType(source, R.id.user_name, "field 'tvMsgOwnerName'", TextView.class);
    target.tvMsgBody = Utils.findOptionalViewAsType(source, R.id.message, "field 'tvMsgBody'", TextView.class);
    target.tvMsgTimeStamp = Utils.findOptionalViewAsType(source, R.id.time, "field 'tvMsgTimeStamp'", TextView.class);
    target.tvMetaMessage = Utils.findOptionalViewAsType(source, R.id.tv_meta_message, "field 'tvMetaMessage'", TextView.class);
    target.tvUnreadMessageView = Utils.findOptionalViewAsType(source, R.id.unread_message_view, "field 'tvUnreadMessageView'", TextView.class);
    target.tvTyping = Utils.findOptionalViewAsType(source, R.id.tv_typing, "field 'tvTyping'", TextView.class);
    target.tvRetry = Utils.findOptionalViewAsType(source, R.id.retryText, "field 'tvRetry'", TextView.class);
    target.tvVideoRetry = Utils.findOptionalViewAsType(source, R.id.video_retry, "field 'tvVideoRetry'", TextView.class);
    target.tvPlay = Utils.findOptionalViewAsType(source, R.id.playButtonIcon, "field 'tvPlay'", TextView.class);
    target.tvMusicIcon = Utils.findOptionalViewAsType(source, R.id.musicIcon, "field 'tvMusicIcon'", TextView.class);
    target.tvDuration = Utils.findOptionalViewAsType(source, R.id.textDuration, "field 'tvDuration'", TextView.class);
    target.tvBufferDuration = Utils.findOptionalViewAsType(source, R.id.textBufferDuration, "field 'tvBufferDuration'", TextView.class);
    target.tvDownload = Utils.findOptionalViewAsType(source, R.id.download, "field 'tvDownload'", TextView.class);
    target.tvLocationTitle = Utils.findOptionalViewAsType(source, R.id.location_title, "field 'tvLocationTitle'", TextView.class);
    target.tvLocationDescription = Utils.findOptionalViewAsType(source, R.id.location_description, "field 'tvLocationDescription'", TextView.class);
    target.tvQuoteTitle = Utils.findOptionalViewAsType(source, R.id.quoteHeader, "field 'tvQuoteTitle'", TextView.class);
    target.tvQuoteDescription = Utils.findOptionalViewAsType(source, R.id.quoteDescription, "field 'tvQuoteDescription'", TextView.class);
    // Image views follow the same rule: a row layout without, for example, a video or GIF section
    // simply leaves those fields null.
    target.ivPhotoAttachment = Utils.findOptionalViewAsType(source, R.id.image, "field 'ivPhotoAttachment'", ImageView.class);
    target.ivVideoThumbnail = Utils.findOptionalViewAsType(source, R.id.videoThumbnail, "field 'ivVideoThumbnail'", ImageView.class);
    target.ivVideoIcon = Utils.findOptionalViewAsType(source, R.id.play_button, "field 'ivVideoIcon'", ImageView.class);
    target.ivSticker = Utils.findOptionalViewAsType(source, R.id.sticker_image, "field 'ivSticker'", ImageView.class);
    target.ivGif = Utils.findOptionalViewAsType(source, R.id.gif_image, "field 'ivGif'", ImageView.class);
    target.ivGifIcon = Utils.findOptionalViewAsType(source, R.id.gif_icon, "field 'ivGifIcon'", ImageView.class);
    target.ivLocationThumbnail = Utils.findOptionalViewAsType(source, R.id.location_image, "field 'ivLocationThumbnail'", ImageView.class);
    target.ivQuoteImage = Utils.findOptionalViewAsType(source, R.id.quoteImage, "field 'ivQuoteImage'", ImageView.class);
    target.rlQuoteView = Utils.findOptionalViewAsType(source, R.id.quoteView, "field 'rlQuoteView'", RelativeLayout.class);
    target.rlVideoView = Utils.findOptionalViewAsType(source, R.id.videoLayout, "field 'rlVideoView'", RelativeLayout.class);
    target.rlPhotoView = Utils.findOptionalViewAsType(source, R.id.imageLayout, "field 'rlPhotoView'", RelativeLayout.class);
    target.rlAudioView = Utils.findOptionalViewAsType(source, R.id.audioLayout, "field 'rlAudioView'", RelativeLayout.class);
    target.rlConversationMessage = Utils.findOptionalViewAsType(source, R.id.conversationMessageLayout, "field 'rlConversationMessage'", RelativeLayout.class);
    target.sbMusic = Utils.findOptionalViewAsType(source, R.id.playback_view_seekbar, "field 'sbMusic'", SeekBar.class);
    target.pbImageLoading = Utils.findOptionalViewAsType(source, R.id.imageLoadingProgress, "field 'pbImageLoading'", ProgressBar.class);
    target.pbVideoLoading = Utils.findOptionalViewAsType(source, R.id.videoLoadingProgress, "field 'pbVideoLoading'", ProgressBar.class);
    // The music loading indicator is bound to the generic progress id, so any layout that uses
    // that id for a different widget must still make it a ProgressBar.
    target.pbMusicLoading = Utils.findOptionalViewAsType(source, R.id.progress, "field 'pbMusicLoading'", ProgressBar.class);
    target.pbStickerLoading = Utils.findOptionalViewAsType(source, R.id.stickerLoadingProgress, "field 'pbStickerLoading'", ProgressBar.class);
    target.pbGifLoading = Utils.findOptionalViewAsType(source, R.id.gifLoadingProgress, "field 'pbGifLoading'", ProgressBar.class);
    target.pbLocationImageLoading = Utils.findOptionalViewAsType(source, R.id.locationLoadingProgress, "field 'pbLocationImageLoading'", ProgressBar.class);
    // The download indicator is cast to CircleProgressBar rather than ProgressBar, so the
    // downloadProgress view in every row layout must be that custom type.
    target.pbDownload = Utils.findOptionalViewAsType(source, R.id.downloadProgress, "field 'pbDownload'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationMessageView target = this.target;
    // A second call finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its own reference first, so it no longer holds the view even though the
    // fields below are cleared through the local copy.
    this.target = null;

    // Nulling each field leaves the holder with no references to the detached row's views. Any
    // code that reads these fields after unbind sees null.
    target.messageView = null;
    target.stickerView = null;
    target.gifView = null;
    target.locationView = null;
    target.textMessageView = null;
    target.tvDate = null;
    target.tvMsgOwnerName = null;
    target.tvMsgBody = null;
    target.tvMsgTimeStamp = null;
    target.tvMetaMessage = null;
    target.tvUnreadMessageView = null;
    target.tvTyping = null;
    target.tvRetry = null;
    target.tvVideoRetry = null;
    target.tvPlay = null;
    target.tvMusicIcon = null;
    target.tvDuration = null;
    target.tvBufferDuration = null;
    target.tvDownload = null;
    target.tvLocationTitle = null;
    target.tvLocationDescription = null;
    target.tvQuoteTitle = null;
    target.tvQuoteDescription = null;
    target.ivPhotoAttachment = null;
    target.ivVideoThumbnail = null;
    target.ivVideoIcon = null;
    target.ivSticker = null;
    target.ivGif = null;
    target.ivGifIcon = null;
    target.ivLocationThumbnail = null;
    target.ivQuoteImage = null;
    target.rlQuoteView = null;
    target.rlVideoView = null;
    target.rlPhotoView = null;
    target.rlAudioView = null;
    target.rlConversationMessage = null;
    target.sbMusic = null;
    target.pbImageLoading = null;
    target.pbVideoLoading = null;
    target.pbMusicLoading = null;
    target.pbStickerLoading = null;
    target.pbGifLoading = null;
    target.pbLocationImageLoading = null;
    target.pbDownload = null;
  }
}
