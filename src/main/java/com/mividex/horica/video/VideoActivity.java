/*
 * Plays a video from the URL passed in the launching intent's "stringText" extra. When that extra
 * is missing or empty, the activity closes at once. Otherwise the VideoView gets the parsed URI,
 * media controls and focus before playback starts.
 */
package com.mividex.horica.video;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mividex.core.BaseActivity;
import com.mividex.horica.R;

public class VideoActivity extends BaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);
        final String url = getIntent().getStringExtra("stringText");
        // TextUtils.isEmpty covers both a null extra and an empty string, so playback is never
        // attempted without a URI.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            final VideoView myVideoView = (VideoView) findViewById(R.id.viedo_view);
            myVideoView.setVideoURI(Uri.parse(url));
            myVideoView.setMediaController(new MediaController(this));
            myVideoView.requestFocus();
            myVideoView.start();
        }
    }
}
