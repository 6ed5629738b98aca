/*
 * Shows a list of attachment options as rows with a tinted icon and a title, and reports taps to
 * an ItemClickListener by adapter position. RecyclerView calls onCreateViewHolder, which inflates
 * a row and binds its views. It then calls onBindViewHolder, which fills that row from the option
 * at the given index. The list is kept by reference, so changes made by the caller show up only
 * after the adapter is notified.
 */
package com.elrato.messenger.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.model.AttachmentOption;

import java.util.List;

public class AttachmentRecyclerViewAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<AttachmentOption> attachments;
    public ItemClickListener listener;

    public AttachmentRecyclerViewAdapter(Context context, List<AttachmentOption> attachments, ItemClickListener listener) {
        this.context = context;
        this.attachments = attachments;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list throws here, while an empty list simply shows no rows.
        return attachments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAttachment((AttachmentRecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAttachmentViewHolder(parent, viewType);
    }

    public AttachmentRecyclerViewHolder createAttachmentViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_attachment_items, parent, false);
        return new AttachmentRecyclerViewHolder(view);
    }

    public List<AttachmentOption> getItems() {
        return attachments;
    }

    public void bindAttachment(final AttachmentRecyclerViewHolder holder, int position) {
        AttachmentOption attachment = attachments.get(position);

        Drawable drawable = ContextCompat.getDrawable(context, attachment.getIconResId());
        // mutate gives this drawable its own state, so the color filter below does not tint other
        // drawables loaded from the same resource.
        drawable.mutate();
        // SRC_ATOP keeps the icon's shape and paints every opaque pixel in the title color.
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        holder.ivAttachment.setImageDrawable(drawable);
        holder.tvTitle.setText(attachment.getTitle());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }


    public static class AttachmentRecyclerViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.attachment_icon)
        public ImageView ivAttachment;

        @BindView(R.id.title)
        public TextView tvTitle;

        public View rootView;

        /**
         * rootView is kept so the adapter can put a click listener on the whole row, and bind
         * fills the annotated fields.
         */
        public AttachmentRecyclerViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            ButterKnife.bind(this, itemView);
        }
    }
}
