package com.lanvenix.ilightr.opengl.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: the alternative flame models, called directly, step and give finite output that changes.
 */
@RunWith(RobolectricTestRunner.class)
public class FlameModelsTest
{
	/** The last vertex array and texture image a model handed to GL. */
	private float[] vertices;
	private byte[] image;

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glVertexPointer")) {
					FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
					vertices = new float[buffer.remaining()];
					buffer.get(vertices);
				} else if (method.getName().equals("glTexImage2D")) {
					ByteBuffer buffer = ((ByteBuffer) args[8]).duplicate();
					image = new byte[buffer.remaining()];
					buffer.get(image);
				}
				return method.getReturnType() == int.class ? 0 : null;
			});

	@Test
	public void theFluidFlamesHeatUpAndTheVolumeRendererDrawsThem()
	{
		for (Flame2D flame : new Flame2D[] { new Flame2DFP(), new Flame2DFast(), new Flame2DFloat() }) {
			String name = flame.getClass().getSimpleName();
			flame.init();
			float[] before = flame.getT0().clone();
			for (int i = 0; i < 10; i++) {
				flame.update();
			}
			float[] after = flame.getT0();
			assertFinite(name, after);
			assertFalse(name + " steps", Arrays.equals(before, after));
			float hottest = 0;
			for (float t : after) {
				hottest = Math.max(hottest, t);
			}
			assertTrue(name + " heats up: " + hottest, hottest > Flame2D.airT);
		}

		Flame2DFloat flame = new Flame2DFloat();
		FlameVolRend2D renderer = new FlameVolRend2D(flame);
		renderer.init(gl);
		for (int i = 0; i < 10; i++) {
			flame.update();
		}
		renderer.setVolumeData();
		renderer.update2DTexture(gl);
		renderer.render(gl);
		assertNotNull(image);
		boolean lit = false;
		for (byte b : image) {
			lit |= b != 0;
		}
		assertTrue("the volume shows the flame", lit);
	}

	@Test
	public void theSpineFlamesStepAndTheirOutlinesMove()
	{
		for (IGeomFlame flame : new IGeomFlame[] { new GeomFlame2D_SimpleSpineSim(), new GeomFlame2D_DoubleSpineSim() }) {
			String name = flame.getClass().getSimpleName();
			flame.updateFlame();
			flame.renderFlame(gl);
			float[] first = vertices;
			flame.handleTouchSensorOnBegin(200, 200);
			flame.handleTouchSensorOnMove(190, 200);
			for (int i = 0; i < 20; i++) {
				flame.updateFlame();
			}
			flame.handleTouchSensorOnEnd();
			flame.renderFlame(gl);
			assertFinite(name, vertices);
			assertFalse(name + " moves", Arrays.equals(first, vertices));
		}
	}

	private static void assertFinite(String name, float[] values)
	{
		for (float v : values) {
			assertTrue(name + " gives finite values", Float.isFinite(v));
		}
	}
}
