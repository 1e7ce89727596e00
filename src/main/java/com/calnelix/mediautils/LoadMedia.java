/*
 * Lists the saved media in the app's output directory and derives display data for each file.
 * Files are classed by extension alone, png or jpg as image and mp4 as video. getType feeds
 * getDuration, and loadThumbnail repeats the same test. parseDuration turns getDuration's seconds
 * into clock text. Thumbnails come from the media store when the file is indexed there; otherwise
 * they are built from the file itself.
 */
package com.calnelix.mediautils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.calnelix.arnight.CalneLix;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class LoadMedia {
	/**
	 * Codes returned by getType; any other extension yields -1.
	 */
	public static int TYPE_IMAGE = 0;
	public static int TYPE_VIDEO = 1;
	
	public static File[] getMediaDirectoryFiles()
	{
		// listFiles returns null when the output directory is missing or cannot be listed, and
		// that null is passed straight back to the caller.
		File[] folder = CalneLix.OUTPUT_DIR.listFiles(new MediaFileFilter());
		if(folder != null)
		if (folder.length > 0) {
			// newest files first
			Arrays.sort(folder, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// Comparing f2 to f1 sorts by descending modification time, so a file modified
					// at 200 comes before one modified at 100.
					return Long.valueOf(f2.lastModified()).compareTo(
							f1.lastModified());
				}
			});
		}
		return folder;

	}
	
	public static Bitmap loadThumbnail(Context ctx, File file)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		Bitmap bitmap = null;
		ContentResolver crThumb = ctx.getContentResolver();
		int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
		// The comparison is case-sensitive, and any extension other than these three falls through
		// to a null result.
		if(extension.equals("png") || extension.equals("jpg"))
		{
			// The media store is searched by absolute path. A hit yields the stored micro
			// thumbnail by row id, and the cursor is closed on both branches before the bitmap is
			// fetched or built.
			Cursor origId = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
			if (origId != null && origId.moveToFirst()) { 
				int id = origId.getInt(origId.getColumnIndex(MediaStore.Images.Media._ID)); 
				origId.close(); 
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(crThumb, id, kind, null);
			}else {
				
				if (origId != null) {
					origId.close();
				}
				Bitmap test = BitmapFactory.decodeFile(file.getAbsolutePath());
				if(test != null)
				{
					// This is the fallback for images missing from the media store: the whole
					// image is decoded and stretched to 96 by 96 without keeping its aspect ratio,
					// so a 400 by 200 picture is squashed.
					bitmap = Bitmap.createScaledBitmap(test, 96, 96, false);
				}
			}
		} else if(extension.equals("mp4"))
		{
			Cursor origId = crThumb.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.VideoColumns.DATA+"=?", 
					new String[]{file.getAbsolutePath()}, null);
			if(origId != null && origId.moveToFirst())
			{
				int id = origId.getInt(origId.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				origId.close();
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, kind, null);
			}else {
				if (origId != null) {
					origId.close();
				}
				// An unindexed video gets a frame taken directly from the file, at the same micro
				// size.
				bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), kind);
			}
		}
		
		return bitmap;
	}
	
	public static int getType(File file)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		
		int result = -1;
		if (extension.equals("png") || extension.equals("jpg")) {
			result = TYPE_IMAGE;
		}else if (extension.equals("mp4")) {
			result = TYPE_VIDEO;
		}
		
		return result;
	}
	
	public static long getDuration(File file)
	{
		// Files that are not video skip the retriever and report 0.
		int type = getType(file);
		long duration = 0;
		
		if(type == TYPE_VIDEO)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getAbsolutePath());
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			try {
				retriever.release();
			} catch (IOException e) { }
			// The duration metadata is in milliseconds and is truncated to whole seconds, e.g.
			// 61500 becomes 61. A file without it counts as 0.
			if (time != null)
				duration = (Long.parseLong(time) / 1000);
		}
		
		return duration;
	}
	
	public static String parseDuration(long duration)
	{
	     // Splits the seconds into fields. 3725 gives 1 hour, the remaining 125 give 2 minutes,
	     // and 5 seconds are left, so the result is 01:02:05.
	     int hours = (int) (duration / 3600);
	     duration -= hours * 3600;
	     int minutes = (int) (duration / 60);
	     duration -= minutes * 60;
	     int seconds = (int) duration;
	    
	  // Without hours only minutes and seconds are shown, so 75 becomes 01:15. %02d pads but never
	  // truncates, so 100 hours prints as 100:00:00.
	  if (hours > 0){ 
	       return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	  }else{
	       return String.format("%02d:%02d", minutes, seconds);
	  }
	}
}
