/*
 * Stand-in for the AR SDK's recognized target: its name, and the view and projection matrices
 * (column-major 4 x 4) that place a unit-size model on it.
 */
package com.evvivo.common.tracking;

public class RecognizedTarget {
	private final String name;
	private final float[] viewMatrix;
	private final float[] projectionMatrix;

	public RecognizedTarget(String name, float[] viewMatrix, float[] projectionMatrix) {
		this.name = name;
		this.viewMatrix = viewMatrix;
		this.projectionMatrix = projectionMatrix;
	}

	public String getName() {
		return name;
	}

	public float[] getViewMatrix() {
		return viewMatrix;
	}

	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}
}
