/*
 * Stand-in for the YouTube Android Player API: not served. The player lives in the YouTube app,
 * so the intent is addressed to that app; where it is absent the intent opens nothing (starting
 * it fails with ActivityNotFoundException).
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay,
                                           boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra("developer_key", developerKey)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode)
                .putExtra("calling_package", activity.getPackageName());
    }
}
