/*
 * Writes bitmaps as JPEG files into the shared output directory. The file name is based on a
 * timestamp taken when the SaveImage is built, so every save from one instance shares that base
 * name. save performs the write on the calling thread, and for index 0 it tells the UI handler to
 * refresh its thumbnail.
 */
package com.calnelix.mediautils;

import android.graphics.Bitmap;
import android.os.Handler;

import com.calnelix.arnight.CalneLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveImage extends Thread {
	private boolean valid = true;
	private String extension = "jpg";
	private String fileName;
	private File OUTPUT_DIR = CalneLix.OUTPUT_DIR;
	private Handler uiHandler;
			
	public SaveImage(Handler handler){
		super();
		// mkdir creates only the last directory level. If the path is still not a directory
		// afterwards, every later save is skipped without notice.
		if (!OUTPUT_DIR.exists()) {
			OUTPUT_DIR.mkdir();
		}
		if (!OUTPUT_DIR.isDirectory()) {
			valid = false;
		}
		this.uiHandler = handler;
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formattedDate = df.format(c.getTime());
		fileName = new File(OUTPUT_DIR, formattedDate).toString();
	}
	
	public void save(Bitmap saveImage, int index) {
		SaveImageThread saveImageThread = new SaveImageThread(saveImage, index);
		// run is called directly, so the file has been written before save returns.
		saveImageThread.run();
	}
	
	private class SaveImageThread extends Thread{
		private Bitmap saveImage;
		private int index; 
		public SaveImageThread(Bitmap saveImage, int index){
			this.saveImage = saveImage;
			this.index = index;
		}
				
		@Override
		public void run() {
			if (valid) {
				Bitmap imageToSave = Bitmap.createBitmap(saveImage);
				FileOutputStream out = null;

				// find a file name that is not taken yet
				File file = new File(fileName + "." + extension);
				int i = 0;
				// Tries base.jpg, then base(0).jpg, base(1).jpg and so on. The loop ends with i
				// one past the suffix of the first free name.
				while (file.exists()) {
					file = new File(fileName + "(" + i + ")." + extension);
					i++;
				}

				// An indexed save reuses the suffix of the free name found above. With only
				// base.jpg present, i is 1 and index 3 gives base(0)_003.jpg; with nothing present
				// it gives base_003.jpg. The indexed name itself is not probed.
				if (index > 0) {
					if (i > 0) {
						file = new File(fileName + "(" + (i - 1) + ")_"
								+ String.format("%03d", index) + "."
								+ extension);
					} else {
						file = new File(fileName + "_"
								+ String.format("%03d", index) + "."
								+ extension);
					}
				}

				try {
					out = new FileOutputStream(file.toString());
					imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only the index 0 save posts UPDATE_IMAGE_THUMBNAIL to the UI handler.
				if (index == 0) {
					uiHandler.sendEmptyMessage(CalneLix.UPDATE_IMAGE_THUMBNAIL);
				}
			}
		}
	}

	
}
