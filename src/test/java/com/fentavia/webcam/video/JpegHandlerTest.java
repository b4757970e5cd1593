/*
 * Checks that the JPEG encoder sizes its input buffers for RGB24 and NV21 frames, encodes 32 by 16
 * frames whose left and right halves differ into JPEGs that decode to the same size and colours,
 * and refuses a short buffer or a format it was not set up for. Each test builds a fresh
 * JpegHandler and must call an init method before encoding.
 */
package com.fentavia.webcam.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JpegHandlerTest {

    private static BufferedImage decode(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /**
     * Compares blue, green and red one byte at a time, allowing each to differ by up to 11; the
     * alpha byte is never checked, since the shift stops at 16.
     */
    private static void assertColour(int expected, int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = ((expected >> shift) & 0xFF) - ((rgb >> shift) & 0xFF);
            assertTrue("colour " + Integer.toHexString(rgb), Math.abs(difference) < 12);
        }
    }

    @Test
    public void rgbFrameEncodesToItsSizeAndColours() throws Exception {
        JpegHandler handler = new JpegHandler();
        // RGB24 takes three bytes per pixel: 32 * 16 * 3 = 1536.
        byte[] frame = handler.initRgb(32, 16, 95);
        assertEquals(32 * 16 * 3, frame.length);
        for (int i = 0; i < 32 * 16; i++) {
            boolean left = (i % 32) < 16;
            // The left 16 columns get R 200, G 40, B 30, which is 0xC8281E; the right columns get
            // 20, 40, 180, which is 0x1428B4.
            frame[i * 3] = (byte) (left ? 200 : 20);
            frame[i * 3 + 1] = (byte) 40;
            frame[i * 3 + 2] = (byte) (left ? 30 : 180);
        }
        BufferedImage image = decode(handler.encodeRGB24(frame));
        assertEquals(32, image.getWidth());
        assertEquals(16, image.getHeight());
        assertColour(0xC8281E, image.getRGB(4, 8));
        assertColour(0x1428B4, image.getRGB(28, 8));
    }

    @Test
    public void nv21FrameEncodesToItsSizeAndColours() throws Exception {
        JpegHandler handler = new JpegHandler();
        // NV21 is a full Y plane of 512 bytes followed by 256 bytes of interleaved V and U, so the
        // length is 32 * 16 * 3 / 2 = 768.
        byte[] frame = handler.initYuv(32, 16, 95);
        assertEquals(32 * 16 * 3 / 2, frame.length);
        // Y 81, V 240, U 90 is red (full-range YCbCr); the grey right half has neutral chroma.
        for (int i = 0; i < 32 * 16; i++) {
            frame[i] = (byte) ((i % 32) < 16 ? 81 : 128);
        }
        // Each chroma row is 32 bytes, holding 16 V/U pairs for two pixel rows, so an offset below
        // 16 within a row falls on the left 16 pixels.
        for (int i = 32 * 16; i < frame.length; i += 2) {
            boolean left = ((i - 32 * 16) % 32) < 16;
            frame[i] = (byte) (left ? 240 : 128);
            frame[i + 1] = (byte) (left ? 90 : 128);
        }
        BufferedImage image = decode(handler.encodeYUV420SP(frame));
        assertEquals(32, image.getWidth());
        assertEquals(16, image.getHeight());
        // Full-range conversion gives R = 81 + 1.402 * 112 ≈ 238 (EE), G ≈ 81 + 0.344 * 38 - 0.714
        // * 112 ≈ 14 (0E), B ≈ 81 - 1.772 * 38 ≈ 14 (0E).
        assertColour(0xEE0E0E, image.getRGB(4, 8));
        assertColour(0x808080, image.getRGB(28, 8));
    }

    @Test
    public void encodingBeforeInitOrAShortImageThrows() {
        JpegHandler handler = new JpegHandler();
        handler.initRgb(8, 8, 80);
        // One byte short of 8 * 8 * 3 gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> handler.encodeRGB24(new byte[8 * 8 * 3 - 1]));
        // The handler was set up only for RGB, so a YUV encode is refused with
        // IllegalStateException even though the buffer has the right NV21 size.
        assertThrows(IllegalStateException.class, () -> handler.encodeYUV420SP(new byte[8 * 8 * 3 / 2]));
    }
}
