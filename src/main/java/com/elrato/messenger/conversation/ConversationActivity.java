/*
 * Shows one conversation, either one-to-one or group, and acts as the view for
 * ConversationPresenter. It binds the layout, feeds the shared messages list to
 * MessageListAdapter, and passes loading, sending, typing and room work to the presenter, which
 * reports back through the ConversationView callbacks. onCreate seeds messages with a placeholder
 * row at index 0 and finds the chat id in the intent or the cache. It then binds whatever chat or
 * customer model is known, joins the room, shows cached messages and asks for fresh ones. Most
 * callbacks move to the main thread with runOnUiThread before touching views. Whether the user can
 * type is worked out from canSendMessages, isBlockedByReceiver, isUserDeleted and isChatReady in
 * applyInputState.
 */
package com.elrato.messenger.conversation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.facebook.spectrum.SpectrumResult;
import com.giphy.sdk.core.models.Media;
import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.Constants;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.adapter.AttachmentRecyclerViewAdapter;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.conversation.adapter.MessageListAdapter;
import com.elrato.messenger.conversation.presenter.ConversationPresenter;
import com.elrato.messenger.conversation.presenter.ConversationPresenterImpl;
import com.elrato.messenger.conversation.view.ConversationView;
import com.elrato.messenger.groups.GroupDetails;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ContactSelectionListener;
import com.elrato.messenger.interfaces.DownloadListener;
import com.elrato.messenger.interfaces.DrawableClickListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.OnMediaSelectedListener;
import com.elrato.messenger.interfaces.MessageActionListener;
import com.elrato.messenger.interfaces.MessageRetryListener;
import com.elrato.messenger.interfaces.StoragePermissionListener;
import com.elrato.messenger.interfaces.QuoteClickListener;
import com.elrato.messenger.interfaces.SearchListener;
import com.elrato.messenger.interfaces.OnAudioSendListener;
import com.elrato.messenger.model.AttachmentOption;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.placePicker.PlacePicker;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.recentchats.RecentConversationListFragment;
import com.elrato.messenger.search.SearchContactsActivity;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.spyGlass.PersonMentionAdapter;
import com.elrato.messenger.spyGlass.model.MentionItem;
import com.elrato.messenger.spyGlass.suggestions.MentionResult;
import com.elrato.messenger.spyGlass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.elrato.messenger.spyGlass.tokenization.QueryToken;
import com.elrato.messenger.spyGlass.tokenization.impl.MentionConfig;
import com.elrato.messenger.spyGlass.tokenization.impl.MentionTokenizer;
import com.elrato.messenger.spyGlass.spans.QueryTokenReceiver;
import com.elrato.messenger.spyGlass.ui.MentionsEditText;
import com.elrato.messenger.stickersGif.StickerGifPopup;
import com.elrato.messenger.ui.BadgeLayout;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomEditText;
import com.elrato.messenger.ui.RecyclerItemTouchListener;
import com.elrato.messenger.ui.WrapContentLinearLayoutManager;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.ImageTranscoder;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MediaPicker;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.SnackbarHelper;
import com.elrato.messenger.utils.UserPrefs;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance receives text changes, view clicks, sticker and GIF picks, raw socket messages,
 * connection changes, recorded audio, sticker search clicks and mention queries. The matching
 * interfaces are all implemented here, so onCreate and initViews can register this activity
 * directly with each source.
 */
