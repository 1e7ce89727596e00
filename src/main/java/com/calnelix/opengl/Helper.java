/*
 * Builds GLES 2 shader programs on the thread whose GL context is current. compileShader compiles
 * one stage and gives 0 on failure; compileProgram compiles both stages, links them and turns any
 * failure into -1, logging the driver's info log under one tag.
 */
package com.calnelix.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public class Helper {
	private static final String TAG = "OpenGL Helper";

	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * Compiles and links the two shaders; -1 when either fails to compile or the program fails to
	 * link, which DrawHelper takes as no program.
	 */
	public static int compileProgram(String vertexShader, String fragmentShader) {
		int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		// Both stages are compiled before this check, so a bad vertex shader and a bad fragment
		// shader are each logged in the same call.
		if (vertexShaderHandle == 0 || fragmentShaderHandle == 0) {
			return -1;
		}
		int programHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader(programHandle, vertexShaderHandle);
		GLES20.glAttachShader(programHandle, fragmentShaderHandle);
		GLES20.glLinkProgram(programHandle);

		final int[] linkStatus = new int[1];
		// GL writes the status into the one-element array, and 0 there means the link failed.
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			Log.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
			GLES20.glDeleteProgram(programHandle);
			return -1;
		}
		return programHandle;
	}

	private static int compileShader(int type, String source) {
		// GL never names a shader object 0, so 0 can stand for a failed compile.
		int shaderHandle = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shaderHandle, source);
		GLES20.glCompileShader(shaderHandle);

		final int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] == 0) {
			Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
			GLES20.glDeleteShader(shaderHandle);
			return 0;
		}
		return shaderHandle;
	}
}
