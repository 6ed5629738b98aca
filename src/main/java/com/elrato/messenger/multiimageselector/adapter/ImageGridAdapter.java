/*
 * Feeds the picker's RecyclerView, with an optional camera cell in front of the media items.
 * getImage maps an adapter position to an item, giving null for the camera cell, and
 * getItemViewType and onBindViewHolder both rely on it. onCreateViewHolder fixes each cell's size
 * from itemSize, except for audio rows. Selection is kept as a list of items that select toggles
 * and setDefaultSelected fills from paths, and the checkmark is drawn from it only in multi mode.
 * Clicks are reported as raw adapter positions, so the listener has to go through getImage to get
 * the item.
 */
package com.elrato.messenger.multiimageselector.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.multiimageselector.model.ImageItem;
import com.elrato.messenger.utils.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of MultiImageSelectorFragment: square cells of images and videos, or rows of audio
 * files, after an optional camera cell at position 0.
 */
public class ImageGridAdapter extends RecyclerView.Adapter {

    /**
     * View types returned by getItemViewType; only position 0 can be CAMERA.
     */
    public static final int CAMERA = 0;
    public static final int MEDIA = 1;

    public Context context;
    public boolean showCamera;
    public ItemClickListener listener;
    public String fileType = "show_images";
    public boolean multiSelect;
    /**
     * Applied as the width and height of each non-audio cell and as the image load size.
     */
    public int itemSize;
    public List<ImageItem> images = new ArrayList<>();
    /**
     * Items are matched with equals, so selection survives setData only for items that are still
     * equal.
     */
    public List<ImageItem> selectedImages = new ArrayList<>();
    public GlideImageLoader imageLoader;

    public ImageGridAdapter(Context context, boolean showCamera, ItemClickListener listener) {
        this.context = context;
        this.showCamera = showCamera;
        this.listener = listener;
        imageLoader = new GlideImageLoader(context);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        notifyDataSetChanged();
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setData(List<ImageItem> images) {
        // The selection is kept when the list changes.
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Marks the items with these paths as selected.
     */
    public void setDefaultSelected(ArrayList<String> paths) {
        // Only items already in images can be selected here, so this must run after setData; paths
        // with no loaded item are ignored.
        for (ImageItem image : images) {
            if (paths.contains(image.path) && !selectedImages.contains(image)) {
                selectedImages.add(image);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Selects the item, or unselects it when it is already selected.
     */
    public void select(ImageItem image) {
        // remove returns false when the item was not selected, so one call toggles it.
        if (!selectedImages.remove(image)) {
            selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Null for the camera cell.
     */
    public ImageItem getImage(int position) {
        if (showCamera) {
            // Example: with the camera on, position 3 is images.get(2).
            return position == 0 ? null : images.get(position - 1);
        }
        return images.get(position);
    }

    @Override
    public int getItemCount() {
        return showCamera ? images.size() + 1 : images.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? CAMERA : MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemHolder holder = new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pm_image_grid_item, parent, false));
        // The layout type is fixed when the holder is created, so changing fileType later affects
        // only new holders.
        boolean audio = fileType.equals("show_audios");
        holder.details.setVisibility(audio ? View.VISIBLE : View.GONE);
        if (!audio) {
            // Audio rows keep the layout's own size; other cells become itemSize squares.
            holder.itemView.getLayoutParams().width = itemSize;
            holder.frame.getLayoutParams().width = itemSize;
            holder.frame.getLayoutParams().height = itemSize;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ItemHolder holder = (ItemHolder) viewHolder;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the click happens, so the position is still right after inserts, and
                // it includes the camera offset.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        ImageItem image = getImage(position);
        if (image == null) {
            // Binds the camera icon and hides the overlays, because this holder may be a recycled
            // media cell.
            holder.ivImage.setScaleType(ImageView.ScaleType.CENTER);
            imageLoader.loadResourceImage(R.drawable.pm_ic_photo_camera_black_24dp, holder.ivImage);
            holder.ivCheck.setVisibility(View.GONE);
            holder.tvDuration.setVisibility(View.GONE);
            return;
        }
        holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (image.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            // Audio shows its album art and text; the details view holding them is visible only in
            // audio mode.
            imageLoader.loadUriImage(image.albumArtUri, 0, 0, holder.ivImage);
            holder.tvTitle.setText(image.title);
            holder.tvArtist.setText(image.artist);
        } else {
            imageLoader.loadFileImage(new File(image.path), R.drawable.pm_ic_gallery, itemSize, itemSize, holder.ivImage);
        }
        // Duration shows only for non-image items that have one, e.g. a video with "0:15".
        holder.tvDuration.setVisibility(image.duration != null && image.mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? View.VISIBLE : View.GONE);
        holder.tvDuration.setText(image.duration);
        // The checkmark shows only in multi mode.
        holder.ivCheck.setVisibility(multiSelect && selectedImages.contains(image) ? View.VISIBLE : View.GONE);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        public View frame;
        public ImageView ivImage;
        public ImageView ivCheck;
        public TextView tvDuration;
        public View details;
        public TextView tvTitle;
        public TextView tvArtist;

        ItemHolder(View view) {
            super(view);
            frame = view.findViewById(R.id.image_frame);
            ivImage = view.findViewById(R.id.image);
            ivCheck = view.findViewById(R.id.checkmark);
            tvDuration = view.findViewById(R.id.duration);
            details = view.findViewById(R.id.details);
            tvTitle = view.findViewById(R.id.title);
            tvArtist = view.findViewById(R.id.artist);
        }
    }
}
