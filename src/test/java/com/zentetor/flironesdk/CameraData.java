/*
 * Builds the camera's data for the tests: thermal counts as little-endian 16-bit pixels, a
 * landscape JPEG in gray bands, and a zip of alternating thermal and visual entries that a
 * simulated device reads. Events collects device callbacks into queues that next() drains with a
 * five-second limit. closeAll undoes the static state that a test may leave behind.
 */
package com.zentetor.flironesdk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** Frame data in the camera's formats, and the shared clean-up, for the tests. */
final class CameraData {
    /**
     * Frames are 120 wide and 160 tall, so a thermal entry holds 120 * 160 * 2 = 38400 bytes.
     */
    static final int WIDTH = 120;
    static final int HEIGHT = 160;

    /** Thermal counts: the left half of each row holds cold, the right half hot. */
    static byte[] counts(int cold, int hot) {
        byte[] counts = new byte[WIDTH * HEIGHT * 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // Columns 0 to 59 take the cold value and columns 60 to 119 the hot one.
            int value = (i % WIDTH) < WIDTH / 2 ? cold : hot;
            // The low byte comes first: 1000 is stored as 0xE8, 0x03.
            counts[i * 2] = (byte) value;
            counts[i * 2 + 1] = (byte) (value >> 8);
        }
        return counts;
    }

    /** A landscape JPEG whose rows from the top take the given grays in equal bands. */
    static byte[] jpeg(int... rowGrays) throws Exception {
        // The JPEG is 160 wide and 120 tall, the sideways version of the thermal frame; the
        // rendering tests expect it turned to 120 by 160.
        BufferedImage image = new BufferedImage(HEIGHT, WIDTH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < WIDTH; y++) {
            // Row y takes band y * n / 120: with two grays, rows 0 to 59 take the first and rows
            // 60 to 119 the second.
            int gray = rowGrays[y * rowGrays.length / WIDTH];
            for (int x = 0; x < HEIGHT; x++) {
                image.setRGB(x, y, new Color(gray, gray, gray).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A simulated camera's zip: a thermal entry and a visual entry for each frame. */
    static InputStream zip(byte[]... thermalThenVisual) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < thermalThenVisual.length; i++) {
                // Even indexes become .raw entries and odd ones _vis.jpg entries, so the arguments
                // must alternate thermal then visual.
                zip.putNextEntry(new ZipEntry(i % 2 == 0 ? "frame" + i + ".raw" : "frame" + i + "_vis.jpg"));
                zip.write(thermalThenVisual[i]);
                zip.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Fails after five seconds instead of letting a test hang on a missing callback.
        T value = queue.poll(5, TimeUnit.SECONDS);
        if (value == null) {
            throw new AssertionError("nothing arrived in time");
        }
        return value;
    }

    /** Robolectric keeps static state between tests: close what a test left open. */
    static void closeAll(File filesDir) {
        // Stops discovery before closing the cached device and clears the palette lock. It also
        // deletes the marker file whose presence makes discovery show a toast and register nothing
        // (see UsbDeviceTest).
        Device.stopDiscovery();
        if (Device.cachedDevice != null) {
            Device.cachedDevice.close();
        }
        FrameProcessor.unlockPalettes();
        new File(filesDir, "b329df72fd290b11d86cc824273bc7487fa5a3d0").delete();
    }

    /** Records what a device reports, as words, and the frames it streams. */
    static class Events implements Device.Delegate, Device.StreamDelegate, Device.PowerUpdateDelegate {
        /**
         * Reports are kept as strings in arrival order, so a test can assert the exact sequence of
         * callbacks.
         */
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        /**
         * Volatile because the connect callback sets it on another thread and the test thread
         * reads it.
         */
        volatile Device device;

        public void onDeviceConnected(Device device) {
            this.device = device;
            reports.add("connected");
        }

        public void onDeviceDisconnected(Device device) {
            reports.add("disconnected");
        }

        public void onTuningStateChanged(Device.TuningState tuningState) {
            reports.add("tuning " + tuningState);
        }

        public void onAutomaticTuningChanged(boolean deviceWillTuneAutomatically) {
            reports.add("automatic " + deviceWillTuneAutomatically);
        }

        public void onFrameReceived(Frame frame) {
            frames.add(frame);
        }

        public void onBatteryPercentageReceived(byte percentage) {
            reports.add("battery " + percentage);
        }

        public void onBatteryChargingStateReceived(Device.BatteryChargingState state) {
            reports.add("charging " + state);
        }
    }

    private CameraData() {
    }
}
