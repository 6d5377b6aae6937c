package com.mividex.mooverlay.model;

/**
 * Overlay section header. Type 0 is parking, 1 fuel stations and 2 shops; an icon resource of 0
 * means no icon.
 */
public class MOAHomeOverlayHeader {
    private String title;
    private boolean showMore;
    private int iconResource;
    private int type;

    public MOAHomeOverlayHeader(String title, boolean showMore, int iconResource, int type) {
        this.title = title;
        this.showMore = showMore;
        this.iconResource = iconResource;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getType() {
        return type;
    }
}
