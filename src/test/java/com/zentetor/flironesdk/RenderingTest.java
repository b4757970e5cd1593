/*
 * Streams frames from a simulated camera and renders them with FrameProcessor, checking several
 * things: that every requested image type arrives both through the callback and from
 * getProcessedFrames; the gray palette's stretch and lock; the emissivity and MSX distance
 * effects; the rules on image types; and saving and loading frames. Each test collects the frames
 * it needs, closes that device, then renders. closeDevices resets the shared static state
 * afterwards.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.CameraData.next;
import static com.zentetor.flironesdk.RenderedImage.ImageType.BlendedMSXRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalLinearFlux14BitImage;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRadiometricKelvinImage;
import static com.zentetor.flironesdk.RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.VisualJPEGImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraData.Events events = new CameraData.Events();
    private final BlockingQueue<RenderedImage> rendered = new LinkedBlockingQueue<>();

    @After
    public void closeDevices() {
        CameraData.closeAll(context.getFilesDir());
    }

    /** The first frames a simulated camera streams from the given thermal and visual entries. */
    private Frame[] frames(int count, byte[]... entries) throws Exception {
        // The last argument is the simulated battery percentage; frames arrive on events.frames
        // only after startFrameStream.
        SimulatedDevice device = new SimulatedDevice(events, context, CameraData.zip(entries), 80);
        device.startFrameStream(events);
        Frame[] frames = new Frame[count];
        for (int i = 0; i < count; i++) {
            frames[i] = next(events.frames);
        }
        // The device is closed before rendering; the collected frames are still rendered after
        // this.
        device.close();
        return frames;
    }

    private FrameProcessor processor(RenderedImage.ImageType... types) {
        // rendered::add receives each image that processFrame renders asynchronously.
        return new FrameProcessor(context, rendered::add, new HashSet<>(java.util.Arrays.asList(types)));
    }

    private static int gray(RenderedImage image, int x, int y) {
        // Pixels are RGBA, four bytes each; the first byte (red) stands for the gray level.
        return image.pixelData()[(y * image.width() + x) * 4] & 0xFF;
    }

    @Test
    public void rendersEachRequestedTypeAsynchronouslyAndSynchronously() throws Exception {
        Frame frame = frames(1, CameraData.counts(1000, 3000), CameraData.jpeg(200))[0];
        FrameProcessor processor = processor(ThermalLinearFlux14BitImage, ThermalRGBA8888Image,
                VisibleAlignedRGBA8888Image, ThermalRadiometricKelvinImage, VisualJPEGImage);
        processor.processFrame(frame);
        Set<RenderedImage.ImageType> types = EnumSet.noneOf(RenderedImage.ImageType.class);
        // One image per requested type is expected, five in all, in any order.
        for (int i = 0; i < 5; i++) {
            RenderedImage image = next(rendered);
            types.add(image.imageType());
            assertNotNull(image.getBitmap());
            if (image.imageType() != VisualJPEGImage) {
                assertEquals(CameraData.WIDTH, image.width());
                assertEquals(CameraData.HEIGHT, image.height());
            }
        }
        assertEquals(processor.getImageTypes(), types);
        // Nothing beyond the five requested types may arrive.
        assertEquals(null, rendered.poll(200, TimeUnit.MILLISECONDS));

        Map<RenderedImage.ImageType, RenderedImage> images = processor.getProcessedFrames(frame);
        assertEquals(types, images.keySet());
        Bitmap linear = images.get(ThermalLinearFlux14BitImage).getBitmap();
        // The linear image stretches the frame's range: cold column 10 (count 1000) is black and
        // hot column 110 (count 3000) is white.
        assertEquals(Color.BLACK, linear.getPixel(10, 80));
        assertEquals(Color.WHITE, linear.getPixel(110, 80));
        Bitmap turned = images.get(VisualJPEGImage).getBitmap();
        // The 160 by 120 JPEG comes back turned to 120 by 160.
        assertEquals(CameraData.WIDTH, turned.getWidth());
        assertEquals(CameraData.HEIGHT, turned.getHeight());
        // The JPEG was gray 200, so the aligned visible image keeps a red level above 190.
        assertTrue(Color.red(images.get(VisibleAlignedRGBA8888Image).getBitmap().getPixel(60, 80)) > 190);
    }

    @Test
    public void grayPaletteStretchesUnlessLocked() throws Exception {
        Frame[] frames = frames(2, CameraData.counts(1000, 3000), CameraData.jpeg(90), CameraData.counts(2000, 5000));
        FrameProcessor processor = processor(ThermalRGBA8888Image);
        processor.setImagePalette(RenderedImage.Palette.Gray);
        // Unlocked, the gray palette maps 1000 to 0 and 3000 to 255.
        RenderedImage cool = processor.getProcessedFrames(frames[0]).get(ThermalRGBA8888Image);
        assertEquals(0, gray(cool, 10, 80));
        assertEquals(255, gray(cool, 110, 80));

        FrameProcessor.lockPalettes();
        assertTrue(FrameProcessor.palettesLocked());
        // Locked, the range of the earlier render (1000 to 3000) is kept: 2000 maps to (2000 -
        // 1000) / 2000 * 255 ≈ 128, and 5000 is clamped to 255.
        RenderedImage locked = processor.getProcessedFrames(frames[1]).get(ThermalRGBA8888Image);
        assertEquals(128, gray(locked, 10, 80));
        assertEquals(255, gray(locked, 110, 80));

        FrameProcessor.unlockPalettes();
        assertFalse(FrameProcessor.palettesLocked());
        RenderedImage unlocked = processor.getProcessedFrames(frames[1]).get(ThermalRGBA8888Image);
        // Unlocked again, the range is stretched over 2000 to 5000, so the cold side is back at 0.
        assertEquals(0, gray(unlocked, 10, 80));
    }

    @Test
    public void emissivityAndMsxDistanceShapeTheImages() throws Exception {
        Frame frame = frames(1, CameraData.counts(7000, 8000), CameraData.jpeg(0, 255))[0];
        FrameProcessor processor = processor(ThermalRadiometricKelvinImage, VisibleAlignedRGBA8888Image);
        processor.setEmissivity(1f);
        // Index 110 is row 0, column 110, on the hot side (8000 counts); at emissivity 1 it reads
        // 32000, that is 320.00 K in hundredths.
        assertEquals(32000, processor.getProcessedFrames(frame).get(ThermalRadiometricKelvinImage).thermalPixelValues()[110]);
        processor.setEmissivity(0.5f);
        // 320^4 ≈ 1.0486e10 and 0.5 * 293.15^4 ≈ 3.693e9; the difference divided by 0.5 is ≈
        // 1.3586e10, whose fourth root is ≈ 341.4 K, so about 34140.
        double expected = Math.pow((Math.pow(320, 4) - 0.5 * Math.pow(293.15, 4)) / 0.5, 0.25) * 100;
        assertEquals(expected, processor.getProcessedFrames(frame).get(ThermalRadiometricKelvinImage).thermalPixelValues()[110], 1);

        // The JPEG's white top half turns to the left half; the image moves left by 4 / distance.
        processor.setMSXDistance(1f);
        int near = edge(processor.getProcessedFrames(frame).get(VisibleAlignedRGBA8888Image));
        processor.setMSXDistance(4f);
        int far = edge(processor.getProcessedFrames(frame).get(VisibleAlignedRGBA8888Image));
        // Without a shift the edge would be at column 60: distance 1 shifts by 4 (56), and
        // distance 4 by 1 (59).
        assertEquals(56, near);
        assertEquals(59, far);
    }

    private static int edge(RenderedImage image) {
        int x = 0;
        while (gray(image, x, 80) > 128) {
            x++;
        }
        return x;
    }

    @Test
    public void imageTypeRulesAndBundledCameraFiles() {
        // The CameraFiles folder does not exist until a FrameProcessor is built.
        File cameraFiles = new File(context.getFilesDir(), "CameraFiles");
        assertFalse(cameraFiles.exists());
        FrameProcessor processor = processor(BlendedMSXRGBA8888Image);
        assertTrue(cameraFiles.isDirectory());
        // An empty set is refused.
        assertThrows(IllegalArgumentException.class, () -> processor.setImageTypes(EnumSet.noneOf(RenderedImage.ImageType.class)));
        // BlendedMSXRGBA8888Image cannot be combined with ThermalRGBA8888Image; both refusals
        // leave the earlier set in place.
        assertThrows(IllegalArgumentException.class, () -> processor.setImageTypes(EnumSet.of(ThermalRGBA8888Image, BlendedMSXRGBA8888Image)));
        assertEquals(EnumSet.of(BlendedMSXRGBA8888Image), processor.getImageTypes());
    }

    @Test
    public void savesAndLoadsFrames() throws Exception {
        Frame frame = frames(1, CameraData.counts(1000, 3000), CameraData.jpeg(90))[0];
        FrameProcessor processor = processor(ThermalLinearFlux14BitImage, ThermalRGBA8888Image);
        processor.setImagePalette(RenderedImage.Palette.Rainbow);
        File file = new File(context.getFilesDir(), "saved.jpg");
        frame.save(file, processor);
        // The saved file is a JPEG 120 pixels wide.
        assertEquals(CameraData.WIDTH, ImageIO.read(file).getWidth());

        LoadedFrame loaded = new LoadedFrame(file);
        // A loaded frame reports the type and palette that were used for the saved preview.
        assertEquals(ThermalRGBA8888Image, loaded.getPreviewImageType());
        assertEquals(RenderedImage.Palette.Rainbow, loaded.getPreviewPalette());
        // The raw counts survive the round trip through the file unchanged.
        assertArrayEquals(CameraData.counts(1000, 3000),
                processor.getProcessedFrames(loaded).get(ThermalLinearFlux14BitImage).pixelData());

        // VisualJPEGImage is refused as the type to save.
        assertThrows(IllegalArgumentException.class, () -> frame.save(file, RenderedImage.Palette.Iron, VisualJPEGImage));
        // A path under a regular file cannot be written, so the save fails with IOException.
        assertThrows(IOException.class, () -> frame.save(new File(file, "missing/x.jpg"), processor));
        assertThrows(RuntimeException.class, () -> new LoadedFrame(new File(context.getFilesDir(), "none")));
        File text = new File(context.getFilesDir(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "no frame here".getBytes());
        // A file that is not a saved frame still loads, but asking it for its preview type or
        // palette throws.
        LoadedFrame notSaved = new LoadedFrame(text);
        assertThrows(IllegalArgumentException.class, notSaved::getPreviewImageType);
        assertThrows(IllegalArgumentException.class, notSaved::getPreviewPalette);
    }
}
