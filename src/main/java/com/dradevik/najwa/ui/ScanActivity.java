/*
 * Shows the camera preview on a SurfaceView and decodes QR codes from preview frames. The first
 * non-empty text goes back to the caller as EXTRA_RESULT with RESULT_OK. openCamera is called from
 * surfaceCreated, onResume and a permission grant; it returns early without permission or when a
 * camera is already open. The camera is released on pause or when the surface is destroyed. Each
 * accepted frame goes to a background thread. The decoding flag keeps at most one decode running,
 * and done stops all work after the first hit.
 */
package com.dradevik.najwa.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.dradevik.najwa.R;

/**
 * Reads a pairing QR from the camera's preview frames, decoding each frame as a {@link
 * com.google.zxing.PlanarYUVLuminanceSource} with ZXing's core reader.
 */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Extra key the caller reads the decoded text from; PairActivity reads it in onActivityResult.
     */
    public static final String EXTRA_RESULT = "payload";

    private static final int REQ_PERM = 3001;

    private SurfaceView surface;
    private TextView hint;
    private Camera camera;
    private int previewWidth, previewHeight;
    /**
     * Volatile because both flags are written on decode threads and read in onPreviewFrame.
     */
    private volatile boolean decoding, done;
    /** True between surfaceCreated and surfaceDestroyed. */
    private boolean surfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        setContentView(R.layout.activity_scan);
        Ui.applyFont(getWindow().getDecorView());

        surface = findViewById(R.id.surface);
        hint = findViewById(R.id.txtScanHint);
        surface.getHolder().addCallback(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Without permission the camera stays closed here; onRequestPermissionsResult opens it on
        // grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_PERM);
        }
    }

    @Override
    protected void onPause() {
        // Releasing on pause frees the camera. It reopens from onResume while the surface
        // exists, from surfaceCreated or from a permission grant.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceReady) openCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void openCamera() {
        // Keeps the surface callback and the permission result from each opening a camera.
        if (camera != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // Pick the preview size closest to 1280x720.
            Camera.Size best = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // Compares pixel counts against 921,600. For example, 1920x1080 differs by
                // 1,152,000 and 640x480 by 614,400, so 640x480 wins. The strict < keeps the first
                // of equally close sizes.
                if (best == null
                        || Math.abs(s.width * s.height - 1280 * 720)
                        < Math.abs(best.width * best.height - 1280 * 720)) {
                    best = s;
                }
            }
            // If no size was chosen, the camera keeps its current preview size and the stored
            // width and height stay as they were.
            if (best != null) {
                p.setPreviewSize(best.width, best.height);
                previewWidth = best.width;
                previewHeight = best.height;
            }
            // Use continuous autofocus when supported.
            for (String mode : p.getSupportedFocusModes()) {
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
                    p.setFocusMode(mode);
                    break;
                }
            }
            camera.setParameters(p);
            // Rotates only the on-screen preview; frames passed to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            hint.setText(R.string.scan_camera_failed);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // The callback is cleared first so no more frames arrive. Errors here are ignored
                // so that release still runs.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {}
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera cam) {
        // Frames arriving while a decode runs, or after a result, are dropped rather than queued.
        if (decoding || done || data == null) return;
        decoding = true;
        // Copies the size into locals so the worker uses the dimensions current for this frame.
        final int w = previewWidth, h = previewHeight;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                            data, w, h, 0, 0, w, h, false);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    Result r = new QRCodeReader().decode(bitmap);
                    final String text = r.getText();
                    if (text != null && !text.isEmpty()) {
                        // Set before posting to the UI thread, so later frames stop at once, even
                        // before finish takes effect.
                        done = true;
                        runOnUiThread(new Runnable() {
                            @Override public void run() { setResultAndFinish(text); }
                        });
                        return;
                    }
                } catch (Exception ignored) {
                    // NotFound/FormatException on an unlucky frame is expected, not an error
                }
                // Reached when nothing decoded or the text was empty, letting the next frame start
                // a new decode.
                decoding = false;
            }
        }, "najwa-qr-decode").start();
    }

    /**
     * Called on the UI thread. It packs the text under EXTRA_RESULT, sets RESULT_OK and closes the
     * scanner.
     */
    final void setResultAndFinish(String payload) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, payload);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERM) {
            // A denial, or an empty result array, leaves the camera closed and shows the
            // permission hint.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                hint.setText(R.string.scan_no_permission);
            }
        }
    }
}
