/*
 * Holds the fixed heading text of one section in a separated list.
 */
package com.mividex.ui.common;

/**
 * Section title of a SeparatedListAdapter.
 */
public class SeparatedListHeader {

    private final String heading;

    public SeparatedListHeader(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }
}
