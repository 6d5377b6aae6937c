package com.mividex.ui.common;

import android.content.Context;

/**
 * The app's name for the library's installation id.
 */
public final class Installation {

    private Installation() {
    }

    public static String id(Context context) {
        return nl.mividex.lib.app.Installation.id(context);
    }
}
