/*
 * Shows a closing screen that plays a bundled video and offers one button leading to the mobility
 * app. The button's label and its click action both depend on whether that package is installed.
 * If it is installed, the click launches the app. Otherwise the click opens the store listing, and
 * falls back to the web listing when nothing handles the market link. Once the video is prepared,
 * a short delay passes before the wrapper view fades in.
 */
package com.mividex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.mividex.R;
import com.mividex.core.ga.GAHelper;

import java.util.List;

import nl.mividex.lib.ui.v2.MOBaseActivity;

public class MOEndOfAppActivity extends MOBaseActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moend_of_app);

        getActionBar().hide();
        Button button = findViewById(R.id.goButton);

        // The installed check runs here for the label and again in the click handler, so the
        // action matches the package state at click time even if the label is stale.
        if (appInstalledOrNot("com.mividex.mobility")) {
            button.setText(Html.fromHtml(getString(R.string.open_on_the_go)));
        } else {
            button.setText(Html.fromHtml(getString(R.string.install_on_the_go)));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (appInstalledOrNot("com.mividex.mobility")) {
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.mividex.mobility");
                    startActivity(LaunchIntent);
                    GAHelper.logEvent("EndOfMyOrderApp", "LaunchGoApp", "", MOEndOfAppActivity.this);
                } else {
                    GAHelper.logEvent("EndOfMyOrderApp", "LaunchGoInPlayStore", "", MOEndOfAppActivity.this);
                    try {
                        // The market scheme needs a store app to resolve it; when none does,
                        // startActivity throws and the https listing is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mividex.mobility")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mividex.mobility")));
                    }
                }
            }
        });


        videoView = findViewById(R.id.videoPlayer);
        // A null controller means no playback controls are shown over the video.
        videoView.setMediaController(null);


        // The raw resource id is appended as a number after /raw/, which resolves the bundled clip
        // without a file path.
        Uri uri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + R.raw.fade_into_event);
        videoView.setVideoURI(uri);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // After preparation this waits 400 ms, then fades the wrapper to full opacity over
                // 200 ms; visibility is set when the fade starts, so the view appears only then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        findViewById(R.id.wrapper).animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
                            }
                        }).setDuration(200).start();


                    }
                }, 400);
            }
        });
        videoView.start();
    }


    // This method will check if the given app is installed on the phone
    private boolean appInstalledOrNot(String packageName) {
        // Any returned package info means installed, and NameNotFoundException maps to false; the
        // GET_ACTIVITIES flag only shapes the returned info, which is discarded.
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns true when queryIntentActivities with no flags finds at least one matching activity,
     * and false for an empty list.
     */
    public static boolean canOpenIntent(Context context, Intent intent) {
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
