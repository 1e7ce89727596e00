/*
 * Stand-in for the AR SDK's startup configuration: the key is taken and never validated.
 */
package com.evvivo;

import com.evvivo.common.camera.CameraSettings;

public class EvvivoSDKStartupConfiguration {
	public EvvivoSDKStartupConfiguration(String licenseKey, CameraSettings.CameraPosition cameraPosition,
			CameraSettings.CameraFocusMode cameraFocusMode) {
	}
}
