/*
 * Runs the USB path against UsbCamera, which shadows UsbDeviceConnection and UsbRequest. Discovery
 * finds the plugged-in device, waits for permission if needed and validates vendor and endpoints.
 * It then connects, streams frames, answers tuning, and writes the files the camera sends into
 * CameraFiles. A detach, stopDiscovery or the licence check disconnects it and clears
 * Device.cachedDevice. Each plugIn builds a new UsbCamera, which becomes the camera behind the
 * next connection opened.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.CameraData.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.zentetor.flironesdk.usb.UsbCommunicator;
import com.zentetor.flironesdk.usbcamera.UsbCamera;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * These shadows send every connection and request to the last UsbCamera built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCamera.Connection.class, UsbCamera.Request.class})
public class UsbDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final CameraData.Events events = new CameraData.Events();
    private UsbCamera camera;

    @After
    public void closeDevices() {
        CameraData.closeAll(context.getFilesDir());
    }

    private UsbDevice plugIn(boolean permission) throws Exception {
        // Must run before the device is opened, since a Connection picks up the current camera
        // when it is created.
        camera = new UsbCamera(CameraData.counts(1000, 3000), CameraData.jpeg(90));
        UsbDevice device = UsbCamera.device("/dev/bus/usb/001/002");
        // The boolean decides whether the app already holds permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static byte[] zip(String entryName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write("camera file".getBytes());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void broadcast(String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Broadcasts are delivered on the main looper, so it is idled to run the receivers now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCameraWithPermissionConnectsStreamsAndDetaches() throws Exception {
        UsbDevice usbDevice = plugIn(true);
        Device.startDiscovery(context, events);
        assertEquals("connected", next(events.reports));
        Device device = events.device;

        device.setPowerUpdateDelegate(events);
        device.startFrameStream(events);
        Frame frame = next(events.frames);
        FrameProcessor processor = new FrameProcessor(context, null, EnumSet.of(RenderedImage.ImageType.ThermalLinearFlux14BitImage));
        assertArrayEquals(CameraData.counts(1000, 3000),
                processor.getProcessedFrames(frame).get(RenderedImage.ImageType.ThermalLinearFlux14BitImage).pixelData());
        // The camera's default battery of 80 and charging state 2 arrive as "battery 80" and
        // "charging MANAGED_CHARGING".
        assertEquals("battery 80", next(events.reports));
        assertEquals("charging MANAGED_CHARGING", next(events.reports));

        device.performTuning();
        assertEquals("tuning InProgress", next(events.reports));
        assertEquals("tuning Tuned", next(events.reports));
        // The tuning command reached the camera as a line on endpoint 2.
        assertTrue(camera.commands.contains("performTuning"));

        camera.sendFile(zip("CameraFiles/update.txt"));
        // A zip entry with ../ in its name must not be written outside the files folder.
        camera.sendFile(zip("../escaped.txt"));
        File update = new File(context.getFilesDir(), "CameraFiles/update.txt");
        // Waits up to 1 s for the extracted file to appear.
        for (int i = 0; i < 50 && update.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("camera file", new String(Files.readAllBytes(update.toPath())));
        // Gives the second zip time to be handled before checking that nothing escaped.
        Thread.sleep(100);
        assertFalse(new File(context.getFilesDir().getParentFile(), "escaped.txt").exists());

        // Bulk transfers now fail with -1; performTuning must still return within 2 s instead of
        // blocking.
        camera.unplugged = true;
        Thread tuning = new Thread(device::performTuning);
        tuning.start();
        tuning.join(2000);
        assertFalse(tuning.isAlive());
        shadowOf(usbManager).removeUsbDevice(usbDevice);
        // The device is removed before the detach broadcast, which makes the device report the
        // disconnect and free the slot.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, usbDevice);
        assertEquals("disconnected", next(events.reports));
        assertNull(Device.cachedDevice);
    }

    @Test
    public void aCameraWithoutPermissionConnectsOnceItIsGranted() throws Exception {
        UsbDevice usbDevice = plugIn(false);
        Device.startDiscovery(context, events);
        // Without permission, nothing connects within 200 ms.
        assertNull(events.reports.poll(200, TimeUnit.MILLISECONDS));

        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        // The device connects once this permission action arrives with the grant.
        broadcast("com.android.example.USB_PERMISSION", usbDevice);
        assertEquals("connected", next(events.reports));
    }

    @Test
    public void onlyACameraWithEveryEndpointIsValid() throws Exception {
        UsbDevice otherVendor = UsbCamera.device("/dev/bus/usb/001/003", 0x1234, 0x81, 0x02, 0x83, 0x04, 0x85);
        UsbDevice missingEndpoint = UsbCamera.device("/dev/bus/usb/001/004", UsbCamera.VENDOR_ID, 0x81, 0x02, 0x83, 0x04);
        // The vendor ID appears in hex in the message: 0x1234 gives "1234".
        assertEquals("Unsupported USB Vendor ID of 1234",
                assertThrows(Exception.class, () -> UsbCommunicator.validateDevice(otherVendor)).getMessage());
        // Endpoint 0x85 (number 5) is missing, so validation fails.
        assertEquals("Unable to communicate with USB device, endpoint 5 not found",
                assertThrows(Exception.class, () -> UsbCommunicator.validateDevice(missingEndpoint)).getMessage());

        shadowOf(usbManager).addOrUpdateUsbDevice(otherVendor, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(missingEndpoint, true);
        Device.startDiscovery(context, events);
        // Discovery caches neither invalid device.
        assertNull(Device.cachedDevice);
    }

    @Test
    public void aFailedOrUnusedConnectionIsClosed() throws Exception {
        UsbDevice usbDevice = plugIn(true);
        // When claiming an interface fails, discovery closes the connection and caches nothing.
        camera.claimFails = true;
        Device.startDiscovery(context, events);
        assertTrue(camera.isClosed());
        assertNull(Device.cachedDevice);

        // A new UsbCamera replaces the closed one, so the connection opened next is fresh.
        plugIn(true);
        UsbCommunicator unused = new UsbCommunicator(usbDevice, usbManager.openDevice(usbDevice), new UsbCommunicator.Delegate() {
            public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType type) {
            }

            public void onCommunicationAvailabilityChange(boolean available) {
            }
        });
        // Closing a UsbCommunicator closes the connection it was given, even though nothing was
        // transferred.
        unused.close();
        assertTrue(camera.isClosed());
    }

    @Test
    public void discoveryStartsOnceAndItsStopClosesTheCamera() throws Exception {
        plugIn(true);
        Device.startDiscovery(context, events);
        assertEquals("connected", next(events.reports));
        // Discovery can run only once at a time; a second start throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Device.startDiscovery(context, events));
        Device.stopDiscovery();
        // stopDiscovery closes the connected camera, which reports the disconnect.
        assertEquals("disconnected", next(events.reports));
        assertNull(Device.cachedDevice);
    }

    @Test
    public void theLicenceCheckStaysInForce() throws Exception {
        File marker = new File(context.getFilesDir(), "b329df72fd290b11d86cc824273bc7487fa5a3d0");
        marker.createNewFile();
        plugIn(true);
        Device.startDiscovery(context, events);
        // With the marker present, discovery shows a toast and registers no receivers.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("contact the app developer"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        marker.delete();

        // Serves a list naming this package on local port 80. Discovery connects; once the list is
        // fetched, the marker is written and the device disconnects.
        HttpServer blacklist = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        blacklist.createContext("/blacklist", exchange -> {
            byte[] body = ("other.app\n" + context.getPackageName() + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        blacklist.start();
        try {
            Device.startDiscovery(context, events);
            assertEquals("connected", next(events.reports));
            // Idles the main looper for up to 250 * 20 ms = 5 s while the check runs.
            for (int i = 0; i < 250 && !marker.exists(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            blacklist.stop(0);
        }
        assertTrue(marker.exists());
        assertEquals("disconnected", next(events.reports));
        assertNull(Device.cachedDevice);
    }
}
