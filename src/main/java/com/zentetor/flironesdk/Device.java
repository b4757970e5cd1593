/*
 * Connects the app to one USB camera at a time and bridges it to native code. startDiscovery
 * stores the application context and delegate, registers a broadcast receiver for attach, detach
 * and permission events, and scans for an attached valid device. If a valid device lacks
 * permission, a permission request is made, and a grant leads back into the same scan. The single
 * connected Device is held in the static cachedDevice slot: the constructor claims it, close frees
 * it, and each close triggers a rescan. USB data and availability changes are forwarded to native
 * methods, and the Delegate, PowerUpdateDelegate and StreamDelegate objects are handed to native
 * code. When the blacklist build flag is on, a licensing check can stop discovery and close the
 * device.
 */
package com.zentetor.flironesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * A physical FLIR device that has been connected.
 * Between its creation and being passed to {@link Device.Delegate#onDeviceConnected(Device)
 * onDeviceConnected(Device)} and being passed to {@link
 * Device.Delegate#onDeviceDisconnected(Device) onDeviceDisconnected(Device)} this object represents
 * a physical device that is connected. Once {@link Device#close()} is called this object is
 * considered closed and cannot be reopened. Any object of this class may be closed by calling
 * {@link Device#close()} this is safe to call even on a closed object.
 *
 * A {@link Device.Delegate} object must be specified when discovery of FLIR devices is started.
 * The delegate will be called when a device is connected and disconnected.
 */
public class Device implements Closeable {

    /**
     * Delegate for receiving device life-cycle notifications.
     */
    public interface Delegate {

        void onDeviceConnected(Device device);
        void onDeviceDisconnected(Device device);
        void onTuningStateChanged(TuningState tuningState);
        void onAutomaticTuningChanged(boolean deviceWillTuneAutomatically);
    }

    /**
     * Charging states keyed by the integer code the device reports; get turns a reported code back
     * into a constant.
     */
    public enum BatteryChargingState {

        NO_CHARGING(0x01),
        MANAGED_CHARGING(0x02),
        FAULT(0x04),
        FAULT_HEAT(0x05),
        FAULT_BAD_CHARGER(0x06),
        CHARGING_SMART_PHONE_FAULT_HEAT(0x07),
        MANAGED_CHARGING_ONLY(0x08),
        CHARGING_SMART_PHONE_ONLY(0x09),
        BAD(0xFF);
        /**
         * Filled once in the static block from every constant, so get is a single lookup; the
         * capacity of 10 covers the nine constants.
         */
        private static final SparseArray<BatteryChargingState> lookup = new SparseArray<BatteryChargingState>(10);
        static {
            for(BatteryChargingState state : EnumSet.allOf(BatteryChargingState.class)) {
                lookup.put(state.getValue(), state);
            }
        }

        public static BatteryChargingState get(int value) {
            BatteryChargingState chargingState = lookup.get(value);
            // An unknown code falls back to BAD with a warning, e.g. 0x03 has no constant and
            // returns BAD; 0xFF maps to BAD directly through the table.
            if(chargingState == null) {
                Log.w("FLIROneSDK", "Error: unknown battery charging state reported.");
                chargingState = BAD;
            }
            return chargingState;
        }

        private final int value;

        BatteryChargingState(int value) {
            this.value = value;
        }

        int getValue() {return value;}

    }

    /**
     * Static state shared by all instances: cachedContext is the application context set by
     * startDiscovery, cachedDevice is the one connected device or null, and cachedDelegate is
     * given to each new device.
     */
    protected static Context cachedContext = null;
    protected static Device cachedDevice = null;
    private static Delegate cachedDelegate = null;

    /**
     * Action of the PendingIntent used for permission requests, so the receiver can tell
     * permission results apart from attach and detach broadcasts.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_CONNECT = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DISCONNECT = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    /**
     * Formats a device for log lines in hexadecimal, e.g. product id 255 and vendor id 16 give
     * "(ProductID = 0xff, VendorID = 0x10)".
     */
    private static String usbDeviceString(UsbDevice usbDevice) {
        if(usbDevice == null) {
            return "(null)";
        } else {
            return "(ProductID = 0x" + Integer.toHexString(usbDevice.getProductId()) + ", VendorID = 0x" + Integer.toHexString(usbDevice.getVendorId()) + ")";
        }
    }

    static {
        // Loads the library that backs every native method of this class, once, when the class is
        // first loaded.
        System.loadLibrary("systemimage");
    }

    /**
     * Throws if the slot is taken or the device cannot be opened. The Device constructor claims
     * the slot. Native app-core setup then runs, and only after that does open() start USB
     * traffic. cachedContext must already be set by startDiscovery. If any step throws, the slot is
     * freed and the connection closed.
     */
    private static void connectToSpecificUSBDevice(Context context, UsbDevice usbDevice) throws Exception {
        Log.i("Device", "Attempting to connect to USB device " + usbDeviceString(usbDevice));
        // Checked before a connection is opened, so no connection is left open when the slot is
        // taken; the Device constructor checks the slot again.
        if (cachedDevice != null) {
            throw new Exception("Another device is already connected");
        }

        if (usbDevice == null) {
            throw new Exception("Attempted to connect to a null device");
        }

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new Exception("Unable to acquire UsbManager instance");
        }

        // openDevice returns null when the device cannot be opened, for example without
        // permission.
        UsbDeviceConnection usbDeviceConnection = manager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            throw new Exception("Unable to open a UsbDeviceConnection");
        }

        try {
            cachedDevice = new Device(usbDevice, usbDeviceConnection, cachedDelegate);
            FrameProcessor.setupAppCore(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "CameraFiles", cachedDevice);
            cachedDevice.open();
        } catch (Exception e) {
            cachedDevice = null;
            usbDeviceConnection.close();
            throw e;
        }
    }

    /**
     * Does nothing unless discovery is running and the slot is empty. Otherwise it connects to
     * each valid device that has permission, and if none connected, it asks permission for the
     * first valid device that lacks it.
     */
    protected static  void connectToArbitraryDevice(Context context) {
        Log.i("Device", "Attempting to connect to any valid USB device");
        if (cachedDevice != null) {
            Log.i("Device", "Connection already active, doing nothing!");
            return;
        }

        if (registeredReceiver != true) {
            Log.i("Device", "Discovery not active, doing nothing!");
            return;
        }

        UsbDevice requestPermissionDevice = null;

        boolean connected = false;

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        // The loop continues after a success; any later valid device with permission fails in
        // connectToSpecificUSBDevice because the slot is taken, and only an error is logged.
        for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
            UsbDevice device = deviceEntry.getValue();
            if (UsbCommunicator.deviceIsValid(device)) {
                if (manager.hasPermission(device)) {
                    try {
                        connectToSpecificUSBDevice(context, device);
                        connected = true;
                    } catch (Exception e) {
                        Log.e("Device", "Unable to connect to USB device: " + e.getMessage());
                    }
                } else if (requestPermissionDevice == null) {
                    // Only the first device without permission is remembered, so a single scan
                    // makes at most one permission request.
                    requestPermissionDevice = device;
                }
            }
        }

        // The user's answer arrives as an ACTION_USB_PERMISSION broadcast at mUsbReceiver, which
        // rescans through this method on a grant.
        if (connected == false && requestPermissionDevice != null) {
            Log.i("Device", "Requesting permission for valid USB device " + usbDeviceString(requestPermissionDevice));
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(requestPermissionDevice, permissionIntent);
        }
    }

    /**
     * Wraps the bytes as a zip stream; FrameProcessor.updateCameraFiles extracts it under the
     * app's files directory and closes the stream. Needs cachedContext to be set.
     */
    private static void updateCameraFiles(byte[] cameraFilesZip) {
        ByteArrayInputStream zipBytes = new ByteArrayInputStream(cameraFilesZip);
        FrameProcessor.updateCameraFiles(new ZipInputStream(zipBytes), cachedContext.getFilesDir().getAbsolutePath() + File.separator);
    }

    private static boolean unresolvedPermission = false;

    /**
     * True from registration in startDiscovery until stopDiscovery unregisters;
     * connectToArbitraryDevice ignores calls while it is false.
     */
    private static boolean registeredReceiver = false;
    /**
     * One receiver handles all three actions. On attach or granted permission it rescans all
     * devices rather than using the event's device.
     */
    private static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(
                    UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_CONNECT.equals(action)) {
                Log.i("Device", "Received USB Device connect event " + usbDeviceString(device));
                connectToArbitraryDevice(context);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing extra defaults to false and counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.i("Device", "Permission granted for USB device " + usbDeviceString(device));
                    connectToArbitraryDevice(context);
                } else {
                    Log.w("Device", "Permission denied for USB device " + usbDeviceString(device));
                }
            } else if (ACTION_USB_DISCONNECT.equals(action)) {
                // Only a detach of the device in the slot matters. close already rescans, so the
                // second scan here returns early if that first scan connected.
                if (cachedDevice != null && device.equals(cachedDevice.usbDevice)) {
                    Log.i("Device", "Received USB Device disconnect event for currently connected FLIR ONE device, shutting it down");
                    cachedDevice.close();
                    connectToArbitraryDevice(context);
                } else {
                    Log.i("Device", "Received irrelevant USB device disconnect event. Event device = " + usbDeviceString(device) + ", Cached device = " + usbDeviceString((cachedDevice == null) ? null : cachedDevice.usbDevice));
                }
            }
        }
    };

    /**
     * Throws IllegalStateException on a second start. With the blacklist flag on, an existing
     * marker file shows the warning and returns before anything is registered or the delegate is
     * stored.
     */
    public static void startDiscovery(Context context, Delegate delegate) throws IllegalStateException {

        cachedContext = context.getApplicationContext();

        if(BuildConfig.blacklistEnabled) {
            // Marker file that setBlacklisted creates; while it exists, discovery never starts.
            File file = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "b329df72fd290b11d86cc824273bc7487fa5a3d0");
            if (file.exists()) {
                setBlacklisted();
                return;
            }
            String packageName = cachedContext.getApplicationInfo().packageName;
            // Runs in the background while discovery carries on; a positive result later closes
            // any connected device.
            new CheckBlacklistTask().execute(packageName);
        }

        if (registeredReceiver) {
            throw new IllegalStateException("Device discovery already started");
        }

        Log.i("Device", "Starting USB device discovery");

        Device.cachedDelegate = delegate;

        // The same receiver is registered once per action, and the single unregisterReceiver call
        // in stopDiscovery removes all three registrations.
        cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_DISCONNECT));
        cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_CONNECT));

        // Must be set before the scan, because connectToArbitraryDevice returns early while it is
        // false.
        registeredReceiver = true;

        connectToArbitraryDevice(context);
    }

    /**
     * Downloads a text list over HTTP and reports whether the app's package name appears anywhere
     * in it; onPostExecute runs on the main thread and marks the app only on true.
     */
    private static class CheckBlacklistTask extends AsyncTask<String, Void, Boolean> {

        private String packageName;

        @Override
        protected Boolean doInBackground(String... params) {

            packageName = params[0];

            InputStream inputStream = null;

            try {
                {
                    URL url = new URL("http://developer.sdkvendor.example/blacklist");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Starts the query
                    conn.connect();
                    int response = conn.getResponseCode();
                    // Follows one redirect by hand, passing the returned cookie along, because
                    // HttpURLConnection does not follow redirects that change protocol.
                    if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
                        String location = conn.getHeaderField("Location");
                        String cookies = conn.getHeaderField("Set-Cookie");
                        conn = (HttpURLConnection) new URL(location).openConnection();
                        conn.setRequestProperty("Cookie", cookies);

                    }
                    inputStream = conn.getInputStream();
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    char[] buffer = new char[500];
                    StringBuilder builder = new StringBuilder(500);
                    int read;
                    // Reads in chunks of up to 500 characters until the end of the stream.
                    while((read = reader.read(buffer)) > 0) {
                        builder.append(buffer, 0, read);
                        buffer = new char[500];
                    }
                    return builder.toString().contains(packageName);
                }
            } catch (IOException e) {
                // A network or read failure counts as not listed, so discovery is unaffected.
                return false;
            }
            finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    return false;
                }
            }
        }

     @Override
     protected void onPostExecute(Boolean blacklisted) {
         if(blacklisted) {
             Device.setBlacklisted();
         }
     }
    }

    /**
     * Unregisters only if registered, then closes any connected device. Because registeredReceiver
     * is already false, the rescan inside close returns at once.
     */
    public static void stopDiscovery() {
        Log.i("Device", "Stopping USB device discovery");
        if (registeredReceiver) {
            cachedContext.unregisterReceiver(mUsbReceiver);
            registeredReceiver = false;
        }

        if (cachedDevice != null) {
            cachedDevice.close();
        }
    }

    /**
     * Used to notify of battery level and charging state updates.
     */
    public interface PowerUpdateDelegate {

        /**
         * Called when the battery's percentage level is received from the device.
         */
        void onBatteryPercentageReceived(byte percentage);

        /**
         * Called when the battery's charging state is received from the device.
         */
        void onBatteryChargingStateReceived(BatteryChargingState batteryChargingState);
    }

    /**
     * Used to notify of new frames from the device.
     */
    public interface StreamDelegate {

        /**
         * Called when a new frame is received from the device.
         * @param frame the new frame.
         */
        void onFrameReceived(Frame frame);
    }

    /**
     * Reported to the app through Delegate.onTuningStateChanged.
     */
    public enum TuningState {

        TuningRequired,
        InProgress,
        Tuned,
        TuningSuggested,
        ApproximatelyTuned,
        Unknown
    }

    /**
     * usbDevice is matched against detach events. usbCommunicator stays null for an instance made
     * with the protected no-argument constructor, and open and close check for that.
     */
    protected UsbDevice usbDevice;
    protected UsbCommunicator usbCommunicator;
    protected UsbCommunicator.Delegate usbDelegate;
    protected Delegate delegate;

    /**
     * Claims the static slot before anything else, so a second construction throws. The delegate
     * built here sends communicator callbacks to the native handlers of this instance.
     */
    protected Device() throws Exception {
        if(cachedDevice != null) {
            throw new Exception("Attempted to connect a Device when another was already connected!");
        }

        Log.i("Device", "Creating UsbCommunicator.Delegate");

        cachedDevice = this;

        usbDelegate = new UsbCommunicator.Delegate() {
            @Override
            public void onCommunicationAvailabilityChange(boolean isAvailable) {
                Log.d("Device", "onCommunicationAvailabilityChange!");
                Device.this.deviceConnectionDidChange(isAvailable);
            }

            @Override
            public void onDataReceived(byte[] buffer, UsbCommunicator.ProtocolType type) {
                Device.this.handleDataFromDevice(buffer, type);
            }
        };
    }

    /**
     * The communicator receives usbDelegate from this(), so its callbacks reach this instance. The
     * native bridge gets the app delegate first and the communicator second. If anything here
     * throws, connectToSpecificUSBDevice clears the slot that this() claimed.
     */
    private Device(UsbDevice usbDevice, UsbDeviceConnection connection, Delegate delegate) throws Exception {
        this();

        Log.i("Device", "Physical device constructor");

        this.usbDevice = usbDevice;
        this.usbCommunicator = new UsbCommunicator(usbDevice, connection, usbDelegate);
        this.delegate = delegate;

        initNativeBridge(delegate);
        setUsbCommunicator(usbCommunicator);
    }

    /**
     * Sets a power update delegate which will receive notification of the current battery level and
     * charging status.
     * @param powerUpdateDelegate the object that will be notified of power updates.
     */
    public native void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate);

    /**
     * Sets a stream delegate, which will begin the process of streaming frames.
     * @param streamDelegate the object that will be notified of frames.
     */
    public native void startFrameStream(StreamDelegate streamDelegate);

    /**
     * Stops a stream that has been started.
     */
    public native void stopFrameStream();

    /**
     * Attempts to tune the device.
     */
    public native void performTuning();

    /**
     * Sets whether the device should perform tuning automatically.
     */
    public native void setAutomaticTuning(boolean engageAutomatically);

    /**
     * Opens the device by connecting its USB communicator, if there is one.
     */
    void open()
    {
        // Does nothing without a communicator. connect starts USB traffic, which
        // connectToSpecificUSBDevice starts only after the native setup.
        Log.i("Device", "Opening device");

        if(usbCommunicator != null) {
            Log.i("Device", "Opening USB device");
            usbCommunicator.connect();
        }
    }

    /**
     * Shows two long centered toasts, closes and drops any connected device, and creates the
     * marker file so later startDiscovery calls stop early. Reads cachedContext, so it needs
     * startDiscovery to have run first.
     */
    private static void setBlacklisted() {
        String appName = cachedContext.getApplicationInfo().loadLabel(cachedContext.getPackageManager()).toString();
        String message = appName + " has been flagged for a potential violation of SDK licensing terms.";

        Toast msg = Toast.makeText(cachedContext, message, Toast.LENGTH_LONG);
        Toast contact = Toast.makeText(cachedContext, "Please contact the app developer.", Toast.LENGTH_LONG);

        contact.setGravity(Gravity.CENTER, 0, 0);
        msg.setGravity(Gravity.CENTER, 0, 0);

        msg.show();
        contact.show();

        if(cachedDevice != null) {
            cachedDevice.close();
            cachedDevice = null;
        }
        Log.e("FLIRSDK", message);
        File file = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "b329df72fd290b11d86cc824273bc7487fa5a3d0");
        try {
            // createNewFile leaves an existing file in place; a failure is only printed, so the
            // check would run again on the next start.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the device. This device may not be reopened after it is closed. After calling this
     * {@link Device#close()} has no effect.
     */
    @Override
    public void close()
    {
        // Acts only on the instance in the slot, so a second call just logs a warning. It stops
        // the native frame stream before closing USB, then frees the slot and rescans so another
        // attached device can take over.
        Log.i("Device", "Closing device");

        if (this == cachedDevice) {
            stopFrameStream();
            if (usbCommunicator != null) {
                usbCommunicator.close();
            }
            cachedDevice = null;
            // Returns early when discovery is stopped, which is the case when called from
            // stopDiscovery.
            connectToArbitraryDevice(cachedContext);
        } else {
            Log.w("Device", "Attempted to close already-closed device instance!");
        }
    }

    /**
     * Native counterparts of the bridge: the delegate and communicator registration, and the
     * handlers that usbDelegate calls for data and availability changes.
     */
    protected native void initNativeBridge(Delegate delegate);
    protected native void unregisterDelegate(Delegate delegate);

    native void handleDataFromDevice(byte[] buffer, UsbCommunicator.ProtocolType type);
    native void deviceConnectionDidChange(boolean isConnected);

    protected native void setUsbCommunicator(UsbCommunicator communicator);
}
