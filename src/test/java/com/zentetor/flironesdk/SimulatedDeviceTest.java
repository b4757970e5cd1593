/*
 * Drives SimulatedDevice, which plays the frames of a zip as a camera and reports through
 * CameraData.Events. Covers streaming between start and stop, battery drain off the cable until
 * the device closes, answers to tuning commands, refusal of a bad zip and of a second open device,
 * and a close that reports only once. Each device takes the static device slot, which closeDevices
 * frees afterwards.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.CameraData.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatedDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraData.Events events = new CameraData.Events();

    @After
    public void closeDevices() {
        CameraData.closeAll(context.getFilesDir());
    }

    private SimulatedDevice start(float percent) throws Exception {
        // One pair of entries, cold 1000 and hot 3000, with the battery starting at the given
        // percent.
        return new SimulatedDevice(events, context, CameraData.zip(CameraData.counts(1000, 3000), CameraData.jpeg(90)), percent);
    }

    @Test
    public void streamsTheZipsFramesBetweenStartAndStop() throws Exception {
        SimulatedDevice device = start(50);
        // The connect is reported before any stream is started.
        assertEquals("connected", next(events.reports));
        device.startFrameStream(events);
        Frame frame = next(events.frames);
        FrameProcessor processor = new FrameProcessor(context, null, EnumSet.of(RenderedImage.ImageType.ThermalLinearFlux14BitImage));
        RenderedImage image = processor.getProcessedFrames(frame).get(RenderedImage.ImageType.ThermalLinearFlux14BitImage);
        assertEquals(CameraData.WIDTH, image.width());
        assertEquals(CameraData.HEIGHT, image.height());
        // The thermal counts come through byte for byte.
        assertArrayEquals(CameraData.counts(1000, 3000), image.pixelData());
        // The zip holds one pair, yet a second frame arrives, so the simulated device keeps
        // playing its frames.
        next(events.frames);

        device.stopFrameStream();
        // The pause lets a frame already in flight land, so it can be cleared before checking that
        // nothing more arrives within 400 ms.
        Thread.sleep(150);
        events.frames.clear();
        assertNull(events.frames.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void batteryDrainsOffTheCableUntilTheDeviceCloses() throws Exception {
        SimulatedDevice device = start(25);
        device.setPowerUpdateDelegate(events);
        assertEquals("connected", next(events.reports));
        // Battery level and charging state are reported as soon as the power delegate is set.
        assertEquals("battery 25", next(events.reports));
        assertEquals("charging MANAGED_CHARGING", next(events.reports));
        device.setChargeCableState(false);
        assertEquals("charging NO_CHARGING", next(events.reports));
        // Off the cable the level drops by 10 per report: 25, 15, 5. After 5 it disconnects
        // instead of reporting a lower level.
        assertEquals("battery 15", next(events.reports));
        assertEquals("battery 5", next(events.reports));
        assertEquals("disconnected", next(events.reports));
        // The slot is freed on the battery thread just after the disconnect is reported.
        for (int i = 0; i < 50 && Device.cachedDevice != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Device.cachedDevice);
    }

    @Test
    public void answersTuningCommands() throws Exception {
        SimulatedDevice device = start(50);
        assertEquals("connected", next(events.reports));
        device.performTuning();
        assertEquals("tuning InProgress", next(events.reports));
        assertEquals("tuning Tuned", next(events.reports));
        device.setAutomaticTuning(true);
        assertEquals("automatic true", next(events.reports));
    }

    @Test
    public void refusesABadZipAndASecondDeviceAndClosesOnce() throws Exception {
        byte[] shortThermal = new byte[100];
        // A 100-byte thermal entry (38400 is expected) is refused, with a message mentioning the
        // length.
        Exception badZip = assertThrows(IllegalArgumentException.class,
                () -> new SimulatedDevice(events, context, CameraData.zip(shortThermal, CameraData.jpeg(90)), 50));
        assertTrue(badZip.getMessage().contains("length"));

        // A folder entry after the first pair is skipped, not read as an empty thermal image.
        ByteArrayOutputStream withFolder = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(withFolder)) {
            for (String name : new String[] {"frame.raw", "frame_vis.jpg", "more/", "more/frame.raw"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith("/") ? new byte[0] : name.endsWith(".jpg") ? CameraData.jpeg(90) : CameraData.counts(1000, 3000));
            }
        }
        SimulatedDevice device = new SimulatedDevice(events, context, new ByteArrayInputStream(withFolder.toByteArray()), 50);
        // While one device holds the slot, opening another throws.
        assertThrows(Exception.class, () -> start(50));
        device.close();
        device.close();
        assertEquals("connected", next(events.reports));
        assertEquals("disconnected", next(events.reports));
        // Only one disconnect is reported, however many times close is called.
        assertNull(events.reports.poll(200, TimeUnit.MILLISECONDS));
    }
}
