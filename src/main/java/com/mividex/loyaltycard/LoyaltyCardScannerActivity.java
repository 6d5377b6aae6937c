/*
 * Scans a barcode with the camera and returns its text and format to the activity that started it.
 * onCreate asks for camera permission and wires two buttons that close the screen. onResume and a
 * granted permission both go through refreshCamera, which starts the ZXingScannerView with this
 * activity as result handler only while camera access is held. onPause stops the camera, and
 * handleResult either restarts scanning or finishes with the result.
 */
package com.mividex.loyaltycard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.zxing.Result;
import com.mividex.core.BaseActivity;
import nl.mividex.lib.permission.PermissionUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoyaltyCardScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler
        , View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private ZXingScannerView mScannerView;
    private static final int RESULT_RESET_COUNT = 0;
    private int emptyResultCounter;
    private String lastResult;
    private Button btnBarCodeScan, btnCardScan;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.loyalty_card_scanner_layout);
        PermissionUtil.requestCameraPermission(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        mScannerView = (ZXingScannerView) findViewById(R.id.cameraView);
        btnBarCodeScan = (Button) findViewById(R.id.barcode_not_scan);
        btnCardScan = (Button) findViewById(R.id.card_not_scan);
        btnCardScan.setOnClickListener(this);
        btnBarCodeScan.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.scantitle);
        refreshCamera();

    }

    /**
     * This method used to refresh camera.
     */
    private void refreshCamera() {
        // Stopping first means the camera is always restarted from a stopped state, whether or not
        // it was running.
        mScannerView.stopCamera();
        if (PermissionUtil.hasSelfPermission(this, Manifest.permission.CAMERA)) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the activity leaves the foreground.
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result rawResult) {
        if (rawResult == null) {
            // not recognized, get next one
            refreshCamera();
        } else {
            // emptyResultCounter starts at 0 and RESULT_RESET_COUNT is 0, so 0 < 0 is false. The
            // first non-null result therefore goes to the else branch, where the counter is still
            // 0, and is returned at once.
            if (emptyResultCounter < RESULT_RESET_COUNT) {
                // result is same twice in a row?
                if (!rawResult.getText().equalsIgnoreCase(lastResult) && lastResult != null) {
                    // no; reset
                    lastResult = null;
                    emptyResultCounter = 0;
                } else {
                    // yes; use it
                    lastResult = rawResult.getText();
                    emptyResultCounter++;
                }

                refreshCamera();
            } else {
                if (emptyResultCounter == 0) {
                    Intent intent = new Intent();

                    // The caller reads the text under "scanResult" and the format's name under
                    // "FormatType".
                    intent.putExtra("scanResult", rawResult.getText());
                    intent.putExtra("FormatType", rawResult.getBarcodeFormat().toString());
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    refreshCamera();
                }
            }

        }
    }


    @Override
    public void onClick(View v) {
        // Both buttons finish without calling setResult, so the caller receives RESULT_CANCELED
        // and no data.
        if (v.getId() == R.id.barcode_not_scan || v.getId() == R.id.card_not_scan) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera permission request code is handled, so it must match the code used
        // when the camera permission was requested.
        if (requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE) {
            // A grant starts the scanner, which refreshCamera skipped while the permission was
            // missing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshCamera();
            }
        }
    }
}
