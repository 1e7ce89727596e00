/*
 * One drawable part: vertex buffer, triangle count and texture, where -1 means none.
 */
package com.calnelix.opengl;

public class DrawObject {
	public int vb = -1;
	public int numOfTriangles = 0;
    public int textureId = -1;
}
