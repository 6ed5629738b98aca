/*
 * getItemViewType picks one of three cell kinds from the item itself, and onCreateViewHolder
 * builds a plain view in code for each. onBindViewHolder fills only media cells, loading the
 * chosen Giphy rendition's GIF URL through GlideImageLoader. Clicks report the holder's current
 * adapter position to the listener, which looks the item up in the shared list itself. Because the
 * list is shared, any change to it needs a notify call for the view to follow.
 */
package com.elrato.messenger.stickersGif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.List;

/**
 * Giphy GIFs or stickers as square cells of the given size; a null item is the loading row and a
 * String the empty-search row, both spanning the whole grid row. The horizontal strip shows the fixed-height renditions, the
 * grid the fixed-width ones. The adapter keeps the caller's list, not a copy.
 */
public class GifAdapter extends RecyclerView.Adapter {

    /**
     * View types; null and String items map to LOADING and NO_RESULT, anything else is cast to
     * Media when bound.
     */
    public static final int MEDIA = 1;
    public static final int LOADING = 2;
    public static final int NO_RESULT = 3;

    public Context context;
    public boolean isGif;
    public boolean isHorizontal;
    /**
     * Cell side in pixels; also the loading cell's side in the strip and the no-result row's
     * height.
     */
    public int size;
    public List<Object> items;
    public ItemClickListener listener;
    public GlideImageLoader imageLoader;

    public GifAdapter(Context context, boolean isGif, boolean isHorizontal, int size, List<Object> items,
                      ItemClickListener listener) {
        this.context = context;
        this.isGif = isGif;
        this.isHorizontal = isHorizontal;
        this.size = size;
        this.items = items;
        this.listener = listener;
        imageLoader = new GlideImageLoader(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The null check must come first: null is not an instance of String, so it would otherwise
        // fall through to MEDIA.
        return items.get(position) == null ? LOADING : items.get(position) instanceof String ? NO_RESULT : MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == LOADING) {
            view = new ProgressBar(context);
            // In the strip the spinner is one square cell; in the grid it is as wide as its cell
            // and only as tall as it needs.
            view.setLayoutParams(new RecyclerView.LayoutParams(isHorizontal ? size : ViewGroup.LayoutParams.MATCH_PARENT,
                    isHorizontal ? size : ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (viewType == NO_RESULT) {
            TextView textView = new TextView(context);
            textView.setText(R.string.pm_no_data_msg);
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            textView.setGravity(android.view.Gravity.CENTER);
            view = textView;
        } else {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            // Stickers are shown whole; GIFs fill their cell.
            imageView.setScaleType(isGif ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            view = imageView;
        }
        // An anonymous subclass, since RecyclerView.ViewHolder is abstract; the views need no
        // lookups.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Loading and no-result cells have no data to bind.
        if (holder.getItemViewType() != MEDIA) {
            return;
        }
        Media media = (Media) items.get(position);
        Image image = isHorizontal ? media.getImages().getFixedHeightDownsampled()
                : media.getImages().getFixedWidthDownsampled();
        // Passes the cell size for both sides, matching the square layout params set in
        // onCreateViewHolder.
        imageLoader.loadUrlImagePlain(image.getGifUrl(), R.color.pm_white, size, size, (ImageView) holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener may be null; clicks are then ignored.
                if (listener != null) {
                    // Read at click time, so the position stays right after items before this one
                    // are inserted or removed; it can be NO_POSITION (-1) while an update is
                    // pending.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }
}
