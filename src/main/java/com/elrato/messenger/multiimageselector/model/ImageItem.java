/*
 * Carries the metadata of one media file, all set at once by the constructor. Two items are equal
 * when their paths match, ignoring case, so List lookups such as contains or indexOf find an item
 * by its path.
 */
package com.elrato.messenger.multiimageselector.model;

import android.net.Uri;

public class ImageItem {


    public String path;
    public String displayName;
    public String mimeType;
    public int mediaType;
    public long dateAdded;
    public String title;
    public long sizeMb;
    public String duration;
    public String artist;
    public Uri albumArtUri;

    public ImageItem(String path, String displayName, String mimeType, int mediaType, long dateAdded, String title, long sizeMb, String duration, String artist, Uri albumArtUri) {
        this.path = path;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
        this.dateAdded = dateAdded;
        this.title = title;
        this.sizeMb = sizeMb;
        this.duration = duration;
        this.artist = artist;
        this.albumArtUri = albumArtUri;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // A null argument yields false. An argument of another type throws ClassCastException
            // here, is logged, and falls back to identity comparison.
            ImageItem other = (ImageItem) obj;
            return other != null && this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(obj);
    }
}
