/*
 * Binds the views of a ConversationActivity layout to the activity's fields through ButterKnife
 * and connects the voice-call and video-call icons to the activity's click handlers. The
 * constructor looks up each view by id under the source view, casting it where the field has a
 * specific type. It keeps the two clickable views so their listeners can be removed later. unbind
 * reverses this: it nulls every field on the activity, detaches both listeners and clears the
 * target, so it can succeed only once per binding object.
 */
package com.elrato.messenger.conversation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.R;
import com.elrato.messenger.spyGlass.ui.MentionsEditText;
import com.elrato.messenger.ui.BadgeLayout;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomEditText;

/**
 * Implements Unbinder so the holder can release every view reference with one unbind call.
 */
public class ConversationActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the binding as already
   * released.
   */
  public ConversationActivity target;

  /**
   * Kept only so unbind can remove the click listener set on the voice-call icon.
   */
  public View voiceCallView;

  /**
   * Counterpart of voiceCallView for the video-call icon.
   */
  public View videoCallView;

  /**
   * Must run on the UI thread. Utils.findRequiredView throws IllegalStateException naming the
   * field when an id is absent under source, so every view listed here has to exist in the
   * inflated layout.
   */
  @UiThread
  public ConversationActivity_ViewBinding(final ConversationActivity target, View source) {
    this.target = target;

    // Reused for the two views that need both a field and a click listener.
    View view;
    target.headerView = Utils.findRequiredView(source, R.id.headerView, "field 'headerView'");
    target.sendMessageBlock = Utils.findRequiredView(source, R.id.sendMessageBlock, "field 'sendMessageBlock'");
    target.errorView = Utils.findRequiredView(source, R.id.message_layout, "field 'errorView'");
    target.gifStickerSuggestionDivider = Utils.findRequiredView(source, R.id.gif_sticker_suggestion_divider, "field 'gifStickerSuggestionDivider'");
    target.memberSuggestionDivider = Utils.findRequiredView(source, R.id.member_suggestion_divider, "field 'memberSuggestionDivider'");
    target.persistentBottomSheet = Utils.findRequiredView(source, R.id.bottomsheet, "field 'persistentBottomSheet'");
    target.callOptionsView = Utils.findRequiredView(source, R.id.call_options, "field 'callOptionsView'");
    target.typingIndicator = Utils.findRequiredView(source, R.id.typing_indicator, "field 'typingIndicator'");
    // findRequiredViewAsType also casts the view; a view of the wrong class fails here with the
    // field name in the message, not later as a bare ClassCastException.
    target.clBottom = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_layout, "field 'clBottom'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.messageRecyclerView = Utils.findRequiredViewAsType(source, R.id.messageRecyclerView, "field 'messageRecyclerView'", RecyclerView.class);
    target.gifStickerRecyclerView = Utils.findRequiredViewAsType(source, R.id.sticker_gif_suggestion_recycler_view, "field 'gifStickerRecyclerView'", RecyclerView.class);
    target.memberSuggestionRecyclerView = Utils.findRequiredViewAsType(source, R.id.member_suggestion_recycler_view, "field 'memberSuggestionRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    target.ibSendMessage = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'ibSendMessage'", ImageButton.class);
    target.ibAttachmentOption = Utils.findRequiredViewAsType(source, R.id.attachmentButton, "field 'ibAttachmentOption'", LinearLayout.class);
    target.llMessageView = Utils.findRequiredViewAsType(source, R.id.messageView, "field 'llMessageView'", LinearLayout.class);
    target.rlQuoteView = Utils.findRequiredViewAsType(source, R.id.quoteView, "field 'rlQuoteView'", RelativeLayout.class);
    target.tvQuoteTitle = Utils.findRequiredViewAsType(source, R.id.quoteHeader, "field 'tvQuoteTitle'", TextView.class);
    target.tvQuoteDescription = Utils.findRequiredViewAsType(source, R.id.quoteDescription, "field 'tvQuoteDescription'", TextView.class);
    target.ivQuoteImage = Utils.findRequiredViewAsType(source, R.id.quoteImage, "field 'ivQuoteImage'", ImageView.class);
    target.ivQuoteCancel = Utils.findRequiredViewAsType(source, R.id.cancelQuote, "field 'ivQuoteCancel'", ImageView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'etMessage'", MentionsEditText.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'etSearch'", CustomEditText.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'tvSubTitle'", TextView.class);
    target.tvFloatingDate = Utils.findRequiredViewAsType(source, R.id.floatingDateTextView, "field 'tvFloatingDate'", TextView.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.error_view, "field 'tvError'", TextView.class);
    target.tvRetry = Utils.findRequiredViewAsType(source, R.id.retry, "field 'tvRetry'", TextView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'ivProfile'", CircularImageView.class);
    // The description names both the field and the handler, so a missing icon is reported against
    // both.
    view = Utils.findRequiredView(source, R.id.voice_call_icon, "field 'ivVoiceCall' and method 'onVoiceCallClick'");
    // castView converts the view already found instead of looking it up again, because the same
    // instance also receives the listener below.
    target.ivVoiceCall = Utils.castView(view, R.id.voice_call_icon, "field 'ivVoiceCall'", AppCompatImageView.class);
    voiceCallView = view;
    // The debouncing listener drops further clicks that arrive before its posted re-enable runs,
    // so a quick double tap reaches onVoiceCallClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVoiceCallClick();
      }
    });
    // Same pattern as the voice-call icon: a field, a stored view and a debounced call into
    // onVideoCallClick.
    view = Utils.findRequiredView(source, R.id.video_call_icon, "field 'ivVideoCall' and method 'onVideoCallClick'");
    target.ivVideoCall = Utils.castView(view, R.id.video_call_icon, "field 'ivVideoCall'", AppCompatImageView.class);
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoCallClick();
      }
    });
    // A plain lookup again, because the message icon gets no listener here.
    target.ivMessage = Utils.findRequiredViewAsType(source, R.id.message_icon, "field 'ivMessage'", AppCompatImageView.class);
    target.ivErrorIcon = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivErrorIcon'", ImageView.class);
    target.rlNewMessage = Utils.findRequiredViewAsType(source, R.id.newMessageUi, "field 'rlNewMessage'", RelativeLayout.class);
    target.blNewMessage = Utils.findRequiredViewAsType(source, R.id.newMessageCount, "field 'blNewMessage'", BadgeLayout.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationActivity target = this.target;
    // A second call throws because the first call already nulled target, so each binding must be
    // unbound exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding counts as released; the local copy is still used
    // for the nulling below.
    this.target = null;

    // Drops the activity's references to each bound view so they no longer hold on to the view
    // hierarchy.
    target.headerView = null;
    target.sendMessageBlock = null;
    target.errorView = null;
    target.gifStickerSuggestionDivider = null;
    target.memberSuggestionDivider = null;
    target.persistentBottomSheet = null;
    target.callOptionsView = null;
    target.typingIndicator = null;
    target.clBottom = null;
    target.toolbar = null;
    target.messageRecyclerView = null;
    target.gifStickerRecyclerView = null;
    target.memberSuggestionRecyclerView = null;
    target.pbUpdate = null;
    target.ibSendMessage = null;
    target.ibAttachmentOption = null;
    target.llMessageView = null;
    target.rlQuoteView = null;
    target.tvQuoteTitle = null;
    target.tvQuoteDescription = null;
    target.ivQuoteImage = null;
    target.ivQuoteCancel = null;
    target.etMessage = null;
    target.etSearch = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.tvFloatingDate = null;
    target.tvError = null;
    target.tvRetry = null;
    target.tvErrorMessage = null;
    target.ivProfile = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
    target.ivMessage = null;
    target.ivErrorIcon = null;
    target.rlNewMessage = null;
    target.blNewMessage = null;
    target.swipeRefreshLayout = null;
    target.shimmerViewContainer = null;

    // Listeners are removed through the stored views, not through the activity fields, which are
    // already null at this point.
    voiceCallView.setOnClickListener(null);
    voiceCallView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;
  }
}
