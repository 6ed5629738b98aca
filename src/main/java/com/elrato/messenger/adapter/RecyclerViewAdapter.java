/*
 * One adapter serves chats, contacts, group members, blocked users and the groups grid. The
 * constructors differ only in which listeners and flags they set, and all of them end in the
 * private one. getItemViewType picks a type from the item's class or marker string, and
 * onCreateViewHolder maps types to three holder classes plus a nested horizontal list.
 * onBindViewHolder fills the holder and attaches tap handlers that report adapter positions to the
 * listeners. Flags fixed at construction change how rows of the same type are drawn.
 */
package com.elrato.messenger.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.ItemLongClickListener;
import com.elrato.messenger.interfaces.OnLoadMoreListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.BadgeLayout;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.ProfileDialog;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The messenger's shared list adapter. Rows are told apart by item: a Conversation is a chat row
 * (a tile in the groups grid), a CustomerModel a contact or member row, a List the horizontal
 * online-contacts header, "shimmer_item" a placeholder tile, and "load_more" / "retry_request"
 * the footer with a spinner or a retry text. The adapter keeps the caller's list, not a copy.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * These are the view type ids returned by getItemViewType. CONVERSATION and CUSTOMER share one
     * row layout, and GROUP_TILE and SHIMMER share one tile layout.
     */
    public static final int CONVERSATION = 1;
    public static final int CUSTOMER = 2;
    public static final int ONLINE_HEADER = 3;
    public static final int GROUP_TILE = 4;
    public static final int SHIMMER = 5;
    /**
     * GroupsListFragment gives this type the full width of its grid.
     */
    public static final int FOOTER = 7;

    public Context context;
    /**
     * This is the caller's own list. getItems hands it back, and filter removes entries from it in
     * place, so the caller sees those removals.
     */
    public List<Object> items;
    public GlideImageLoader imageLoader;
    public ItemClickListener itemClickListener;
    public ItemLongClickListener itemLongClickListener;
    public RetryListener retryListener;
    public OnLoadMoreListener loadMoreListener;
    /**
     * Conversations are drawn as tiles of a grid.
     */
    public boolean isGroupGrid;
    /**
     * Contact rows show whether the contact is selected for the new group.
     */
    public boolean isNewGroupPage;
    /**
     * Contact rows of the blocked list never show the online dot.
     */
    public boolean isBlockedContact;
    /**
     * Member rows of a group show the admin label.
     */
    public boolean isMemberList;

    /**
     * Every public constructor ends here. A null listener only turns off that kind of report,
     * because each use checks it for null first.
     */
    private RecyclerViewAdapter(Context context, List<Object> items, ItemClickListener itemClickListener,
                                ItemLongClickListener itemLongClickListener, RetryListener retryListener,
                                OnLoadMoreListener loadMoreListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.retryListener = retryListener;
        this.loadMoreListener = loadMoreListener;
        // Each adapter builds its own GlideImageLoader from the adapter's context.
        imageLoader = new GlideImageLoader(context);
    }

    public RecyclerViewAdapter(Context context, List<Object> items, ItemClickListener itemClickListener,
                               ItemLongClickListener itemLongClickListener, RetryListener retryListener) {
        this(context, items, itemClickListener, itemLongClickListener, retryListener, null);
    }

    public RecyclerViewAdapter(Context context, boolean isNewGroupPage, ItemClickListener itemClickListener,
                               RetryListener retryListener, OnLoadMoreListener loadMoreListener) {
        // This adapter starts on an empty list of its own. Rows arrive through setItems, or by
        // changing getItems() and then notifying.
        this(context, new ArrayList<>(), itemClickListener, null, retryListener, loadMoreListener);
        this.isNewGroupPage = isNewGroupPage;
    }

    public RecyclerViewAdapter(Context context, boolean isNewGroupPage, boolean isBlockedContact,
                               ItemClickListener itemClickListener, RetryListener retryListener) {
        this(context, new ArrayList<>(), itemClickListener, null, retryListener, null);
        this.isNewGroupPage = isNewGroupPage;
        this.isBlockedContact = isBlockedContact;
    }

    public RecyclerViewAdapter(Context context, boolean isNewGroupPage, ItemClickListener itemClickListener,
                               RetryListener retryListener) {
        this(context, new ArrayList<>(), itemClickListener, null, retryListener, null);
        this.isNewGroupPage = isNewGroupPage;
    }

    public RecyclerViewAdapter(Context context, List<Object> items, boolean isGroupGrid,
                               ItemClickListener itemClickListener, RetryListener retryListener) {
        this(context, items, itemClickListener, null, retryListener, null);
        this.isGroupGrid = isGroupGrid;
    }

    public RecyclerViewAdapter(Context context, List<Object> items) {
        this(context, items, null, null, null, null);
    }

    public RecyclerViewAdapter(Context context, boolean isMemberList, ItemClickListener itemClickListener) {
        this(context, new ArrayList<>(), itemClickListener, null, null, null);
        this.isMemberList = isMemberList;
    }

    public RecyclerViewAdapter(Context context, boolean isMemberList, List<Object> items,
                               ItemClickListener itemClickListener) {
        this(context, items, itemClickListener, null, null, null);
        this.isMemberList = isMemberList;
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * Replaces the reference rather than copying it, then redraws every row. Later changes to the
     * passed list show after the next notify call.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Drops the excluded customers, then keeps only customers whose name contains query, ignoring
     * case. Footers and the header go too.
     */
    public void filter(String query, List<CustomerModel> excluded) {
        // removeAll matches entries by CustomerModel's equals.
        if (excluded != null) {
            items.removeAll(excluded);
        }
        // toLowerCase uses the default locale on both sides. An empty query keeps every customer
        // that has a name, since every string contains "". For example, query "AN" over "Anna",
        // "Ben", a customer with a null name and "load_more" keeps only "Anna".
        String lowerQuery = query.toLowerCase();
        // Removing through the iterator allows deleting entries while walking the list without a
        // ConcurrentModificationException.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (!(item instanceof CustomerModel) || ((CustomerModel) item).getDisplayName() == null
                    || !((CustomerModel) item).getDisplayName().toLowerCase().contains(lowerQuery)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters: the class checks come first, then the shimmer marker. Every other object,
        // including "load_more", "retry_request" and any unknown value, falls through to FOOTER.
        Object item = items.get(position);
        if (item instanceof Conversation) {
            // The same Conversation class has two looks, and the isGroupGrid flag alone decides
            // which.
            return isGroupGrid ? GROUP_TILE : CONVERSATION;
        } else if (item instanceof CustomerModel) {
            return CUSTOMER;
        } else if (item instanceof List) {
            return ONLINE_HEADER;
        } else if ("shimmer_item".equals(item)) {
            return SHIMMER;
        }
        return FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case CONVERSATION:
            case CUSTOMER:
                return new RowHolder(inflater.inflate(R.layout.pm_recent_conversation_list, parent, false));
            case GROUP_TILE:
            case SHIMMER:
                return new TileHolder(inflater.inflate(R.layout.pm_online_browse_list, parent, false));
            case ONLINE_HEADER:
                // The header is a horizontal RecyclerView built in code to fill the row's width.
                // Its adapter is set at bind time.
                RecyclerView onlineList = new RecyclerView(context);
                onlineList.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                onlineList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                return new RecyclerView.ViewHolder(onlineList) {
                };
            default:
                // FOOTER, and any type not listed above, gets the spinner-and-retry row.
                return new FooterHolder(inflater.inflate(R.layout.pm_list_progress_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // The switch is on the holder's type, which getItemViewType set for this position, so each
        // cast meets the class its holder was made for.
        switch (holder.getItemViewType()) {
            case CONVERSATION:
                bindConversation((RowHolder) holder, (Conversation) item);
                break;
            case CUSTOMER:
                bindCustomer((RowHolder) holder, (CustomerModel) item);
                break;
            case GROUP_TILE:
                TileHolder tileHolder = (TileHolder) holder;
                Conversation group = (Conversation) item;
                tileHolder.tvName.setText(group.getTitle());
                bindImage(tileHolder.ivProfile, group.getProfileImageUrl(), group.getTitle(), group.getColor(),
                        R.drawable.pm_group_default_image);
                break;
            // Placeholder tiles show the default group picture and an empty name, overwriting
            // whatever a recycled tile held. Like real tiles, they still get the tap handlers
            // below.
            case SHIMMER:
                ((TileHolder) holder).ivProfile.setImageResource(R.drawable.pm_group_default_image);
                ((TileHolder) holder).tvName.setText("");
                break;
            // A fresh OnlineContactAdapter is made over the header's list on every bind. The
            // return skips the row tap handlers, so the header row itself reports no taps.
            case ONLINE_HEADER:
                ((RecyclerView) holder.itemView).setAdapter(new OnlineContactAdapter(context, (List<CustomerModel>) item));
                return;
            default:
                // Footers do their own tap handling in bindFooter, so they also skip the row
                // handlers.
                bindFooter((FooterHolder) holder, item);
                return;
        }
        // Positions are read at tap time, since rows above may have changed since binding; a tap
        // before the next layout, at -1, is not reported.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() < 0)
                    return;
                // A contact row of the group page ticks or unticks its box before the listener hears of it.
                if (isNewGroupPage && item instanceof CustomerModel) {
                    ((CustomerModel) item).setContactSelected(!((CustomerModel) item).isContactSelected());
                    // Redraws only this row, so its checkbox shows the new state.
                    notifyItemChanged(holder.getAdapterPosition());
                }
                if (itemClickListener != null) {
                    // The position reported is the adapter position, which counts headers,
                    // placeholders and footers too, so it indexes items directly.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemLongClickListener == null || holder.getAdapterPosition() < 0) {
                    // Returning false tells the view the long press was not consumed.
                    return false;
                }
                itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                return true;
            }
        });
    }

    private void bindConversation(RowHolder holder, Conversation conversation) {
        holder.tvTitle.setText(conversation.getTitle());
        bindImage(holder.ivProfile, conversation.getProfileImageUrl(), conversation.getTitle(), conversation.getColor(),
                conversation.isGroup() ? R.drawable.pm_group_default_image : R.drawable.pm_person_image_empty);
        // Someone typing replaces the last message line.
        String typingStatus = conversation.getTypingStatus();
        ChatMessage lastMessage = conversation.getLastMessage();
        // Precedence is a non-empty typing status, then the last message body, then the subtitle.
        // An empty typing string counts as none.
        String message = typingStatus != null && !typingStatus.isEmpty() ? typingStatus
                : lastMessage != null ? lastMessage.getBody() : conversation.getSubtitle();
        holder.tvMessage.setVisibility(View.VISIBLE);
        // Html.fromHtml renders markup in the text. A null message sets an empty line, so the
        // recycled row's old text does not stay.
        holder.tvMessage.setText(message != null ? Html.fromHtml(message) : "");
        // A last activity of 0 or less hides the time.
        holder.tvTime.setVisibility(conversation.getLastActivity() > 0 ? View.VISIBLE : View.GONE);
        if (conversation.getLastActivity() > 0) {
            // The span, such as "5 minutes ago", is measured from now at bind time and changes
            // only on a rebind.
            holder.tvTime.setText(DateUtils.getRelativeTimeSpanString(conversation.getLastActivity()));
        }
        holder.badge.setVisibility(conversation.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setText(String.valueOf(conversation.getUnreadCount()));
        holder.ivMute.setVisibility(conversation.isPinned() ? View.VISIBLE : View.GONE);
        // Groups never show the dot. A one-to-one chat shows it only when it has a customer who is
        // online.
        boolean online = !conversation.isGroup() && conversation.getCustomer() != null && conversation.getCustomer().isOnline();
        holder.ivOnline.setVisibility(online ? View.VISIBLE : View.GONE);
        // Row holders are shared with contact rows, so every view that only a contact row uses is
        // reset here.
        holder.cbSelected.setVisibility(View.GONE);
        // The avatar opens the quick view: picture, message and info.
        holder.ivProfile.setOnClickListener(view -> new ProfileDialog(context).showProfile(conversation.getTitle(),
                conversation.getColor(), conversation, null));
    }

    private void bindCustomer(RowHolder holder, CustomerModel customer) {
        holder.tvTitle.setText(customer.getDisplayName());
        // A user who blocked the current user shows initials only.
        bindImage(holder.ivProfile, customer.isBlockedByReceiver() ? null : customer.getProfileImageUrl(),
                customer.getDisplayName(), customer.getProfileColor(), R.drawable.pm_person_image_empty);
        // tvMessage doubles as the admin label with fixed text. It shows only on member lists, and
        // only for admins.
        holder.tvMessage.setVisibility(isMemberList && customer.isAdmin() ? View.VISIBLE : View.GONE);
        holder.tvMessage.setText(R.string.pm_admin);
        // The isBlockedContact flag overrides the contact's online state.
        holder.ivOnline.setVisibility(!isBlockedContact && customer.isOnline() ? View.VISIBLE : View.GONE);
        holder.cbSelected.setVisibility(isNewGroupPage ? View.VISIBLE : View.GONE);
        // The checked state comes from the model, which a row tap flips on the new-group page.
        holder.cbSelected.setChecked(customer.isContactSelected());
        // Views that only chat rows use are hidden, since a recycled holder may have shown them.
        holder.tvTime.setVisibility(View.GONE);
        holder.badge.setVisibility(View.GONE);
        holder.ivMute.setVisibility(View.GONE);
    }

    /**
     * A missing URL (null, empty or the text "null") shows the name's initials on color.
     */
    private void bindImage(CircularImageView imageView, String imageUrl, String name, int color, int placeholder) {
        // Covers a null URL, an empty one, and one holding the text "null". clearImage is called
        // first, so the view drops whatever picture the loader gave it earlier.
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null")) {
            imageLoader.clearImage(imageView);
            imageView.setInitials(name, color);
        } else {
            // Initials are cleared first, because a recycled view may still carry them from an
            // earlier row.
            imageView.clearInitials();
            imageLoader.loadUrlImageWithPlaceholder(imageUrl, placeholder, imageView);
        }
    }

    /**
     * "load_more" shows the spinner and asks for more; any other footer is a retry row.
     */
    private void bindFooter(final FooterHolder holder, Object item) {
        // Any footer item other than "load_more", such as "retry_request", takes the retry branch.
        boolean loading = "load_more".equals(item);
        holder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        holder.tvRetry.setVisibility(loading ? View.GONE : View.VISIBLE);
        if (loading) {
            // Removes a retry handler that a recycled footer may still hold.
            holder.itemView.setOnClickListener(null);
            // Posted, since the listener may change the list, which a binding pass must not do.
            if (loadMoreListener != null) {
                // Each bind posts another onLoadMore call, so binding the spinner footer again
                // asks for more again.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreListener.onLoadMore();
                    }
                });
            }
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (retryListener != null) {
                        // The footer's current adapter position goes to the listener as it is,
                        // including -1.
                        retryListener.onRetry(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * A chat or contact row of pm_recent_conversation_list.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        public CircularImageView ivProfile;
        public ImageView ivOnline;
        public ImageView ivMute;
        public TextView tvTitle;
        public TextView tvMessage;
        public TextView tvTime;
        public BadgeLayout badge;
        public CheckBox cbSelected;

        RowHolder(View view) {
            super(view);
            ivProfile = view.findViewById(R.id.user_image);
            ivOnline = view.findViewById(R.id.online_icon);
            ivMute = view.findViewById(R.id.mute);
            // The search rows' voice-call slot shows here that a chat is muted.
            ivMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
            // The content description names the mute state for accessibility services.
            ivMute.setContentDescription(view.getContext().getString(R.string.pm_mute));
            tvTitle = view.findViewById(R.id.user_name);
            tvMessage = view.findViewById(R.id.chatMessage);
            tvTime = view.findViewById(R.id.conversationTime);
            badge = view.findViewById(R.id.unReadMessageCount);
            cbSelected = view.findViewById(R.id.selectUserCheckBox);
            // Because the box is not clickable, a tap on it reaches the row's handler, which flips
            // the selection in the model.
            cbSelected.setClickable(false);
            // These rows never use the layout's header text.
            view.findViewById(R.id.header_text).setVisibility(View.GONE);
        }
    }

    /**
     * A group or placeholder tile of pm_online_browse_list.
     */
    static class TileHolder extends RecyclerView.ViewHolder {
        public CircularImageView ivProfile;
        public TextView tvName;

        TileHolder(View view) {
            super(view);
            ivProfile = view.findViewById(R.id.user_image);
            tvName = view.findViewById(R.id.owner_name);
            // Tiles never show the online dot.
            view.findViewById(R.id.online_icon).setVisibility(View.GONE);
        }
    }

    /**
     * Holds both the spinner and the retry text; bindFooter shows exactly one of them.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView tvRetry;

        FooterHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            tvRetry = view.findViewById(R.id.load_more_retry);
            // The retry text is set once per holder, never per bind.
            tvRetry.setText(R.string.pm_tap_retry);
        }
    }
}
