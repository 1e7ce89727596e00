/*
 * Loads OBJ model assets through a native library that is loaded when the class initializes. Each
 * call returns the model's drawable parts, and setAssetManager passes an asset source to the
 * native side.
 */
package com.calnelix.opengl;

import android.content.res.AssetManager;

public class ObjLoader {

	static {
		System.loadLibrary("obj-loader-lib");
	}

	public static void setAssetManager(AssetManager assetManager) {
		nativeSetAssetManager(assetManager);
	}

	public static DrawObject[] loadObj(String fpath, DrawInfo drawInfo) {
		return nativeLoadObj(fpath, drawInfo);
	}

	private static native DrawObject[] nativeLoadObj(String fpath, DrawInfo drawInfo);
	private static native void nativeSetAssetManager(AssetManager assetManager);
}
