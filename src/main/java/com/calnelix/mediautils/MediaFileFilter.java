package com.calnelix.mediautils;

import java.io.File;
import java.io.FileFilter;

/**
 * Keeps the files that LoadMedia knows: png, jpg and mp4.
 */
public class MediaFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isFile() && LoadMedia.getType(file) != -1;
	}
}
