/*
 * Feeds the native JPEG encoder an RGBA frame whose rows are padded, then decodes the result with
 * ImageIO to check its size and the colour of each half. It also checks that an output buffer one
 * byte too small gives no positive length.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Runs in the app's sandbox, whose class loader holds the native library. */
public class EncoderTest extends AppTest {
    /** Near the expected colour: JPEG moves each channel a little. */
    static void assertColour(int expected, int rgb) {
        // Checks blue (shift 0), green (8) and red (16) separately, each within 40 of the expected
        // value.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xFF, rgb >> shift & 0xFF, 40);
    }

    @Test
    public void encodesAPaddedRgbaFrameAsJpeg() throws Exception {
        // Pitch is 64 × 4 + 32 = 288 bytes, so each row ends in 32 padding bytes that the encoder
        // must skip.
        int width = 64, height = 48, pitch = width * 4 + 32;
        byte[] rgba = new byte[pitch * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Byte offset of the pixel; for example x = 40, y = 1 gives 288 + 160 = 448.
                int at = y * pitch + x * 4;
                // Byte 0 (red) is set in the left half and byte 2 (blue) in the right half; the
                // other colour bytes stay 0.
                rgba[at + (x < width / 2 ? 0 : 2)] = (byte) 0xFF;
                rgba[at + 3] = (byte) 0xFF;
            }
        byte[] jpeg = new byte[width * height * 4];
        int length = new TurboJpegEncoder().JpegturboEncode(width, height, pitch, 0, rgba, jpeg, 75);
        assertTrue(length > 0);
        // Only the first length bytes hold the JPEG.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg, 0, length));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // Both points sit well inside their halves, away from the seam at x = 32 where JPEG mixes
        // the colours.
        assertColour(0xFF0000, image.getRGB(8, 24));
        assertColour(0x0000FF, image.getRGB(56, 24));

        // A buffer one byte shorter than the JPEG just produced must not yield a positive length.
        assertTrue(new TurboJpegEncoder().JpegturboEncode(width, height, pitch, 0, rgba, new byte[length - 1], 75) <= 0);
    }
}
