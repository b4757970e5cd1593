package com.zentetor.flironesdk;

import android.content.Context;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A device that plays back frames loaded from a zip archive and simulates a battery.
 */
public class SimulatedDevice extends Device {
    /**
     * One tick charges by 100 * 1000 / 5000 = 20 percent or discharges by 100 * 1000 / 10000 = 10
     * percent.
     */
    private static long BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    private static long FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS = 1000 * 5; // 5 seconds
    private static long FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS = 1000 * 10; // 10 seconds
    private ScheduledThreadPoolExecutor periodicEventExecutor;
    private boolean chargeCableIsConnected = true;
    private float storedBatteryChargePercentage;

    /**
     * Loads the files in a zip archive as simulated frame data. All visual files
     * should contain "vis" in their file name to be properly loaded as visual frames.
     *
     * @param deviceDelegate              The same Device.Delegate you'd use to handle your client code.
     * @param appContext                  Activities implement the Context interface and so this may just be your Activity. Used to get directories for proper writing of files used by the simulated device for temporary storage.
     * @param imageFileStream             InputStream from a zip file which is an archive containing images named with "vis" in the file names for RGB data and ending in anything else for thermal data.
     * @param startingBatteryChargePercent Battery percentage to be supplied to client code by the simulated device.
     * @throws Exception
     */
    public SimulatedDevice(Device.Delegate deviceDelegate, Context appContext, InputStream imageFileStream, float startingBatteryChargePercent) throws Exception {
        Log.i("Device", "Simulated device constructor");

        this.delegate = deviceDelegate;
        usbCommunicator = new UsbCommunicator(usbDelegate);

        // Hands the delegate to the native side, which uses it to call into client code.
        initNativeBridge(deviceDelegate);

        // Sets up the native core with a directory for camera files.
        FrameProcessor.setupAppCore(
                appContext.getFilesDir().getAbsolutePath() + File.separator + "CameraFiles", this);

        setUsbCommunicator(usbCommunicator);
        ZipInputStream imageFiles = new ZipInputStream(new BufferedInputStream(imageFileStream));
        try {
            // Frames from any earlier load are dropped before this archive's frames are added.
            clearSimulatedFrames();
            boolean hasThermal = false;
            boolean hasRgb = false;
            byte[] thermal = null, rgb = null;
            ZipEntry entry;
            while ((entry = imageFiles.getNextEntry()) != null) {
                // Folders hold no image data.
                if(entry.isDirectory()) {
                    continue;
                }
                int count;
                byte data[] = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while ((count = imageFiles.read(data)) != -1) {
                    os.write(data, 0, count);
                }
                // A match anywhere in the entry name, including a directory part, counts the entry
                // as visual.
                if(entry.getName().contains("vis")) {
                    rgb = os.toByteArray();
                    hasRgb = true;
                } else {
                    thermal = os.toByteArray();
                    hasThermal = true;
                }
                // Once both kinds have been seen, every entry adds a frame from the latest pair.
                if(hasThermal && hasRgb) {
                    // Entries thermal1, vis1, thermal2 give the frames (thermal1, vis1) and
                    // (thermal2, vis1). If the archive lacks either kind, no frame is added.
                    addSimulatedFrame(thermal, rgb);
                }
            }
        } catch (Exception e) {
            // Device() has claimed the slot; a refused archive frees it for the next device.
            cachedDevice = null;
            throw e;
        }finally {
            imageFiles.close();
        }

        storedBatteryChargePercentage = startingBatteryChargePercent;

        // Cable state and the starting charge are sent to native code before the simulator starts.
        setChargeCableState(chargeCableIsConnected);
        setBatteryChargePercentage(storedBatteryChargePercentage);

        startSimulator();

        // Periodically update the simulated battery charge.
        periodicEventExecutor = new ScheduledThreadPoolExecutor(1);
        // The first tick comes one interval after construction. The executor has a single thread,
        // so ticks never overlap.
        periodicEventExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // This runs on the executor thread. Being synchronized keeps it ordered with close
                // and setChargeCableState.
                batteryChargeTimerFired();
            }
        }, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private synchronized void batteryChargeTimerFired() {
        float previousBatteryChargePercentage = storedBatteryChargePercentage;
        float newBatteryChargePercentage = previousBatteryChargePercentage;
        if(chargeCableIsConnected) {
            newBatteryChargePercentage += 100.0f * BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS / FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS;
        } else {
            newBatteryChargePercentage -= 100.0f * BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS / FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS;
        }
        // The charge is clamped to the range 0 to 100, so a full battery on the cable stays at 100
        // and reports nothing more.
        if(newBatteryChargePercentage > 100.0f) {
            newBatteryChargePercentage = 100.0f;
        } else if (newBatteryChargePercentage < 0.0f) {
            newBatteryChargePercentage = 0.0f;
        }
        storedBatteryChargePercentage = newBatteryChargePercentage;
        // Anything under 1 percent closes the device instead of being reported. For example,
        // unplugged from 55 the charge goes 45, 35, ... 5, then is clamped to 0 and the device
        // closes.
        if(storedBatteryChargePercentage < 1.0f) {
            // Battery is empty; close the device.
            close();
        } else if((int)newBatteryChargePercentage != (int)previousBatteryChargePercentage) {
            setBatteryChargePercentage(newBatteryChargePercentage);
        }
    }

    @Override
    public synchronized void close() {
        // Only close this device if we are currently cached.
        if(cachedDevice != this) {
            return;
        }

        // This stops further ticks. When close is reached from a tick, the tick itself finishes
        // normally.
        periodicEventExecutor.shutdownNow();

        stopSimulator();

        super.close();
    }

    public synchronized void setChargeCableState(boolean isConnected) {
        chargeCableIsConnected = isConnected;
        // The Java field is updated first, so the next tick charges or discharges according to the
        // new state.
        setNativeChargeCableState(isConnected);
    }

    private native void startSimulator();
    private native void stopSimulator();
    private native void clearSimulatedFrames();
    private native void addSimulatedFrame(byte[] thermal, byte[] rgb);
    private native void setNativeChargeCableState(boolean isConnected);
    private native void setBatteryChargePercentage(float percent);
}
