/*
 * Shows contact and group conversation search results in a RecyclerView, with a section header
 * wherever the item type changes and a loading footer for null entries. setItems replaces the
 * backing list, and filter narrows that same list in place and highlights matched text.
 * getItemViewType turns each item's type and its neighbour's into one of five view types, which
 * onCreateViewHolder uses to inflate a row or footer and onBindViewHolder uses to fill it. Row
 * taps go to the ItemClickListener by adapter position, and call icon taps go to the optional
 * ContactActionListener with the item. onViewRecycled clears a row's profile image before the row
 * is reused.
 */
package com.elrato.messenger.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ContactActionListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.search.model.SearchItem;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter {
    /**
     * setItems stores the caller's list itself, so removals made by filter also change that list.
     */
    public List<SearchItem> items = new ArrayList<>();
    public Context context;
    public GlideImageLoader imageLoader;
    /**
     * Fixed at construction. Each holder also receives this value to decide whether to style its
     * call icons.
     */
    public boolean callsEnabled = false;
    public ItemClickListener itemClickListener;
    public ContactActionListener contactActionListener;

    public SearchListAdapter(Context context, boolean callsEnabled, ItemClickListener listener) {
        this.context = context;
        this.callsEnabled = callsEnabled;
        this.itemClickListener = listener;
        // One loader is created per adapter and shared by every holder it builds.
        imageLoader = new GlideImageLoader(this.context);
    }

    public List<SearchItem> getItems() {
        return this.items;
    }

    public void setContactActionListener(ContactActionListener listener) {
        contactActionListener = listener;
    }

    /**
     * Narrows the current list rather than the full set, so repeated calls only ever shrink it.
     * Elements equal to any in searchItems are dropped first; null or empty searchItems skips that
     * step. An item then stays only if it is not type 1 and its markup-free, lowercased title
     * contains searchText, and it gets that text highlighted. For example, with "an", a type 0
     * "Anna" stays, while a type 1 "Andes" and a type 0 "Bob" are removed. searchText must not be
     * null while any item has a title.
     */
    public void filter(String searchText, List<SearchItem> searchItems) {
        if (searchItems != null && searchItems.size() > 0) {
            items.removeAll(searchItems);
        }
        // An explicit iterator allows removal during the loop through iterator.remove.
        for (Iterator<SearchItem> iterator = items.iterator(); iterator.hasNext(); ) {
            SearchItem item = iterator.next();
            // searchText is compared as given against the lowercased title text, without the
            // markup of an earlier search, so it is expected in lowercase.
            if (item.getTitle() != null && Html.fromHtml(item.getTitle()).toString().toLowerCase().contains(searchText) && item.getTitle() != null && item.getType() != 1
            ) {
                item.highlightTitle(searchText);
            } else iterator.remove();
        }
        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference without a copy, and the whole view is refreshed.
     */
    public void setItems(List<SearchItem> conversations) {
        this.items = conversations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View types: 1 = people with header, 3 = group conversation with header,
    // 2 = people without header, 4 = group conversation without header, 5 = loading footer.
    @Override
    public int getItemViewType(int position) {
        boolean itemExists = items.get(position) != null;
        // The first row always gets a header: type 0 maps to 1, any other type to 3. For the types
        // [0, 0, 1, 1], the rows get 1, 2, 3, 4. A null item at any position yields 5.
        if (itemExists && position == 0) {
            return items.get(position).getType() == 0 ? 1 : 3;
        } else if (itemExists && items.get(position - 1) != null
                && items.get(position).getType() != items.get(position - 1).getType()) {
            // A change of type from the previous row starts a new section with a header. If the
            // previous item is null, no header is added and the row falls through to 4 or 2.
            return items.get(position).getType() == 1 ? 3 : 1;
        } else if (itemExists && items.get(position).getType() == 1) {
            return 4;
        } else if (itemExists && items.get(position).getType() == 0) {
            return 2;
        } else {
            return 5;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        // Dispatches on the type the holder was created with, which matches the onCreateViewHolder
        // cases.
        switch (holder.getItemViewType()) {
            case 5:
                final ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                progressViewHolder.progressBar.setVisibility(View.VISIBLE);
                progressViewHolder.progressBar.setIndeterminate(true);
                break;
            default:
                // Every type other than 5 is an item row, so the item at pos must be non-null
                // here.
                final SearchItem item = items.get(pos);
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // The checkbox is a display-only marker, as set up in ItemViewHolder, shown only
                // for selected items.
                itemHolder.cbSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                // Only header types set text. For types 2 and 4 the header was hidden at inflation
                // and stays hidden.
                switch (holder.getItemViewType()) {
                    case 1:
                        itemHolder.tvHeader.setText(
                                context.getResources().getString(R.string.pm_people));
                        break;
                    case 3:
                        itemHolder.tvHeader.setText(
                                context.getResources().getString(R.string.pm_group_conversation));
                        break;
                }
                // The flag-taking fromHtml exists only from API 24. Titles may carry markup, such
                // as the highlighting added by filter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    itemHolder.tvSearchItemTitle.setText(
                            Html.fromHtml(item.getTitle(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    itemHolder.tvSearchItemTitle.setText(Html.fromHtml(item.getTitle()));
                }
                // A picture is loaded only for a non-empty URL that is not the literal text "null"
                // and only when the item is not blocked by the receiver. Otherwise the avatar
                // shows initials from the markup-free title in the item's color. Initials are
                // cleared before loading so that a reused row does not keep the previous item's
                // letters.
                if (item.getImageUrl() != null && !item.getImageUrl().isEmpty() && !item.getImageUrl()
                        .equals("null") && !item.isBlockedByReceiver()) {
                    itemHolder.ivProfile.clearInitials();
                    imageLoader.loadUrlImageWithPlaceholder(item.getImageUrl(), item.getPlaceholderRes(),
                            itemHolder.ivProfile);
                } else {
                    itemHolder.ivProfile.setInitials(Html.fromHtml(item.getTitle()).toString(), item.getColor());
                }
                if (item.isOnline() && item.isUnblocked()) {
                    itemHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.ivOnlineIcon.setVisibility(View.GONE);
                }
                // With member matches shown as a second line, rule 0 removes vertical centering
                // from the title. Without them, the line is hidden and the title is centered.
                if (item.getMemberMatches() != null && !item.getMemberMatches().isEmpty()) {

                    itemHolder.tvChatMembers.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        itemHolder.tvChatMembers.setText(
                                Html.fromHtml(item.getMemberMatches(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        itemHolder.tvChatMembers.setText(Html.fromHtml(item.getMemberMatches()));
                    }
                    ItemViewHolder.alignTitleTo(itemHolder, 0);
                } else {
                    itemHolder.tvChatMembers.setVisibility(View.GONE);
                    ItemViewHolder.alignTitleTo(itemHolder, RelativeLayout.TRUE);
                }
                // The call icons appear only when calls were enabled for the adapter and the item
                // is unblocked.
                if (callsEnabled && item.isUnblocked()) {
                    itemHolder.ivVideoCall.setVisibility(View.VISIBLE);
                    itemHolder.ivVoiceCall.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.ivVideoCall.setVisibility(View.GONE);
                    itemHolder.ivVoiceCall.setVisibility(View.GONE);
                }
                // Reports the adapter position at click time, not the position it was bound at,
                // and nothing while it is -1 before the next layout.
                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.getAdapterPosition() >= 0)
                            itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                });
                itemHolder.ivVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time and checked against the current list
                        // size, which may have changed since binding, and against -1 before the
                        // next layout.
                        if (contactActionListener != null && itemHolder.getAdapterPosition() >= 0 && itemHolder.getAdapterPosition() < items.size()) {
                            contactActionListener.onVideoCallClick(items.get(itemHolder.getAdapterPosition()));
                        }
                    }
                });
                itemHolder.ivVoiceCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (contactActionListener != null && itemHolder.getAdapterPosition() >= 0 && itemHolder.getAdapterPosition() < items.size()) {
                            contactActionListener.onVoiceCallClick(items.get(itemHolder.getAdapterPosition()));
                        }
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2 and 4, like types 1 and 3, share one layout and differ only in header
        // visibility. An unknown type returns null.
        switch (viewType) {
            case 4:
            case 2:
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pm_recent_conversation_list, parent, false);
                View headerView = rowView.findViewById(R.id.header_text);
                headerView.setVisibility(View.GONE);
                return new ItemViewHolder(context, callsEnabled, imageLoader, rowView);
            case 3:
            case 1:
                View headerRowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pm_recent_conversation_list, parent, false);
                View headerText = headerRowView.findViewById(R.id.header_text);
                headerText.setVisibility(View.VISIBLE);
                return new ItemViewHolder(context, callsEnabled, imageLoader, headerRowView);
            case 5:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pm_list_progress_item, parent, false);
                return new ProgressViewHolder(context, v);
            default:
                return null;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only item rows hold a profile image to clear. The progress footer needs no cleanup.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder.recycle((ItemViewHolder) holder);
        }
    }

    /**
     * Builds its spinner in code inside the footer_layout of the inflated view. Binding then makes
     * the spinner visible and indeterminate.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(Context context, View v) {
            super(v);
            RelativeLayout footer = v.findViewById(R.id.footer_layout);

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            footer.addView(progressBar);

            // Read after addView, because adding to a RelativeLayout without params gives the
            // child default RelativeLayout.LayoutParams, which makes this cast valid.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
    }

    /**
     * Holds one result row. The adapter reuses it across items, so every bind must set each view
     * state again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.status) public ImageView ivVideoCall;
        @BindView(R.id.mute) public ImageView ivVoiceCall;
        @BindView(R.id.user_image) public CircularImageView ivProfile;
        @BindView(R.id.online_icon) public CircularImageView ivOnlineIcon;
        @BindView(R.id.user_name) public TextView tvSearchItemTitle;
        @BindView(R.id.header_text) public TextView tvHeader;
        @BindView(R.id.chatMessage) public TextView tvChatMembers;
        @BindView(R.id.selectUserCheckBox) public CheckBox cbSelected;

        /**
         * Cached once. alignTitle changes this same object and reapplies it, so the centering rule
         * carries over between binds until it is set again.
         */
        public RelativeLayout.LayoutParams titleLayoutParams;
        public View rootView;
        public GlideImageLoader imageLoader;

        public ItemViewHolder(Context context, boolean callsEnabled, GlideImageLoader imageLoader,
                       View itemView) {
            super(itemView);
            // Fills the annotated fields. It must run before any of them is used below.
            ButterKnife.bind(this, itemView);
            this.rootView = itemView;
            this.imageLoader = imageLoader;

            // The online dot starts hidden until a bind shows it for an online, unblocked item.
            ivOnlineIcon.setVisibility(View.GONE);
            if (ivOnlineIcon != null) {
                ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(
                                ContextCompat.getColor(context, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP));
            }
            titleLayoutParams = (RelativeLayout.LayoutParams) tvSearchItemTitle.getLayoutParams();

            // With its button drawable removed, a white background and no click or focus, the
            // checkbox only shows the tinted sent icon, so it takes no taps or focus.
            cbSelected.setButtonDrawable(null);
            cbSelected.setBackgroundResource(R.color.pm_white);
            cbSelected.setClickable(false);
            cbSelected.setFocusable(false);
            cbSelected.setFocusableInTouchMode(false);

            Drawable icon = ContextCompat.getDrawable(context, R.drawable.pm_ic_status_sent_18dp);
            // mutate keeps the color filter from changing the same drawable where it is used
            // elsewhere.
            icon.mutate();
            icon.setBounds(0, 0,
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_24dp),
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_24dp));
            icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
            cbSelected.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            // The call icons get their images and styling only when calls are enabled. Otherwise
            // they keep their layout defaults and stay hidden by onBindViewHolder.
            if (callsEnabled) {
                ivVideoCall.setImageResource(R.drawable.pm_ic_video_call);
                ivVoiceCall.setImageResource(R.drawable.pm_ic_voice_call);
                styleCallIcon(context, ivVideoCall);
                styleCallIcon(context, ivVoiceCall);
            }
        }

        private void clearProfileImage() {
            if (ivProfile != null) {
                imageLoader.clearImage(ivProfile);
            }
        }

        /**
         * The rule is either RelativeLayout.TRUE to center the title vertically or 0 to remove
         * centering. Setting the params again makes the change take effect.
         */
        private void alignTitle(int rule) {
            titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, rule);
            tvSearchItemTitle.setLayoutParams(titleLayoutParams);
        }

        /**
         * Tints the icon, makes it a 30dp square centered vertically, and pads it by 5dp on each
         * side. From API 17 the relative padding is set as well, so start and end padding hold in
         * right-to-left layouts.
         */
        private void styleCallIcon(Context context, ImageView imageView) {
            imageView.setColorFilter(
                    ContextCompat.getColor(context, R.color.pm_title_color),
                    PorterDuff.Mode.SRC_ATOP);

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();

            params.height = context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp);
            params.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            imageView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imageView.setPaddingRelative(
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
            }
        }

        /**
         * Static entry point that lets the adapter clear the image through the private method.
         */
        public static void recycle(ItemViewHolder holder) {
            holder.clearProfileImage();
        }

        /**
         * Static entry point the adapter uses to set title centering, with 0 or
         * RelativeLayout.TRUE.
         */
        public static void alignTitleTo(ItemViewHolder holder, int rule) {
            holder.alignTitle(rule);
        }
    }
}
