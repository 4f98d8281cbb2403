/*
 * Draws a pairing payload as a QR code centred on a white rounded card with a drop shadow.
 * setPayload encodes the text once into a bitmap with ZXing and invalidates the view. onDraw then
 * scales that bitmap into the card's inner square on every draw. A null, empty or unencodable
 * payload leaves the bitmap null, so only the card is drawn.
 */
package com.dradevik.najwa.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** Renders a pairing payload as a QR code using ZXing's QRCodeWriter. */
public final class QrView extends View {

    /**
     * Starts empty, matching what setPayload stores for null, so payload() never returns null.
     */
    private String payload = "";
    private Bitmap bitmap;
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF cardRect = new RectF();

    public QrView(Context c) { super(c); }

    public QrView(Context c, AttributeSet a) { super(c, a); }

    public void setPayload(String value) {
        if (value == null) value = "";
        // Skips the re-encode when the text is unchanged and a bitmap exists. A payload whose
        // earlier encode failed is retried on each call.
        if (value.equals(payload) && bitmap != null) return;
        payload = value;
        bitmap = encode(payload);
        invalidate();
    }

    public String payload() { return payload; }

    private static Bitmap encode(String value) {
        if (value.isEmpty()) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            // Asks for a 512x512 matrix with a one-module margin and level M error correction. Any
            // exception, such as a payload too long for a QR code, yields null.
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int dark = 0xFF0B1020; // ink
            int[] px = new int[w * h];
            // Row-major fill: module (x, y) lands at px[y * w + x], dark for set modules and
            // opaque white otherwise.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = matrix.get(x, y) ? dark : 0xFFFFFFFF;
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        float side = Math.min(w, h);
        // Largest centred square. For example, in a 400x600 view the side is 400 and the card
        // spans (0,100) to (400,500).
        cardRect.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);

        // White rounded card with a soft shadow.
        card.setColor(0xFFFFFFFF);
        card.setShadowLayer(Ui.dp(getContext(), 6), 0, Ui.dp(getContext(), 2), 0x55000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // render the shadow layer in software
        // Inset of 7% on each side, 28 px in that example, so the QR spans (28,128) to (372,472)
        // with white around it. Corners are rounded by 8% of the side.
        float quietZone = side * 0.07f;
        RectF inner = new RectF(cardRect.left + quietZone, cardRect.top + quietZone,
                cardRect.right - quietZone, cardRect.bottom - quietZone);
        c.drawRoundRect(cardRect, side * 0.08f, side * 0.08f, card);

        if (bitmap != null) c.drawBitmap(bitmap, null, inner, bitmapPaint);
    }
}
