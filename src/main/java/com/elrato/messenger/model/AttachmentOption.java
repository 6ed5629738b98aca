/*
 * Plain value holder for one attachment sheet entry. Its public fields are set once by the
 * constructor, and it offers getters with no setters or validation.
 */
package com.elrato.messenger.model;

/**
 * One entry of the conversation's attachment sheet: what it does (type, e.g. "gallery"), its icon
 * and its title.
 */
public class AttachmentOption {

    public String type;
    /**
     * A drawable resource id used for the option's icon.
     */
    public int iconResId;
    public String title;

    public AttachmentOption(String type, int iconResId, String title) {
        this.type = type;
        this.iconResId = iconResId;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }
}
