package com.mividex.core.ui.dialog.helper;

/**
 * the VersionCheckCache class contains the cached values on version update basis.
 */
final public class VersionCheckCache {

    /**
     * condition to show alert dialog on method basis
     * true when not show before for particular method.
     * false when already shown for particular method.
     */
    private static boolean showVersionDialog = true;

    /**
     * getter to get value of showVersionDialog
     *
     * @return showVersionDialog
     */
    public static boolean isShowVersionDialog() {
        return showVersionDialog;
    }

    /**
     * setter to set value of field showVersionDialog
     *
     * @param showVersionDialog
     */
    public static void setShowVersionDialog(boolean showVersionDialog) {
        // Static, so one flag is shared by the whole process; it starts true on each process start
        // and stays false once set.
        VersionCheckCache.showVersionDialog = showVersionDialog;
    }
}
