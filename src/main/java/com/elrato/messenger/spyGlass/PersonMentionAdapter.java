/*
 * Lists mention candidates in a RecyclerView and hands the tapped contact to a
 * ContactSelectionListener. Each row reuses the recent-conversation layout, cut down to an avatar
 * and a name. The RecyclerView callbacks delegate to createHolder, bindItem and recycleHolder,
 * which do the work. One GlideImageLoader is created per adapter and shared with every holder, so
 * an image load started in bindItem can be cleared in recycleHolder when the row is reused. Only
 * CustomerModel items are drawn; other Mentionable items count toward the size but bind nothing.
 */
package com.elrato.messenger.spyGlass;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ContactSelectionListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.spyGlass.mention.model.Mentionable;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PersonMentionAdapter extends RecyclerView.Adapter<PersonMentionAdapter.ItemViewHolder> {

    public Context context;
    /**
     * The adapter only reads from this list, and it casts each item to CustomerModel before using
     * it.
     */
    public List<? extends Mentionable> items = new ArrayList<>();
    public ContactSelectionListener listener;
    public GlideImageLoader imageLoader;

    /**
     * The list is used directly without a copy, and getItemCount reads its size.
     */
    public PersonMentionAdapter(Context context, List<? extends Mentionable> items, ContactSelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        imageLoader = new GlideImageLoader(this.context);
    }

    public void setItems(List<? extends Mentionable> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public ItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_recent_conversation_list, parent, false);
        // The holder receives the adapter's context and shared loader, so it can size the avatar
        // from resources and clear images without creating its own loader.
        return new ItemViewHolder(context, mView, imageLoader);
    }

    @Override
    public void onViewRecycled(@NonNull ItemViewHolder holder) {
        recycleHolder(holder);
    }

    public void recycleHolder(@NonNull ItemViewHolder holder) {
        // super is called explicitly because onViewRecycled delegates to this method, and calling
        // this class's onViewRecycled here would recurse.
        super.onViewRecycled(holder);
        // Clearing the image stops a pending load for the previous contact from landing on a row
        // that now shows a different one.
        holder.clearImage();
    }

    public void bindItem(@NonNull ItemViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = holder;
        Mentionable mItem = items.get(position);
        // Items of any other Mentionable type return here and leave the row as it was.
        if (!(mItem instanceof CustomerModel))
            return;

        CustomerModel item = (CustomerModel) mItem;
        itemHolder.tvTitle.setText(item.getDisplayName());
        // A photo is loaded only when the URL is non-null, non-empty and not the literal text
        // "null", and isBlockedByReceiver is false. For example, a URL stored as "null" falls back
        // to initials.
        if (item.getProfileImageUrl() != null && !item.getProfileImageUrl().isEmpty() && !item.getProfileImageUrl().equals("null") && !item.isBlockedByReceiver()) {
            // Initials are removed first, so a recycled avatar does not keep an earlier contact's
            // initials.
            itemHolder.ivUser.clearInitials();
            // The placeholder drawable shows until the load completes, and the requested width and
            // height are both the avatarSize set in the holder's constructor.
            imageLoader.loadUrlImage(item.getProfileImageUrl(), R.drawable.pm_person_image_empty, itemHolder.getAvatarSize(), itemHolder.getAvatarSize(), itemHolder.ivUser);
        } else {
            // Without a usable photo, the avatar shows the display name's initials in the
            // contact's profile colour.
            itemHolder.ivUser.setInitials(item.getDisplayName(), item.getProfileColor());
        }

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up at click time rather than captured at bind, so it stays
                // correct after the list changes. Before the next layout the position is -1.
                if (itemHolder.getAdapterPosition() < 0)
                    return;
                // Looking the item up at click time keeps the selection correct after setItems
                // replaces the list.
                CustomerModel cItem = (CustomerModel) items.get(itemHolder.getAdapterPosition());
                // With no listener set, the tap does nothing and the name is left untrimmed.
                if (listener != null) {
                    // The name is trimmed on the model object held in the list, so the trimmed
                    // value persists there as well.
                    cItem.setDisplayName(cItem.getDisplayName().trim());
                    listener.onContactSelected(cItem);
                }
            }
        });
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_info)
        public View userInfoView;

        @BindView(R.id.separator)
        public View separator;

        @BindView(R.id.user_image)
        public CircularImageView ivUser;

        @BindView(R.id.user_name)
        public TextView tvTitle;

        @BindView(R.id.chatMessage)
        public TextView tvMsg;

        @BindView(R.id.conversationTime)
        public TextView tvTime;

        public GlideImageLoader imageLoader;

        public View rootView;

        public int avatarSize;

        /**
         * Reshapes the conversation row into a compact mention row: a centred name, hidden message
         * and time text, no separator, and a 40dp avatar.
         */
        public ItemViewHolder(Context context, View itemView, GlideImageLoader imageLoader) {
            super(itemView);
            rootView = itemView;
            this.imageLoader = imageLoader;
            ButterKnife.bind(this, itemView);
            // Conversation row layout reused as a compact mention row: centered name, no message/time
            if (tvTitle != null) {
                // This cast holds only while the title's parent in the row layout is a
                // RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                // Centring vertically moves the name into the space left by the hidden message
                // line.
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                tvTitle.setLayoutParams(layoutParams);
            }
            tvMsg.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            if (ivUser != null) {
                ViewGroup.LayoutParams params = ivUser.getLayoutParams();
                ivUser.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.pm_caption_font_size));
                separator.setVisibility(View.GONE);
                // Only vertical padding is set, so any horizontal padding from the layout is
                // replaced with zero.
                userInfoView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.dimen_4dp), 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_4dp));
                // avatarSize stays 0 when ivUser is absent. For example, 40dp on a screen with a
                // density of 2 gives 80 pixels, which is used both for the view's params and as
                // the image load size.
                avatarSize = context.getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
                // The params object is changed in place rather than passed back through
                // setLayoutParams.
                params.width = params.height = avatarSize;
            }
        }

        /**
         * The null check mirrors the constructor, which also treats ivUser as possibly absent.
         */
        private void clearImage() {
            if (ivUser != null)
                imageLoader.clearImage(ivUser);
        }

        private int getAvatarSize() {
            return avatarSize;
        }

    }

}
