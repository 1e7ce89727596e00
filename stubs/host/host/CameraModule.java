/*
 * Stand-in for the camera module, a USB device (FTDI, vendor 0x0403, product 0x6010) that streams
 * 8-bit gray frames; under Robolectric there is no such device. attach() plugs it in: a UsbDevice
 * with one interface and two bulk endpoints goes to Robolectric's UsbManager with permission
 * granted, and the attach broadcast goes out as Android sends it. It streams the frame image that
 * a run names: a binary PGM, 1280 x 720, 8-bit, read again for each frame, so that the scene in
 * front of the camera changes when the file does. Bytes 4 and 5 of a frame, which DataReceiver reads
 * as the IR state and battery level, are the image's own.
 *
 * Protocol on the descriptor that UsbDeviceConnection.getFileDescriptor hands out (see
 * ShadowModuleConnection), the host's end of a Unix socket pair:
 *  - the host writes one byte, its latency timer, to set the module up;
 *  - the module answers one byte 0, then streams the image whole frame after whole frame,
 *    FRAMES_PER_SECOND a second; a module whose image can't be read closes the socket instead;
 *  - the host closes the descriptor to end the stream.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraModule {
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;
	private static final int FRAMES_PER_SECOND = 25;

	private static volatile CameraModule attached;

	private final String imagePath;
	/** The host's ends stay referenced: usb-jni owns and closes their descriptors. */
	private final List<SocketChannel> hostEnds = new CopyOnWriteArrayList<SocketChannel>();
	private final AtomicInteger streams = new AtomicInteger();

	private CameraModule(String imagePath) {
		this.imagePath = imagePath;
	}

	/** Plugs the module in, streaming the PGM at imagePath. */
	public static CameraModule attach(Context context, String imagePath) {
		CameraModule module = new CameraModule(imagePath);
		attached = module;
		UsbDevice device = device();
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		return module;
	}

	static CameraModule attached() {
		return attached;
	}

	/** How many connections the module is serving now. */
	public int openStreams() {
		return streams.get();
	}

	/** Opens a connection to the module: the descriptor of the host's end. */
	int connect() throws IOException, ReflectiveOperationException {
		Path dir = Files.createTempDirectory("camera-module");
		Path path = dir.resolve("usb");
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(path));
			SocketChannel hostEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
			SocketChannel moduleEnd = server.accept();
			hostEnds.add(hostEnd);
			streams.incrementAndGet();
			Thread thread = new Thread(() -> serve(moduleEnd), "camera module");
			thread.setDaemon(true);
			thread.start();
			java.lang.reflect.Field fd = hostEnd.getClass().getDeclaredField("fdVal");
			fd.setAccessible(true);
			return fd.getInt(hostEnd);
		} finally {
			Files.deleteIfExists(path);
			Files.deleteIfExists(dir);
		}
	}

	private void serve(SocketChannel moduleEnd) {
		try (SocketChannel channel = moduleEnd) {
			if (channel.read(ByteBuffer.allocate(1)) != 1) {
				return;
			}
			byte[] frame = readImage(imagePath);
			channel.write(ByteBuffer.wrap(new byte[] {0}));
			while (true) {
				ByteBuffer out = ByteBuffer.wrap(frame);
				while (out.hasRemaining()) {
					channel.write(out);
				}
				Thread.sleep(1000 / FRAMES_PER_SECOND);
				frame = readImage(imagePath);
			}
		} catch (IOException | InterruptedException e) {
			// the image can't be read (then the stream ends), or the host closed its end
		} finally {
			streams.decrementAndGet();
		}
	}

	/** The pixels of a binary PGM of WIDTH x HEIGHT with a maximum value of 255. */
	static byte[] readImage(String path) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			if (!"P5".equals(headerField(in)) || Integer.parseInt(headerField(in)) != WIDTH
					|| Integer.parseInt(headerField(in)) != HEIGHT || Integer.parseInt(headerField(in)) != 255) {
				throw new IOException(path + " is not an 8-bit binary PGM of " + WIDTH + " x " + HEIGHT);
			}
			byte[] pixels = new byte[WIDTH * HEIGHT];
			in.readFully(pixels);
			return pixels;
		}
	}

	/** The next whitespace-separated header field, past # comments; it eats the one byte after it. */
	private static String headerField(InputStream in) throws IOException {
		StringBuilder field = new StringBuilder();
		for (int c = in.read(); c >= 0; c = in.read()) {
			if (c == '#' && field.length() == 0) {
				while (c >= 0 && c != '\n') c = in.read();
			} else if (Character.isWhitespace(c)) {
				if (field.length() > 0) break;
			} else {
				field.append((char) c);
			}
		}
		return field.toString();
	}

	private static UsbDevice device() {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface intf = new UsbInterface(0, 0, "FT2232H A", 0xFF, 0xFF, 0xFF);
		intf.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration conf = new UsbConfiguration(1, "cfg", 0x80, 50);
		conf.setInterfaces(new Parcelable[] {intf});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x403, 0x6010, 0, 0, 0,
				"FTDI", "FT2232H", "7.00", new UsbConfiguration[] {conf}, "FT123",
				false, false, false, false, false)
			.build(new IUsbSerialReader.Stub() {
				@Override public String getSerial(String packageName) { return "FT123"; }
			});
	}
}
