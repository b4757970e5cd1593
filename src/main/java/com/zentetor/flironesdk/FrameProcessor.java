package com.zentetor.flironesdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * FrameProcessor is a class used for processing Frame objects. It provides
 * methods to process a Frame object directly or though a separate render thread.
 * It provides functionality to generate different types of images, set the
 * image palette to use, and additional properties.
 */
public final class FrameProcessor {

    static {
        // Loads the native library before any native method of this class runs.
        System.loadLibrary("systemimage");
    }

    /**
     * These fixed dimensions, 120 by 160, are passed to native setup.
     */
    private static final int DEFAULT_THERMAL_FRAME_WIDTH = 120;
    private static final int DEFAULT_THERMAL_FRAME_HEIGHT = 160;

    /*
    *   Thermal and blended images may not be requested together
    * */
    private static final byte ILLEGAL_BIT_MASK = (byte) (RenderedImage.ImageType.ThermalRGBA8888Image.getValue()
            | RenderedImage.ImageType.BlendedMSXRGBA8888Image.getValue());

    /**
     * Emissivity presets, all between 0 and 1. New processors start at 0.95.
     */
    public static final float EMISSIVITY_GLOSSY     = 0.3f;
    public static final float EMISSIVITY_SEMI_GLOSSY = 0.6f;
    public static final float EMISSIVITY_SEMI_MATTE = 0.8f;
    public static final float EMISSIVITY_MATTE 		= 0.95f;
    final static float EMISSIVITY_DEFAULT	= EMISSIVITY_MATTE;

    public static native void lockPalettes();

    public static native void unlockPalettes();

    public static native boolean palettesLocked();

    /**
    *   Delegate for FrameProcessor.
    *
    *  When an asynchronous frame has been processed, it is passed
    *  to the callback delegate
    *
    * */
    public interface Delegate {
        void onFrameProcessed(RenderedImage renderedImage);
    }

    private float msxDistance = 1.f;
    private float emissivity = EMISSIVITY_DEFAULT;

    private RenderedImage.Palette framePalette;
    private Set<RenderedImage.ImageType> imageTypes;
    private FrameProcessor.Delegate renderDelegate;

    /**
     * Shared by every instance. It is checked and set under the class-wide lock, before the native
     * call, so later callers skip the setup, and rendering, which takes the same lock, waits for it.
     */
    private static volatile boolean appCoreIsSetup = false;

    private volatile byte typesBitMask;
    private volatile Frame currentFrame;
    private Thread renderThread;
    private static String cameraFilesPath;

