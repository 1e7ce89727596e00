/*
 * Scale and translation that render applies to one loaded model.
 */
package com.calnelix.opengl;

public class DrawInfo {
	public float scaleRatio = 1.0f;
	public float xTranslate = 0.0f;
	public float yTranslate = 0.0f;
	public float zTranslate = 0.0f;
}