public class ConversationActivity extends AppCompatActivity implements TextWatcher,
        View.OnClickListener, ConversationView, OnMediaSelectedListener, MessageListener,
        ConnectionListener, OnAudioSendListener, SearchListener, SuggestionsVisibilityManager, QueryTokenReceiver {

    /**
     * Static, so other classes can read it without a reference to this screen. onResume sets it to
     * true, and onPause, onStop and onDestroy set it back to false.
     */
    public static boolean isActivityResumed;
    /**
     * Static flag for selection mode. It becomes true on the first long press of a selectable row
     * and false when the contextual bar closes or back is pressed. While it is true, a plain tap
     * toggles a row instead of doing nothing.
     */
    public static boolean isMultiSelectMode;
    /**
     * Set to true once cached messages have been placed in the list. Nothing in this class sets it
     * back to false.
     */
    public static boolean hasLoadedMessages;
    /**
     * Used only for group chats, where initViews passes it to MentionTokenizer. The limit of two
     * keywords matches filterMentionableMembers, which compares at most a first and a second word
     * of the query.
     */
    public static final MentionConfig mentionConfig = new MentionConfig.Builder()
            .setBreakCharacters(", ")
            .setMaxKeywords(2)
            .setThreshold(3).build();
    /**
     * Comes from the "profile_color" extra. When that is 0, onCreate picks a random opaque colour.
     * It tints the initials avatar and is passed on to the profile and group detail screens.
     */
    public int profileColor;
    public int defaultImageRes;
    /**
     * Counts incoming messages that arrived while the list was not at its last row. It is shown in
     * the badge and reset to 0 when the last row comes into view or the user jumps down.
     */
    public int newMessageCount;
    public String currentUserId;
    /**
     * Empty when unknown. It is filled from the intent, the cache, onChatRoomCreated or
     * onConversationCreated. An empty value blocks joining the room, loading messages, caching and
     * the delete and clear menu items.
     */
    public String chatId;
    public String profileImageUrl;
    public String chatTitle;
    public String lastSeen;
    /**
     * The "sender" extra, or else the current user id. appendMessage treats any message from a
     * different sender as incoming, and updateChatMembers leaves this id out of the mention list.
     */
    public String senderId;
    public String destinationId;
    /**
     * Records which action to resume after a storage or microphone permission request.
     * onRequestPermissionsResult reads it for request code 3, so it must be set before that
     * request is made.
     */
    public String pendingAction;
    /**
     * Non-null while the multi-select contextual bar is shown. It is created on the first long
     * press and set back to null by finishActionMode or onMessagesDeleted.
     */
    public ActionMode actionMode;
    public Menu actionMenu;
    public MenuItem copyMenuItem;
    public MenuItem forwardMenuItem;
    public MenuItem quoteMenuItem;
    @BindView(R2.id.newMessageCount)
    public BadgeLayout blNewMessage;
    @BindView(R2.id.call_options)
    public View callOptionsView;
    @BindView(R2.id.bottom_sheet_layout)
    public CoordinatorLayout clBottom;
    /**
     * Set to this in onCreate before any other setup. Every resource lookup and dialog in the
     * class goes through it.
     */
    public Context context;
    /**
     * Created in setupBottomSheet, which is the last call in onCreate. dispatchTouchEvent and
     * onResume check it for null before use.
     */
    public BottomSheetBehavior bottomSheetBehavior;
    @BindView(R2.id.message_layout)
    public View errorView;
    @BindView(R2.id.messageEditText)
    public MentionsEditText etMessage;
    @BindView(R2.id.searchEditText)
    public CustomEditText etSearch;
    public ProgressDialog progressDialog;
    public WrapContentLinearLayoutManager layoutManager;
    @BindView(R2.id.sticker_gif_suggestion_recycler_view)
    public RecyclerView gifStickerRecyclerView;
    @BindView(R2.id.gif_sticker_suggestion_divider)
    public View gifStickerSuggestionDivider;
    public RelativeLayout.LayoutParams newMessageLayoutParams;
    @BindView(R2.id.headerView)
    public View headerView;
    public RelativeLayout.LayoutParams swipeRefreshLayoutParams;
    @BindView(R2.id.attachmentButton)
    public LinearLayout ibAttachmentOption;
    @BindView(R2.id.sendButton)
    public ImageButton ibSendMessage;
    @BindView(R2.id.error_icon)
    public ImageView ivErrorIcon;
    @BindView(R2.id.message_icon)
    public AppCompatImageView ivMessage;
    @BindView(R2.id.profile_image)
    public CircularImageView ivProfile;
    @BindView(R2.id.cancelQuote)
    public ImageView ivQuoteCancel;
    @BindView(R2.id.quoteImage)
    public ImageView ivQuoteImage;
    @BindView(R2.id.video_call_icon)
    public AppCompatImageView ivVideoCall;
    @BindView(R2.id.voice_call_icon)
    public AppCompatImageView ivVoiceCall;
    public ConversationPresenter presenter;
    public GlideImageLoader imageLoader;
    public PermissionHelper permissionHelper;
    @BindView(R2.id.messageView)
    public LinearLayout llMessageView;
    /**
     * The full conversation record. It comes from the "customer_chat_model" extra or from setChat.
     * When present, bindChatModel uses it in preference to customerModel.
     */
    public Conversation chatModel;
    @BindView(R2.id.member_suggestion_divider)
    public View memberSuggestionDivider;
    @BindView(R2.id.member_suggestion_recycler_view)
    public RecyclerView memberSuggestionRecyclerView;
    @BindView(R2.id.messageRecyclerView)
    public RecyclerView messageRecyclerView;
    /**
     * A Conversation built from the chat id alone. It lets loadChat and the delete, clear and mute
     * menu items go ahead before the full model has arrived.
     */
    public Conversation cachedChatModel;
    public CustomerModel customerModel;
    /**
     * The message the user is replying to. The Quote action sets it, and the cancel button or
     * onMessageSent clears it. The presenter reads it through getQuotedMessage when sending.
     */
    public ChatMessage quotedMessage;
    @BindView(R2.id.update_progress)
    public ProgressBar pbUpdate;
    @BindView(R2.id.bottomsheet)
    public View persistentBottomSheet;
    public CacheManager cacheManager;
    public AttachmentRecyclerViewAdapter attachmentAdapter;
    @BindView(R2.id.newMessageUi)
    public RelativeLayout rlNewMessage;
    @BindView(R2.id.quoteView)
    public RelativeLayout rlQuoteView;
    public MessageListAdapter messageAdapter;
    @BindView(R2.id.sendMessageBlock)
    public View sendMessageBlock;
    @BindView(R2.id.shimmer_view_container)
    public ShimmerFrameLayout shimmerViewContainer;
    @BindView(R2.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;
    public PersonMentionAdapter mentionAdapter;
    @BindView(R2.id.toolbar)
    public Toolbar toolbar;
    @BindView(R2.id.error_view)
    public TextView tvError;
    @BindView(R2.id.error_message)
    public TextView tvErrorMessage;
    @BindView(R2.id.floatingDateTextView)
    public TextView tvFloatingDate;
    @BindView(R2.id.quoteDescription)
    public TextView tvQuoteDescription;
    @BindView(R2.id.quoteHeader)
    public TextView tvQuoteTitle;
    @BindView(R2.id.retry)
    public TextView tvRetry;
    @BindView(R2.id.sub_title)
    public TextView tvSubTitle;
    @BindView(R2.id.title)
    public TextView tvTitle;
    @BindView(R2.id.typing_indicator)
    public View typingIndicator;
    /**
     * The shared messaging singleton. onCreate registers this activity as its message and
     * connection listener, and onBackPressed and onDestroy remove both registrations.
     */
    public MessengerManager connectionManager;
    public MessengerDatabaseUtils databaseUtils;
    /**
     * Both popups are StickerGifPopup instances. This one is built with the flag false and the
     * suggestion strip, and serves stickers and GIFs. audioRecordPopup is built with true and no
     * strip, and is used as the voice recorder.
     */
    public StickerGifPopup stickerPopup;
    public StickerGifPopup audioRecordPopup;
    /**
     * Maps member id to display name for active members only. updateChatMembers rebuilds it, the
     * group subtitle shows its size, and the current user's own outgoing group messages carry it.
     */
    public Map<String, String> chatMembers;
    /**
     * ConcurrentHashMap lets the adapter add positions through onDownload while onScrolled is
     * iterating the map, without a ConcurrentModificationException.
     */
    public Map<Integer, Integer> visiblePositions = new ConcurrentHashMap<>();
    /**
     * Image paths from the latest picker result. Each new result replaces the list.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * This same list object is given to the adapter in onCreate. Changing it and then calling a
     * notify method is what updates the screen. Index 0 holds the placeholder row, which
     * highlightFirstMessage also uses as the loading indicator for older pages.
     */
    public ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Filled by gatherFailedMessages with pending or failed messages restored from the cache. The
     * presenter reads it through getUnsentMessages.
     */
    public ArrayList<ChatMessage> unsentMessages = new ArrayList<>();
    /**
     * Holds the CustomerModel of each active member other than senderId. The list is typed as
     * Object, so filterMentionableMembers checks each entry's type before use.
     */
    public List<Object> mentionableMembers = new ArrayList<>();
    /**
     * Message ids reported by onMediaUploaded. When a transcoded image's file name is already in
     * this list, onActivityResult does not upload it again.
     */
    public List<String> uploadedMediaIds = new ArrayList<>();
    /**
     * The adapter position whose download was waiting for storage permission. 0 means there is
     * none; position 0 is the placeholder row and never needs a refresh.
     */
    public int writePermissionPosition = 0;
    /**
     * Set by the presenter through setScrollPosition. onMessagesLoaded scrolls back to it after a
     * full load.
     */
    public int savedScrollPosition = 0;
    public boolean isGroupChat = false;
    public boolean isCustomerOnline = false;
    /**
     * Starts as true, so no older page is requested until the user first scrolls up. It is set to
     * true while a page is in flight and back to false by resetFirstItemHighlight.
     */
    public boolean isLoadingMore = true;
    /**
     * True until the first upward scroll. That scroll clears isLoadingMore, which allows paging.
     */
    public boolean isAwaitingFirstScroll = true;
    public boolean isFloatingDateShown = false;
    /**
     * For one-to-one chats this is false when the current user has blocked the other user (the
     * chat is muted). For groups it is false when the user is not an active member. When false,
     * the input is replaced by a blocked message.
     */
    public boolean canSendMessages = true;
    /**
     * True when the other user has blocked the current user. In one-to-one chats it outranks every
     * other input state and also hides the profile photo.
     */
    public boolean isBlockedByReceiver = false;
    public boolean isUserDeleted = false;
    /**
     * Set once the server history has loaded. After that, the cache callback no longer replaces
     * the list, so a late cache read cannot overwrite fresh data.
     */
    public boolean isHistoryLoaded = false;
    /**
     * Set in refreshChatOnUiThread. It gates enableInput in applyInputState and the building of
     * the options menu.
     */
    public boolean isChatReady = false;
    public boolean isOpenedFromSendMessage = false;
    /**
     * Set by onMessagesDeleted before it closes the contextual bar. This makes finishActionMode,
     * which onDestroyActionMode calls, skip its work while the deletion path clears the state
     * itself.
     */
    public boolean isActionModeClosing = false;
    public boolean isMessagesLoaded = false;
    /**
     * True while an unread marker row may be in the list. removeUnreadMarker(false) only searches
     * for the row when this is set.
     */
    public boolean hasUnreadMarker = false;
    /**
     * Set by the presenter. It allows the scroll listener to ask for older pages, and is cleared
     * by showError and onHistoryLoaded.
     */
    public boolean hasMoreMessages = false;
    public boolean isRedirectedFromPush = false;
    /**
     * Tracks whether the recorder popup is open, so the mic button opens and closes it in turn.
     * The popup's dismiss listener sets it back to false however the popup was closed.
     */
    public boolean isRecorderInitialized = false;
    /**
     * The date text last shown in the floating label. It is compared with each new date so the
     * label is only updated when the day changes.
     */
    public String floatingDateText = "";
    /**
     * How long after the last keystroke the "not typing" status is sent.
     */
    public long typingTimeoutMs = 3000L;
    public long lastTypingTime = 0L;
    public Handler typingHandler = new Handler();
    public Handler hideHandler = new Handler();
    public long floatingDateHideDelayMs = 800L;
    /**
     * Handles the contextual bar for multi-select. The actions are delete, copy, forward and
     * quote, all working on MessageListAdapter.selectedMessages.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Delete only opens the confirmation dialog and leaves the bar open, because the
            // dialog sends this same selection to the presenter. onMessagesDeleted closes the bar
            // afterwards.
            if (menuItem.getItemId() == R.id.action_delete) {
                confirmDelete();
            } else {
                if (menuItem.getItemId() == R.id.action_copy) {
                    // Copy uses only the first selected message. toggleSelection shows the Copy
                    // item only when exactly one text message is selected.
                    if (MessageListAdapter.selectedMessages.size() <= 0) {
                        return true;
                    }
                    ChatMessage chatMessage = MessageListAdapter.selectedMessages.get(0);
                    ClipboardManager clipboard = (ClipboardManager) ConversationActivity.this.context.getSystemService(CLIPBOARD_SERVICE);
                    // The body is read as HTML and turned into displayed text before it goes to
                    // the clipboard, so markup tags are not copied.
                    ClipData clip = ClipData.newPlainText("Message", Html.fromHtml(chatMessage.getBody()));
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ConversationActivity.this.context, ConversationActivity.this.context.getResources().getString(R.string.pm_text_copied),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (menuItem.getItemId() == R.id.action_forward) {
                        // The selection is copied to a new list first. Messages without an id are
                        // skipped, so the forwarded id array can be shorter than the selection.
                        List<ChatMessage> selectedMessages = new ArrayList<>();
                        selectedMessages.addAll(MessageListAdapter.selectedMessages);
                        JSONArray forwardableMessages = new JSONArray();

                        for (ChatMessage message : selectedMessages) {
                            if (message.getId() != null) {
                                forwardableMessages.put(message.getId());
                            }
                        }

                        Intent sendOptionIntent = new Intent(ConversationActivity.this.context, SearchContactsActivity.class);
                        sendOptionIntent.putExtra("is_share_option", true);
                        sendOptionIntent.putExtra("forward_messages", forwardableMessages.toString());
                        // Forwarding returns here without closing the bar, so the selection is
                        // still there when the user comes back from the contact picker.
                        startActivity(sendOptionIntent);
                        return true;
                    }
                    // Any other item, or Quote with an empty selection, returns with the bar still
                    // open.
                    if (menuItem.getItemId() != R.id.action_quote || MessageListAdapter.selectedMessages.size() <= 0) {
                        return true;
                    }
                    // Quote uses the first selected message and shows its preview above the input.
                    ConversationActivity.this.quotedMessage = MessageListAdapter.selectedMessages.get(0);
                    ConversationActivity.this.bindQuotedMessage();
                }
                // Copy and Quote both end up here. Closing the bar ends multi-select, and
                // finishActionMode clears the shared selection and redraws the rows.
                ConversationActivity.this.actionMode.finish();
                ConversationActivity.this.finishActionMode();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            // Inflates the menu and keeps references to the forward, copy and quote items, so
            // toggleSelection can show or hide them directly.
            actionMode.getMenuInflater().inflate(R.menu.pm_menu_multi_select, menu);

            actionMenu = menu;

            ConversationActivity.this.forwardMenuItem = ConversationActivity.this.actionMenu.findItem(R.id.action_forward);
            ConversationActivity.this.copyMenuItem = ConversationActivity.this.actionMenu.findItem(R.id.action_copy);
            ConversationActivity.this.quoteMenuItem = ConversationActivity.this.actionMenu.findItem(R.id.action_quote);
            MenuItem deleteMenuItem = ConversationActivity.this.actionMenu.findItem(R.id.action_delete);

            // Each icon is mutated before it is tinted, so the new colour filter does not spread
            // to other users of the same drawable resource.
            if (ConversationActivity.this.forwardMenuItem != null) {
                Drawable forward = ConversationActivity.this.forwardMenuItem.getIcon();
                forward.mutate();
                forward.setColorFilter(ContextCompat.getColor(ConversationActivity.this.context,
                        R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }

            if (ConversationActivity.this.copyMenuItem != null) {
                Drawable copy = ConversationActivity.this.copyMenuItem.getIcon();
                copy.mutate();
                copy.setColorFilter(ContextCompat.getColor(ConversationActivity.this.context,
                        R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }

            if (ConversationActivity.this.copyMenuItem != null) {
                Drawable copy = ConversationActivity.this.copyMenuItem.getIcon();
                copy.mutate();
                copy.setColorFilter(ContextCompat.getColor(ConversationActivity.this.context,
                        R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }

            if (ConversationActivity.this.quoteMenuItem != null) {
                Drawable quote = ConversationActivity.this.quoteMenuItem.getIcon();
                quote.mutate();
                quote.setColorFilter(ContextCompat.getColor(ConversationActivity.this.context,
                        R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }

            if (deleteMenuItem != null) {
                Drawable delete = deleteMenuItem.getIcon();
                delete.mutate();
                delete.setColorFilter(ContextCompat.getColor(ConversationActivity.this.context,
                        R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            ConversationActivity.this.finishActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false means the menu was not changed here. Visibility changes go through
            // the stored MenuItem references in toggleSelection instead.
            return false;
        }
    };

    /**
     * Hides the floating date label. It is posted through hideHandler by scheduleFloatingDateHide
     * and cancelled while the user drags the list.
     */
    public Runnable hideFloatingDateRunnable = new Runnable() {
        @Override
        public void run() {
            ConversationActivity.this.tvFloatingDate.setVisibility(View.GONE);
        }
    };
    // Sends "not typing" once no key was pressed for the typing timeout.
    public Runnable typingStopRunnable = new Runnable() {
        @Override
        public void run() {
            // A new runnable is posted on every keystroke, so several can be waiting at once. Only
            // one that runs at least typingTimeoutMs minus 500 ms after the last keystroke sends
            // "0". Example: keys at 0 and 2000 ms, timeout 3000. The first runs at 3000, which is
            // not above 2000 + 3000 − 500 = 4500, so it skips. The second runs at 5000, which is
            // above 4500, so it sends.
            if (System.currentTimeMillis() > (lastTypingTime + typingTimeoutMs) - 500L) {
                ConversationActivity.this.presenter.sendTypingStatus("0");
            }
        }
    };

    /**
     * Sets fixed view state and listeners. onCreate calls it after reading isGroupChat, which
     * decides the mention setup below, but before the presenter and adapter exist. The listeners
     * only reach those later, once the user interacts.
     */
    private void initViews() {
        this.setSupportActionBar(this.toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.headerView.setVisibility(View.VISIBLE);
        this.headerView.setOnClickListener(this);
        // The header starts out not clickable. refreshChatOnUiThread and the load callbacks enable
        // it once the user is known not to be deleted.
        this.setHeaderClickable(false);
        this.typingIndicator.setOnClickListener(this);

        RelativeLayout.LayoutParams profileLayoutParams = (RelativeLayout.LayoutParams) this.ivProfile.getLayoutParams();
        TypedValue typedValue = new TypedValue();
        // The avatar is sized to three quarters of the action bar height. A 56 dp bar at 3x
        // density is 168 px, so the avatar becomes 126 px square. If the attribute does not
        // resolve, the size from the layout is kept.
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, this.getResources().getDisplayMetrics());
            profileLayoutParams.width = actionBarHeight * 3 / 4;
            profileLayoutParams.height = actionBarHeight * 3 / 4;
        }

        // A TextView only runs marquee ellipsizing while it is selected, so the subtitle is
        // selected here.
        this.tvSubTitle.setSelected(true);
        this.ivMessage.setVisibility(View.GONE);
        this.ivVoiceCall.setColorFilter(ContextCompat.getColor(this.context, R.color.textColorPrimary),
                PorterDuff.Mode.SRC_ATOP);
        this.ivVideoCall.setColorFilter(ContextCompat.getColor(this.context, R.color.textColorPrimary),
                PorterDuff.Mode.SRC_ATOP);

        this.layoutManager = new WrapContentLinearLayoutManager(this.context);
        this.messageRecyclerView.setLayoutManager(this.layoutManager);
        this.messageRecyclerView.setHasFixedSize(true);

        // Change animations are turned off and all durations set to zero. Inserts, removals and
        // changes from the many notify calls then appear at once instead of fading.
        RecyclerView.ItemAnimator animator = this.messageRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        animator.setChangeDuration(0);
        animator.setRemoveDuration(0);
        animator.setAddDuration(0);
        animator.setMoveDuration(0);
        this.setShimmerVisible(true);
        // The tag tells onClick what the button does. "type_recorder" opens the voice recorder and
        // "type_message" sends the typed text. toggleSendRecordButton switches it as the text
        // becomes empty or not.
        this.ibSendMessage.setTag("type_recorder");
        this.ibSendMessage.setColorFilter(ContextCompat.getColor(this.context, R.color.themeButtonColor));
        this.ibAttachmentOption.setOnClickListener(this);
        // The attachment and send buttons stay unclickable until enableInput runs, after the chat
        // is ready and the user is allowed to post.
        this.ibAttachmentOption.setClickable(false);
        this.ibSendMessage.setClickable(false);
        this.ibSendMessage.setOnClickListener(this);
        this.ivQuoteCancel.setOnClickListener(this);

        // The round background of the cancel button is mutated before recolouring, so other views
        // using the same drawable keep their colour.
        GradientDrawable bg = (GradientDrawable) this.ivQuoteCancel.getBackground();
        bg.mutate();
        bg.setColor(ContextCompat.getColor(this.context, R.color.pm_grey_light));

        this.etMessage.setBackground(null);
        this.etMessage.addTextChangedListener(this);
        // Mention tokenizing and suggestions are wired only for group chats. One-to-one chats
        // never call onQueryReceived.
        if (this.isGroupChat) {
            this.etMessage.setTokenizer(new MentionTokenizer(mentionConfig));
            this.etMessage.setQueryTokenReceiver(this);
            this.etMessage.setSuggestionsVisibilityManager(this);
        }

        this.rlNewMessage.setVisibility(View.GONE);
        this.rlNewMessage.setOnClickListener(this);
        // The layout params are kept so enableInput, disableInput, showBlockedMessage and
        // applyNewMessageLayoutRule can move the new-message button above whichever bottom view is
        // showing.
        this.newMessageLayoutParams = (RelativeLayout.LayoutParams) this.rlNewMessage.getLayoutParams();
        // A non-cancelable dialog with the "deleting" text. The presenter shows it through
        // showProgressDialog, and the load and remove callbacks dismiss it.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setMessage(this.context.getResources().getString(R.string.pm_deleting_chat_messages) + "...");
        this.tvRetry.setText(this.context.getResources().getString(R.string.pm_tap_retry));
        // A retry tap passes false, so updateRefreshState hides the retry label while loading
        // starts again.
        this.tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationActivity.this.retryLoadingData(false);
            }
        });

        this.swipeRefreshLayoutParams = (RelativeLayout.LayoutParams) this.swipeRefreshLayout.getLayoutParams();
        this.swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);

        // Pull-to-refresh is enabled only while the code itself shows the spinner, so the user
        // cannot start a refresh by swiping.
        this.updateRefreshState(false, false);
        this.ivErrorIcon.setImageResource(R.drawable.pm_ic_no_messages);
        this.tvErrorMessage.setText(this.context.getResources().getString(R.string.pm_no_messages));

        // Both popups are anchored to the main view. The sticker popup also fills
        // gifStickerRecyclerView with suggestions, and the recorder popup has no strip.
        this.stickerPopup = new StickerGifPopup(this.context, this.findViewById(R.id.main_view), false, this.gifStickerRecyclerView);
        this.audioRecordPopup = new StickerGifPopup(this.context, this.findViewById(R.id.main_view), true, null);
        this.gifStickerRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = this.gifStickerRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        this.gifStickerRecyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        this.memberSuggestionRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator suggestionAnimator = this.memberSuggestionRecyclerView.getItemAnimator();
        if (suggestionAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) suggestionAnimator).setSupportsChangeAnimations(false);
        }
        this.memberSuggestionRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));

        // One mutated gradient serves as the background of both suggestion dividers.
        GradientDrawable bgDrawable = (GradientDrawable) this.gifStickerSuggestionDivider.getBackground();
        bgDrawable.mutate();
        bgDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        this.gifStickerSuggestionDivider.setBackground(bgDrawable);
        this.memberSuggestionDivider.setBackground(bgDrawable);
        // The search key on the keyboard sends the query to the sticker popup. Any other editor
        // action is left to the default handling.
        this.etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ConversationActivity.this.stickerPopup.search(view.getText().toString());
                    return true;
                }
                return false;
            }
        });
        this.etSearch.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawableClickListener.DrawablePosition target) {
                // The left drawable leaves search mode. It restores the message box, hides the
                // suggestion strip, moves the new-message button back above the input block,
                // reopens the sticker panel and shows the quote preview again if a quote is
                // pending. The right drawable clears the query and refills the grid.
                switch (target) {
                    case LEFT:
                        ConversationActivity.this.etMessage.setVisibility(View.VISIBLE);
                        ConversationActivity.this.etMessage.requestFocus();
                        ConversationActivity.this.etSearch.setVisibility(View.GONE);
                        ConversationActivity.this.gifStickerRecyclerView.setVisibility(View.GONE);
                        ConversationActivity.this.gifStickerSuggestionDivider.setVisibility(View.GONE);
                        ConversationActivity.this.applyNewMessageLayoutRule(ConversationActivity.this.sendMessageBlock.getId());
                        ConversationActivity.this.stickerPopup.showPanel(ConversationActivity.this.context, ConversationActivity.this.etMessage, false);
                        if (ConversationActivity.this.quotedMessage != null) {
                            ConversationActivity.this.rlQuoteView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case RIGHT:
                        ConversationActivity.this.etSearch.setText("");
                        ConversationActivity.this.stickerPopup.populateGrid();
                        break;
                    default:
                        break;
                }
            }
        });
        this.stickerPopup.setMediaSelectionListener(this);
        this.stickerPopup.setSearchListener(this);
        this.stickerPopup.observeKeyboard();
        this.audioRecordPopup.setSendListener(this);
        // However the recorder popup is dismissed, the flag is reset so the next mic tap opens it
        // again.
        this.audioRecordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ConversationActivity.this.isRecorderInitialized = false;
            }
        });
    }

    /**
     * Opens or closes the recorder when both permissions are granted. Otherwise it asks for the
     * missing one, microphone first. With neither granted: request 69 is made, and on grant this
     * runs again. Then storage is missing, so request 3 is made with "mic_record_storage". On that
     * grant it runs once more and opens the popup.
     */
    private void setupAudioRecording() {
        if (PermissionUtils.hasPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.hasPermission(this.context, Manifest.permission.RECORD_AUDIO)) {
            if (!this.isRecorderInitialized) {
                this.isRecorderInitialized = true;
                this.audioRecordPopup.showAtBottom();
            } else {
                this.audioRecordPopup.dismiss();
            }
        } else if (!PermissionUtils.hasPermission(this.context, Manifest.permission.RECORD_AUDIO)) {
            this.pendingAction = "mic_record";
            PermissionUtils.requestPermission(this.context, Manifest.permission.RECORD_AUDIO, 69);
        } else {
            this.pendingAction = "mic_record_storage";
            PermissionUtils.requestPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
        }
    }

    /**
     * One-to-one chats open the user's profile. Groups open group details with request code 15,
     * and onActivityResult closes this screen when that activity returns result code 15.
     */
    private void openProfile() {
        if (!this.isGroupChat) {
            Intent intent = new Intent(this.context, UserProfile.class);
            intent.putExtra("user_id", this.destinationId);
            intent.putExtra("profile_color", this.profileColor);
            intent.putExtra("customer_model", this.customerModel);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(this.context, GroupDetails.class);
            intent.putExtra("chatId", this.chatId);
            intent.putExtra("customer_chat_model", this.chatModel);
            intent.putExtra("isGroup", true);
            intent.putExtra("chat_room_title", this.chatTitle);
            intent.putExtra("sender", this.senderId);
            intent.putExtra("profile_color", this.profileColor);
            this.startActivityForResult(intent, 15);
        }
    }

    /**
     * Finds the attachment sheet inside the coordinator, styles its divider and starts it hidden,
     * so it only appears through the attachment button. It then fills a three-column grid with the
     * options.
     */
    private void setupBottomSheet() {
        this.persistentBottomSheet = this.clBottom.findViewById(R.id.bottomsheet);
        View topDivider = this.clBottom.findViewById(R.id.attachment_top_divider);
        GradientDrawable bgDrawable = (GradientDrawable) topDivider.getBackground();
        bgDrawable.mutate();
        bgDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        topDivider.setBackground(bgDrawable);
        this.bottomSheetBehavior = BottomSheetBehavior.from(this.persistentBottomSheet);
        if (this.bottomSheetBehavior != null) {
            this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        List<AttachmentOption> attachmentOptions = new ArrayList<>();
        // The click handler looks up the tapped type in attachmentOptions by position. It relies
        // on the adapter's getItems() being this same list, which loadAttachmentOptions fills.
        this.attachmentAdapter = new AttachmentRecyclerViewAdapter(this.context, attachmentOptions, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The sheet is collapsed before any picker or permission prompt opens.
                ConversationActivity.this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                switch (attachmentOptions.get(position).getType()) {
                    case "gallery":
                        // pendingAction is set before the permission check, so a later grant of
                        // request 3 reopens the right picker.
                        ConversationActivity.this.pendingAction = "image_video";
                        if (PermissionUtils.hasPermission(ConversationActivity.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            MediaPicker.openImageVideoPicker(ConversationActivity.this.context, 1, false, 10, false);
                        } else {
                            PermissionUtils.requestPermission(ConversationActivity.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                        }
                        break;
                    case "audio":
                        ConversationActivity.this.pendingAction = "audio";
                        if (PermissionUtils.hasPermission(ConversationActivity.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            MediaPicker.openAudioPicker(ConversationActivity.this.context);
                        } else {
                            PermissionUtils.requestPermission(ConversationActivity.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                        }
                        break;
                    // Stickers and GIFs need no permission. The flag chooses the GIF tab (true) or
                    // the sticker tab (false) of the same popup.
                    case "stickers":
                        ConversationActivity.this.stickerPopup.showPanel(ConversationActivity.this.context, ConversationActivity.this.etMessage, false);
                        break;
                    case "gif":
                        ConversationActivity.this.stickerPopup.showPanel(ConversationActivity.this.context, ConversationActivity.this.etMessage, true);
                        break;
                    case "location":
                        // Location uses request code 20. onRequestPermissionsResult opens the
                        // place picker when that request is granted.
                        if (PermissionUtils.hasPermission(ConversationActivity.this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ConversationActivity.this.launchPlacePicker();
                        } else {
                            PermissionUtils.requestPermission(ConversationActivity.this.context, Manifest.permission.ACCESS_FINE_LOCATION, 20);
                        }
                        break;
                }
            }
        });
        RecyclerView recyclerView = this.persistentBottomSheet.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));
        recyclerView.setAdapter(this.attachmentAdapter);
        this.loadAttachmentOptions();
    }

    /**
     * Rebuilds the option list from scratch, so calling it again after onFeaturesLoaded does not
     * add duplicates. Gallery and audio are always listed. Location needs Places to be enabled
     * with a non-empty key. Stickers and GIFs need a non-empty Giphy key and the "stickers-gifs"
     * module.
     */
    private void loadAttachmentOptions() {
        this.attachmentAdapter.getItems().clear();
        this.attachmentAdapter.getItems().add(new AttachmentOption("gallery", R.drawable.pm_ic_gallery, this.context.getResources().getString(R.string.pm_gallery)));
        this.attachmentAdapter.getItems().add(new AttachmentOption("audio", R.drawable.pm_ic_audio, this.context.getResources().getString(R.string.pm_audio)));
        if (MessengerDatabaseUtils.isGooglePlacesEnabled() && MessengerDatabaseUtils.getGooglePlacesKey() != null && !MessengerDatabaseUtils.getGooglePlacesKey().isEmpty()) {
            this.attachmentAdapter.getItems().add(new AttachmentOption("location", R.drawable.pm_ic_location, this.context.getResources().getString(R.string.pm_location)));
        }
        if (MessengerDatabaseUtils.getGiphyApiKey() != null && !MessengerDatabaseUtils.getGiphyApiKey().isEmpty()) {
            if (UserPrefs.getEnabledModules(this.context) != null && UserPrefs.getEnabledModules(this.context).contains("stickers-gifs")) {
                this.attachmentAdapter.getItems().add(new AttachmentOption("stickers", R.drawable.pm_ic_sticker_icon, this.context.getResources().getString(R.string.pm_sticker)));
                this.attachmentAdapter.getItems().add(new AttachmentOption("gif", R.drawable.pm_ic_gif_icon, this.context.getResources().getString(R.string.pm_gif)));
            }
        }

        this.attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the keyboard and brings the sheet in front of the list before expanding it, so the
     * sheet is not covered.
     */
    private void showAttachmentSheet() {
        CommonUtils.hideCurrentKeyboard(this.context);
        this.clBottom.bringToFront();
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The place picker uses request code 19, and onActivityResult sends the chosen place as a
     * location message. Failures to start the activity are only printed.
     */
    private void launchPlacePicker() {
        try {
            Intent targetIntent = new Intent(this.context, PlacePicker.class);
            startActivityForResult(targetIntent, 19);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends selection mode and clears the shared selection. It does nothing while
     * isActionModeClosing is set, which lets onMessagesDeleted finish the bar without this method
     * running again from onDestroyActionMode.
     */
    private void finishActionMode() {
        if (this.actionMode != null && !this.isActionModeClosing) {
            this.actionMode.finish();
            this.actionMode = null;
            isMultiSelectMode = false;
            this.isActionModeClosing = false;
            MessageListAdapter.selectedMessages.clear();
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a count-aware confirmation, for example "3 messages" through the plurals resource. On
     * confirm it passes the shared selection list itself to the presenter.
     */
    private void confirmDelete() {
        int sharedSize = MessageListAdapter.selectedMessages.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        String msgCount = this.context.getResources().getQuantityString(R.plurals.pm_message_count, sharedSize, sharedSize);
        builder.setMessage(String.format(this.context.getResources().getString(R.string.pm_delete_messages_alert), msgCount));
        builder.setTitle(this.context.getResources().getString(R.string.pm_delete_messages));
        builder.setPositiveButton(this.context.getResources().getString(R.string.pm_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ConversationActivity.this.presenter.deleteMessages(MessageListAdapter.selectedMessages);
            }
        });
        builder.setNegativeButton(this.context.getResources().getString(R.string.pm_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Schedules hideFloatingDateRunnable. Any pending run is replaced, so
     * the floating date goes away floatingDateHideDelayMs (800 ms) after the last call.
     */
    private void scheduleFloatingDateHide() {
        this.hideHandler.removeCallbacks(this.hideFloatingDateRunnable);
        this.hideHandler.postDelayed(this.hideFloatingDateRunnable, this.floatingDateHideDelayMs);
    }

    /**
     * Fills the reply preview from quotedMessage. The title says "you" for the user's own messages
     * and otherwise shows the sender's name. Media types replace the body with a label and an
     * icon. Image, video, sticker, GIF and location also get a thumbnail. Types outside the
     * switch, such as text, keep the body and get no icon.
     */
    private void bindQuotedMessage() {
        this.rlQuoteView.setVisibility(View.VISIBLE);
        this.tvQuoteTitle.setText(quotedMessage.getSenderId().equals(this.currentUserId) ? this.context.getResources().getString(R.string.pm_self_member_text) : quotedMessage.getSender().getDisplayName());
        String imgUrl = null;
        String description = quotedMessage.getBody();
        @DrawableRes int iconRes = 0;

        switch (quotedMessage.getType()) {
            case "image":
                iconRes = R.drawable.pm_ic_photo_camera_black_24dp;
                description = this.context.getResources().getString(R.string.pm_image);
                imgUrl = quotedMessage.getAttachmentUrl();
                break;
            case "video":
                iconRes = R.drawable.pm_ic_videocam;
                description = this.context.getResources().getString(R.string.pm_video);
                imgUrl = quotedMessage.getThumbnailUrl();
                break;
            case "audio":
                iconRes = R.drawable.pm_ic_audio;
                description = this.context.getResources().getString(R.string.pm_audio);
                break;
            case "file":
                iconRes = R.drawable.pm_ic_attachment;
                description = this.context.getResources().getString(R.string.pm_document);
                break;
            case "sticker":
                iconRes = R.drawable.pm_ic_sticker_icon;
                description = this.context.getResources().getString(R.string.pm_sticker);
                imgUrl = quotedMessage.getMediaUrl();
                break;
            case "gif":
                iconRes = R.drawable.pm_ic_gif_icon;
                description = this.context.getResources().getString(R.string.pm_gif);
                imgUrl = quotedMessage.getMediaUrl();
                break;
            case "location":
                iconRes = R.drawable.pm_ic_location;
                description = this.context.getResources().getString(R.string.pm_location);
                if (quotedMessage.getLocationThumbnail() != null && !quotedMessage.getLocationThumbnail().isEmpty()) {
                    imgUrl = quotedMessage.getLocationThumbnail();
                } else {
                    imgUrl = quotedMessage.getLocationThumbnail();
                }
                break;
        }

        // setCompoundDrawables draws a drawable within the bounds already set on it, so the icon
        // is given an explicit 15 dp square first.
        if (iconRes != 0) {
            Drawable icon = ContextCompat.getDrawable(this.context, iconRes);
            icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
            icon.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));
            this.tvQuoteDescription.setCompoundDrawables(icon, null, null, null);
        } else {
            this.tvQuoteDescription.setCompoundDrawables(null, null, null, null);
        }

        this.tvQuoteDescription.setText(description);
        // With no thumbnail URL, as for audio and file, the image view is removed from the layout
        // instead of showing a placeholder.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            this.ivQuoteImage.setVisibility(View.VISIBLE);
            this.imageLoader.loadUrlImageWithPlaceholder(imgUrl, R.drawable.pm_default_error, this.ivQuoteImage);
        } else {
            this.ivQuoteImage.setVisibility(View.GONE);
        }

    }

    /**
     * Drives the floating date label, clears highlights that scrolled away, requests older pages
     * at the top, and shows or hides the jump-to-bottom button.
     */
    private void setupScrollListener() {
        this.messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While the user drags and the date is already shown, the label stays visible and
                // any pending hide is cancelled. When scrolling stops, the hide is scheduled
                // again.
                if (ConversationActivity.this.isFloatingDateShown && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ConversationActivity.this.tvFloatingDate.bringToFront();
                    ConversationActivity.this.tvFloatingDate.setVisibility(View.VISIBLE);
                    ConversationActivity.this.hideHandler.removeCallbacks(ConversationActivity.this.hideFloatingDateRunnable);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ConversationActivity.this.scheduleFloatingDateHide();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = ConversationActivity.this.layoutManager.findLastVisibleItemPosition();
                int firstVisible = ConversationActivity.this.layoutManager.findFirstVisibleItemPosition();

                // Reset highlighted items that scrolled out of view.
                if (!ConversationActivity.this.visiblePositions.isEmpty()) {
                    Iterator<Map.Entry<Integer, Integer>> iterator = ConversationActivity.this.visiblePositions.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, Integer> pair = iterator.next();
                        int position = pair.getKey();
                        // Only entries that are within the list, outside the visible range and
                        // still highlighted are cleared and removed. Example: rows 10 to 20
                        // visible and position 5 highlighted, so 5 is reset and dropped. Position
                        // 15 stays in the map until it scrolls out.
                        if (position < ConversationActivity.this.messages.size() && (position > lastVisible || firstVisible > position)) {
                            ChatMessage message = ConversationActivity.this.messages.get(position);
                            if (message.isHighlighted()) {
                                message.setHighlighted(false);
                                final int changedPosition = position;
                                // The notify call is posted so it runs after this scroll callback.
                                // RecyclerView can reject adapter changes made while it is working
                                // out a scroll or layout.
                                ConversationActivity.this.messageRecyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConversationActivity.this.messageAdapter.notifyItemChanged(changedPosition);
                                    }
                                });
                                iterator.remove();
                            }
                        }
                    }
                }

                // firstVisible above 0 leaves out the placeholder row and the −1 returned when
                // nothing is laid out. The label is only reset when the formatted day differs from
                // floatingDateText.
                if (firstVisible > 0 && firstVisible < ConversationActivity.this.messages.size()) {
                    ChatMessage firstMessage = ConversationActivity.this.messages.get(firstVisible);
                    if (firstMessage.getTimestamp() != 0L && !ConversationActivity.this.floatingDateText.equals(CallTimeFormatter.getFormattedDate(ConversationActivity.this.context, firstMessage.getTimestamp()))) {
                        ConversationActivity.this.floatingDateText = CallTimeFormatter.getFormattedDate(ConversationActivity.this.context, firstMessage.getTimestamp());
                        ConversationActivity.this.tvFloatingDate.bringToFront();
                        ConversationActivity.this.tvFloatingDate.setVisibility(View.VISIBLE);
                        ConversationActivity.this.tvFloatingDate.post(new Runnable() {
                            @Override
                            public void run() {
                                ConversationActivity.this.tvFloatingDate.setText(ConversationActivity.this.floatingDateText);
                            }
                        });
                        // Only the first appearance schedules a hide here. Later date changes
                        // while scrolling depend on the scroll state handler to hide the label.
                        if (!ConversationActivity.this.isFloatingDateShown) {
                            ConversationActivity.this.isFloatingDateShown = true;
                            ConversationActivity.this.scheduleFloatingDateHide();
                        }
                    }
                }

                // An older page is requested when the placeholder at index 0 is visible, more
                // history exists and no request is in flight. isLoadingMore is set before the
                // call, so the next onScrolled calls do not request it again.
                if (ConversationActivity.this.messages.size() > 0 && ConversationActivity.this.hasMoreMessages && !ConversationActivity.this.isLoadingMore && firstVisible == 0) {
                    Logcat.d(RecentConversationListFragment.class, "Scroll Condition True");
                    ConversationActivity.this.isLoadingMore = true;
                    ConversationActivity.this.loadOlderMessages();
                }

                // The first upward scroll enables loading older messages.
                if (dy < 0 && ConversationActivity.this.isAwaitingFirstScroll) {
                    ConversationActivity.this.isLoadingMore = false;
                    ConversationActivity.this.isAwaitingFirstScroll = false;
                }

                // With the last adapter row visible, the unseen count and the typing chip are
                // cleared. When the user is above the bottom and nothing unseen has arrived, the
                // jump button is shown without its badge.
                if (lastVisible == ConversationActivity.this.messageAdapter.getItemCount() - 1) {
                    ConversationActivity.this.newMessageCount = 0;
                    ConversationActivity.this.rlNewMessage.setVisibility(View.GONE);
                    ConversationActivity.this.typingIndicator.setVisibility(View.GONE);
                } else if (ConversationActivity.this.newMessageCount == 0 && lastVisible < ConversationActivity.this.messageAdapter.getItemCount()) {
                    ConversationActivity.this.blNewMessage.setVisibility(View.GONE);
                    ConversationActivity.this.rlNewMessage.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void setupLayoutChangeListener() {
        this.messageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int lastVisiblePosition = ConversationActivity.this.layoutManager.findLastVisibleItemPosition();
                // The threshold is five rows from the end. Example: 40 rows, threshold 35, last
                // visible row 37, so the list scrolls to the end. With 5 rows or fewer the
                // threshold is not positive and nothing happens.
                int threshold = ConversationActivity.this.messages.size() - 5;
                // Keep the latest messages visible when the keyboard shrinks the list.
                if (bottom < oldBottom && threshold > 0 && lastVisiblePosition >= threshold) {
                    // The 100 ms delay lets the smaller layout settle before scrolling to the last
                    // row.
                    ConversationActivity.this.messageRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView recyclerView = ConversationActivity.this.messageRecyclerView;
                            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                            ConversationActivity.this.isFloatingDateShown = true;
                            ConversationActivity.this.scheduleFloatingDateHide();
                        }
                    }, 100L);
                }
            }
        });
    }

    /**
     * Fills the header and input state from whatever is known. A full chatModel is cached and used
     * for members and flags. A customerModel alone draws the header, disables input and asks the
     * presenter for the room. With neither, the presenter loads the room by chat id. onCreate,
     * setChat, onConversationCreated and refreshConversation all call it.
     */
    private void bindChatModel() {
        if (this.chatModel != null) {
            // The chat model is cached under "chatId" plus the chat id. cacheChatId uses "chatId"
            // plus the customer id, so the two entries have different keys.
            this.cacheChatModel();
            this.profileImageUrl = this.chatModel.getProfileImageUrl();
            this.chatTitle = this.chatModel.getTitle();
            this.updateChatMembers(this.chatModel.getMembers());
            this.isUserDeleted = this.chatModel.isDeleted();
            // In a group, the user can post only while their own member entry exists and is
            // active.
            if (this.isGroupChat) {
                ChatMember userModel = this.chatModel.getMembers().get(this.currentUserId);
                this.canSendMessages = userModel != null && userModel.isActive();
            } else {
                this.customerModel = this.chatModel.getCustomer();
                // For one-to-one chats, an inactive chat counts as blocked by the receiver, and a
                // muted chat counts as blocked by the sender. A muted chat also turns off sending.
                this.customerModel.setBlockedByReceiver(this.chatModel.isInactive());
                this.customerModel.setBlockedBySender(this.chatModel.isMuted());
                this.updateOnlineStatus(this.customerModel);
                this.canSendMessages = !this.chatModel.isMuted();
                this.isBlockedByReceiver = this.chatModel.isInactive();
                this.cacheChatId();
            }

            this.updateHeader();
            // Passing !canSendMessages centres the title with no subtitle when the user cannot
            // post.
            this.updateSubtitle(!this.canSendMessages);
        } else if (this.customerModel != null) {
            this.profileImageUrl = this.customerModel.getProfileImageUrl();
            this.chatTitle = this.customerModel.getDisplayName();
            this.canSendMessages = !this.customerModel.isBlockedBySender();
            this.isBlockedByReceiver = this.customerModel.isBlockedByReceiver();
            this.updateOnlineStatus(this.customerModel);
            this.updateHeader();
            this.updateSubtitle(false);
            // The input stays disabled until the presenter returns the room and setChat binds it
            // again.
            this.disableInput();
            this.presenter.loadChatRoomForUser(this.destinationId);
        } else {
            this.presenter.loadChatRoom();
        }

        Logcat.d(ConversationActivity.class, "mChatMembers: " + this.chatMembers);
    }

    /**
     * The single point where the chat becomes ready. It stops the shimmer, sets header
     * clickability, applies input state and rebuilds the menu, all on the main thread.
     */
    private void refreshChatOnUiThread() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.setShimmerVisible(false);
                ConversationActivity.this.setHeaderClickable(!ConversationActivity.this.isUserDeleted);
                ConversationActivity.this.isChatReady = true;
                ConversationActivity.this.applyInputState();
                ConversationActivity.this.invalidateOptionsMenu();
            }
        });
    }

    /**
     * An empty or missing title falls back to the deleted-user text before the avatar is loaded,
     * so the initials have something to use.
     */
    private void updateHeader() {
        if (this.chatTitle == null || this.chatTitle.isEmpty()) {
            this.chatTitle = this.context.getResources().getString(R.string.pm_deleted_user);
        }

        this.tvTitle.setText(this.chatTitle);
        this.loadProfileImage(this.profileImageUrl);
    }

    /**
     * Removes any old typing row, then adds a new one at the end when someone is typing. The row
     * has the fixed id "typing_indicator_message" and list index −1. That id lets
     * removeTypingIndicator find it, and the negative index keeps loadOlderMessages from counting
     * it.
     */
    private void updateTypingIndicator() {
        this.removeTypingIndicator();

        // A typing row is only added when the user may post, is not blocked and the shimmer is
        // gone, so it never appears over the loading skeleton.
        if (this.canSendMessages && !this.isBlockedByReceiver && this.shimmerViewContainer.getVisibility() == View.GONE) {
            Conversation typingChat = this.chatModel;
            if (typingChat != null && typingChat.getTypingStatus() != null && !this.chatModel.getTypingStatus().isEmpty()) {
                ChatMessage message = new ChatMessage();
                message.setListIndex(-1);
                message.setChatId(this.chatId);
                message.setId("typing_indicator_message");
                message.setTimestamp(System.currentTimeMillis());
                message.setType("typing_indicator_message");
                message.setAttachmentUrl("typing_indicator_message");
                message.setTypingIndicator(true);
                message.setTypingText(this.chatModel.getTypingStatus());

                this.messages.add(message);
                this.messageAdapter.notifyItemInserted(this.messages.size() - 1);

                // Within three rows of the end, the list scrolls to show the typing row. Further
                // up, only the toolbar chip is shown, so the user's position is not disturbed.
                if (this.layoutManager.findLastVisibleItemPosition() >= this.messageAdapter.getItemCount() - 3) {
                    this.messageRecyclerView.scrollToPosition(this.messageAdapter.getItemCount() - 1);
                } else {
                    this.typingIndicator.setVisibility(View.VISIBLE);
                }
                if (errorView.getVisibility() == View.VISIBLE) {
                    hideEmptyView();
                }
                return;
            }
        }

        // Size 1 means only the placeholder is left after the typing row was removed, so the empty
        // view is shown.
        if (this.shimmerViewContainer.getVisibility() == View.GONE && this.messages.size() == 1) {
            this.showEmptyView();
        }
    }

    /**
     * Finds the typing row by building a message with the same fixed id, then removes it and
     * notifies that exact position.
     */
    private void removeTypingIndicator() {
        this.typingIndicator.setVisibility(View.GONE);
        int removeIndex = this.messages.indexOf(new ChatMessage("typing_indicator_message"));
        if (removeIndex >= 0) {
            this.messages.remove(removeIndex);
            this.messageAdapter.notifyItemRemoved(removeIndex);
        }

    }

    /**
     * Chooses the input state in priority order. One-to-one blocked by the receiver comes first,
     * then ready and allowed, then not allowed, then not yet ready, then deleted user. Example: a
     * group where canSendMessages is false shows the left-group text.
     */
    private void applyInputState() {
        if (!this.isGroupChat && this.isBlockedByReceiver) {
            CommonUtils.hideCurrentKeyboard(this.context);
            this.showBlockedMessage(this.context.getResources().getString(R.string.pm_user_can_not_reply));
        } else if (this.canSendMessages && this.isChatReady && !this.isUserDeleted) {
            this.enableInput();
        } else if (!this.canSendMessages) {
            CommonUtils.hideCurrentKeyboard(this.context);
            this.showBlockedMessage(this.isGroupChat ? this.context.getResources().getString(R.string.pm_left_group_message) : this.context.getResources().getString(R.string.pm_blocked_message));
        } else if (!this.isUserDeleted) {
            this.disableInput();
        } else {
            CommonUtils.hideCurrentKeyboard(this.context);
            this.showBlockedMessage(this.context.getResources().getString(R.string.pm_user_deleted_text));
        }
    }

    /**
     * Reads the chat id cached under "chatId" plus the customer id, which cacheChatId writes. A
     * hit sets chatId and builds cachedChatModel. Errors are printed, and the result is "" when no
     * id is known.
     */
    private String loadChatIdFromCache() {
        try {
            Result<String> cache = this.cacheManager.get("chatId" + this.customerModel.getId(), String.class);
            if (!this.isGroupChat && cache != null && cache.getCachedObject() != null) {
                this.chatId = cache.getCachedObject();
                this.cachedChatModel = new Conversation(this.chatId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.chatId == null ? "" : this.chatId;
    }

    /**
     * Stores the id only for one-to-one chats with a real customer id, skipping empty ids and the
     * literal "null". It also records the id as the user's current room.
     */
    private void cacheChatId() {
        if (!this.isGroupChat && this.chatId != null && !this.chatId.isEmpty() && this.customerModel.getId() != null && !this.customerModel.getId().isEmpty() && !this.customerModel.getId().equals("null")) {
            this.cacheManager.putAsync("chatId" + this.customerModel.getId(), this.chatId, String.class, null);
            this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, this.chatId, String.class, null);
        }

    }

    private void cacheChatModel() {
        this.cacheManager.putAsync("chatId" + this.chatId, this.chatModel, Conversation.class, null);
    }

    /**
     * Wraps the adapter's list in a ChatMessage container and stores it under chat id plus user
     * id. loadCachedMessages reads the same key.
     */
    private void cacheMessageList() {
        ChatMessage chatMessage = new ChatMessage(this.messageAdapter.getMessages());
        this.cacheManager.putAsync(this.chatId + this.currentUserId, chatMessage, ChatMessage.class, null);
    }

    /**
     * Reads the cached list in the background. It only replaces the screen when the cache holds
     * more than one row and the server history has not arrived yet. The first cached row is
     * dropped for a new placeholder. Example: 21 cached rows become the placeholder plus 20
     * messages.
     */
    private void loadCachedMessages() {
        try {
            this.cacheManager.getAsync(this.chatId + this.currentUserId, ChatMessage.class, new CacheCallback<ChatMessage>() {
                @Override
                public void onResult(Result<ChatMessage> result) {
                    if (result.getCachedObject() != null && result.getCachedObject().getMessages() != null && result.getCachedObject().getMessages().size() != 0) {
                        List<ChatMessage> cachedMessages = result.getCachedObject().getMessages();
                        if (cachedMessages.size() > 1 && !ConversationActivity.this.isHistoryLoaded) {
                            ConversationActivity.this.setShimmerVisible(false);
                            ConversationActivity.this.pbUpdate.bringToFront();
                            ConversationActivity.this.pbUpdate.setVisibility(View.VISIBLE);
                            ConversationActivity.this.messages.clear();
                            ConversationActivity.this.messages.add(new ChatMessage(false));
                            ConversationActivity.this.messages.addAll(cachedMessages.subList(1, cachedMessages.size()));
                            ConversationActivity.this.removeTypingIndicator();
                            // force removes a cached unread marker without clearing
                            // hasUnreadMarker or writing the cache again.
                            ConversationActivity.this.removeUnreadMarker(true);
                            ConversationActivity.hasLoadedMessages = true;
                            ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                            ConversationActivity.this.messageRecyclerView.scrollToPosition(ConversationActivity.this.messages.size() - 1);
                            ConversationActivity.this.isMessagesLoaded = true;
                            // Unsent messages are gathered only from a restored cache, so the
                            // presenter can retry them.
                            ConversationActivity.this.gatherFailedMessages();
                        }

                        ConversationActivity.this.setHeaderClickable(!ConversationActivity.this.isUserDeleted);
                        ConversationActivity.this.invalidateOptionsMenu();
                        ConversationActivity.this.refreshChatOnUiThread();
                        // A cache holding only the placeholder means there is nothing to show yet,
                        // so the shimmer is turned back on until the server answers.
                        if (cachedMessages.size() <= 1 && !ConversationActivity.this.isHistoryLoaded) {
                            ConversationActivity.this.setShimmerVisible(true);
                        }
                    }

                }

                @Override
                public void onError(Exception e) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects pending and failed messages. Each is marked failed unless its id is still in
     * Constants.RUNNING_API_REQUEST. Example: a pending message whose request is still running
     * stays not failed but is still added to unsentMessages.
     */
    private void gatherFailedMessages() {
        List<ChatMessage> chatMessages = this.messageAdapter.getMessages();
        if (chatMessages != null && chatMessages.size() > 1) {
            try {
                Iterator<ChatMessage> iterator = chatMessages.iterator();

                while (iterator.hasNext()) {
                    ChatMessage chatMessage = iterator.next();
                    if (chatMessage.getStatus() != null && (chatMessage.getStatus().equals("pending") || chatMessage.getStatus().equals("failed"))) {
                        chatMessage.setFailed(Constants.RUNNING_API_REQUEST.isEmpty() || !Constants.RUNNING_API_REQUEST.containsKey(chatMessage.getId()));
                        this.unsentMessages.add(chatMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A one-to-one chat known only by its cached id and customer fetches the full room when
     * chatModel is missing. Messages are then always requested.
     */
    private void loadChat() {
        if (this.cachedChatModel != null && this.chatId != null && !this.chatId.isEmpty() && this.customerModel != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!ConversationActivity.this.isMessagesLoaded) {
                        ConversationActivity.this.setShimmerVisible(true);
                    }

                }
            });
            if (this.chatModel == null) {
                this.presenter.loadChatRoomForUser(this.destinationId);
            }
        }

        this.loadMessages();
    }

    /**
     * Shows the shimmer unless messages are already on screen, then asks the presenter for
     * messages, passing the current title text.
     */
    private void loadMessages() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ConversationActivity.this.isMessagesLoaded) {
                    ConversationActivity.this.setShimmerVisible(true);
                }

            }
        });
        String query = this.tvTitle.getText() != null ? this.tvTitle.getText().toString() : null;
        this.presenter.loadMessages(query);
    }

    private void loadOlderMessages() {
        // Marks the placeholder row as loading and scrolls to it before asking for the next page.
        this.highlightFirstMessage();
        // The count passed excludes the placeholder row, and the unread marker and typing rows
        // when shown: all three have a negative list index. With the placeholder, the marker and
        // 30 messages, the presenter receives 30.
        int count = 0;
        for (ChatMessage message : this.messages) {
            count += message.getListIndex() >= 0 ? 1 : 0;
        }
        this.presenter.loadMoreMessages(count);
    }

    /**
     * Posted so the change runs after the current scroll pass. The first row is the placeholder,
     * so the spinner appears at the top of the list.
     */
    private void highlightFirstMessage() {
        if (this.messageAdapter.getMessages() != null) {
            this.messageRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    ConversationActivity.this.messageAdapter.getMessages().get(0).setLoading(true);
                    ConversationActivity.this.messageAdapter.notifyItemChanged(0);
                    ConversationActivity.this.messageRecyclerView.smoothScrollToPosition(0);
                }
            });
        }

    }

    /**
     * Clears isLoadingMore so the next time the top is reached, another page can be requested, and
     * turns off the placeholder's spinner.
     */
    private void resetFirstItemHighlight() {
        this.isLoadingMore = false;
        if (this.messageAdapter.getMessages() != null) {
            this.messageAdapter.getMessages().get(0).setLoading(false);
            this.messageAdapter.notifyItemChanged(0);
        }

    }

    /**
     * Both helpers post to the main thread and also stop the shimmer and the update bar, so the
     * list, skeleton and empty message never show at the same time.
     */
    private void showEmptyView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.setShimmerVisible(false);
                ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
                ConversationActivity.this.errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideEmptyView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.errorView.setVisibility(View.GONE);
                ConversationActivity.this.setShimmerVisible(false);
                ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
            }
        });
    }

    private void pauseAudioPlayback() {
        // playingPosition holds the position of the playing audio message, and 0 means none.
        // Position 0 is the placeholder row, so it can never hold audio.
        if (!this.isFinishing() && this.messageAdapter.getMediaPlayers().size() != 0 && MessageListAdapter.playingPosition != 0
                && this.messageAdapter.getMediaPlayers().containsKey(MessageListAdapter.playingPosition)) {
            int position = MessageListAdapter.playingPosition;
            // The playing position can outlive list changes, so it is checked against the current
            // size before reading the message.
            if (position < this.messages.size()) {
                MediaPlayer player = this.messageAdapter.getMediaPlayers().get(position);
                ChatMessage message = this.messages.get(position);
                if (player != null && message.isAudioMessage() && message.isPlaying() && player.isPlaying()) {
                    player.pause();
                    message.setPlaying(false);
                    this.messageAdapter.notifyItemChanged(position);
                    MessageListAdapter.playingPosition = 0;
                }
            }
        }

    }

    /**
     * Keeps the input row visible but disabled, and hides the call buttons. Used while the chat is
     * still loading, as opposed to showBlockedMessage, which replaces the row.
     */
    private void disableInput() {
        this.sendMessageBlock.setVisibility(View.VISIBLE);
        this.tvError.setVisibility(View.GONE);
        this.etMessage.setEnabled(false);
        this.callOptionsView.setVisibility(View.GONE);
        this.ibAttachmentOption.setClickable(false);
        this.ibSendMessage.setClickable(false);
        this.etMessage.setHint(this.context.getResources().getString(R.string.pm_type_message));
        this.newMessageLayoutParams.addRule(RelativeLayout.ABOVE, this.sendMessageBlock.getId());
    }

    /**
     * Adds 10 dp of bottom padding to the list and enables the input. Call buttons are shown only
     * for one-to-one chats.
     */
    private void enableInput() {
        this.tvError.setVisibility(View.GONE);
        this.messageRecyclerView.setPadding(0, 0, 0, this.context.getResources().getDimensionPixelSize(R.dimen.dimen_10dp));
        this.sendMessageBlock.setVisibility(View.VISIBLE);
        this.etMessage.setEnabled(true);
        if (!this.isGroupChat) {
            this.callOptionsView.setVisibility(View.VISIBLE);
        }

        this.ibAttachmentOption.setClickable(true);
        this.ibSendMessage.setClickable(true);
        this.etMessage.setHint(this.context.getResources().getString(R.string.pm_type_message));
        this.newMessageLayoutParams.addRule(RelativeLayout.ABOVE, this.sendMessageBlock.getId());
    }

    private void hideMemberSuggestions() {
        this.memberSuggestionDivider.setVisibility(View.GONE);
        this.memberSuggestionRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds both member collections, skipping inactive members and those without a real
     * customer id (empty or "null"). Each member other than senderId is registered with the
     * presenter and becomes mentionable.
     */
    private void updateChatMembers(HashMap<String, ChatMember> members) {
        this.chatMembers.clear();
        this.mentionableMembers.clear();
        for (Map.Entry<String, ChatMember> entry : members.entrySet()) {
            String memberId = entry.getKey();
            ChatMember member = entry.getValue();
            CustomerModel model = member.getCustomer();
            if (member.isActive() && model != null && model.getId() != null && !model.getId().isEmpty()
                    && !model.getId().equals("null")) {
                this.chatMembers.put(memberId, member.getCustomer().getDisplayName());
                if (!memberId.equals(this.senderId)) {
                    this.presenter.addChatMember(memberId);
                    this.mentionableMembers.add(model);
                }
            }
        }
    }

    /**
     * Swipe-to-reveal for timestamps. The bubble and name move by x, and the time label moves by
     * 0.65·x − 100 px. Example: x = −200 puts the time at −230. Rows without a time view, such as
     * the placeholder, are skipped.
     */
    private void translateVisibleTimes(boolean display, float x) {
        int first = this.layoutManager.findFirstVisibleItemPosition();
        int last = this.layoutManager.findLastVisibleItemPosition();

        for (int i = first; i <= last && i < this.messages.size(); ++i) {
            RecyclerView.ViewHolder holder = this.messageRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                View time = holder.itemView.findViewById(R.id.time);
                if (time != null) {
                    holder.itemView.findViewById(R.id.messageLayout).setTranslationX(x);
                    View userName = holder.itemView.findViewById(R.id.user_name);
                    if (userName != null) {
                        userName.setTranslationX(x);
                    }

                    time.setTranslationX((float) (x * 0.65 - 100.0));
                    time.setVisibility(display ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    /**
     * Works on a copy of mentionableMembers, so a rebuild during filtering does not disturb the
     * loop. With two query words, each must prefix the matching word of the name. Otherwise the
     * whole name must start with the first word. Example: "jo sm" matches "John Smith", and "jo"
     * matches both "John Smith" and "Joanna".
     */
    private List<CustomerModel> filterMentionableMembers(QueryToken queryToken) {
        String queryText = queryToken.getKeywords().toLowerCase();
        String[] split = queryText.split(" ");
        List<CustomerModel> membersToMention = new ArrayList<>();
        List<Object> clonedArrayList = new ArrayList<>();
        clonedArrayList.addAll(mentionableMembers);
        if (clonedArrayList.size() > 0) {
            for (Object object : clonedArrayList) {
                if (object instanceof CustomerModel) {
                    CustomerModel model = (CustomerModel) object;
                    String name = model.getDisplayName().trim().toLowerCase();
                    String[] splitName = name.split(" ");
                    boolean isValid = false;

                    if (split.length == 2) {
                        if (splitName.length > 1 && splitName[0].toLowerCase().startsWith(split[0].toLowerCase()) && splitName[1].toLowerCase().startsWith(split[1].toLowerCase())) {
                            isValid = true;
                        }
                    } else if (name.startsWith(split[0].toLowerCase())) {
                        isValid = true;
                    }

                    if (isValid) {
                        membersToMention.add(model);
                    }
                }
            }
        }

        return membersToMention;
    }

    /**
     * Moves both the list and the new-message button above the given view, for example the search
     * divider in search mode or the input block otherwise.
     */
    private void applyNewMessageLayoutRule(int id) {
        this.swipeRefreshLayoutParams.addRule(RelativeLayout.ABOVE, id);
        this.newMessageLayoutParams.addRule(RelativeLayout.ABOVE, id);
    }

    private void updateOnlineStatus(CustomerModel model) {
        if (model != null) {
            this.isCustomerOnline = model.isOnline();
            this.lastSeen = model.getLastSeen();
        }

    }

    /**
     * The spinner and pull-to-refresh are enabled together and turned off together. The change is
     * posted because SwipeRefreshLayout may not have been laid out yet.
     */
    private void updateRefreshState(boolean isRefreshing, boolean isErrorVisibility) {
        this.tvRetry.setVisibility(isErrorVisibility ? View.VISIBLE : View.GONE);
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.swipeRefreshLayout.setRefreshing(isRefreshing);
                ConversationActivity.this.swipeRefreshLayout.setEnabled(isRefreshing);
            }
        });
    }

    /**
     * The tag records what failed. retryLoadingData reads it to decide whether to reload the room
     * or the messages.
     */
    private void showRetryButton(String tag) {
        this.tvRetry.setBackgroundResource(R.color.pm_black_translucent);
        this.tvRetry.setText(this.context.getResources().getString(R.string.pm_tap_retry));
        this.tvRetry.bringToFront();
        this.tvRetry.setClickable(true);
        this.tvRetry.setTag(tag);
        this.updateRefreshState(false, true);
    }

    /**
     * Falls back to coloured initials when there is no URL, when the URL is the literal "null", or
     * when the other user has blocked the current user.
     */
    private void loadProfileImage(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && !this.isBlockedByReceiver) {
            this.ivProfile.clearInitials();
            this.imageLoader.loadUrlImageWithPlaceholder(imageUrl, this.defaultImageRes, this.ivProfile);
        } else {
            this.ivProfile.setInitials(this.tvTitle.getText().toString(), this.profileColor);
        }
    }

    /**
     * Typing closes an open recorder and switches the button to send. Clearing the text switches
     * it back to the mic.
     */
    private void toggleSendRecordButton(boolean isWriting) {
        @DrawableRes int resId;
        String tag;

        if (isWriting) {
            resId = R.drawable.pm_ic_send_black_24dp;
            if (this.audioRecordPopup.isShowing()) {
                this.audioRecordPopup.dismiss();
            }
            tag = "type_message";
        } else {
            resId = R.drawable.pm_ic_mic;
            tag = "type_recorder";
        }
        this.ibSendMessage.setTag(tag);
        this.ibSendMessage.setImageResource(resId);
    }

    /**
     * Replaces the input row with an error banner. The list gets 70 dp of bottom padding, and the
     * new-message button is anchored above the banner. Search, suggestions and call buttons are
     * hidden.
     */
    private void showBlockedMessage(String message) {
        this.sendMessageBlock.setVisibility(View.GONE);
        this.messageRecyclerView.setPadding(0, 0, 0, this.context.getResources().getDimensionPixelSize(R.dimen.dimen_70dp));
        this.tvError.setVisibility(View.VISIBLE);
        this.tvError.setText(message);
        this.etMessage.setVisibility(View.VISIBLE);
        this.etMessage.setEnabled(false);
        this.newMessageLayoutParams.addRule(RelativeLayout.ABOVE, this.tvError.getId());
        this.swipeRefreshLayoutParams.addRule(RelativeLayout.ABOVE, this.sendMessageBlock.getId());
        this.etSearch.setVisibility(View.GONE);
        this.gifStickerRecyclerView.setVisibility(View.GONE);
        this.gifStickerSuggestionDivider.setVisibility(View.GONE);
        this.callOptionsView.setVisibility(View.GONE);
    }

    /**
     * The arrow hint is shown only when the header is clickable, and not for a group the user has
     * left, since onClick ignores header taps there.
     */
    private void setHeaderClickable(boolean status) {
        this.headerView.setClickable(status);
        if (!status || this.isGroupChat && !this.canSendMessages) {
            this.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            Drawable arrow = ContextCompat.getDrawable(this.context, R.drawable.pm_side_arrow);
            arrow.mutate();
            arrow.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP));
            this.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
        }

    }

    /**
     * Does nothing without a network. The tag "one_to_one_chat_laoding_failed" reloads the room
     * for the destination user. The tag "message_laoding_failed", or no tag, reloads messages, and
     * first reloads the room when opened from a push notification with no model yet.
     */
    private void retryLoadingData(boolean isRetrying) {
        if (CommonUtils.isNetworkAvailable(this.context)) {
            this.tvRetry.setClickable(false);
            this.updateRefreshState(true, isRetrying);
            if (this.tvRetry.getTag() != null && !this.tvRetry.getTag().equals("message_laoding_failed")) {
                this.presenter.loadChatRoomForUser(this.destinationId);
            } else {
                if (this.isRedirectedFromPush && this.chatModel == null) {
                    this.presenter.loadChatRoom();
                }
                this.loadChat();
            }
        }

    }

    private void setShimmerVisible(boolean show) {
        if (show) {
            this.shimmerViewContainer.setVisibility(View.VISIBLE);
            this.shimmerViewContainer.startShimmer();
        } else {
            this.shimmerViewContainer.setVisibility(View.GONE);
            this.shimmerViewContainer.stopShimmer();
        }

    }

    /**
     * isShown true centres the title and hides the subtitle. false drops the centering and shows
     * the subtitle.
     */
    private void centerTitle(boolean isShown) {
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.tvTitle.getLayoutParams();
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, isShown ? RelativeLayout.TRUE : 0);
        this.tvTitle.setLayoutParams(titleParams);
        this.tvSubTitle.setVisibility(isShown ? View.GONE : View.VISIBLE);
    }

    /**
     * For a one-to-one chat the user can post in, shows online or last seen. The online text has
     * its first letter lowercased, so "Online" becomes "online". Groups show the plural member
     * count. Any other case blanks the subtitle and centres the title.
     */
    private void updateSubtitle(boolean isBlocked) {
        this.centerTitle(isBlocked);
        this.applyInputState();
        if (!this.isGroupChat && this.canSendMessages && !this.isBlockedByReceiver) {
            if (this.isCustomerOnline) {
                String status = this.context.getResources().getString(R.string.pm_online);
                status = Character.toLowerCase(status.charAt(0)) + status.substring(1);
                this.tvSubTitle.setText(status);
                return;
            }

            if (this.lastSeen != null) {
                this.tvSubTitle.setText(this.lastSeen);
                return;
            }
        } else if (this.isGroupChat && this.canSendMessages) {
            this.tvSubTitle.setText(this.context.getResources().getQuantityString(R.plurals.pm_members_count, this.chatMembers.size(), this.chatMembers.size()));
            return;
        }

        this.tvSubTitle.setText("");
        this.centerTitle(true);
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return this.memberSuggestionRecyclerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public List<String> onQueryReceived(@NonNull QueryToken queryToken) {
        List<String> buckets = Collections.singletonList("member-tag");
        List<CustomerModel> result = filterMentionableMembers(queryToken);
        onReceiveSuggestionsResult(new MentionResult(queryToken, result), "member-tag");
        return buckets;
    }

    @Override
    public void onConnecting() {
        try {
            this.presenter.reconnect();
            if (!this.isFinishing() && this.tvRetry.getVisibility() == View.VISIBLE) {
                this.tvRetry.setText(this.context.getResources().getString(R.string.pm_connecting) + "...");
                this.tvRetry.setBackgroundResource(R.color.pm_connected);
                this.retryLoadingData(true);
                if (this.messages.size() <= 1) {
                    this.setShimmerVisible(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setScrollPosition(int position) {
        this.savedScrollPosition = position;
    }

    @Override
    public void notifyMessageChanged(int position, ChatMessage message) {
        this.messageRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.messageAdapter.notifyItemChanged(position);
                ConversationActivity.this.cacheMessageList();
            }
        });
    }

    @Override
    public void onMediaSelected(Media media) {
        String messageType = media.getIsSticker() ? "sticker" : "gif";
        this.presenter.sendMessage(null, messageType, media, null, null);
    }

    @Override
    public void setCustomer(CustomerModel customer) {
        this.customerModel = customer;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.updateOnlineStatus(ConversationActivity.this.customerModel);
                ConversationActivity.this.profileImageUrl = ConversationActivity.this.customerModel.getProfileImageUrl();
                ConversationActivity.this.chatTitle = ConversationActivity.this.customerModel.getDisplayName();
                ConversationActivity.this.updateHeader();
                ConversationActivity.this.loadProfileImage(ConversationActivity.this.profileImageUrl);
                ConversationActivity.this.updateSubtitle(false);
            }
        });
    }

    @Override
    public void setChat(Conversation conversation) {
        this.chatModel = conversation;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.bindChatModel();
            }
        });
    }

    @Override
    public void onChatRoomCreated(ChatMessage data) {
        if (this.chatId == null || this.chatId.isEmpty()) {
            this.chatId = data.getChatId();
            this.presenter.setChatId(this.chatId);
            this.cacheChatId();
            this.cachedChatModel = new Conversation(this.chatId);
            this.invalidateOptionsMenu();
            this.presenter.joinChatRoom(this.chatId);
            this.presenter.loadChatRoom();
        }

    }

    /**
     * Gives the adapter the new matches and swaps it in with recycling. The list is shown only
     * when at least one match exists.
     */
    public void onReceiveSuggestionsResult(@NonNull MentionResult mentionResult, @NonNull String bucket) {
        List suggestions = mentionResult.getSuggestions();
        this.mentionAdapter.setItems(mentionResult.getSuggestions());
        this.memberSuggestionRecyclerView.swapAdapter(this.mentionAdapter, true);
        displaySuggestions(suggestions != null && suggestions.size() > 0);
    }

    @Override
    public void showError(String errorMessage) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
                ConversationActivity.this.setShimmerVisible(false);
                ConversationActivity.this.showRetryButton("message_laoding_failed");
                ConversationActivity.this.hasMoreMessages = false;
            }
        });
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        this.presenter.onMessageArrived(topic, message);
    }

    @Override
    public void onMessagesLoaded(List<ChatMessage> loadedMessages) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.removeTypingIndicator();
                ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                ConversationActivity.this.layoutManager.scrollToPositionWithOffset(ConversationActivity.this.savedScrollPosition, 1);
                ConversationActivity.this.hideEmptyView();
                ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
                ConversationActivity.this.setShimmerVisible(false);
                if (ConversationActivity.this.progressDialog.isShowing()) {
                    ConversationActivity.this.progressDialog.dismiss();
                }

                ConversationActivity.this.isHistoryLoaded = true;
                ConversationActivity.this.setHeaderClickable(!ConversationActivity.this.isUserDeleted);
                ConversationActivity.this.invalidateOptionsMenu();
                ConversationActivity.this.refreshChatOnUiThread();
                ConversationActivity.this.updateRefreshState(false, false);
                ConversationActivity.this.cacheMessageList();
                ConversationActivity.this.scheduleFloatingDateHide();
            }
        });
    }

    @Override
    public void onBlockStatusLoaded(JSONObject responsePayload) {
        if (responsePayload != null && responsePayload.length() > 0) {
            this.canSendMessages = !responsePayload.optBoolean("loginUserBlockedRecipient");
            this.isBlockedByReceiver = responsePayload.optBoolean("recipientblockedLoginUser");
        }

        this.refreshChatOnUiThread();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.showEmptyView();
            }
        });
    }

    @Override
    public void setHasMoreMessages(boolean hasMore) {
        this.hasMoreMessages = hasMore;
    }

    @Override
    public void onBlockStatusChanged(boolean isReceiverStatus, boolean isBlocked) {
        if (isReceiverStatus) {
            this.isBlockedByReceiver = isBlocked;
        } else {
            this.canSendMessages = !isBlocked;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.loadProfileImage(ConversationActivity.this.profileImageUrl);
                ConversationActivity.this.updateSubtitle(!ConversationActivity.this.canSendMessages);
            }
        });
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void onConversationCreated(Conversation conversation) {
        this.chatId = conversation.getId();
        this.cacheChatId();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.bindChatModel();
            }
        });
        if (!this.isChatReady) {
            this.loadChat();
        }
    }

    @Override
    public void appendMessage(ChatMessage message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ConversationActivity.this.errorView.getVisibility() == View.VISIBLE) {
                    ConversationActivity.this.hideEmptyView();
                }
                if (isGroupChat && message.getSenderId().equals(currentUserId)) {
                    message.setChatMembers(ConversationActivity.this.chatMembers);
                }
                ConversationActivity.this.messages.add(message);
                ConversationActivity.this.removeUnreadMarker(false);
                ConversationActivity.this.presenter.addOrReplaceMessage(message);

                if (ConversationActivity.this.messages.size() >= 3) {
                    ConversationActivity.this.messageAdapter.notifyItemInserted(ConversationActivity.this.messages.size() - 1);
                } else {
                    ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                }
                // Incoming message while scrolled up: show the new-message badge instead of scrolling.
                if (!message.getSenderId().equals(ConversationActivity.this.senderId) && messageAdapter.getItemCount() >= 4 && layoutManager.findLastVisibleItemPosition() != messageAdapter.getItemCount() - 2) {
                    newMessageCount++;
                    rlNewMessage.setVisibility(View.VISIBLE);
                    blNewMessage.setVisibility(View.VISIBLE);
                    blNewMessage.setText(String.valueOf(newMessageCount));
                } else {
                    newMessageCount = 0;
                    rlNewMessage.setVisibility(View.GONE);
                    messageRecyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
                }

            }
        });
        this.cacheMessageList();
        this.presenter.markMessageAsRead(message);
    }

    @Override
    public void onMediaUploaded(String messageId) {
        this.uploadedMediaIds.add(messageId);
    }

    @Override
    public void onOlderMessagesLoaded(List<ChatMessage> olderMessages) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.resetFirstItemHighlight();
                ConversationActivity.this.messages.addAll(1, olderMessages);
                int msgOffset = olderMessages.size() - ConversationActivity.this.layoutManager.findFirstVisibleItemPosition();
                ConversationActivity.this.messageRecyclerView.scrollToPosition(ConversationActivity.this.messages.size() - msgOffset);
                ConversationActivity.this.layoutManager.scrollToPosition(olderMessages.size());
                ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                ConversationActivity.this.scheduleFloatingDateHide();
                ConversationActivity.this.cacheMessageList();
            }
        });
    }

    @Override
    public void onFeaturesLoaded(JSONObject features) {
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConversationActivity.this.loadAttachmentOptions();
                }
            });
        }
    }

    @Override
    public void onMessagesDeleted(boolean reload) {
        try {
            this.isActionModeClosing = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ConversationActivity.this.actionMode != null) {
                        ConversationActivity.this.actionMode.finish();
                        ConversationActivity.this.actionMode = null;
                        isMultiSelectMode = false;
                        MessageListAdapter.selectedMessages.clear();
                        ConversationActivity.this.isActionModeClosing = false;
                    }
                    if (reload && ConversationActivity.this.messages.size() <= 2) {
                        ConversationActivity.this.loadMessages();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Adds or removes the message and shows the count as the bar's title. An empty selection
     * closes the bar. Copy is shown only for a single text message, and Quote only for a single
     * message while the input is enabled.
     */
    public void toggleSelection(ChatMessage message) {
        if (this.actionMode != null) {
            if (MessageListAdapter.selectedMessages.contains(message)) {
                MessageListAdapter.selectedMessages.remove(message);
            } else {
                MessageListAdapter.selectedMessages.add(message);
            }

            if (MessageListAdapter.selectedMessages.size() > 0) {
                this.actionMode.setTitle("" + MessageListAdapter.selectedMessages.size());
                this.messageAdapter.notifyDataSetChanged();
                this.forwardMenuItem.setVisible(true);
            } else {
                this.forwardMenuItem.setVisible(false);
                this.actionMode.finish();
                this.finishActionMode();
            }

            if (MessageListAdapter.selectedMessages.size() == 1) {
                ChatMessage selectedMessage = MessageListAdapter.selectedMessages.get(0);
                if (selectedMessage != null && selectedMessage.getType() != null) {
                    this.copyMenuItem.setVisible(selectedMessage.getType().equals("text"));
                    this.quoteMenuItem.setVisible(this.etMessage.isEnabled());
                }
            } else {
                this.quoteMenuItem.setVisible(false);
                this.copyMenuItem.setVisible(false);
            }
        }

    }

    @Override
    public void onSendAudio(String audioPath) {
        Logcat.d(ConversationActivity.class, "onSendAudio: " + audioPath);
        if (audioPath != null && !audioPath.isEmpty() && new File(audioPath).exists()) {
            this.presenter.sendAudio(audioPath);
        }
    }

    /**
     * Finds the marker by its fixed id and removes it. With force false, the flag is also cleared
     * and the list cached again. With force true, the row is removed regardless of the flag, as
     * when restoring from cache.
     */
    public void removeUnreadMarker(boolean force) {
        if (this.hasUnreadMarker || force) {
            int index = this.messages.indexOf(new ChatMessage("unread_message_id"));
            if (index >= 0) {
                this.messages.remove(index);
                this.messageAdapter.notifyItemRemoved(index);
                if (!force) {
                    this.hasUnreadMarker = false;
                    this.cacheMessageList();
                }
            }
        }
    }

    @Override
    public boolean isActivityFinishing() {
        return this.isFinishing();
    }

    @Override
    public void displaySuggestions(boolean show) {
        if (show) {
            this.memberSuggestionDivider.setVisibility(View.VISIBLE);
            this.memberSuggestionRecyclerView.setVisibility(View.VISIBLE);
        } else {
            this.hideMemberSuggestions();
        }

    }

    @Override
    public boolean hasLoadedHistory() {
        return this.isHistoryLoaded;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Close the attachment sheet when touching outside of it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.bottomSheetBehavior != null && this.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                Rect rect = new Rect();
                this.persistentBottomSheet.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
        // Close the recorder when the toolbar is touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.audioRecordPopup != null && this.audioRecordPopup.isShowing()) {
                Rect rect = new Rect();
                this.toolbar.getGlobalVisibleRect(rect);
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    this.audioRecordPopup.dismiss();
                }
            }
        }
        // Both checks only close overlays, and the touch is always passed on to normal dispatch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public MessengerManager getMessengerManager() {
        return this.connectionManager;
    }

    @Override
    public Conversation getChat() {
        return this.chatModel;
    }

    @Override
    public CustomerModel getCustomer() {
        return this.customerModel;
    }

    /**
     * Returns the title text currently on screen, which may be the deleted-user fallback set by
     * updateHeader.
     */
    @Override
    public String getChatTitle() {
        return this.tvTitle.getText() != null ? this.tvTitle.getText().toString() : null;
    }

    @Override
    public ChatMessage getQuotedMessage() {
        return this.quotedMessage;
    }

    @Override
    public Map<String, String> getChatMembers() {
        return this.chatMembers;
    }

    @Override
    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    @Override
    public List<ChatMessage> getUnsentMessages() {
        return this.unsentMessages;
    }

    @Override
    public void showUnreadMarker() {
        this.hasUnreadMarker = true;
    }

    @Override
    public void refreshConversation() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.bindChatModel();
            }
        });
    }

    @Override
    public void updateTypingStatus() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.updateTypingIndicator();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.selectedPaths != null) {
                        this.selectedPaths.clear();
                    }

                    this.selectedPaths = data.getStringArrayListExtra("select_result");
                    ArrayList<String> videoPathList = data.getStringArrayListExtra("video_result");
                    Logcat.d(ConversationActivity.class, "mSelectPath: " + this.selectedPaths);
                    Logcat.d(ConversationActivity.class, "videoPathList: " + videoPathList);
                    if (this.selectedPaths != null && !this.selectedPaths.isEmpty()) {
                        for (String imagePath : this.selectedPaths) {
                            if (imagePath != null && !imagePath.isEmpty()) {
                                String fileName = this.presenter.generateFileName(imagePath);
                                ImageTranscoder transcoder = new ImageTranscoder(this);
                                // Each image is resized off the main thread on the io scheduler
                                // under a name from the presenter, and uploaded when transcoding
                                // finishes. Errors are only printed.
                                transcoder.setFileName(fileName).prepareOutputPath().transcodeAsync(new File(imagePath)).subscribeOn(Schedulers.io()).subscribe(new Consumer<SpectrumResult>() {
                                    @Override
                                    public void accept(SpectrumResult spectrumResult) {
                                        if (spectrumResult != null && !uploadedMediaIds.contains(transcoder.getFileName())) {
                                            presenter.uploadImage(transcoder.getFileName(), transcoder.getOutputPath());
                                            // Integer division by 1024 gives whole kilobytes. For
                                            // example, 250,000 bytes are logged as 244 KB.
                                            long fileSizeInKB = spectrumResult.getTotalBytesWritten() / 1024L;
                                            Logcat.d(ConversationActivity.class, "Spectrum Image Size: " + fileSizeInKB + " KB");
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });
                            }
                        }
                    }
                    if (videoPathList != null && !videoPathList.isEmpty()) {
                        for (String videoPath : videoPathList) {
                            if (videoPath != null && !videoPath.isEmpty()) {
                                // Videos are sent as picked, with no transcoding.
                                this.presenter.sendVideo(videoPath);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String audioPath = data.getStringExtra("audio_result");
                    if (audioPath != null) {
                        this.presenter.sendAudio(audioPath);
                    }
                }
                break;
            case 15:
                // Group details closes this chat by returning result code 15, for example after
                // the user leaves or deletes the group.
                if (resultCode == 15) {
                    this.finish();
                }
                break;
            case 19:
                // The resultCode is not checked here. A place in the data is enough to send it as
                // a location message.
                if (data != null) {
                    Place place = data.getParcelableExtra("place_model");
                    if (place != null) {
                        this.presenter.sendMessage(null, "location", null, place, null);
                        Logcat.d(ConversationActivity.class, "Place: " + place);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isMultiSelectMode = false;

        if (this.connectionManager != null) {
            this.connectionManager.removeMessageListener(this);
            this.connectionManager.removeConnectionListener(this);
            this.presenter.leaveChatRoom(this.chatId);
        }
        CommonUtils.hideCurrentKeyboard(this.context);
        this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, "", String.class, null);
        MessageListAdapter.selectedMessages.clear();
        // The handler map is static on the adapter, so its callbacks can outlive this screen
        // unless they are removed here.
        Map<Handler, Runnable> handlerCallbacks = MessageListAdapter.handlerCallbacks;
        if (handlerCallbacks != null && handlerCallbacks.size() != 0) {
            for (Handler handler : MessageListAdapter.handlerCallbacks.keySet()) {
                handler.removeCallbacks(MessageListAdapter.handlerCallbacks.get(handler));
            }
        }

        // Stop and release any audio players held by the adapter.
        if (this.messageAdapter.getMediaPlayers().size() > 0) {
            for (Map.Entry<Integer, MediaPlayer> entry : this.messageAdapter.getMediaPlayers().entrySet()) {
                int audioPos = entry.getKey();
                // Players keyed by positions no longer in the list are left alone. The rest are
                // paused if playing and then released.
                if (audioPos >= 0 && audioPos < this.messages.size()) {
                    ChatMessage message = this.messages.get(audioPos);
                    MediaPlayer player = entry.getValue();
                    if (player != null) {
                        if (message.isAudioMessage() && message.isPlaying() && player.isPlaying()) {
                            player.pause();
                        }

                        player.release();
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            if (view.getTag().equals("type_message")) {
                if (this.etMessage.getText() != null && !this.etMessage.getText().toString().trim().isEmpty()) {
                    List<MentionItem> mentionItems = this.etMessage.getMentionsText().getMentionSpans();
                    // Mention spans are sent only for group chats. One-to-one messages pass null.
                    this.presenter.sendMessage(this.etMessage.getText().toString(), "text", null, null, this.isGroupChat ? mentionItems : null);
                    this.etMessage.setText("");
                }
            } else {
                this.etMessage.requestFocus();
                this.setupAudioRecording();
            }
        } else if (view.getId() == R.id.attachmentButton) {
            this.showAttachmentSheet();
        } else if (view.getId() != R.id.newMessageUi && view.getId() != R.id.typing_indicator) {
            if (view.getId() == R.id.headerView && (!this.isGroupChat || this.canSendMessages)) {
                this.openProfile();
            } else if (view.getId() == R.id.cancelQuote) {
                this.rlQuoteView.setVisibility(View.GONE);
                this.quotedMessage = null;
            }
        } else {
            this.rlNewMessage.setVisibility(View.GONE);
            this.typingIndicator.setVisibility(View.GONE);
            this.messageRecyclerView.scrollToPosition(this.messageAdapter.getItemCount() - 1);
            this.scheduleFloatingDateHide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pm_activity_conversation);
        ButterKnife.bind(this);
        this.context = this;
        this.isGroupChat = this.getIntent().getBooleanExtra("isGroup", false);
        this.initViews();
        this.chatMembers = new HashMap<>();
        this.databaseUtils = MessengerDatabaseUtils.getInstance();
        this.imageLoader = new GlideImageLoader(this.getApplicationContext());
        this.permissionHelper = new PermissionHelper(this.context, true);
        this.currentUserId = this.databaseUtils.getCurrentUserId();
        this.cacheManager = this.databaseUtils.getCacheManagerInstance();
        this.connectionManager = MessengerManager.getInstance(this.context);
        this.connectionManager.addMessageListener(this);
        this.connectionManager.addConnectionListener(this);
        // Handles swipe to reveal times and taps and long presses for multi-select on the message
        // list.
        RecyclerItemTouchListener touchListener = new RecyclerItemTouchListener(this.messageRecyclerView,
                new RecyclerItemTouchListener.Callbacks() {
            @Override
            public void onSwipe(float x) {
                translateVisibleTimes(true, x);
            }

            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && position < ConversationActivity.this.messages.size()) {
                    ChatMessage message = messages.get(position);
                    // Taps select only in multi-select mode. Rows with a negative list index (the
                    // placeholder, unread marker and typing rows) and deleted messages can never
                    // be selected.
                    if (isMultiSelectMode && message.getListIndex() >= 0 && !message.isDeleted()) {
                        toggleSelection(message);
                    }
                }
            }

            @Override
            public boolean isSwipeEnabled() {
                // Swiping is blocked while anything is selected, so it does not clash with
                // selection taps.
                return MessageListAdapter.selectedMessages.isEmpty();
            }

            @Override
            public void onSwipeEnd() {
                translateVisibleTimes(false, 0.0F);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (position >= 0 && position < ConversationActivity.this.messages.size()) {
                    ChatMessage message = messages.get(position);
                    if (message.getListIndex() >= 0 && !message.isDeleted()) {
                        if (!isMultiSelectMode) {
                            // Entering selection mode starts a new shared list, so nothing from an
                            // earlier session remains.
                            MessageListAdapter.selectedMessages = new ArrayList<>();
                            isMultiSelectMode = true;
                            if (actionMode == null) {
                                actionMode = ConversationActivity.this.startSupportActionMode(ConversationActivity.this.actionModeCallback);
                            }
                        }
                        toggleSelection(message);
                    }
                }
            }
        });
        this.messageRecyclerView.addOnItemTouchListener(touchListener);
        this.presenter = new ConversationPresenterImpl(this);
        this.chatId = "";

        if (this.getIntent().hasExtra("chatId")) {
            this.chatId = this.getIntent().getStringExtra("chatId");
        }

        this.presenter.setGroupChat(this.isGroupChat);
        this.defaultImageRes = this.isGroupChat ? R.drawable.pm_group_default_image : R.drawable.pm_person_image_empty;
        this.chatModel = this.getIntent().getParcelableExtra("customer_chat_model");
        this.customerModel = this.getIntent().getParcelableExtra("customer_model");
        this.profileColor = this.getIntent().getIntExtra("profile_color", 0);
        // Color.argb with alpha 255 gives an opaque colour, for example argb(255, 30, 144, 200).
        if (this.profileColor == 0) {
            Random rnd = new Random();
            this.profileColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        }

        // Features are fetched when a refresh is flagged or no modules were ever stored. The flag
        // is cleared at once, so the fetch is not repeated on the next open.
        if (UserPrefs.isFeatureRefreshPending(this.context) || UserPrefs.getEnabledModules(this.context) == null) {
            this.presenter.loadFeatures();
            UserPrefs.setFeatureRefreshPending(this.context, false);
        }

        this.isOpenedFromSendMessage = this.getIntent().getBooleanExtra("is_loaded_from_send_message_option", false);
        this.isRedirectedFromPush = this.getIntent().getBooleanExtra("is_redirected_from_push_notification", false);
        this.getIntent().getStringExtra("chat_room_title");

        // A push notification supplies the avatar URL and chat id only, so a Conversation is built
        // from the id for the menu and loadChat.
        if (this.chatId != null && this.isRedirectedFromPush) {
            this.profileImageUrl = this.getIntent().getStringExtra("chat_room_profile");
            this.loadProfileImage(this.profileImageUrl);
            this.cachedChatModel = new Conversation(this.chatId);
        }

        this.senderId = this.getIntent().hasExtra("sender") ? this.getIntent().getStringExtra("sender") : this.databaseUtils.getCurrentUserId();
        this.destinationId = this.getIntent().getStringExtra("destination");
        this.presenter.setDestinationId(this.destinationId);
        this.presenter.setRedirectedFromPush(this.isRedirectedFromPush);
        this.messageAdapter = new MessageListAdapter(this.context, this.senderId, this.isGroupChat, LayoutInflater.from(this), new MessageActionListener() {
            @Override
            public void onPlay(int pos) {
                // Pause every other playing audio message.
                try {
                    // Pauses every other playing audio message so only pos plays. Errors are
                    // printed instead of stopping playback.
                    if (pos < ConversationActivity.this.messages.size() && ConversationActivity.this.messageAdapter.getMediaPlayers().size() != 0) {
                        for (Map.Entry<Integer, MediaPlayer> entry : ConversationActivity.this.messageAdapter.getMediaPlayers().entrySet()) {
                            int seq = entry.getKey();
                            ChatMessage message = ConversationActivity.this.messages.get(seq);
                            MediaPlayer player = entry.getValue();
                            if (player != null && seq != pos && message.isAudioMessage() && message.isPlaying() && player.isPlaying()) {
                                message.setPlaying(false);
                                player.pause();
                                ConversationActivity.this.messageAdapter.notifyItemChanged(seq);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new MessageRetryListener() {
            @Override
            public void onRetry(ChatMessage message) {
                int index = messages.indexOf(message);
                // A failed media message is resent only while its local file still exists.
                // Otherwise a toast is shown and the row is removed.
                if (message.getLocalPath() != null && new File(message.getLocalPath()).exists()) {
                    presenter.resendMessage(index, message);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.pm_file_deleted), Toast.LENGTH_SHORT).show();
                    messages.remove(index);
                    messageAdapter.notifyItemRemoved(index);
                }

            }
        }, new StoragePermissionListener() {
            @Override
            public void onStoragePermissionRequired(int position) {
                // Remembers the row that needs storage access, so a grant of request 3 can refresh
                // it.
                writePermissionPosition = position;
                pendingAction = "write_permission";
                PermissionUtils.requestPermission(ConversationActivity.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
            }
        }, new DownloadListener() {
            @Override
            public void onDownload(int position) {
                // The position is stored twice, as key and value. The scroll listener later clears
                // its highlight once it leaves the screen.
                ConversationActivity.this.visiblePositions.put(position, position);
            }
        }, new QuoteClickListener() {
            @Override
            public void onQuoteClick(String messageId) {
                // An id not found in the loaded list scrolls to position 0, the top of what is
                // loaded.
                if (messageId != null && !messageId.isEmpty()) {
                    scheduleFloatingDateHide();
                    ChatMessage message = new ChatMessage(messageId);
                    int index = messages.indexOf(message);
                    int pos = index < 0 ? 0 : index;
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                }
            }
        });

        this.messages.add(new ChatMessage(false));
        this.messageAdapter.setMessages(this.messages);
        this.messageRecyclerView.setAdapter(this.messageAdapter);
        this.messageAdapter.notifyDataSetChanged();
        this.mentionAdapter = new PersonMentionAdapter(this.context, new ArrayList<CustomerModel>(), new ContactSelectionListener() {
            @Override
            public void onContactSelected(CustomerModel user) {
                // After inserting the mention, an empty adapter is swapped in and the list hidden,
                // so old suggestions do not flash on the next query.
                ConversationActivity.this.etMessage.insertMention(user);
                ConversationActivity.this.memberSuggestionRecyclerView.swapAdapter(new PersonMentionAdapter(ConversationActivity.this.context, new ArrayList<CustomerModel>(), null), true);
                ConversationActivity.this.displaySuggestions(false);
                ConversationActivity.this.etMessage.requestFocus();
            }
        });
        this.memberSuggestionRecyclerView.setAdapter(this.mentionAdapter);
        // A one-to-one chat opened without an id tries the id cached for this customer.
        if (this.customerModel != null && !this.isGroupChat && (this.chatId == null || this.chatId.isEmpty())) {
            this.chatId = this.loadChatIdFromCache();
        }

        this.presenter.setChatId(this.chatId);
        String imagePath = this.getIntent().getStringExtra("group_image_upload");
        this.presenter.setGroupImagePath(imagePath);
        this.bindChatModel();
        Logcat.d(ConversationActivity.class, " chatRoomId: " + this.chatId);
        this.presenter.subscribeToUpdates();

        // With a chat id, the chat is marked as opened, stored as the current room and joined.
        // Cached rows are then shown while fresh messages are requested.
        if (this.chatId != null && !this.chatId.isEmpty()) {
            this.databaseUtils.onConversationClicked(this.chatId);
            this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, this.chatId, String.class, null);
            this.presenter.joinChatRoom(this.chatId);
            this.loadCachedMessages();
            this.loadChat();
        }
        // The scroll, layout and bottom sheet setup runs last, so bottomSheetBehavior is null
        // during the loading calls above.
        this.setupScrollListener();
        this.setupLayoutChangeListener();
        this.setupBottomSheet();
        // Zero animation resources turn off the enter transition.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.pm_menu_default_items, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActivityResumed = false;
        this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, "", String.class, null);
        this.connectionManager.removeMessageListener(this);
        this.connectionManager.removeConnectionListener(this);
        this.presenter.sendTypingStatus("0");
        this.stickerPopup.dismiss();
        this.audioRecordPopup.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        CommonUtils.hideCurrentKeyboard(this.context);
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            case 1:
                if (this.canSendMessages) {
                    this.permissionHelper.performChatAction("block", this.chatModel, this.customerModel);
                } else {
                    this.permissionHelper.performChatAction("unblock", this.chatModel, this.customerModel);
                }
                break;
            case 2:
                this.openProfile();
                break;
            case 3:
                this.permissionHelper.performChatAction("delete_chat", this.chatModel != null ? this.chatModel : this.cachedChatModel, this.customerModel);
                break;
            case 4:
                this.permissionHelper.performChatAction("clear_chat", this.chatModel != null ? this.chatModel : this.cachedChatModel, this.customerModel);
                break;
            case 5:
                this.permissionHelper.performChatAction("mute", this.chatModel != null ? this.chatModel : this.cachedChatModel, this.customerModel);
                break;
            case 6:
                this.permissionHelper.performChatAction("unmute", this.chatModel != null ? this.chatModel : this.cachedChatModel, this.customerModel);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityResumed = false;
        this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, "", String.class, null);
        this.pauseAudioPlayback();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (this.isChatReady) {
            int groupId;
            if (!this.isGroupChat && !this.isUserDeleted) {
                menu.add(0, 1, 0, this.canSendMessages ? this.context.getResources().getString(R.string.pm_block) : this.context.getResources().getString(R.string.pm_unblock));
                menu.add(1, 2, 0, this.context.getResources().getString(R.string.pm_view_profile));
                groupId = 1;
            } else if (!this.isGroupChat || !this.canSendMessages) {
                groupId = 0;
            } else {
                menu.add(1, 2, 0, this.context.getResources().getString(R.string.pm_view_profile));
                groupId = 1;
            }

            if (this.chatId != null && !this.chatId.isEmpty() && (this.chatModel != null || this.cachedChatModel != null)) {
                menu.add(++groupId, 3, 0, this.context.getResources().getString(R.string.pm_delete));
                menu.add(++groupId, 4, 0, this.context.getResources().getString(R.string.pm_clear));
                if (this.chatModel != null && this.canSendMessages && !this.isUserDeleted) {
                    if (this.chatModel.isPinned()) {
                        menu.add(groupId + 1, 6, 0, this.context.getResources().getString(R.string.pm_unmute_conversation));
                    } else {
                        menu.add(groupId + 1, 5, 0, this.context.getResources().getString(R.string.pm_mute_conversation));
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 3:
                if (!granted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        this.permissionHelper.showPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                        return;
                    }
                    break;
                }

                switch (this.pendingAction) {
                    case "image_video":
                        MediaPicker.openImageVideoPicker(this.context, 1, false, 10, false);
                        return;
                    case "audio":
                        MediaPicker.openAudioPicker(this.context);
                        return;
                    case "mic_record_storage":
                        this.setupAudioRecording();
                        return;
                    case "write_permission":
                        // 0 means no row was waiting, so nothing is refreshed.
                        if (this.writePermissionPosition != 0) {
                            this.messageAdapter.notifyItemChanged(this.writePermissionPosition);
                        }
                        return;
                    default:
                        return;
                }
            case 20:
                if (!granted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        this.permissionHelper.showPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
                        return;
                    }
                    break;
                }

                this.launchPlacePicker();
                return;
            case 69:
                if (!granted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        this.permissionHelper.showPermissionRationale(Manifest.permission.RECORD_AUDIO, requestCode);
                        return;
                    }
                    break;
                }
                this.setupAudioRecording();
                return;
            default:
                return;
        }

        SnackbarHelper.showPermissionSettingsSnackbar(this, this.messageRecyclerView, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityResumed = true;
        if (this.bottomSheetBehavior != null && this.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            CommonUtils.hideCurrentKeyboard(this.context);
        }
        this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, this.chatId, String.class, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityResumed = false;
        this.cacheManager.putAsync("current_chat_room_id" + this.currentUserId, "", String.class, null);
        this.pauseAudioPlayback();
        if (this.typingHandler != null) {
            this.typingHandler.removeCallbacks(this.typingStopRunnable);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            this.toggleSendRecordButton(true);
            this.presenter.sendTypingStatus("1");
            lastTypingTime = System.currentTimeMillis();
            this.typingHandler.postDelayed(this.typingStopRunnable, this.typingTimeoutMs);
        } else {
            this.toggleSendRecordButton(false);
            this.presenter.sendTypingStatus("0");
        }
    }

    @OnClick(2131493309)
    public void onVideoCallClick() {
        this.databaseUtils.startVoiceVideoCallActivity("video", this.customerModel);
    }

    @OnClick(2131493316)
    public void onVoiceCallClick() {
        this.databaseUtils.startVoiceVideoCallActivity("voice", this.customerModel);
    }

    @Override
    public void onChatDetailsReady() {
        if (this.isOpenedFromSendMessage) {
            this.presenter.loadUserDetails(this.destinationId);
        } else {
            this.canSendMessages = !this.customerModel.isBlockedBySender();
            this.isBlockedByReceiver = this.customerModel.isBlockedByReceiver();
            this.refreshChatOnUiThread();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConversationActivity.this.updateRefreshState(false, false);
                    ConversationActivity.this.showEmptyView();
                }
            });
        }

    }

    @Override
    public void onChatLoadingFailed() {
        if (this.cachedChatModel == null && (this.chatId == null || this.chatId.isEmpty())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
                    ConversationActivity.this.setShimmerVisible(false);
                    ConversationActivity.this.showRetryButton("one_to_one_chat_laoding_failed");
                }
            });
        }

    }

    @Override
    public void onHistoryLoaded() {
        this.hasMoreMessages = false;
        this.isHistoryLoaded = true;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                ConversationActivity.this.setHeaderClickable(!ConversationActivity.this.isUserDeleted);
                ConversationActivity.this.invalidateOptionsMenu();
                ConversationActivity.this.refreshChatOnUiThread();
                ConversationActivity.this.pbUpdate.setVisibility(View.GONE);
                ConversationActivity.this.setShimmerVisible(false);
                if (ConversationActivity.this.progressDialog.isShowing()) {
                    ConversationActivity.this.progressDialog.dismiss();
                }

                if (ConversationActivity.this.messages.size() == 1) {
                    ConversationActivity.this.showEmptyView();
                } else {
                    ConversationActivity.this.hideEmptyView();
                }

                ConversationActivity.this.updateRefreshState(false, false);
                ConversationActivity.this.cacheMessageList();
            }
        });
    }

    @Override
    public void onLoadMoreFinished() {
        this.resetFirstItemHighlight();
    }

    @Override
    public void onMessageSent() {
        this.quotedMessage = null;
        this.rlQuoteView.setVisibility(View.GONE);
        if (this.chatId != null && !this.chatId.isEmpty()) {
            this.messageAdapter.notifyItemInserted(this.messages.size() - 1);
        } else {
            this.messageAdapter.notifyDataSetChanged();
        }

        this.cacheMessageList();
        this.removeUnreadMarker(false);
        this.messageRecyclerView.scrollToPosition(this.messageAdapter.getItemCount() - 1);
        this.hideEmptyView();
    }

    @Override
    public void onChatCleared() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageListAdapter.selectedMessages.clear();
                ConversationActivity.this.messageAdapter.setMessages(ConversationActivity.this.messages);
                ConversationActivity.this.showEmptyView();
            }
        });
        this.cacheManager.putAsync(this.chatId + this.currentUserId, null, ChatMessage.class, null);
    }

    @Override
    public void showProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ConversationActivity.this.isFinishing() && !ConversationActivity.this.progressDialog.isShowing()) {
                    ConversationActivity.this.progressDialog.show();
                }

            }
        });
    }

    @Override
    public void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ConversationActivity.this.isFinishing() && ConversationActivity.this.progressDialog.isShowing()) {
                    ConversationActivity.this.progressDialog.dismiss();
                }

            }
        });
    }

    @Override
    public void onMessagesRemoved() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.messageAdapter.notifyDataSetChanged();
                if (ConversationActivity.this.progressDialog.isShowing()) {
                    ConversationActivity.this.progressDialog.dismiss();
                }

                ConversationActivity.this.cacheMessageList();
                ConversationActivity.this.scheduleFloatingDateHide();
            }
        });
    }

    @Override
    public void onChatDeleted() {
        MessageListAdapter.selectedMessages.clear();
        this.cacheManager.putAsync(this.chatId + this.currentUserId, null, ChatMessage.class, null);
        this.finish();
    }

    @Override
    public void onSearchClicked() {
        this.etSearch.bringToFront();
        this.etSearch.setText("");
        this.etMessage.setVisibility(View.GONE);
        this.etSearch.setVisibility(View.VISIBLE);
        this.gifStickerSuggestionDivider.setVisibility(View.VISIBLE);
        this.etSearch.requestFocus();
        this.applyNewMessageLayoutRule(this.gifStickerSuggestionDivider.getId());
        this.rlQuoteView.setVisibility(View.GONE);
    }
}
