package com.calnelix.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is the core component of our native USB code.
 */
public class DataReceiver implements Runnable {
        private static final String		TAG = "DataReceiver";
	
	/**
	 * These are byte offsets inside a frame buffer where the IR state and battery level are read.
	 */
	private final int 		IR_ON = 4;
	private final int 		BATT_LEVEL = 5;
	/**
	 * These are message codes posted to the handler given in the constructor.
	 */
	public static final int 	IR_STATE = 31105;
	public static final int 	BATTERY_LEVEL = 31106;
	public static final int 	USB_ERR = 31107;
	public static final int 	NEW_FRAME = 31101;
	public static final int 	CONNECTED = 31100;
	public volatile boolean 	loop = true;
    
    
    // interface between JAVA <--> NATIVE
    public native int initUsbDevice(int recycle);
    private native int readUsbDevice();
    private native void sendNewRequest();
    private native void jniUsbClose();
    private native void setFrameBuffer(ByteBuffer frameBuffer);
    public native int getFrameWidth();
    public native int getFrameHeight();
    public native int getFrameSize();
    

    private boolean 			connected = false;
	private volatile boolean 	pauseLock = true;
	private Handler 			uiMsgHandler = null; 
	private ByteBuffer[] 		guiBuffer;
	private int					numBuffers;
	private UsbDevice 			mUsbDevice;
	private UsbManager 			mUsbManager;
	private Object 				token;
	private Context 			pContext;
	
	static{
		System.loadLibrary("usb-jni");
	}

	/**
	 * Constructor
	 * 
	 * @param c is the context of the calling activity
	 * @param h is for calling UI updater whenever a new frame is ready
	 * @param jBuffer are the buffers the frames are read into
	 * @param numBuffers is the number of buffers
	 */
	public DataReceiver(Context c, Handler h,
			ByteBuffer[] jBuffer, int numBuffers) {
		pContext = c;
		uiMsgHandler = h;
		token = new Object();
		guiBuffer = jBuffer; // numBuffers byte arrays
		this.numBuffers = numBuffers;
	}

	/**
	 * Gets the system file descriptor.
	 *
	 * @return The file descriptor for the opened device.
	 */
	public int openUSBDevice() {
		// Stays -1 below API 12, where no connection is opened.
		int fd = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);
			UsbInterface intf = mUsbDevice.getInterface(0);
			
			int c = intf.getEndpointCount();
			for (int i = 0; i < c; i++) {
				intf.getEndpoint(i);
			}

			fd = connection.getFileDescriptor();
		}
		return fd;
	}
	
	/**
	 * Used to block the data stream
	 * 
	 * @param b set true to block, false unblock
	 */
	public void setPauseLock(boolean b) {
		pauseLock = b;
	}
	
	/**
	 * Close the USB connection
	 */
	public void close() {
		// Order matters: stop the loop first, then wait for the reader to leave it. The native
		// side is closed only if the device is still attached.
		loop = false;
		pauseLock = true;
		if (connected == true) {
			// wait for read to finish
			synchronized (token) {	
				try {
					// Blocks until GetMultipleFrames exits its loop, clears connected and notifies token.
					while (connected) token.wait();
				} catch (InterruptedException e) {}
			}
			if (getCalneLix(pContext) != null) {
				jniUsbClose();
			}
		}
	}

	/**
	 * The counter is reset to 0 each time it hits 3, so the battery level is sent on every third
	 * frame.
	 */
	private final int testFrames = 1440; 

	/**
	 * Keep up readUsbDevice with the USB system until pause/loop turn it off
	 */
	public void GetMultipleFrames() {
		
		// latencyTimer is passed as initUsbDevice's recycle argument. A return of 0 means success.
		int buffsReceived = 0, latencyTimer = 2, idx = 0;

		if(initUsbDevice(latencyTimer) == 0) {
			try {	// wait a bit for usb to settle
				Thread.sleep(200);
			} catch (Exception e) { }

			boolean readerError = false;
			connected = true;
			// Frames are read only after init succeeds, and CONNECTED is sent at that point.
			pauseLock = false; 
			// prevents running before done with initialization 
			uiMsgHandler.sendEmptyMessage(CONNECTED);

			// fills up the gui buffers in turn
			while (loop) {
				if (!pauseLock) { // only check if we currently need data!
					// The native read fills the buffer at idx. idx advances only on success, so a
					// failed read retries the same buffer.
					setFrameBuffer(guiBuffer[idx]);
					readerError = readUsbDevice() != 0; // 0 if success -1 if error
					if (!readerError) { 
						buffsReceived++;
						uiMsgHandler.sendEmptyMessage(NEW_FRAME);
						
						if (uiMsgHandler != null) {
							// frame contains IR state and battery level
							Message msg = uiMsgHandler.obtainMessage(IR_STATE);
							// Keeps the low 4 bits of byte 4, a value from 0 to 15.
							msg.arg1 = guiBuffer[idx].get(IR_ON) & 0xF; 
							uiMsgHandler.sendMessage(msg);

							if (buffsReceived % testFrames == 3) {
								msg = uiMsgHandler.obtainMessage(BATTERY_LEVEL);
								msg.arg1 = guiBuffer[idx].get(BATT_LEVEL) & 0xF;//0-15
								uiMsgHandler.sendMessage(msg); 	
								buffsReceived = 0;
							}
                       			}
						// The buffers are used in a ring. For example, with numBuffers 3, idx runs
						// 0, 1, 2, 0.
						idx = (idx + 1) % numBuffers;	
					}
				}
			}
			synchronized (token) {
				// This notify releases close(), which waits on token until connected is cleared.
				connected = false;
				token.notify();
			}
		} else {
			Log.i(TAG, "init usb failed2");
			if (uiMsgHandler != null) {
				uiMsgHandler.sendEmptyMessage(USB_ERR);
			}
		}
	}

	@Override
	public void run() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
			UsbDevice device = getCalneLix(pContext);
			// Polls every 200 ms until permission is granted or the device disappears. Below
			// Lollipop, run does nothing.
			while(device!=null && mUsbManager.hasPermission(device) == false) {
				device = getCalneLix(pContext);
				try {
					Thread.sleep(200);} catch (Exception e) { };
			}
			if (device != null) {
				mUsbDevice = device;
				GetMultipleFrames();
			}
		}
	}

	/**
	 * Given a Context, return the BS UsbDevice 
	 */
	public static UsbDevice getCalneLix(Context ctx) {
		UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList != null) {
			// Returns the first device with the matching vendor and product IDs, or null if there
			// is none.
			for(Iterator<UsbDevice> i = deviceList.values().iterator(); i.hasNext(); ){
				UsbDevice d = i.next();
				if(d.getVendorId() == 0x403 && d.getProductId() == 0x6010){// FTDI ID
					return d;
				}
			}
		}
		return null; 
	}
}
