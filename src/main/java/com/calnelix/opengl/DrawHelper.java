/*
 * Renders one of two OBJ models over a tracked target using OpenGL ES 2.0, keeping all state in
 * static fields. init must run first: it compiles a flat-color program and a textured program from
 * raw shader resources and loads both models. render picks a model by the target name, scales and
 * translates the given view matrix, and stores it with the projection in shared fields. It then
 * draws every part; draw picks the program by whether the part has a texture and reads interleaved
 * vertices from the part's buffer.
 */
package com.calnelix.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.calnelix.arnight.R;
import com.calnelix.utils.Reader;

public class DrawHelper {
	private static String TAG = "OpengGL Draw Helper";
	
	/**
	 * Stays -1 until init compiles the programs; draw skips any part whose program is still
	 * negative.
	 */
	private static int textureProgramHandle = -1;
	private static int objectProgramHandle = -1;
	
	private static DrawObject[] gDrawObject;
	private static DrawInfo gDrawInfo = new DrawInfo();
	
	private static DrawObject[] gInfoDrawObject;
	private static DrawInfo gInfoDrawInfo = new DrawInfo();
	
	private static DrawObject[] gCubeDrawObject;
	private static DrawInfo gCubeDrawInfo = new DrawInfo();
	
	/**
	 * Set by render just before its draw loop and read by draw, which takes no matrix parameters.
	 */
	private static float[] mModelViewMatrix;
	private static float[] mProjectionMatrix;
	
	// OpenGL handles to our program uniforms
	private static int mMVPMatrixHandle;

	// OpenGL handles to our program attributes
	private static int mPositionHandle;
	private static int mColorHandle;
	private static int mTextureCoordinateHandle;
	private static int mTextureUniformHandle;
	
	private static float[] mMVPMatrix = new float[16];
	
	public final static int NEW_TARGET = 2017845;
	
	/** How many bytes per float. */
    private static final int mBytesPerFloat = 4;
    
	/** Size of the position data in elements. */
    private static final int mPositionDataSize = 3;        
    
    /** Size of the color data in elements. */
    private static final int mColorDataSize = 3;
    
    /** Size of the texture coordinate data in elements. */
    private static final int mTexttureCordDataSize = 2;
    
    /**
     * Stride in bytes of a vertex array: 11 floats per vertex.
     */
    private static final int mStrideBytes = 11 * mBytesPerFloat;
            
    /** Offset of the position data. */
    private static final int mPositionOffset = 0;
    
    /**
     * Each vertex holds 11 floats: position at 0–2, color at 6–8 and texture coordinates at 9–10;
     * floats 3–5 are not read here. In bytes, color starts at 24 and texture coordinates at 36
     * within a 44-byte stride.
     */
    private static final int mColorOffset = 6;
    
    private static final int mTextureCordOffset = 9;


    /**
     * Compiles both programs, then loads the two models. Each loadObj call gets its own DrawInfo,
     * whose scale and translation render applies later.
     */
    public static void init(Context context) {

		String vertexShader = Reader.readTextFileFromRawResource(context,
				R.raw.texture_vertex_shader);

		String fragmentShader = Reader.readTextFileFromRawResource(context,
				R.raw.texture_fragment_shader);
		
		textureProgramHandle = Helper.compileProgram(vertexShader, fragmentShader);
		
				
		vertexShader = Reader.readTextFileFromRawResource(context,
				R.raw.object_vertex_shader_source);

		fragmentShader = Reader.readTextFileFromRawResource(context,
				R.raw.object_fragment_shader_source);

		objectProgramHandle = Helper.compileProgram(vertexShader, fragmentShader);
		
		Helper.setContext(context);
		gDrawObject = ObjLoader.loadObj("army_girl.obj", gDrawInfo);
		gInfoDrawObject = ObjLoader.loadObj("artist_information.obj", gInfoDrawInfo);
	}
	
