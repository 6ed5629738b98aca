/*
 * Turns a list of ChatMessage entries into RecyclerView rows for a conversation screen.
 * getItemViewType gives each position a numeric view type. It bases this on the row's hidden,
 * typing-indicator and read flags, on whether the sender is the local user, on whether
 * neighbouring messages share that sender, and on whether the row's formatted timestamp differs
 * from the previous row's. onCreateViewHolder maps each type to a layout and hides or shows a few
 * child views. onBindViewHolder hands the message and listeners to MessageViewHolder, or toggles
 * the loader's progress bar. Download and audio callbacks created during binding write back into
 * the same ChatMessage objects and the shared mPlayers map, then call notifyItemChanged so the row
 * is rebound from the updated model.
 */
package com.elrato.messenger.conversation.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.view.ConversationMessageView;
import com.elrato.messenger.interfaces.AudioPlayListener;
import com.elrato.messenger.interfaces.AudioPreparedListener;
import com.elrato.messenger.interfaces.DownloadListener;
import com.elrato.messenger.interfaces.DownloadProgressListener;
import com.elrato.messenger.interfaces.MessageActionListener;
import com.elrato.messenger.interfaces.MessageRetryListener;
import com.elrato.messenger.interfaces.OnFileDownloadListener;
import com.elrato.messenger.interfaces.StoragePermissionListener;
import com.elrato.messenger.interfaces.QuoteClickListener;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only these three view types are named; the rest are bare ints between 0 and 18 returned by
     * getItemViewType, and every type it can return needs a matching case in onCreateViewHolder.
     */
    private static final int LOADER_VIEW = 10;
    private static final int META_MESSAGE_VIEW = 17;
    private static final int TYPING_INDICATOR_VIEW = 19;
    public final LayoutInflater inflater;
    /**
     * Index 0 is always given LOADER_VIEW without being inspected, so real messages start at index
     * 1.
     */
    public List<ChatMessage> messages = new ArrayList<>();
    /**
     * Id of the local user; messages whose sender id equals it get the own-message types 0, 1 and
     * 11.
     */
    public String senderId;
    /**
     * Read only in onCreateViewHolder, so changing it later affects only rows inflated afterwards,
     * not recycled holders.
     */
    public boolean showSenderNames;
    public MessageActionListener playListener;
    public MessageRetryListener retryListener;
    public StoragePermissionListener storagePermissionListener;
    public DownloadListener gifPlayListener;
    public QuoteClickListener quoteClickListener;
    /**
     * Keyed by message id and filled by the AudioPreparedListener created in onBindViewHolder;
     * this one map is handed to every bound row.
     */
    public Map<Integer, MediaPlayer> mPlayers = new HashMap<>();
    public Context context;
    /**
     * Static, so this list and the two fields below are shared by every adapter instance in the
     * process and outlive any single adapter.
     */
    public static List<ChatMessage> selectedMessages = new ArrayList<>();

    public static int playingPosition = 0;
    public static Map<Handler, Runnable> handlerCallbacks = new HashMap<>();

    public MessageListAdapter(Context context, String senderId,
                              boolean showSenderNames, LayoutInflater inflater,
                              MessageActionListener playListener,
                              MessageRetryListener retryListener,
                              StoragePermissionListener storagePermissionListener,
                              DownloadListener gifPlayListener,
                              QuoteClickListener quoteClickListener) {
        this.senderId = senderId;
        this.showSenderNames = showSenderNames;
        this.inflater = inflater;
        this.playListener = playListener;
        this.retryListener = retryListener;
        this.storagePermissionListener = storagePermissionListener;
        this.gifPlayListener = gifPlayListener;
        this.quoteClickListener = quoteClickListener;
        // Ids come from getItemId, i.e. message timestamps; RecyclerView accepts this call only
        // before observers are registered, so it must stay in the constructor rather than run
        // after the adapter is attached.
        setHasStableIds(true);
        this.context = context;
    }

    public Map<Integer, MediaPlayer> getMediaPlayers() {
        return mPlayers;
    }

    /**
     * Stores the caller's list reference itself, so later edits to that list are seen here but
     * need their own notify call.
     */
    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, the same one the download callbacks in onBindViewHolder index
     * into.
     */
    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {

        // Positions past the end give 0 instead of throwing; otherwise the timestamp is the id,
        // e.g. a message stamped 1500 has id 1500.
        if (messages.size() > position) {
            return messages.get(position).getTimestamp();
        }
        return 0;
    }

    // The last message has no next one, so looking it up throws IndexOutOfBoundsException
    // and the matching catch block picks the view type instead.
    @Override
    public int getItemViewType(int position) {
        // Checked before any message is read, so even a null entry at index 0 gets the loader type
        // here.
        if (position == 0) {
            return LOADER_VIEW;
        }
        // Index 1 has only the loader before it, so no timestamp comparison is made and, loader
        // aside, only odd types are returned.
        if (position == 1) {
            // With exactly two entries, index 1 is the last message, so no next message is looked
            // up: own messages get 1, others 15 when read and 9 when unread.
            if (messages.size() == 2 && messages.get(position) != null && messages.get(position).getSenderId() != null) {
                if (isCurrentMessageHidden(position)) {
                    return META_MESSAGE_VIEW;
                } else if (isTypingIndicator(position)) {
                    return TYPING_INDICATOR_VIEW;
                } else if (isOwnMessage(position)) {
                    return 1;
                } else if (isCurrentMessageRead(position)) {
                    return 15;
                } else {
                    return 9;
                }
            } else if (messages.get(position) == null || messages.get(position).getSenderId() == null) {
                return LOADER_VIEW;
            } else {
                // Any exception other than IndexOutOfBoundsException raised in this block, such as
                // a NullPointerException when the next entry is null, leaves the method, because
                // this branch sits outside the broad catch further down.
                try {
                    if (isCurrentMessageHidden(position)) {
                        return META_MESSAGE_VIEW;
                    } else if (isTypingIndicator(position)) {
                        return TYPING_INDICATOR_VIEW;
                    } else if (isOwnMessage(position)) {
                        return 1;
                    } else if (isSameSenderAsNext(position)) {
                        if (!isCurrentMessageRead(position)) {
                            return 7;
                        } else {
                            return 13;
                        }
                    } else {
                        if (isCurrentMessageRead(position)) {
                            return 15;
                        } else {
                            return 9;
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    if (isCurrentMessageHidden(position)) {
                        return META_MESSAGE_VIEW;
                    } else if (isTypingIndicator(position)) {
                        return TYPING_INDICATOR_VIEW;
                    } else if (isOwnMessage(position)) {
                        return 1;
                    } else if (isSameSenderAsPrevious(position) && !isPreviousMessageHidden(position)) {
                        return 5;
                    } else {
                        if (isCurrentMessageRead(position)) {
                            return 15;
                        } else {
                            return 9;
                        }
                    }
                }
            }
        }
        // From index 2 on, the first three '/'-separated parts of the formatted timestamps of this
        // and the previous message are joined and compared; if they differ, the block below
        // returns only odd types, otherwise the second block picks from a mostly even set.
        try {
            String[] prevTime = CallTimeFormatter.format(messages.get(position - 1).getTimestamp()).split("/");
            String[] currentTime = CallTimeFormatter.format(messages.get(position).getTimestamp()).split("/");
            String senderIdCurrent = messages.get(position).getSenderId();
            String senderIdPrev = messages.get(position - 1).getSenderId();
            if (!(prevTime[0] + prevTime[1] + prevTime[2]).equals(currentTime[0] + currentTime[1] + currentTime[2])) {
                try {
                    // Looked up before any branch so that, for the last message, the failing
                    // lookup sends control straight to the catch below.
                    String senderIdNext = messages.get(position + 1).getSenderId();
                    if (isCurrentMessageHidden(position)) {
                        return META_MESSAGE_VIEW;
                    } else if (isTypingIndicator(position)) {
                        return TYPING_INDICATOR_VIEW;
                    } else if (senderIdCurrent.equals(senderId)) {
                        return 1;
                    } else {
                        // Unlike index 1, a read message here gets 15 whether or not the next
                        // message shares its sender.
                        if (senderIdCurrent.equals(senderIdNext)) {
                            if (!isCurrentMessageRead(position)) {
                                return 7;
                            }
                            return 15;
                        } else {
                            if (!isCurrentMessageRead(position)) {
                                return 9;
                            }
                            return 15;
                        }
                    }
                } catch (IndexOutOfBoundsException exception) {
                    if (isCurrentMessageHidden(position)) {
                        return META_MESSAGE_VIEW;
                    } else if (isTypingIndicator(position)) {
                        return TYPING_INDICATOR_VIEW;
                    } else if (senderIdCurrent.equals(senderId)) {
                        return 1;
                    } else {
                        // Last message continuing the previous sender's run gets 5, which hides
                        // the name; the read flag is not consulted in this case.
                        if (senderIdCurrent.equals(senderIdPrev)) {
                            return 5;
                        } else {
                            if (!isCurrentMessageRead(position)) {
                                return 9;
                            } else {
                                return 15;
                            }
                        }
                    }
                }
            }
            // Same joined timestamp parts as the previous message. Example: in a four-entry list,
            // index 3 sent by the local user after someone else's message fails the next lookup,
            // lands in the catch and returns 11.
            try {
                String senderIdCurrentMsg = messages.get(position).getSenderId();
                String senderIdPrevMsg = messages.get(position - 1).getSenderId();
                String senderIdNextMsg = messages.get(position + 1).getSenderId();
                // Hidden and typing rows here get 16 and 18, whose layouts hide dateTextView,
                // instead of 17 and 19.
                if (isCurrentMessageHidden(position)) {
                    return 16;
                } else if (isTypingIndicator(position)) {
                    return 18;
                } else if (senderIdCurrentMsg.equals(senderId)) {
                    // Own message: 11 (sender layout with its divider shown) when the previous
                    // sender differs or the previous row is hidden, otherwise 0.
                    if (!senderIdCurrentMsg.equals(senderIdPrevMsg) || isPreviousMessageHidden(position)) {
                        return 11;
                    } else {
                        return 0;
                    }
                } else {
                    // Same sender as the previous message: 6 after a hidden row, otherwise 2 when
                    // the next message also matches and 4 when it does not; 2 and 4 inflate the
                    // same setup.
                    if (senderIdCurrentMsg.equals(senderIdPrevMsg)) {
                        if (senderIdCurrentMsg.equals(senderIdNextMsg)) {
                            if (isPreviousMessageHidden(position)) {
                                return 6;
                            } else {
                                return 2;
                            }
                        } else {
                            if (isPreviousMessageHidden(position)) {
                                return 6;
                            } else {
                                return 4;
                            }
                        }
                    } else {
                        // Sender differs from the previous message: read rows get 12 or 14 and
                        // unread rows 6 or 8, depending on whether the next message shares the
                        // sender.
                        if (senderIdCurrentMsg.equals(senderIdNextMsg)) {
                            if (isCurrentMessageRead(position)) {
                                return 12;
                            } else {
                                return 6;
                            }
                        } else {
                            if (isCurrentMessageRead(position)) {
                                return 14;
                            } else {
                                return 8;
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException exception) {
                // Last message, reached when the next lookup fails; the same rules apply without a
                // next message, e.g. another sender's message continuing the previous run returns
                // 4.
                if (isCurrentMessageHidden(position)) {
                    return 16;
                } else if (isTypingIndicator(position)) {
                    return 18;
                } else if (isOwnMessage(position)) {
                    if (!senderId.equals(messages.get(position - 1).getSenderId()) || isPreviousMessageHidden(position)) {
                        return 11;
                    } else {
                        return 0;
                    }
                } else {
                    if (isSameSenderAsPrevious(position) && !isPreviousMessageHidden(position)) {
                        return 4;
                    } else {
                        if (isCurrentMessageRead(position)) {
                            return 14;
                        } else {
                            return 8;
                        }
                    }
                }
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return LOADER_VIEW;
    }

    private boolean isCurrentMessageHidden(int position) {
        return messages.get(position).isHidden();
    }

    private boolean isPreviousMessageHidden(int position) {
        return messages.get(position - 1).isHidden();
    }

    private boolean isTypingIndicator(int position) {
        return messages.get(position).isTypingIndicator();
    }

    private boolean isCurrentMessageRead(int position) {
        return messages.get(position).isRead();
    }

    /**
     * A current message with a null sender id throws NullPointerException here rather than
     * returning false.
     */
    private boolean isOwnMessage(int position) {
        return messages.get(position).getSenderId().equals(senderId);
    }

    /**
     * For the last message the neighbour lookup throws IndexOutOfBoundsException, which
     * getItemViewType catches to switch to its last-message rules.
     */
    private boolean isSameSenderAsNext(int position) {
        return messages.get(position).getSenderId().equals(messages.get(position + 1).getSenderId());
    }

    private boolean isSameSenderAsPrevious(int position) {
        return messages.get(position).getSenderId().equals(messages.get(position - 1).getSenderId());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The size check skips binding when the position lies past the end of messages.
        if (holder instanceof MessageViewHolder && position < messages.size()) {
            // Each bind of a message row registers a new listener on the shared
            // MessengerDatabaseUtils instance; its callback indexes messages by the position it is
            // given, not by the position of this bind.
            MessengerDatabaseUtils.getInstance().setOnFileDownloadListener(new OnFileDownloadListener() {
                @Override
                public void onFileDownloaded(int position, String filePath) {
                    // A null path leaves the message untouched; otherwise the row is marked as
                    // finished downloading and redrawn.
                    if (filePath != null) {
                        if (position < messages.size()) {
                            ChatMessage chatMessage = messages.get(position);
                            chatMessage.setLocalPath(filePath);
                            chatMessage.setDownloadProgress(0);
                            chatMessage.setDownloading(false);
                            notifyItemChanged(position);
                        }
                    }
                }
            });
            ((MessageViewHolder) holder).bind(position, messages.get(position), mPlayers,
                    playListener,
                    retryListener,
                    storagePermissionListener,
                    gifPlayListener, quoteClickListener, new AudioPreparedListener() {
                        @Override
                        public void onAudioPrepared(Integer messageId, MediaPlayer mediaPlayer) {
                            // Stored under the message id, so a later prepare for the same id
                            // replaces the earlier player in mPlayers.
                            mPlayers.put(messageId, mediaPlayer);
                        }
                    }, new AudioPlayListener() {
                        @Override
                        public void startDownload(final int position) {
                            // After the range check the ChatMessage is captured, so progress
                            // updates reach that object even if list positions change later.
                            if (position < messages.size()) {
                                final ChatMessage chatMessage = messages.get(position);
                                // Flag set and row redrawn before the download begins, so the row
                                // can show its downloading state at once.
                                chatMessage.setDownloading(true);
                                notifyItemChanged(position);
                                // Each notify in these callbacks is posted with runOnUiThread, so
                                // a non-null context must be an Activity or the cast throws
                                // ClassCastException; with a null context the model still changes
                                // but no redraw is requested.
                                CommonUtils.downloadImage(context, position, chatMessage, new DownloadProgressListener() {
                                    @Override
                                    public void onDownloadComplete(int position) {
                                        // Clears progress and the downloading flag before
                                        // markDownloaded, then redraws the position the callback
                                        // reports.
                                        chatMessage.setDownloadProgress(0);
                                        chatMessage.setDownloading(false);
                                        chatMessage.markDownloaded();
                                        if (context != null) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyItemChanged(position);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onDownloadProgress(int position, int progress) {
                                        chatMessage.setDownloadProgress(progress);
                                        if (context != null) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyItemChanged(position);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
        } else if (holder instanceof ProgressViewHolder && position < messages.size()) {
            // The loader row's bar spins only while its ChatMessage reports isLoading; otherwise
            // it is set to GONE and takes no space.
            ChatMessage chatMessage = messages.get(position);
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            if (chatMessage.isLoading()) {
                progressViewHolder.progressBar.setVisibility(View.VISIBLE);
                progressViewHolder.progressBar.setIndeterminate(true);
            } else {
                progressViewHolder.progressBar.setVisibility(View.GONE);
                progressViewHolder.progressBar.setIndeterminate(false);
            }
        }
    }

    // Odd view types use the layouts that show the date; even ones (except LOADER_VIEW) continue the same day.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A viewType with no case below leaves messageView null, and RecyclerView.ViewHolder
        // rejects a null item view.
        ConversationMessageView messageView = null;
        switch (viewType) {
            case 0:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_sender_view, parent, false);
                break;
            case 1:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_sender_other_date_view, parent, false);
                break;
            case 2:
            case 4:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_view, parent, false);
                messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                break;
            case 11:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_sender_view, parent, false);
                // Same layout as type 0 but with the divider shown, the own-message type
                // getItemViewType gives when the previous sender differs or the previous row is
                // hidden.
                messageView.findViewById(R.id.sender_message_divider).setVisibility(View.VISIBLE);
                break;
            case 7:
            case 9:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_other_date_view, parent, false);
                // Types 7 and 9 keep the user name only when showSenderNames is set.
                if (!showSenderNames) {
                    messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                }
                break;
            case 12:
            case 14:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_view, parent, false);
                messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                // Read types 12 and 14 hide both name and time; without sender names the divider
                // is shown instead.
                messageView.findViewById(R.id.time).setVisibility(View.GONE);
                if (!showSenderNames) {
                    messageView.findViewById(R.id.receive_message_divider).setVisibility(View.VISIBLE);
                }
                break;
            case 13:
            case 15:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_other_date_view, parent, false);
                messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                messageView.findViewById(R.id.time).setVisibility(View.GONE);
                break;
            case 6:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_view, parent, false);
                // Types 6 and 8 share this setup: the name is hidden and the divider shown only
                // when showSenderNames is off.
                if (!showSenderNames) {
                    messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                    messageView.findViewById(R.id.receive_message_divider).setVisibility(View.VISIBLE);
                }
                break;
            case 8:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_view, parent, false);
                if (!showSenderNames) {
                    messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                    messageView.findViewById(R.id.receive_message_divider).setVisibility(View.VISIBLE);
                }
                break;
            // The loader gets its own holder class, which onBindViewHolder tests for before
            // treating a row as a message.
            case LOADER_VIEW:
                View loadingView = inflater.inflate(R.layout.pm_list_progress_item, parent, false);
                return new ProgressViewHolder(loadingView);
            case 3:
            case 5:
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_destination_other_date_view, parent, false);
                messageView.findViewById(R.id.user_name).setVisibility(View.GONE);
                break;
            case 16: {
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_meta_message, parent, false);
                // Types 16 and 18 are the layouts of 17 and 19 with dateTextView hidden.
                messageView.findViewById(R.id.dateTextView).setVisibility(View.GONE);
                break;
            }
            case META_MESSAGE_VIEW: {
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_meta_message, parent, false);
                break;
            }
            case 18: {
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_typing_indicator_message, parent, false);
                messageView.findViewById(R.id.dateTextView).setVisibility(View.GONE);
                break;
            }
            case TYPING_INDICATOR_VIEW: {
                messageView = (ConversationMessageView) inflater.inflate(R.layout.pm_conversation_message_item_typing_indicator_message, parent, false);
                break;
            }
        }
        return new MessageViewHolder(messageView);
    }

    /**
     * Looks up the progress bar once at creation so onBindViewHolder can toggle it without another
     * findViewById.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
}
