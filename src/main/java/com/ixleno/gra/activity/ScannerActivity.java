/*
 * Shows a ZXing camera preview inside scan_container and returns the first decoded barcode text to
 * the caller. The camera permission is requested in onCreate when it is missing. The camera starts
 * only in onResume, and only while the permission is held, and it stops in onPause, so a grant is
 * picked up by the resume that follows the permission dialog. A refusal finishes with
 * RESULT_CANCELED and a decode finishes with RESULT_OK.
 */
package com.ixleno.gra.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.ixleno.gra.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a barcode with the camera and returns its text as "scanner_value" (RESULT_OK). Leaving
 * without a code, or refusing the camera, returns RESULT_CANCELED.
 */
public class ScannerActivity extends GRAFragmentActivity implements ZXingScannerView.ResultHandler {

    /**
     * Matched in onRequestPermissionsResult; a result with any other code is ignored here.
     */
    static final int CODE_CAMERA_PERMISSION = 1001;

    FrameLayout scan_container;
    ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the base class's two-argument onCreate, which also sets the layout.
        super.onCreate(savedInstanceState, R.layout.act_scan_barcode);

        scan_container = findViewById(R.id.scan_container);
        scannerView = new ZXingScannerView(this);
        scan_container.addView(scannerView);

        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CODE_CAMERA_PERMISSION);
        }
    }

    boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, before startCamera, so a decoded frame reaches handleResult.
        scannerView.setResultHandler(this);
        if (hasCameraPermission()) {
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_CAMERA_PERMISSION) {
            // When granted, onResume follows and starts the camera.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        // Only the decoded text is returned; the barcode format held in result is dropped.
        data.putExtra("scanner_value", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