    /**
     * cameraFilesPath is static and overwritten by every instance. The bundled zip is extracted
     * only when the CameraFiles entry does not exist at all. A failed extraction deletes the
     * folder, so the next processor extracts it again.
     */
    private FrameProcessor(Context context) {

        String filesDir = context.getFilesDir().getAbsolutePath() + File.separator;
        cameraFilesPath = filesDir + "CameraFiles";

        boolean cameraFilesExist = new File(cameraFilesPath).exists();

        if(!cameraFilesExist) {
            InputStream zipFile = context.getApplicationContext().getResources().openRawResource(R.raw.default_camera_files);
            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(zipFile));
            if(!updateCameraFiles(zipIs, filesDir)) {
                try {
                    deleteDir(new File(cameraFilesPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static synchronized void setupAppCore(String fullCameraFilesPath, Device device) {

        if (!appCoreIsSetup) {
            appCoreIsSetup = true;
            setupAppCore(fullCameraFilesPath, DEFAULT_THERMAL_FRAME_WIDTH, DEFAULT_THERMAL_FRAME_HEIGHT);
        }
    }

    private native static void setupAppCore(String fullCameraFilesPath, int thermalWidth, int thermalHeight);

    /**
     * Children are deleted before their directory, because deleting a non-empty directory fails.
     * Any failed delete throws.
     */
    private static void deleteDir(File dir) throws IOException {
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                deleteDir(f);
            }
        }

        if (!dir.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + dir);
        }
    }

    /**
     * Rejects zip entries that resolve outside the destination. For destination "/d/files/", the
     * entry "../x" becomes "/d/x" and throws. A trailing separator on both paths stops "/d/files2"
     * from passing as inside "/d/files". destinationPath must end with a separator, because the
     * entry name is appended directly.
     */
    private static File entryFile(String destinationPath, String entryName) throws IOException {
        String basePath = new File(destinationPath).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File target = new File(destinationPath + entryName).getCanonicalFile();
        if (!(target.getPath() + File.separator).startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the destination folder: " + entryName);
        }
        return target;
    }

    /**
     * Closes the stream when done. An IOException stops extraction at that entry and returns
     * false; files already written stay in place.
     */
    static boolean updateCameraFiles(ZipInputStream zipIs, String destinationPath) {
        try {
            ZipEntry ze;
            while ((ze = zipIs.getNextEntry()) != null) {
                if(ze.isDirectory()) {
                    File dirs = entryFile(destinationPath, ze.getName());
                    if(!dirs.isDirectory())
                        dirs.mkdirs();
                } else {
                    File target = entryFile(destinationPath, ze.getName());
                    File parentDir = target.getParentFile();
                    if(parentDir != null) {
                        if(!parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                    }

                    try (BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(target))) {
                        byte[] bytes = new byte[4096];
                        int len = 0;
                        // read returns -1 at the end of the current entry, not the whole archive.
                        while((len = zipIs.read(bytes)) != -1) {
                            buffer.write(bytes, 0, len);
                        }
                        zipIs.closeEntry();
                        buffer.flush();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zipIs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setImageTypes runs first and may throw. The palette starts as Iron.
     */
    public FrameProcessor(Context context, FrameProcessor.Delegate delegate, Set<RenderedImage.ImageType> imageTypeSet) throws IllegalArgumentException {
        this(context);
        setImageTypes(imageTypeSet);
        framePalette = RenderedImage.Palette.Iron;
        renderDelegate = delegate;
    }

    /*
    *  Sets which image types to produce on frame processing.
    *
    *  throws illegal argument exception if the set is empty or contains both thermal and blended flags.
    * */
    public synchronized void setImageTypes(Set<RenderedImage.ImageType> imageTypeSet) {

        // Each ImageType value is a bit. An empty set gives 0 and is rejected, and so is a set
        // with both the thermal and blended bits.
        byte bitfield = 0;

        for (RenderedImage.ImageType type : imageTypeSet) {
            bitfield |= type.getValue();
        }

        if (bitfield == 0 || (bitfield & ILLEGAL_BIT_MASK) == ILLEGAL_BIT_MASK) {
            throw new IllegalArgumentException();
        }

        typesBitMask = bitfield;
        imageTypes = imageTypeSet;
    }

    /**
     * @return the imageTypes which are enabled to be produced on frame processing
     */
    public synchronized Set<RenderedImage.ImageType> getImageTypes() {
        // We must return an unmodifiable set to prevent any issues with our bitfield
        return Collections.unmodifiableSet(imageTypes);
    }

    public synchronized void setImagePalette(RenderedImage.Palette palette) {
        framePalette = palette;
    }

    public RenderedImage.Palette getImagePalette() {
        return framePalette;
    }

    public void setEmissivity(float emissivity) {
        this.emissivity = emissivity;
    }

    public float getEmissivity() {
        return emissivity;
    }

    public void setMSXDistance(float distance) {
        msxDistance = distance;
    }

    /**
     * The stored value is a float. It is widened to double here.
     */
    public double getMSXDistance() {
        return msxDistance;
    }

    /*  Begins rendering the frame to the image types specified
    *   on a separate render thread
    * */

    public void processFrame(Frame inputFrame) {

        // The first call starts the render thread. The caller waits on this monitor until the
        // thread holds it and signals, so the first notify below cannot be lost.
        synchronized (this) {
            setupAppCore(cameraFilesPath, null);

            if (renderThread == null) {
                final FrameProcessor instance = this;

                renderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (instance) {
                            instance.notify();
                            try {
                                // The thread keeps this monitor while rendering and releases it
                                // only inside wait(). A caller's synchronized(this) therefore
                                // blocks until the previous frame is done, and each notify finds
                                // the thread waiting.
                                while (true) {
                                    instance.wait();
                                    // The class-wide lock serializes native rendering across every
                                    // processor and Frame.save.
                                    synchronized (FrameProcessor.class) {
                                        // Types, emissivity and distance are read when rendering
                                        // starts, so changes made after processFrame still apply
                                        // to that frame.
                                        processFrame(currentFrame, typesBitMask, emissivity, msxDistance);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                renderThread.setPriority(Thread.MAX_PRIORITY);
                synchronized (this) {
                    renderThread.start();
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            currentFrame = inputFrame;

            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Renders on the caller's thread and returns only after native code has filled the map. A
     * LoadedFrame is rendered from its backing file path.
     */
    public Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(Frame frame) {

        final Map<RenderedImage.ImageType, RenderedImage> results = new EnumMap<RenderedImage.ImageType, RenderedImage>(RenderedImage.ImageType.class);

        setupAppCore(cameraFilesPath, null);

        synchronized (FrameProcessor.class) {

            if (frame instanceof LoadedFrame) {
                String loadedFilePath = ((LoadedFrame) frame).backingFile.getAbsolutePath();
                processFrameFromFileSynchronous(results, loadedFilePath, frame, typesBitMask, emissivity, msxDistance);
            } else {
                processFrameSynchronous(results, frame, typesBitMask, emissivity, msxDistance);
            }
        }

        return results;
    }

    private native void processFrame(Frame frame, byte types, float emissivity, float msxDistance);

    private native void processFrameSynchronous(Map<RenderedImage.ImageType, RenderedImage> imageMap, Frame frame, byte bitfield, float emissivity, float msxDistance);

    private native void processFrameFromFileSynchronous(Map<RenderedImage.ImageType, RenderedImage> imageMap, String path, Frame frame, byte bitfield, float emissivity, float msxDistance);
}
