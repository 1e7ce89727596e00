/*
 * Records an MPEG-4 file whose video frames come from a Surface rather than from a camera.
 * startRecord configures and starts a MediaRecorder and exposes the recorder's input surface
 * through mInputSurface for other code to draw into. stopRecord finishes the file and frees both
 * objects. Microphone audio is added unless CalneLix.micMute is set when recording starts. If the
 * output path is not a directory, the constructor disables both calls.
 */
package com.calnelix.mediautils;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import com.calnelix.arnight.CalneLix;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoRecorder {
	
	private MediaRecorder mMediaRecorder;
	/**
	 * Null before startRecord succeeds and again after stopRecord.
	 */
	public CodecInputSurface mInputSurface;	

	private static final String TAG = "Video Recorder";
	private boolean valid = true;
	private static final int FRAME_RATE = 25;
	private int mWidth  = -1;
	private int mHeight = -1;
	private int mBitRate  = -1;
	private File OUTPUT_DIR = CalneLix.OUTPUT_DIR;
	
	
	public VideoRecorder(int width, int height, int bitRate){
		super();
		if (!OUTPUT_DIR.exists()) {
			OUTPUT_DIR.mkdir();
		}
		if (!OUTPUT_DIR.isDirectory()) {
			valid = false;
			Log.e(TAG, "Output directory is not valid. No recording will be made.");
		}
		mWidth = width;
		mHeight = height;
		mBitRate = bitRate;
	}
	
	public void startRecord(){
		if (valid) {
			try {
				prepareEncoder();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				releaseEncoder();
			}
		} 
	}
	
	public void stopRecord(){
		if(valid){
			releaseEncoder();
		}
	}
	
	/**
	 * Drops the references without releasing the recorder, so an active recording needs stopRecord
	 * first.
	 */
	public void clean(){
		 mMediaRecorder = null;		
		 OUTPUT_DIR = null;
	}
	
	private void prepareEncoder() throws IOException {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formattedDate = df.format(c.getTime());
		// The file is named from the start time, to the second.
		String fileName = new File(OUTPUT_DIR, formattedDate + ".mp4").toString();
		
		// MediaRecorder requires its sources before the output format, and the encoders, bit
		// rates, size and file after it. prepare must come before getSurface, and the surface is
		// wrapped before start.
		mMediaRecorder = new MediaRecorder();
		// The mute flag is read only here, guarding both the audio source and the audio encoder,
		// so a change takes effect at the next startRecord.
		if(!CalneLix.micMute)
			  mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		  mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);		  
		  mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		  if(!CalneLix.micMute){
			  mMediaRecorder.setAudioEncodingBitRate(128000);
			  mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		  }
		  mMediaRecorder.setVideoEncodingBitRate(mBitRate);
		  mMediaRecorder.setVideoFrameRate(FRAME_RATE);
		  mMediaRecorder.setVideoSize(mWidth, mHeight);
		  mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		  mMediaRecorder.setOutputFile(fileName);
		  mMediaRecorder.prepare();
		  mInputSurface = new CodecInputSurface(mMediaRecorder.getSurface());
		  mMediaRecorder.start();
	}
	
	private void releaseEncoder() {
		if (mMediaRecorder != null) {
			// The recorder is stopped and released before its input surface is released. stop
			// throws when no frame has reached the recorder, or it never started; it is released
			// all the same.
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop failed: " + e.getMessage());
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
	}

	
	public class CodecInputSurface {
	    public Surface mSurface;
	    
	    public CodecInputSurface(Surface surface) {
	        if (surface == null) {
	            throw new NullPointerException();
	        }
	        mSurface = surface;	        
	    }    

	    public void release() {
	        mSurface.release();
	        mSurface = null;
	    }

	}
}