	public static void render(float[] viewMatrix, float[] projectionMatrix, String target){
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// Only the depth buffer is cleared, so the color buffer's existing content stays
		// underneath the model.
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
				
		// This is the same array, not a copy: the scale and translate below change the caller's
		// viewMatrix in place.
		float[] modelViewMatrix = viewMatrix;
		// Target names must match exactly. Any other name draws nothing, though the depth clear
		// still happens and the depth test and culling are still enabled and then disabled.
		if(target.equals("Blazethenight QR Code")){
			float scaleFactor = 2.5f;
			// scaleM and then translateM give view × scale × translate, so the translation is
			// measured in scaled units. With a scaleRatio of 0.1 the factor is 0.25, and a
			// translate of 1 moves 0.25 view units.
			Matrix.scaleM(modelViewMatrix, 0, gDrawInfo.scaleRatio * scaleFactor, 
					gDrawInfo.scaleRatio * scaleFactor, gDrawInfo.scaleRatio * scaleFactor);
			
			Matrix.translateM(modelViewMatrix, 0, gDrawInfo.xTranslate, 
					gDrawInfo.yTranslate, gDrawInfo.zTranslate);
			
			mModelViewMatrix = modelViewMatrix;
			mProjectionMatrix = projectionMatrix;
			for(int i = 0; i < gDrawObject.length; i++){
	    		draw(gDrawObject[i]);		    		
	    	}
		}else if(target.equals("fdac75cb-c783-4dc5-b447-522ea13fa72d")){
			Matrix.scaleM(modelViewMatrix, 0, gInfoDrawInfo.scaleRatio, 
					gInfoDrawInfo.scaleRatio, gInfoDrawInfo.scaleRatio);
			
			// The extra -0.3 on z is also in scaled units.
			Matrix.translateM(modelViewMatrix, 0, gInfoDrawInfo.xTranslate, 
					gInfoDrawInfo.yTranslate, gInfoDrawInfo.zTranslate - 0.3f);
			
			mModelViewMatrix = modelViewMatrix;
			mProjectionMatrix = projectionMatrix;
			for(int i = 0; i < gInfoDrawObject.length; i++){
	    		draw(gInfoDrawObject[i]);		    		
	    	}
		}
		
    	
    	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    	GLES20.glDisable(GLES20.GL_CULL_FACE);
    
	}
	
	private static void draw(DrawObject drawObject){
		// A part is skipped when it has no vertex buffer or when its program failed to compile. A
		// negative textureId selects the flat-color program; any other value selects the textured
		// one.
		if(drawObject.vb < 0 || (drawObject.textureId < 0 && objectProgramHandle < 0) 
			|| (drawObject.textureId >= 0 && textureProgramHandle < 0))
			return;
		
		// Parts blend by source alpha with what is behind them, and blending is turned off again
		// at the end of each draw.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    	GLES20.glEnable(GLES20.GL_BLEND);

    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, drawObject.vb);
    	
		/*
		 * Tell OpenGL to use this program when rendering.
		 */
		if(drawObject.textureId < 0){
		    GLES20.glUseProgram(objectProgramHandle);
		    
		    // Locations are looked up on every draw because both programs share these handle
		    // fields; a missing attribute or uniform skips the part.
		    mMVPMatrixHandle = GLES20.glGetUniformLocation(objectProgramHandle, "u_MVPMatrix");
			mPositionHandle = GLES20.glGetAttribLocation(objectProgramHandle, "a_Position");
			mColorHandle = GLES20.glGetAttribLocation(objectProgramHandle, "a_Color");

			if(mMVPMatrixHandle < 0 || mPositionHandle < 0 || mColorHandle < 0){
			   return;
			}
		}else{
			GLES20.glUseProgram(textureProgramHandle);
		     
	    	mMVPMatrixHandle = GLES20.glGetUniformLocation(textureProgramHandle, "u_MVPMatrix");
	    	mPositionHandle = GLES20.glGetAttribLocation(textureProgramHandle, "a_Position");
	    	mColorHandle = GLES20.glGetAttribLocation(textureProgramHandle, "a_Color");
	    	
	    	mTextureUniformHandle = GLES20.glGetUniformLocation(textureProgramHandle, "u_Texture");
			mTextureCoordinateHandle = GLES20.glGetAttribLocation(textureProgramHandle, "a_TexCoordinate");
			 
			if(mMVPMatrixHandle < 0 || mPositionHandle < 0 || mColorHandle < 0 || mTextureUniformHandle < 0 
					|| mTextureCoordinateHandle < 0){
				return;
			 }
		     
		     // Set the active texture unit to texture unit 0.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		     		     	    	 
		    // Bind the texture to this unit.
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawObject.textureId);
		     	   
		    // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		    GLES20.glUniform1i(mTextureUniformHandle, 0);
		}
		
		/*
		 * Pass in the position information
		 */
		GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 
				mStrideBytes, mPositionOffset * mBytesPerFloat);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
	    
	    GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
				mStrideBytes, mColorOffset * mBytesPerFloat);
		GLES20.glEnableVertexAttribArray(mColorHandle);		
		
		if(drawObject.textureId >= 0){
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTexttureCordDataSize, GLES20.GL_FLOAT, false,
					mStrideBytes, mTextureCordOffset * mBytesPerFloat);
							
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		}		
		
		// Projection times model-view is the order needed for column-major matrices applied to
		// column vectors.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);

		// Pass in the MVP matrix.
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
	
	    // Vertices are not indexed, so each triangle uses three consecutive vertices: 100
	    // triangles draw 300.
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * drawObject.numOfTriangles);

		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
