package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 * Represents a rendered image (RGBA or FLIR One proprietary 14-bit format)
 */
public class RenderedImage {

    /**
     * Enumerates the supported pixel color mapping types.
     */
    public enum Palette {
        Iron, Gray, Rainbow, Contrast, Arctic, Lava, Wheel, Coldest, Hottest
    }

    /**
     * Enumerates the supported pixel data package types.
     */
    public enum ImageType {
        ThermalLinearFlux14BitImage((byte) 0x01),
        ThermalRGBA8888Image((byte) 0x02),
        BlendedMSXRGBA8888Image((byte) 0x04),
        VisibleAlignedRGBA8888Image((byte) 0x10),
        ThermalRadiometricKelvinImage((byte) 0x20),
        @Deprecated VisualJPEGImage((byte) 0x08),
        @Deprecated VisualYCbCr888Image((byte) 0x90);

        private static final SparseArray<ImageType> lookup = new SparseArray<ImageType>(6);

        static {
            for (ImageType value : EnumSet.allOf(ImageType.class)) {
                // Keyed by the byte code. A code with no matching constant makes get return null,
                // so imageType can end up null.
                lookup.put(value.getValue(), value);
            }
        }

        private final byte value;

        ImageType(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }

        public boolean isColorized() {
            // getBitmap uses this to decide whether pixelData can be copied straight into an
            // ARGB_8888 bitmap.
            return EnumSet.of(ThermalRGBA8888Image, BlendedMSXRGBA8888Image).contains(this);
        }

        static ImageType get(byte value) {
            return lookup.get(value);
        }
    }

    private ImageType imageType;

    private final Palette palette;

    /**
     * @return The Frame the image was generated from.
     */
    public Frame getFrame() {
        return rawFrame;
    }

    /**
     * @return The type of the image.
     */
    public ImageType imageType() {
        return imageType;
    }

    /**
     * @return The palette (pixel -> color map colorization) used by the image.
     */
    public Palette palette() {
        return palette;
    }

    private final int width;

    private final int height;

    private byte[] pixelData;

    private float emissivity = 0;

    /**
     * @return The emissivity value used by the image. Only relevant for thermal image types.
     */
    public float emissivity() {
        return emissivity;
    }

    /**
     * The Frame object used to generate the image.
     */
    private Frame rawFrame;


    private RenderedImage() {
        width = 0;
        height = 0;
        palette = null;
    }

    private RenderedImage(int width, int height, byte[] pixelData, byte imageType, float emissivity, int palette, Frame rawFrame) {
        this.width = width;
        this.height = height;
        this.pixelData = pixelData;
        this.imageType = ImageType.get(imageType);
        this.emissivity = emissivity;

        // An index outside the enum range gives a null palette instead of throwing. For example,
        // -1 or 9 both give null.
        if (palette < 0 || palette >= Palette.values().length) {
            this.palette = null;
        } else {
            this.palette = Palette.values()[palette];
        }

        this.rawFrame = rawFrame;
    }

    /**
     * @return The width (number of pixels) of the image
     */
    public int width() {
        return width;
    }

    /**
     * @return The height (number of pixels) of the image
     */
    public int height() {
        return height;
    }

    /**
     * @return The raw pixel data of the image. The format depends on the {@link ImageType}.
     */
    public byte[] pixelData() {
        return pixelData;
    }

    /**
     * @return The pixel data read as little-endian 16-bit values.
     */
    public short[] thermalPixelData() {
        // Two bytes make one value, and an odd trailing byte is dropped. For example, 10 bytes
        // give 5 shorts.
        short[] returnValue = new short[pixelData.length / 2];
        ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(returnValue);

        return returnValue;
    }

    /**
     * @return The pixel data read as unsigned 16-bit values, widened to 32-bit integers.
     */
    public int[] thermalPixelValues() {
        short[] signedPixels = thermalPixelData();
        int[] returnValue = new int[signedPixels.length];

        // Masking with 0xFFFF undoes sign extension. For example, the short -1 (bytes FF FF)
        // becomes 65535.
        for (int i = returnValue.length - 1; i >= 0; i--) {
            returnValue[i] = signedPixels[i] & 0xFFFF;
        }

        return returnValue;
    }

    /**
     * @return The rendered thermal image as a {@link android.graphics.Bitmap}.
     */
    public Bitmap getBitmap() {
        Bitmap returnValue;
        // The output is rotated, so its width and height are the decoded JPEG's swapped, not the
        // width and height fields.
        if (imageType == ImageType.VisualJPEGImage) {
            // Decode the JPEG and rotate it by 90 degrees.
            Bitmap decoded = BitmapFactory.decodeByteArray(pixelData, 0, pixelData.length);
            Matrix m = new Matrix();
            m.postRotate(90);
            returnValue = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
        } else if (imageType == ImageType.VisibleAlignedRGBA8888Image || imageType == ImageType.VisualYCbCr888Image || imageType.isColorized()) {
            // This is a colorized image. Just copy the pixels to a new Bitmap.
            returnValue = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bytes are copied as-is, so pixelData must hold at least width * height * 4 bytes
            // in the bitmap's in-memory channel order.
            returnValue.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
        } else {
            // For thermal 14-bit linear images, we need to map to ARGB somehow...
            returnValue = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // There is one 16-bit value per output pixel, and each output pixel takes 4 bytes.
            short[] pixels = thermalPixelData();
            byte[] imageData = new byte[width * height * 4];

            // Use the max/min scale if possible.
            if (imageType() == ImageType.ThermalLinearFlux14BitImage) {
                // Find the max and min values
                int minVal = 65535;
                // The stretch maps the smallest value to 0 and the largest to 255. For example,
                // with min 1000 and max 2020 the gain is 0.25, so 1500 becomes 125.
                int maxVal = 0;
                for (int i = 0; i < pixels.length; i++) {
                    minVal = Math.min(minVal, pixels[i]);
                    maxVal = Math.max(maxVal, pixels[i]);
                }

                // Get a gain value so that (max - min) * gain = UINT8_MAX (255)
                float gain = 255.0f / (maxVal - minVal);
                // Build a grayscale 4byte pixel out of each 16bit pixel for
                // the Bitmap.
                for (int i = 0; i < pixels.length; i++) {
                    // First (0), second (1), third (2), and fourth (3) byte of each RGBA pixel.
                    short gray = (short)((pixels[i] - minVal) * gain);
                    // Alpha is fully opaque, and the same gray level goes into all three color
                    // channels.
                    imageData[i * 4 + 3] = (byte) 0xFF;
                    imageData[i * 4 + 2] = (byte) gray;
                    imageData[i * 4 + 1] = (byte) gray;
                    imageData[i * 4 + 0] = (byte) gray;
                }
            } else {
                // Radiometric. We can only approximate here.
                for (int i = 0; i < pixels.length; i++) {
                    // First (0), second (1), third (2), and fourth (3) byte of each RGBA pixel.
                    // Calculation: 0xFF / 0x10000
                    byte gray = (byte) Math.round(pixels[i] * 0.0038909912f);
                    // This uses a fixed scale with no per-image stretch. For example, 30000 *
                    // 0.0038909912 is about 116.7, which rounds to 117.
                    imageData[i * 4 + 3] = (byte) 0xFF;
                    imageData[i * 4 + 2] = gray;
                    imageData[i * 4 + 1] = gray;
                    imageData[i * 4 + 0] = gray;
                }
            }

            returnValue.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));
        }
        return returnValue;
    }
}
