package com.mividex.ui.home;

/**
 * Sections of the home screen. The id is what the "homeSectionId" argument carries.
 */
public enum HomeSectionsEnum {
    MAP(0),
    CATEGORY(1),
    STORIES(2),
    FAVOURITES(3);

    private final int id;

    HomeSectionsEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an id that names no section, such as the -1 of a missing argument.
     */
    public static HomeSectionsEnum fromId(int id) {
        for (HomeSectionsEnum section : values()) {
            if (section.id == id) {
                return section;
            }
        }
        return null;
    }
}
