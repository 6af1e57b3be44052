/*
 * Opens the camera when the preview surface appears, passes each preview frame to a ZXing QR
 * reader, and finishes once a frame decodes. surfaceCreated has to run before any frame arrives,
 * because it installs this activity as the preview callback. surfaceDestroyed undoes those steps
 * in reverse order, so the camera is free again when the surface goes away.
 */
package com.velrafen.authentication.add;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velrafen.authentication.R;

import java.io.IOException;

/**
 * Shows the camera preview and reads a QR code from its frames. The first code read is returned
 * with result code 1000 and its text under the extra scanResult.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        SurfaceView svPreview = findViewById(R.id.sv_preview);
        svPreview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Camera.open() with no id opens the first back-facing camera.
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // Rethrown unchecked because the callback's signature declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        // Turns only the drawn preview a quarter turn for a portrait screen; the bytes handed to
        // onPreviewFrame stay unrotated.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The callback is cleared first so that no frame reaches onPreviewFrame once the camera is
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With no format set, frames are NV21, whose first width*height bytes are the luminance
        // plane; that plane is all PlanarYUVLuminanceSource reads, so a 640x480 frame gives a
        // 640x480 source.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(1000, new Intent().putExtra("scanResult", text));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        }
    }
}
