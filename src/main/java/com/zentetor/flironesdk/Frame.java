package com.zentetor.flironesdk;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A frame of data, this may not be modified in any way. The data held by this object is only valid
 * for the lifetime of this object once it is dereferenced the resources held by this object are
 * deallocated.
 */
public class Frame {

    static {
        // Loads the native library before any native method of this class runs.
        System.loadLibrary("systemimage");
    }

    protected Frame() {

    }
    /**
     * Only the three RGBA types may be written. Any other type throws before native code runs. The
     * palette is passed by ordinal, so the order of Palette constants is part of the native
     * contract.
     */
    public void save(File file, RenderedImage.Palette palette, RenderedImage.ImageType imageType) throws IOException, IllegalArgumentException
    {

        if(!EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image,
                RenderedImage.ImageType.ThermalRGBA8888Image,
                RenderedImage.ImageType.VisibleAlignedRGBA8888Image).contains(imageType)) {
            throw new IllegalArgumentException("The image type " + imageType.name() + " is not allowed.");
        }

        // This uses the same class-wide lock as all FrameProcessor rendering, so writing never
        // overlaps with processing.
        synchronized (FrameProcessor.class) {
            writeFrame(file.getAbsolutePath(), palette.ordinal(), imageType.getValue());
        }
    }

    public void save(File file, FrameProcessor processor) throws IOException {

        synchronized (FrameProcessor.class) {
            /**
             * Prefer the blended MSX image, then the thermal image, then the aligned visible image,
             * from the types the frame processor has been asked for.
             */
            final RenderedImage.ImageType imageTypeToWrite;
            if (processor.getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image)) {
                imageTypeToWrite = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
            } else if(processor.getImageTypes().contains(RenderedImage.ImageType.ThermalRGBA8888Image)) {
                imageTypeToWrite = RenderedImage.ImageType.ThermalRGBA8888Image;
            } else if (processor.getImageTypes().contains(RenderedImage.ImageType.VisibleAlignedRGBA8888Image)) {
                imageTypeToWrite = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
            } else {
                // No RGBA type was requested, fall back to the blended MSX image
                imageTypeToWrite = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
            }

            writeFrame(file.getAbsolutePath(), processor.getImagePalette().ordinal(), imageTypeToWrite.getValue());
        }
    }

    /**
     * Native resources for this frame are freed only here, when the frame is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize();
    }

    private long nativeReference;
    private native int writeFrame(String filePath, int palette, byte imageType) ;
    private native int readFrame(String filePath);
    private native void nativeFinalize();
}
