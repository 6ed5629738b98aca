/*
 * Wraps one ConversationMessageView as a RecyclerView row and forwards binding to it, so all
 * rendering and listener wiring for a message happens in that view.
 */
package com.elrato.messenger.conversation.adapter;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;

import com.elrato.messenger.conversation.view.ConversationMessageView;
import com.elrato.messenger.interfaces.AudioPlayListener;
import com.elrato.messenger.interfaces.AudioPreparedListener;
import com.elrato.messenger.interfaces.DownloadListener;
import com.elrato.messenger.interfaces.MessageActionListener;
import com.elrato.messenger.interfaces.MessageRetryListener;
import com.elrato.messenger.interfaces.StoragePermissionListener;
import com.elrato.messenger.interfaces.QuoteClickListener;
import com.elrato.messenger.model.ChatMessage;

import java.util.Map;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Kept with its subclass type so bind needs no cast of itemView.
     */
    public final ConversationMessageView messageView;

    public MessageViewHolder(ConversationMessageView v) {
        super(v);
        messageView = v;
    }

    /**
     * Passes every argument through unchanged and in the same order; the adapter's players map and
     * audio and download callbacks reach the view only through this call.
     */
    public void bind(int position, ChatMessage message, Map<Integer, MediaPlayer> players,
                     MessageActionListener playListener,
                     MessageRetryListener retryListener,
                     StoragePermissionListener storagePermissionListener,
                     DownloadListener gifPlayListener,
                     QuoteClickListener quoteClickListener,
                     AudioPreparedListener audioPreparedListener,
                     AudioPlayListener downloadListener) {
        messageView.bind(position, message, players, playListener, retryListener, storagePermissionListener, gifPlayListener, quoteClickListener, audioPreparedListener, downloadListener);
    }
}
