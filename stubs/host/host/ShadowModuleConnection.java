/*
 * Part of the camera module's stand-in (see CameraModule): Robolectric's UsbDeviceConnection has
 * no descriptor (it gives 0), so this one opens a connection to the attached module and hands out
 * its descriptor; -1 when no module is attached.
 */
package host;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowModuleConnection extends ShadowUsbDeviceConnection {
	@Implementation
	protected int getFileDescriptor() {
		CameraModule module = CameraModule.attached();
		try {
			return module == null ? -1 : module.connect();
		} catch (Exception e) {
			return -1;
		}
	}
}
