/*
 * Plays one camera behind Robolectric's UsbDeviceConnection and UsbRequest shadows: every claim,
 * control transfer, bulk write and request wait goes to the UsbCamera built last, which queues
 * pieces per IN endpoint and hands them out from await.
 */
package com.zentetor.flironesdk.usbcamera;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test stand-in for a thermal camera on USB: it replaces Robolectric's shadows of
 * UsbDeviceConnection and UsbRequest (use {@code @Config(shadows = {UsbCamera.Connection.class,
 * UsbCamera.Request.class})}) and plays one camera behind them. It claims every interface
 * (unless claimFails), switches its frame stream (interface 2) and file IO (interface 1) with
 * SET_INTERFACE, takes commands on endpoint 2 (performTuning, automaticTuning=N) and answers them
 * on endpoint 1, sends frames on endpoint 5 in pieces of at most 16 KiB while the stream is on,
 * and sends a zip on endpoint 3.
 * A frame is a 16-byte header (EF BE 00 00, then little-endian u32 lengths of the thermal, visual
 * and status parts) and those parts; its status part carries the battery values.
 */
public class UsbCamera {
    public static final int VENDOR_ID = 0x9CB;
    public static final int PRODUCT_ID = 0x1996;
    private static final int PIECE = 16 * 1024;
    private static final int BULK_LIMIT = 512;
    private static UsbCamera current;

    private final Map<Integer, Deque<byte[]>> outgoing = new HashMap<>();
    private final Map<UsbRequest, Request> queued = new HashMap<>();
    private final List<Request> cancelled = new ArrayList<>();
    private final ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
    /** Each command line the camera has received. */
    public final List<String> commands = new ArrayList<>();
    private boolean frameStreamOn;
    private boolean closed;
    private long lastFrameAt;
    private final byte[] thermal;
    private final byte[] visual;
    /** Battery percentage sent in each frame's status part. */
    public volatile int batteryPercentage = 80;
    /** Set to make interface claims fail, as when another driver holds the camera. */
    public volatile boolean claimFails;
    /** Set to make bulk transfers fail, as once the camera is pulled out. */
    public volatile boolean unplugged;

    /** Makes this the camera behind every connection; frames carry these counts and JPEG. */
    public UsbCamera(byte[] thermal, byte[] visual) {
        this.thermal = thermal;
        this.visual = visual;
        current = this;
    }

