package com.elrato.messenger.multiimageselector.model;

import android.net.Uri;

/**
 * Metadata for one image on the device. All fields are public, and the constructor sets each of
 * them once.
 */
public class ImageItem {


    public String path;
    public String folderName;
    public String name;
    public int size;
    public long dateAdded;
    public String mimeType;
    public long dateModified;
    public String thumbnailPath;
    public String id;
    public Uri uri;

    public ImageItem(String path, String folderName, String name, int size, long dateAdded, String mimeType, long dateModified, String thumbnailPath, String id, Uri uri) {
        this.path = path;
        this.folderName = folderName;
        this.name = name;
        this.size = size;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.thumbnailPath = thumbnailPath;
        this.id = id;
        this.uri = uri;
    }

    /**
     * Items are equal when their paths match, ignoring case, so the same file listed twice counts
     * as one. An object of another type falls back to identity comparison.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            ImageItem other = (ImageItem) obj;
            return other != null && this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(obj);
    }
}
