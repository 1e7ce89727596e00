/*
 * Checks that ObjLoader splits each model's faces into triangles and fills DrawInfo with a scale
 * that makes the largest extent 1 and a translation that centres the model, and that a missing
 * asset gives no objects.
 */
package com.calnelix.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjLoaderTest {

	@Test
	public void modelsAreSplitIntoTrianglesCentredAndScaledToUnitSize() {
		// The asset manager is static and must be set before any loadObj call.
		ObjLoader.setAssetManager(RuntimeEnvironment.getApplication().getAssets());

		// a box of six quads, 0.5 x 1.8 x 0.3 standing on y = 0
		DrawInfo box = new DrawInfo();
		DrawObject[] boxObjects = ObjLoader.loadObj("army_girl.obj", box);
		assertEquals(1, boxObjects.length);
		// Each of the six quads becomes two triangles.
		assertEquals(12, boxObjects[0].numOfTriangles);
		assertTrue(boxObjects[0].vb >= 0);
		// The largest extent, 1.8, becomes 1.
		assertEquals(1 / 1.8f, box.scaleRatio, 1e-6f);
		assertEquals(0f, box.xTranslate, 1e-6f);
		// y runs from 0 to 1.8, so the centre 0.9 is moved to 0.
		assertEquals(-0.9f, box.yTranslate, 1e-6f);
		assertEquals(0f, box.zTranslate, 1e-6f);

		// a square pyramid 1 wide and 0.8 high: one quad and four triangles
		DrawInfo pyramid = new DrawInfo();
		// The quad gives two triangles and the four triangles stay as they are, 2 + 4 = 6.
		assertEquals(6, ObjLoader.loadObj("artist_information.obj", pyramid)[0].numOfTriangles);
		assertEquals(1f, pyramid.scaleRatio, 1e-6f);
		// Height 0.8 from y = 0 puts the centre at 0.4; the width of 1 is the largest extent, so
		// the scale stays 1.
		assertEquals(-0.4f, pyramid.yTranslate, 1e-6f);

		DrawInfo none = new DrawInfo();
		assertEquals(0, ObjLoader.loadObj("missing.obj", none).length);
		// A missing file leaves DrawInfo with its scaleRatio of 1.
		assertEquals(1f, none.scaleRatio, 0f);
	}
}