    /** A USB device that looks like this camera: one interface with IN 1, 3, 5 and OUT 2, 4. */
    public static UsbDevice device(String name, int vendorId, int... endpointAddresses) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "camera", 0xFF, 0, 0);
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], 2, 512, 0);
        }
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, PRODUCT_ID, 0, 0, 0, "maker", "camera", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    public static UsbDevice device(String name) {
        return device(name, VENDOR_ID, 0x81, 0x02, 0x83, 0x04, 0x85);
    }

    /** Sends a payload on the file IO endpoint. */
    public synchronized void sendFile(byte[] payload) {
        send(3, payload, payload.length);
    }

    private void send(int endpoint, byte[] data, int pieceSize) {
        for (int offset = 0; offset < data.length; offset += pieceSize) {
            byte[] piece = new byte[Math.min(pieceSize, data.length - offset)];
            System.arraycopy(data, offset, piece, 0, piece.length);
            outgoing.computeIfAbsent(endpoint, key -> new ArrayDeque<>()).add(piece);
        }
        notifyAll();
    }

    private void sendFrame() {
        byte[] status = ("batteryPercentage=" + batteryPercentage + "\nbatteryChargingState=2\n").getBytes();
        ByteBuffer frame = ByteBuffer.allocate(16 + thermal.length + visual.length + status.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {(byte) 0xEF, (byte) 0xBE, 0, 0}).putInt(thermal.length).putInt(visual.length).putInt(status.length);
        frame.put(thermal).put(visual).put(status);
        send(5, frame.array(), PIECE);
        lastFrameAt = System.currentTimeMillis();
    }

    private synchronized void receive(int endpoint, byte[] data, int offset, int length) {
        if (endpoint != 2) {
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            if (data[i] != '\n') {
                commandBytes.write(data[i]);
                continue;
            }
            String command = commandBytes.toString();
            commandBytes.reset();
            commands.add(command);
            if (command.equals("performTuning")) {
                byte[] answer = "tuningState=InProgress\ntuningState=Tuned\n".getBytes();
                send(1, answer, answer.length);
            } else if (command.startsWith("automaticTuning=")) {
                byte[] answer = (command + "\n").getBytes();
                send(1, answer, answer.length);
            }
        }
    }

    private synchronized void setInterface(int index, boolean on) {
        if (index == 2) {
            frameStreamOn = on;
        }
        notifyAll();
    }

    /** Waits until a queued request can be filled, and fills it; null once the connection closes. */
    private synchronized UsbRequest await() {
        while (!closed) {
            if (!cancelled.isEmpty()) {
                return cancelled.remove(0).realRequest;
            }
            if (frameStreamOn && !outgoing.containsKey(5) && System.currentTimeMillis() - lastFrameAt >= 100) {
                sendFrame();
            }
            for (Request request : queued.values()) {
                Deque<byte[]> pieces = outgoing.get(request.endpoint.getEndpointNumber());
                if (pieces != null) {
                    byte[] piece = pieces.poll();
                    if (pieces.isEmpty()) {
                        outgoing.remove(request.endpoint.getEndpointNumber());
                    }
                    int length = Math.min(piece.length, request.length);
                    if (length < piece.length) {
                        byte[] rest = new byte[piece.length - length];
                        System.arraycopy(piece, length, rest, 0, rest.length);
                        outgoing.computeIfAbsent(request.endpoint.getEndpointNumber(), key -> new ArrayDeque<>()).addFirst(rest);
                    }
                    request.buffer.put(piece, 0, length);
                    queued.remove(request.realRequest);
                    return request.realRequest;
                }
            }
            try {
                wait(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private synchronized void queue(Request request) {
        queued.put(request.realRequest, request);
        notifyAll();
    }

    private synchronized void cancel(Request request) {
        if (queued.remove(request.realRequest) != null) {
            cancelled.add(request);
        }
        notifyAll();
    }

    private synchronized void close() {
        closed = true;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** The connection to the camera. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private final UsbCamera camera = current;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Ignores the interface and the force flag; only claimFails decides. On Android the
            // system grants or refuses each interface separately.
            return !camera.claimFails;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType == 0x01 && request == 0x0B) {
                camera.setInterface(index, value == 1);
            }
            // Always returns 0 and ignores the buffer and timeout; only SET_INTERFACE has an
            // effect. Android returns the length transferred or a negative value on failure.
            return 0;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (camera.unplugged) {
                return -1;
            }
            // The timeout is ignored, and at most 512 bytes count as sent per call, so callers
            // must loop over larger writes.
            int sent = Math.min(length, BULK_LIMIT);
            camera.receive(endpoint.getEndpointNumber(), buffer, offset, sent);
            return sent;
        }

        @Implementation
        protected UsbRequest requestWait() {
            return camera.await();
        }

        @Implementation
        protected void close() {
            camera.close();
        }
    }

    /** A read request on one of the camera's IN endpoints. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest realRequest;
        private final UsbCamera camera = current;
        private UsbEndpoint endpoint;
        private ByteBuffer buffer;
        private int length;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // Always succeeds and ignores the connection, unlike Android, which can return false.
            this.endpoint = endpoint;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            this.length = length;
            camera.queue(this);
            return true;
        }

        @Implementation
        protected boolean cancel() {
            camera.cancel(this);
            return true;
        }

        /**
         * Releases nothing here, whereas UsbRequest.close on Android frees the request's
         * resources.
         */
        @Implementation
        protected void close() {
        }
    }
}
