/*
 * Wraps an Android USB device connection to a thermal camera that talks over three bulk streams:
 * configuration, file IO and frames. The real-device constructor checks the device, claims every
 * interface, binds one UsbRequest to each IN endpoint and keeps the OUT endpoints for bulk writes.
 * connect starts a background thread that waits on whichever queued request completes and passes
 * its bytes to the Delegate. Streams are switched on and off with SET_INTERFACE control transfers.
 * pause and close share a lock with that thread so it never reads a request that has been
 * cancelled. A second constructor builds a simulated instance whose configuration writes go to a
 * native method.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UsbCommunicator implements Closeable {

    private static final String LOG_TAG = "UsbCommunicator";

    /**
     * Tags each payload with the stream it came from or is bound for. The byte value is separate
     * from the control-transfer index chosen in toggleCommunication, where FRAME uses 2 and FILEIO
     * uses 1.
     */
    public enum ProtocolType {

        CONFIGURATION(   (byte)1),
        FILEIO(             (byte)2),
        FRAME(             (byte)4);

        private final byte value;

        private ProtocolType(byte value) { this.value = value; }

        byte getValue() { return this.value; }
    }

    /**
     * onDataReceived runs on the polling thread while that thread holds the configReadRequest
     * lock, so it must not call pause. onCommunicationAvailabilityChange runs on whichever thread
     * calls the constructor, connect, pause or close.
     */
    public interface Delegate {
        void onDataReceived(byte[] data, ProtocolType type);

        void onCommunicationAvailabilityChange(boolean available);
    }

    private Delegate mDelegate;
    private UsbDevice mDevice;
    private volatile UsbDeviceConnection connection;
    /**
     * Set only by the delegate-only constructor. When true, toggleCommunication does nothing and
     * only configuration sends are handled, through the native method.
     */
    private boolean IS_SIMULATED;

    private UsbEndpoint fileioWriteEndpoint = null;
    private UsbEndpoint configWriteEndpoint;

    static final int SUPPORTED_VENDOR_ID    	= 0x9CB;       //FLIR Vendor ID
    static final int SUPPORTED_PRODUCT_ID		= 0x1996;	    //FLIR One Product ID

    /**
     * These endpoint numbers drive both the presence check in validateDevice and the routing of
     * endpoints to requests in the constructor.
     */
    static final int CONFIG_READ_ENDPOINT_ID  = 1;
    static final int CONFIG_WRITE_ENDPOINT_ID = 2;
    static final int FILEIO_READ_ENDPOINT_ID  = 3;
    static final int FILEIO_WRITE_ENDPOINT_ID = 4;
    static final int FRAME_READ_ENDPOINT_ID   = 5;

    /**
     * Each request is bound to its IN endpoint in the constructor. The polling thread tells
     * completions apart by comparing object identity with these fields.
     */
    final UsbRequest frameReadRequest  = new UsbRequest(); 	//BUFFERS ALL INCOMING FRAME DATA
    final UsbRequest fileioReadRequest = new UsbRequest(); 	//BUFFERS ALL INCOMING FILE IO DATA
    final UsbRequest configReadRequest = new UsbRequest();    //BUFFERS ALL CONFIG DATA

    /**
     * connected keeps the polling loop alive. The two expect flags decide whether a finished frame
     * or file request is queued again.
     */
    volatile boolean connected = false;
    volatile boolean expectFrameData = false;
    volatile boolean expectFileData = false;

    /**
     * The sizes are 4096, 131072 and 1048576 bytes. Each is the most one queued read can return
     * into its buffer.
     */
    final int CONFIG_BUFFER_SIZE = 1024*4;
    final int FRAME_BUFFER_SIZE = 1024*128;
    final int FILE_BUFFER_SIZE = 1024*1024;

    final ByteBuffer configBuffer 		= ByteBuffer.allocate(CONFIG_BUFFER_SIZE);
    final ByteBuffer frameBuffer 		= ByteBuffer.allocate(FRAME_BUFFER_SIZE);    //Buffers the incoming frame responses from the device
    final ByteBuffer fileBuffer 		= ByteBuffer.allocate(FILE_BUFFER_SIZE);     //Buffers the incoming file IO responses from the device


    /**
     * Throws if validateDevice rejects the device or any interface cannot be claimed. The claim is
     * made without forcing a kernel driver off, and a failed claim first reports unavailable to
     * the delegate.
     */
    public UsbCommunicator(UsbDevice device, UsbDeviceConnection connection, Delegate delegate) throws Exception
    {
        validateDevice(device);

        mDelegate = delegate;
        this.connection = connection;
        mDevice = device;
        for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface( interfaceIndex );

            //All interfaces must be claimed.
            if( false == this.connection.claimInterface(usbInterface, false) )
            {
                Log.e(LOG_TAG, "Unable to claim interface "+usbInterface.getId()+", close connection and try again.");
                delegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }
            for( int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++)
            {
                final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(endpointIndex);
                // Endpoint numbers are routed by direction as well as number, so an IN and an OUT
                // endpoint sharing a number land in different places.
                if( usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN )
                {
                    switch(usbEndpoint.getEndpointNumber())
                    {
                        case FRAME_READ_ENDPOINT_ID:
                            frameReadRequest.initialize(this.connection, usbEndpoint);
                            break;
                        case CONFIG_READ_ENDPOINT_ID:
                            configReadRequest.initialize(this.connection, usbEndpoint);
                            break;
                        case FILEIO_READ_ENDPOINT_ID:
                            fileioReadRequest.initialize(this.connection, usbEndpoint);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                            break;
                    }
                }
                else
                {
                    switch(usbEndpoint.getEndpointNumber())
                    {
                        case FILEIO_WRITE_ENDPOINT_ID:
                            fileioWriteEndpoint = usbEndpoint;
                            break;
                        case CONFIG_WRITE_ENDPOINT_ID:
                            configWriteEndpoint = usbEndpoint;
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device!");
                            break;
                    }
                }
            }
        }
        // With a file IO write endpoint present, both streams are sent a disable transfer, so
        // nothing is streaming until connect. Without one the delegate is told communication is
        // unavailable, and the object is still returned.
        if( fileioWriteEndpoint != null)
        {
            stopCommunication(ProtocolType.FRAME);
            stopCommunication(ProtocolType.FILEIO);
        }
        else
        {
            delegate.onCommunicationAvailabilityChange(false);
        }
    }

    /**
     * Turns the exception from validateDevice into false after logging its message, so callers can
     * test a device without a try block.
     */
    public static boolean deviceIsValid( UsbDevice device ) {
        boolean deviceIsValid = false;
        try {
            validateDevice( device );
            deviceIsValid = true;
        }
        catch( Exception e ) {
            Log.e( LOG_TAG, "Invalid device: " + e.getMessage() );
        }
        return deviceIsValid;
    }

    /**
     * Checks the vendor and product IDs first, then that every required endpoint number exists in
     * its direction on some interface.
     */
    public static void validateDevice( UsbDevice device ) throws Exception {

        if ( device.getVendorId() != SUPPORTED_VENDOR_ID ) {
            throw new Exception( "Unsupported USB Vendor ID of " + Integer.toHexString( device
                    .getVendorId() ) );
        }

        if ( device.getProductId() != SUPPORTED_PRODUCT_ID ) {
            throw new Exception( "Unsupported USB Product ID of " + Integer.toHexString( device
                    .getProductId() ) );
        }

        // Each required number starts as false and flips to true when a matching endpoint is seen.
        // Extra endpoint numbers on the device are also added as true, so they never cause a
        // failure.
        int numberOfInterfaces = device.getInterfaceCount();
        HashMap<Integer, Boolean> inEndpointNumbersToValidate = new HashMap<>();
        HashMap<Integer, Boolean> outEndpointNumbersToValidate = new HashMap<>();
        inEndpointNumbersToValidate.put( FILEIO_READ_ENDPOINT_ID, false );
        inEndpointNumbersToValidate.put( CONFIG_READ_ENDPOINT_ID, false );
        inEndpointNumbersToValidate.put( FRAME_READ_ENDPOINT_ID, false );
        outEndpointNumbersToValidate.put( CONFIG_WRITE_ENDPOINT_ID, false );
        outEndpointNumbersToValidate.put( FILEIO_WRITE_ENDPOINT_ID, false );

        for ( int interfaceIndex = 0; interfaceIndex < numberOfInterfaces; interfaceIndex++ ) {
            UsbInterface usbInterface = device.getInterface( interfaceIndex );
            int numberOfEndpoints = usbInterface.getEndpointCount();
            for ( int endpointIndex = 0; endpointIndex < numberOfEndpoints; endpointIndex++ ) {
                final UsbEndpoint usbEndpoint = usbInterface.getEndpoint( endpointIndex );
                if ( usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN ) {
                    inEndpointNumbersToValidate.put( usbEndpoint.getEndpointNumber(), true );
                }
                else {
                    outEndpointNumbersToValidate.put( usbEndpoint.getEndpointNumber(), true );
                }
            }
        }
        // Both maps' entries are merged so one loop checks them. It throws on the first missing
        // number it finds, and HashSet order decides which number is reported.
        HashSet< Map.Entry<Integer, Boolean> > endpointNumbersToValidate = new HashSet<>();
        endpointNumbersToValidate.addAll( inEndpointNumbersToValidate.entrySet() );
        endpointNumbersToValidate.addAll( outEndpointNumbersToValidate.entrySet() );
        for ( Map.Entry< Integer, Boolean > endpointEntry : endpointNumbersToValidate ) {
            if ( endpointEntry.getValue() == false ) {
                throw new Exception( "Unable to communicate with USB device, endpoint " + endpointEntry
                        .getKey().toString() + " not found" );
            }
        }
    }

    /**
     * Builds the simulated instance, with no device, no connection and no endpoints.
     */
    public UsbCommunicator( Delegate delegate )
    {
        Log.i(LOG_TAG,"Simulated device constructor");
        mDelegate = delegate;
        IS_SIMULATED = true;
    }

    /**
     * Only the configuration request is queued here. Frame and file requests are queued by
     * toggleCommunication and then requeued in this loop while their expect flag is set.
     */
    private void pollEndpoints()
    {
        new Thread( new Runnable() {
            @Override
            public void run()
            {
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                while( connected )
                {
                    // requestWait blocks until any request queued on this connection completes, so
                    // one thread serves all three streams.
                    final UsbRequest request = connection.requestWait();
                    //Synchronize properly here, we could get a request back after the connection is closed.
                    synchronized(configReadRequest)
                    {
                        // pause sets connected to false and cancels the requests under this same
                        // lock, so a request returned after that point is dropped instead of read.
                        if(connected == false)
                        {
                            break;
                        }
                        if( request == configReadRequest )
                        {
                            // The buffer position shows how many bytes arrived. With 512 bytes,
                            // position is 512: flip sets limit 512 and position 0, get copies 512
                            // bytes, and clear resets the buffer for the next queue.
                            byte[] responseData = new byte[configBuffer.position()];
                            ((Buffer) configBuffer).flip();
                            configBuffer.get(responseData);
                            if (responseData.length > 0) {
                                mDelegate.onDataReceived(responseData, ProtocolType.CONFIGURATION);
                            }
                            ((Buffer) configBuffer).clear();//Clear before handling additional requests
                            // The configuration read is always requeued, so configuration replies
                            // keep arriving until pause cancels the request.
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        }
                        else if( request == frameReadRequest )
                        {
                            byte[] responseData = new byte[frameBuffer.position()];
                            ((Buffer) frameBuffer).flip();
                            frameBuffer.get(responseData);
                            if (responseData.length > 0) {
                                mDelegate.onDataReceived(responseData, ProtocolType.FRAME);
                            }
                            // Once stopFrames clears expectFrameData, the finished request is not
                            // queued again and the frame stream goes quiet.
                            if(expectFrameData) {
                                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                            }
                            ((Buffer) frameBuffer).clear();
                        }
                        else if( request == fileioReadRequest )
                        {
                            // Unlike the other two streams, file IO data reaches the delegate even
                            // when zero bytes arrived.
                            byte[] responseData = new byte[fileBuffer.position()];
                            ((Buffer) fileBuffer).flip();
                            fileBuffer.get(responseData);
                            mDelegate.onDataReceived(responseData, ProtocolType.FILEIO);
                            ((Buffer) fileBuffer).clear();
                            if(expectFileData) {
                                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                            }
                        }
                    }
                }
            }
        } ).start();
    }

    /**
     * Holds the connection lock for the whole send so writes from several threads do not
     * interleave with each other or with control transfers. Zero-length data sends nothing.
     */
    private void sendData(UsbEndpoint endpoint, byte[] data, int length)
    {
        Log.d(LOG_TAG, "Sending "+length+" bytes on EP"+endpoint.getEndpointNumber());
        synchronized (connection) {
            int offset = 0;
            while (offset < length) {
                int byteCount = (length - offset);
                // Each bulk transfer waits at most 500 ms and may send only part of the data. For
                // 10000 bytes, a first transfer of 8192 moves offset to 8192 and the next call
                // sends the remaining 1808.
                int bytesSent = connection.bulkTransfer(endpoint, data, offset, byteCount, 500);
                if (bytesSent > 0) {
                    Log.d(LOG_TAG, "Bulk transfer sent " + bytesSent + " bytes on Endpoint " + endpoint.getEndpointNumber());
                    offset += bytesSent;
                } else {
                    // A failed transfer ends the send, so an unplugged device does not hold the lock.
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    break;
                }
            }
        }
    }

    /**
     * FRAME has no write endpoint, so on real hardware it is only logged.
     */
    public void sendDataToDevice(byte[] data, ProtocolType protocol)
    {
        if(IS_SIMULATED)
        {
            // A simulated instance forwards only configuration data and silently drops the rest.
            switch (protocol)
            {
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(data);
                    break;
                default:
                    return;
            }
        }
        else
        {
            UsbEndpoint writeEndpoint;
            switch (protocol)
            {
                case CONFIGURATION:
                    writeEndpoint = configWriteEndpoint;
                    break;
                case FILEIO:
                    writeEndpoint = fileioWriteEndpoint;
                    break;
                default:
                    Log.w(LOG_TAG, "Attempted to send data on unsupported protocol!");
                    return;
            }
            sendData(writeEndpoint, data, data.length);
        }
    }

    /**
     * Send a config command
     * @param data the command to send
     */
    public void sendConfigData(byte[] data) {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    /**
     * Send a file IO command
     * @param data the command to send
     */
    public void sendFileioData(byte[] data) {
        sendDataToDevice(data, ProtocolType.FILEIO);
    }

    @Override
    public void close()
    {
        // pause runs first so all requests are cancelled before the connection is closed. A
        // paused or never connected instance still holds its connection, which is closed too.
        if(this.connected)
        {
            this.pause();
            connection.close();
            this.mDelegate.onCommunicationAvailabilityChange(false);
            Log.d(LOG_TAG,"Connection closed.");
        }
        else if(connection != null)
        {
            connection.close();
        }
    }

    /**
     * Disables frames and file IO, then cancels every request and clears the configuration buffer.
     * Does nothing unless connected.
     */
    public void pause() {
        if( this.connected )
        {
            synchronized(configReadRequest)
            {
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                // connected is set to false before the cancels so the polling thread, when it
                // wakes, sees the flag and leaves its loop.
                connected = false;
                configReadRequest.cancel();
                ((Buffer) configBuffer).clear();
                fileioReadRequest.cancel();
                frameReadRequest.cancel();
            }
            if(mDelegate != null) {
                mDelegate.onCommunicationAvailabilityChange(false);
            }
        }
    }

    private void startFrames()
    {
        startCommunication(ProtocolType.FRAME);
    }

    private void stopFrames()
    {
        stopCommunication(ProtocolType.FRAME);
    }

    private void startCommunication(ProtocolType protocol)
    {
        toggleCommunication(protocol, true);
    }

    private void stopCommunication(ProtocolType protocol)
    {
        toggleCommunication(protocol, false);
    }

    /**
     * Sets the stream's expect flag, clears its buffer and, when starting, queues its read before
     * sending the enable transfer. The read is therefore waiting before data can flow.
     * Configuration is rejected because its read is always running.
     */
    private void toggleCommunication(ProtocolType protocol, boolean start)
    {
        if(IS_SIMULATED)
        {
            return;
        }
        int protocolVal = 0;
        switch (protocol)
        {
            case FRAME:
                expectFrameData = start;
                ((Buffer) frameBuffer).clear();
                if(expectFrameData)
                {
                    frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                }
                protocolVal =   2;
                break;
            case FILEIO:
                expectFileData = start;
                ((Buffer) fileBuffer).clear();
                if(expectFileData)
                {
                    fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                }
                protocolVal =   1;
                break;
            case CONFIGURATION:
                Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            default:
                return;
        }
        int result;
        synchronized(connection) //Just in case we are still handling responses from the device, allow this to complete and proceed atomically with respect to that thread.
        {
            // By the USB standard, 0x01 is a host-to-device standard request addressed to an
            // interface. SET_INTERFACE's value picks the alternate setting, and its index picks
            // the interface.
            byte requestType        =   (byte) 0x01;
            byte request            =   (byte) 0x0B;                                 //SET_INTERFACE
            int value               =   (start) ? 1 : 0;                             //0 = Disable, otherwise Enable
            int index               =   protocolVal;                                 //Interface selecting the data flow
            byte[] buffer           =   null;
            int length              =   0;
            int timeout             =   200;                                        //Timeout in ms

            // A negative result means the transfer failed. It is only logged, so the expect flag
            // and queued read stay as set above.
            result = connection.controlTransfer( requestType, request, value, index, buffer, length, timeout );
        }
        Log.d(LOG_TAG, "Result from control transfer: "+result);
    }

    /**
     * Connects to the Flir One device. Will cause the onCommunicationAvailabilityChange(true) callback to be called.
     */
    public void connect() {
        // connected is set before the thread starts because the polling loop only runs while it is
        // true. A second call while connected does nothing.
        if( !connected )
        {
            connected = true;
            mDelegate.onCommunicationAvailabilityChange(true);

            //Start polling endpoints so we can handle requests as they become available
            startCommunication(ProtocolType.FILEIO);
            pollEndpoints();
        }
    }

    /**
     * Implemented in native code. Only simulated configuration sends reach it.
     */
    native void sendConfigDataToSimulatedDevice(byte[] data);
}
