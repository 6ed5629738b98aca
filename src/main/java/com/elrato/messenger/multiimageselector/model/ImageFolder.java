/*
 * Holds one image folder's name, path, cover and item list; two folders are equal when their names
 * match, ignoring case.
 */
package com.elrato.messenger.multiimageselector.model;

import java.util.List;

public class ImageFolder {

    public String name;
    public String path;
    public String cover;
    public ImageItem coverImage;
    public List<ImageItem> images;
    public String id;


    @Override
    public boolean equals(Object obj) {
        try {
            // A null argument casts without error and returns false, while any other type falls
            // back to identity comparison.
            ImageFolder other = (ImageFolder) obj;
            return other != null && this.name.equalsIgnoreCase(other.name);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(obj);
    }
}
