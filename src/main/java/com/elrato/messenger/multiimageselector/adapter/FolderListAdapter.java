/*
 * Lists the media folders for the picker, with an extra "all" row in front. setData replaces the
 * list and setSelectIndex moves the indicator, and both redraw the list. getView gives the "all"
 * row the summed item count and the first folder's cover. The adapter position is the index that
 * selectIndex and getItem both use.
 */
package com.elrato.messenger.multiimageselector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrato.messenger.R;
import com.elrato.messenger.multiimageselector.model.ImageFolder;
import com.elrato.messenger.utils.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders popup of MultiImageSelectorFragment. Position 0 is the "all" entry, whose item is
 * null; position n is folder n - 1. A folder is named by its id, the directory's name.
 */
public class FolderListAdapter extends BaseAdapter {

    public Context context;
    public List<ImageFolder> folders = new ArrayList<>();
    /**
     * An adapter position, so 0 means the "all" row.
     */
    public int selectIndex = 0;
    public String fileType = "show_images";
    public GlideImageLoader imageLoader;

    public FolderListAdapter(Context context) {
        this.context = context;
        imageLoader = new GlideImageLoader(context);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setData(List<ImageFolder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 3 folders give 4 rows; position 2 is folders.get(1).
        return folders.size() + 1;
    }

    @Override
    public ImageFolder getItem(int position) {
        return position == 0 ? null : folders.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row, so every field below is set on every call to clear the previous
        // row's content.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.pm_folder_list_item, parent, false);
        ImageView ivCover = view.findViewById(R.id.cover);
        TextView tvName = view.findViewById(R.id.name);
        TextView tvCount = view.findViewById(R.id.count);
        view.findViewById(R.id.indicator).setVisibility(position == selectIndex ? View.VISIBLE : View.GONE);

        ImageFolder folder = getItem(position);
        if (folder == null) {
            tvName.setText(getAllTitle());
            int count = 0;
            // The "all" count is the sum of every folder's item count.
            for (ImageFolder each : folders) {
                count += each.images.size();
            }
            tvCount.setText(String.valueOf(count));
            // The "all" row borrows the first folder's cover; with no folders there is no cover.
            folder = folders.isEmpty() ? null : folders.get(0);
        } else {
            tvName.setText(folder.id);
            tvCount.setText(String.valueOf(folder.images.size()));
        }
        // A null file shows the gallery placeholder; the 0, 0 size is passed through to the loader
        // as given.
        imageLoader.loadFileImage(folder != null ? new File(folder.coverImage.path) : null, R.drawable.pm_ic_gallery,
                0, 0, ivCover);
        return view;
    }

    /**
     * The "all" entry has the title MultiImageSelectorFragment gives the whole grid.
     */
    private int getAllTitle() {
        // Returns a string resource id, which setText resolves; an unknown type falls back to the
        // images title.
        switch (fileType) {
            case "show_videos":
                return R.string.pm_videos_all;
            case "show_images_videos":
                return R.string.pm_gallery;
            case "show_audios":
                return R.string.pm_audio_all;
            default:
                return R.string.pm_multi_img_btn_title;
        }
    }
}
