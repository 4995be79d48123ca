/*
 * Draws a QR code for a text into a bitmap. ZXing's QRCodeWriter produces a BitMatrix from the
 * content and the hints. Each module is copied to a pixel in the foreground or background colour.
 * An optional overlay is then painted over the centre, in which case the hints ask for the highest
 * error correction.
 */
package org.bralalio.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code into a bitmap.
 */
public class GenerateQRCode {
    /** Leaves the quiet zone around the code to the QR writer (4 modules). */
    public static final int MARGIN_AUTOMATIC = -1;

    /**
     * The code in fgColor on bgColor, with the margin in modules. An overlay is drawn in the
     * middle over a fifth of the width; the code is then written with the highest error
     * correction, so it still reads.
     */
    public static Bitmap generateBitmap(String content, int width, int height, int margin, int fgColor, int bgColor, Bitmap overlay) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // Non-ASCII content is encoded as UTF-8.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (margin != MARGIN_AUTOMATIC) {
            // Sent only when the caller chooses a margin; with MARGIN_AUTOMATIC the writer keeps
            // its own default.
            hints.put(EncodeHintType.MARGIN, margin);
        }
        if (overlay != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        }
        // The writer scales the code to the requested size, but returns a larger matrix when the
        // code needs more pixels, so the bitmap's size comes from the matrix below and not from
        // width and height.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major: pixel (x, y) is stored at y * w + x, which matches the stride of w
                // used in setPixels.
                pixels[y * w + x] = matrix.get(x, y) ? fgColor : bgColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        if (overlay != null) {
            // For a 500 by 500 bitmap, size is 100 and the overlay covers 200 to 300 on both axes;
            // for a width of 501, (401) / 2 and (601) / 2 give the same 200 and 300.
            int size = Math.min(w, h) / 5;
            // A null source rectangle scales the whole overlay into the target rectangle, and a
            // null paint draws it with the default settings.
            new Canvas(bitmap).drawBitmap(overlay, null,
                    new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2), null);
        }
        return bitmap;
    }
}
