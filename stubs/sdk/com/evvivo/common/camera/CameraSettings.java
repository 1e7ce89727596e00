/*
 * Stand-in for the AR SDK's camera settings: the values the app names.
 */
package com.evvivo.common.camera;

public class CameraSettings {
	public enum CameraPosition { BACK }

	public enum CameraFocusMode { CONTINUOUS }
}
