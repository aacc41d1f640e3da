/*
 * Checks that BarcodeDecoder.decode turns a one-byte-per-pixel luminance array, with its width and
 * height, into a zxing Result, or null when the frame can't be used. draw encodes text with
 * zxing's writer, frame flattens the resulting BitMatrix row by row into grey levels, and read
 * joins the two before calling the decoder. The tests cover QR, EAN-13 and Code 128 codes, a
 * light-on-dark QR, a transposed EAN, and refusals of short buffers and zero sizes.
 */
package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

import org.junit.Test;

/** Reading codes from camera luminance frames, drawn here with zxing's own writers. */
public class BarcodeDecoderTest {
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    /** A luminance frame of the code, dark on light, or light on dark when inverted. */
    private static byte[] frame(BitMatrix code, boolean inverted) {
        byte[] pixels = new byte[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // A set module gives black (0) and a clear one white (255) unless inverted flips
                // the test: for a set module, true != false is true and gives 0, while with
                // inverted true, true != true is false and gives 255.
                pixels[y * code.getWidth() + x] = (byte) (code.get(x, y) != inverted ? 0 : 255);
            }
        }
        return pixels;
    }

    private static BitMatrix draw(String text, BarcodeFormat format, int width, int height) throws Exception {
        // The quiet zone of 4 modules gives the reader a clear border, and UTF-8 lets the QR carry
        // the non-ASCII text used below.
        return new MultiFormatWriter().encode(text, format, width, height,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 4));
    }

    private Result read(BitMatrix code, boolean inverted) {
        return decoder.decode(frame(code, inverted), code.getWidth(), code.getHeight());
    }

    @Test
    public void readsQrEanAndCode128() throws Exception {
        // The degree sign, en dash and accented letter check that the text survives the UTF-8
        // round trip, not just its ASCII part.
        Result qr = read(draw("Caisse n°2 – café", BarcodeFormat.QR_CODE, 240, 240), false);
        assertEquals("Caisse n°2 – café", qr.getText());
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
        Result ean = read(draw("6111234567895", BarcodeFormat.EAN_13, 320, 120), false);
        assertEquals("6111234567895", ean.getText());
        assertEquals(BarcodeFormat.EAN_13, ean.getBarcodeFormat());
        Result code128 = read(draw("EX-0001", BarcodeFormat.CODE_128, 320, 120), false);
        assertEquals("EX-0001", code128.getText());
        assertEquals(BarcodeFormat.CODE_128, code128.getBarcodeFormat());
    }

    @Test
    public void readsInvertedAndTurnedCodes() throws Exception {
        assertEquals("EX-0002", read(draw("EX-0002", BarcodeFormat.QR_CODE, 200, 200), true).getText());
        BitMatrix code = draw("6111234567901", BarcodeFormat.EAN_13, 320, 120);
        // Width and height swap, so the 320×120 EAN becomes 120×320, and set(y, x) copies each
        // dark pixel across the diagonal, turning vertical bars into horizontal stripes that a
        // plain row scan would not cross.
        BitMatrix turned = new BitMatrix(code.getHeight(), code.getWidth());
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) turned.set(y, x);
            }
        }
        assertEquals("6111234567901", read(turned, false).getText());
    }

    @Test
    public void refusesShortBuffersAndEmptyFrames() throws Exception {
        BitMatrix code = draw("EX-0003", BarcodeFormat.QR_CODE, 200, 200);
        byte[] pixels = frame(code, false);
        // A buffer one byte shorter than 200 × 200 must give null rather than reading past its
        // end, and so must a width or height of zero.
        assertNull(decoder.decode(java.util.Arrays.copyOf(pixels, pixels.length - 1), 200, 200));
        assertNull(decoder.decode(pixels, 0, 200));
        assertNull(decoder.decode(pixels, 200, 0));
    }
}
