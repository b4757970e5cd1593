package com.zentetor.flironesdk;

import java.io.File;

/**
 * Represents a FLIR One frame loaded from disk.
 */
public class LoadedFrame extends Frame {

    protected File backingFile;

    private boolean metadataLoaded = false;

    private RenderedImage.ImageType imageType;

    private RenderedImage.Palette palette;

    /**
     * @return The ImageType used by the thumbnail preview
     */
    public RenderedImage.ImageType getPreviewImageType() {
        // Metadata is read from native code on the first call to either preview getter; later
        // calls reuse the cached fields.
        loadMetadataIfNeeded();
        return imageType;
    }

    /**
     * @return The Palette used by the thumbnail preview
     */
    public RenderedImage.Palette getPreviewPalette() {
        loadMetadataIfNeeded();
        return palette;
    }

    private LoadedFrame() {
    }

    /**
     * Use this constructor to load a FLIR One frame from disk based on a file path.
     * @param backingFile the path of the file system file containing FLIR One frame data
     */
    public LoadedFrame(File backingFile) {
        this();

        // A missing file fails here at construction rather than later on first metadata access.
        if (backingFile.exists()) {
            this.backingFile = backingFile;
        } else {
            throw new RuntimeException("File " + backingFile.getAbsolutePath() + " does not exist.");
        }
    }

    private void loadMetadataIfNeeded() {
        if (!metadataLoaded) {
            // Native metadata loads are serialized on the FrameProcessor class lock. The flag is
            // set only after loadMetadata returns, so if it throws, the next getter call tries
            // again.
            synchronized (FrameProcessor.class) {
                loadMetadata(backingFile.getAbsolutePath());
            }
            metadataLoaded = true;
        }
    }

    private native void loadMetadata(String path);

    private static native boolean isFileThermal(String path);
}
