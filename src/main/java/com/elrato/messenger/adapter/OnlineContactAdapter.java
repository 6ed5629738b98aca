/*
 * Shows people as compact rows, each with an avatar, a first name and a small icon, taken either
 * from a customer list or from search results. useSearchResults chooses which list both the count
 * and the binding read, and showOnlineStatus chooses the row style. With showOnlineStatus on, the
 * icon is a green online marker and a tap on the row opens a conversation. With it off, the holder
 * restyles the icon into a cancel button, and taps on it go to the listener. Style is applied when
 * a holder is created, so holders made before the flag changes keep the old style.
 */
package com.elrato.messenger.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.model.SearchItem;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.List;

public class OnlineContactAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<CustomerModel> customers;
    public List<SearchItem> searchResults;
    public GlideImageLoader imageLoader;
    /**
     * The field starts true, but only the two-argument constructor leaves it that way; the other
     * two set it to false.
     */
    public boolean showOnlineStatus = true;
    public ItemClickListener listener;
    /**
     * When true, every count and bind reads searchResults instead of customers.
     */
    public boolean useSearchResults = false;

    /**
     * Builds customer rows in cancel style, with no online marker, where icon taps go to the
     * listener.
     */
    public OnlineContactAdapter(Context context, List<CustomerModel> customers, ItemClickListener listener) {
        this.context = context;
        this.customers = customers;
        this.listener = listener;
        this.showOnlineStatus = false;
        imageLoader = new GlideImageLoader(this.context);
    }

    /**
     * Builds customer rows with online markers and no listener; a tap on the row opens a
     * conversation.
     */
    public OnlineContactAdapter(Context context, List<CustomerModel> customers) {
        this.context = context;
        this.customers = customers;
        imageLoader = new GlideImageLoader(this.context);
    }

    /**
     * Only this constructor sets searchResults, and it leaves customers null.
     */
    public OnlineContactAdapter(Context context, boolean useSearchResults, List<SearchItem> searchResults, ItemClickListener listener) {
        this.context = context;
        this.useSearchResults = useSearchResults;
        this.searchResults = searchResults;
        this.listener = listener;
        this.showOnlineStatus = false;
        imageLoader = new GlideImageLoader(this.context);
    }

    @Override
    public int getItemCount() {
        return useSearchResults ? searchResults.size() : customers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // showOnlineStatus is handed to the holder here, so each holder is styled once, when it is
        // created.
        return new ItemViewHolder(context, showOnlineStatus, LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_online_browse_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        if (useSearchResults) {
            SearchItem searchItem = searchResults.get(position);
            // Initials replace the photo when the URL is null, empty or the literal text "null",
            // or when isBlockedByReceiver is set.
            if (searchItem.getImageUrl() == null || searchItem.getImageUrl().isEmpty() || searchItem.getImageUrl().equals("null") || searchItem.isBlockedByReceiver()) {
                // fromHtml followed by toString strips the markup, so the initials come from plain
                // text and not from tag characters.
                viewHolder.ivUserProfile.setInitials(Html.fromHtml(searchItem.getTitle()).toString(), searchItem.getColor());
            } else {
                // Holders are reused across rows, so any initials from an earlier row are cleared
                // before the image loads.
                viewHolder.ivUserProfile.clearInitials();
                imageLoader.loadUrlImageWithPlaceholder(searchItem.getImageUrl(), searchItem.getPlaceholderRes(), viewHolder.ivUserProfile);
            }
            // Titles may carry the search highlight markup.
            viewHolder.tvUserName.setText(Html.fromHtml(searchItem.getTitle()));
            // Search rows always show the icon, and a tap on it reports the row's current position
            // to the listener.
            viewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
            viewHolder.ivOnlineIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(viewHolder.getAdapterPosition());
                }
            });
        } else {
            CustomerModel customer = customers.get(position);
            if (customer.getProfileImageUrl() == null || customer.getProfileImageUrl().isEmpty() || customer.getProfileImageUrl().equals("null") || customer.isBlockedByReceiver()) {
                viewHolder.ivUserProfile.setInitials(customer.getDisplayName(), customer.getProfileColor());
            } else {
                viewHolder.ivUserProfile.clearInitials();
                // Width and height both come from the same 50dp dimension, so the image is
                // requested square.
                imageLoader.loadUrlImageWithSize(customer.getProfileImageUrl(), context.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), viewHolder.ivUserProfile);
            }
            // Only the first word of the name is shown. For example, "  Ana Maria " trims to "Ana
            // Maria", splits on runs of whitespace and yields "Ana"; a blank name gives an empty
            // string.
            viewHolder.tvUserName.setText(customer.getDisplayName().trim().split("\\s+")[0]);

            if (showOnlineStatus) {
                // Visibility is set in both branches because a reused holder may still carry the
                // previous row's state.
                if (customer.isOnline()) {
                    viewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivOnlineIcon.setVisibility(View.GONE);
                }

                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read again at click time. This guards against the list
                        // shrinking after bind, and against -1 before the next layout.
                        if (viewHolder.getAdapterPosition() >= 0 && viewHolder.getAdapterPosition() < customers.size()) {
                            // The customer is fetched again by the current position, so it matches
                            // the row actually tapped.
                            CustomerModel customer = customers.get(viewHolder.getAdapterPosition());
                            ConversationUtils.startConversationActivity(context, customer);
                        }
                    }
                });
            } else {
                // The icon is set visible explicitly here because in this style it acts as the
                // cancel control.
                viewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                viewHolder.ivOnlineIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener receives the position unchecked, and it can be -1 if the
                        // row was removed before the tap.
                        if (listener != null)
                            listener.onItemClick(viewHolder.getAdapterPosition());
                    }
                });
            }
        }
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R2.id.user_image)
        public CircularImageView ivUserProfile;

        @BindView(R2.id.online_icon)
        public CircularImageView ivOnlineIcon;

        @BindView(R2.id.owner_name)
        public TextView tvUserName;

        public View rootView;

        public ItemViewHolder(Context context, boolean showOnlineStatus, View view) {
            super(view);
            this.rootView = view;
            ButterKnife.bind(this, view);
            if (showOnlineStatus) {
                // The online style only tints the existing icon light green and keeps the inflated
                // sizes.
                ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP));
            } else {
                // In cancel style the row narrows to 70dp, and the icon becomes a 25dp cancel
                // glyph, 35dp from the left, tinted with the theme button color. The avatar grows
                // to 60dp. The casts assume both images sit in a RelativeLayout.
                this.rootView.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.dimen_70dp);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivOnlineIcon.getLayoutParams();
                params.height = context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp);
                params.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp);
                params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dimen_35dp), 0, 0, 0);
                ivOnlineIcon.setImageResource(R.drawable.pm_ic_cancel_black_24dp);
                ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
                ivOnlineIcon.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) ivUserProfile.getLayoutParams();
                params.height = context.getResources().getDimensionPixelSize(R.dimen.dimen_60dp);
                params.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_60dp);
            }
        }
    }
}
