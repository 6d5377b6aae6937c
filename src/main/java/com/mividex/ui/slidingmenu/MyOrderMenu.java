package com.mividex.ui.slidingmenu;

/**
 * One entry of the side menu: its label and icon resources, the action it sends to the host and
 * whether it can be chosen. An icon id of 0 means no icon; an empty action means the entry only
 * opens its children.
 */
public class MyOrderMenu {

    private final int nameResourceId;
    private final int imageResourceId;
    private final String intentAction;
    private final boolean active;

    public MyOrderMenu(int nameResourceId, int imageResourceId, String intentAction, boolean active) {
        this.nameResourceId = nameResourceId;
        this.imageResourceId = imageResourceId;
        this.intentAction = intentAction;
        this.active = active;
    }

    public int getNameResourceId() {
        return nameResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getIntentAction() {
        return intentAction;
    }

    public boolean isActive() {
        return active;
    }
}
