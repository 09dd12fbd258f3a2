/*
 * Renders text as a black-and-white barcode Bitmap through ZXing's MultiFormatWriter, adding a
 * UTF-8 character-set hint when the text needs it.
 */
package com.ixleno.gra.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class UtilBarcode {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Any character above 0xFF asks for UTF-8; null means no hints are passed and the writer's
     * default charset applies.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Returns null for null text or for a format the writer rejects with IllegalArgumentException;
     * a WriterException from encoding is thrown to the caller.
     */
    public static Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat format, final int width, final int height) throws WriterException {
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {

            result = writer.encode(contentsToEncode, format, width, height, hints);


        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The bitmap takes the matrix's own size, which may differ from the width and height asked
        // for.
        int width2 = result.getWidth();
        int height2 = result.getHeight();
        int[] pixels = new int[width2 * height2];
        // Pixels are stored row by row: in a 3-wide matrix, cell (1,2) lands at index 7.
        for (int y = 0; y < height2; y++) {
            int offset = y * width2;
            for (int x = 0; x < width2; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
        return bitmap;
    }

}
