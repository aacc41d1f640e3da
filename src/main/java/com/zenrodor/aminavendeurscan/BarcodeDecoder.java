/*
 * Decodes a barcode or QR code from a grayscale luminance frame, using one ZXing MultiFormatReader
 * that the constructor configures once. decode checks the frame bounds and passes the frame as
 * given to read. If that finds nothing, decode rotates the frame a quarter turn and calls read
 * again. read tries normal and then inverted luminance, so one decode call makes up to four
 * attempts. A miss yields null rather than an exception.
 */
package com.zenrodor.aminavendeurscan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public final class BarcodeDecoder {
    /**
     * Shared by every attempt: the hints are set once in the constructor, and read resets the
     * reader after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(
            DecodeHintType.POSSIBLE_FORMATS,
            Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.ITF,
                BarcodeFormat.DATA_MATRIX
            )
        );
        // TRY_HARDER makes ZXing search each image more thoroughly at the cost of speed, which
        // suits a throttled camera feed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // decodeWithState uses these stored hints, so read never has to pass them per call.
        reader.setHints(hints);
    }

    /**
     * Wraps the buffer with no crop (offset 0,0 at full width and height) and no horizontal flip.
     * The first width*height bytes are read as rows of width bytes each.
     */
    private Result read(byte[] pixels, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            pixels,
            width,
            height,
            0,
            0,
            width,
            height,
            false
        );
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
            // Retry with inverted luminance for light-on-dark codes.
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert())));
            } catch (ReaderException ignoredAgain) {
                return null;
            }
        } finally {
            // Runs after success and failure alike, so state from one attempt never carries into
            // the next.
            reader.reset();
        }
    }

    public Result decode(byte[] pixels, int width, int height) {
        // A frame of 640x480 needs at least 307200 bytes. Longer buffers are accepted and their
        // extra bytes are ignored. Zero or negative sizes give null without any decode attempt.
        if (width <= 0 || height <= 0 || pixels.length < width * height) {
            return null;
        }
        Result result = read(pixels, width, height);
        if (result != null) {
            return result;
        }

        // Retry with the frame rotated 90 degrees clockwise.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source pixel (x, y) lands in row x, column height-y-1 of the rotated image. With
                // width 3 and height 2, pixel (0,0) goes to index 1, the top-right corner, which
                // is a clockwise turn.
                rotated[(x * height) + (height - y - 1)] = pixels[y * width + x];
            }
        }
        // Width and height swap because the rotated image is height pixels wide and width pixels
        // tall.
        return read(rotated, height, width);
    }
}
