/*
 * Shows one picked feedback image full screen by loading the bitmap from the URI passed under
 * "imageuri" through the content resolver. It hides the action bar and finishes when the close
 * icon is tapped. If loading fails, the error is printed and the image view gets a null bitmap, so
 * it shows nothing.
 */
package com.mividex.mofeedback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.mividex.core.BaseActivity;

import java.io.IOException;

public class MOAFullscreenImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moafullscreen_image);
        Uri uri = getIntent().getExtras().getParcelable("imageuri");
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        getActionBar().hide();
        ImageView imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
        ImageView btnClose = (ImageView) findViewById(R.id.feedback_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgDisplay.setImageBitmap(bmp);
    }
}
