/*
 * STAND-IN for the phone's camera in ScanActivity: once the scan surface exists it lets the
 * activity open Robolectric's shadow camera, then feeds that camera's preview callback one NV21
 * frame, at the chosen preview size, whose luma plane holds a QR code that zxing makes from the
 * given text, as a camera pointed at the host's screen would.
 */
package com.dradevik.najwa.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradevik.najwa.R;
import com.dradevik.najwa.ui.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public final class QrCamera {

    private QrCamera() {}

    /** Creates the scan surface, as the window does once the screen is laid out. */
    public static void createSurface(ScanActivity scan) {
        SurfaceView view = scan.findViewById(R.id.surface);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(holder);
    }

    /** Shows text as a QR code to the camera that scan has open; false when it has none. */
    public static boolean show(ScanActivity scan, String text) throws WriterException {
        Camera cam = ReflectionHelpers.getField(scan, "camera");
        if (cam == null) return false;
        Camera.Size size = cam.getParameters().getPreviewSize();
        shadowOf(cam).invokePreviewCallback(frame(text, size.width, size.height));
        return true;
    }

    static byte[] frame(String text, int w, int h) throws WriterException {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        int side = Math.min(w, h) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (w - m.getWidth()) / 2, top = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(top + y) * w + left + x] = 0;
        return nv21;
    }
}
