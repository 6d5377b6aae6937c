package com.mividex.widget;

/**
 * The widget's tabs. The code is what the widget stores as the last selected tab.
 */
public enum WidgetSelectionEnum {

    LOYALTYCARD(0), PARKING(1);

    private int code;

    private WidgetSelectionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The tab whose code, as text, or whose name is the given value, or null.
     */
    public static WidgetSelectionEnum fromName(String name) {
        for (WidgetSelectionEnum selection : values()) {
            if (String.valueOf(selection.code).equals(name) || selection.name().equals(name)) {
                return selection;
            }
        }
        return null;
    }
}
