/*
 * Exercises the alternative flame models, with their GL calls routed through a recording proxy
 * that forwards each call to GLStandIn.GL. Three Flame2D grids are stepped with update, and their
 * temperature array from getT0 must change, rise above airT and never exceed smokeT when shaken.
 * FlameVolRend2D then uploads one grid as a texture. The fast grid and the simple spine flame are
 * touched and must move their heat or outline away from the touch, and the double spine flame must
 * produce an outline that changes.
 */
package com.lanvenix.ilightr.opengl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvenix.ilightr.stubs.GLStandIn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alternative flame models, called directly, burn over their fuel, lean away from a
 * touch, or step and give finite output that changes.
 */
@RunWith(RobolectricTestRunner.class)
public class FlameModelsTest
{
	/** The last vertex array and texture image a model handed to GL, and whether it drew textured. */
	private float[] vertices;
	private byte[] image;
	/**
	 * texturing follows the latest glEnable or glDisable of GL_TEXTURE_2D, and drewTextured copies
	 * it at each glDrawArrays. Together they tell the state during the draw apart from the state
	 * left afterwards.
	 */
	private boolean texturing, drewTextured;

	/** The GL stand-in, watched. */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				// The cast to Integer holds because the first argument of glEnable and glDisable
				// is an int, which the proxy receives boxed.
				if (method.getName().matches("gl(En|Dis)able") && (Integer) args[0] == GL10.GL_TEXTURE_2D) {
					texturing = method.getName().equals("glEnable");
				} else if (method.getName().equals("glDrawArrays")) {
					drewTextured = texturing;
				} else if (method.getName().equals("glVertexPointer")) {
					// args[3] is the pointer argument of glVertexPointer. duplicate gives an
					// independent position, so reading here leaves the model's own buffer position
					// untouched.
					FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
					vertices = new float[buffer.remaining()];
					buffer.get(vertices);
				} else if (method.getName().equals("glTexImage2D")) {
					// args[8] is the pixel buffer, the ninth parameter of glTexImage2D, copied the
					// same way.
					ByteBuffer buffer = ((ByteBuffer) args[8]).duplicate();
					image = new byte[buffer.remaining()];
					buffer.get(image);
				}
				try {
					return method.invoke(GLStandIn.GL, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});

	@Test
	public void theFluidFlamesHeatUpAndTheVolumeRendererDrawsThem()
	{
		for (Flame2D flame : new Flame2D[] { new Flame2DFP(), new Flame2DFloat(), new Flame2DFast() }) {
			String name = flame.getClass().getSimpleName();
			flame.init();
			float[] before = flame.getT0().clone();
			steps(flame, 10);
			float[] after = flame.getT0();
			assertFinite(name, after);
			// before is a clone, so this comparison is against a snapshot even if getT0 hands back
			// the live grid.
			assertFalse(name + " steps", Arrays.equals(before, after));
			float hottest = 0;
			for (float t : after) {
				hottest = Math.max(hottest, t);
			}
			assertTrue(name + " heats up: " + hottest, hottest > Flame2D.airT);

			// A sideways acceleration of 10, held for 20 more steps, must not push any cell above
			// smokeT.
			flame.setAccel(10, 0);
			steps(flame, 20);
			for (float t : flame.getT0()) {
				assertTrue(name + " shaken never runs hotter than its fuel: " + t, t <= Flame2D.smokeT);
			}
		}

		Flame2DFloat flame = new Flame2DFloat();
		// The renderer is used in this order: init, then setVolumeData and update2DTexture once
		// the grid has stepped, then both draws. The image captured from glTexImage2D must hold at
		// least one nonzero byte.
		FlameVolRend2D renderer = new FlameVolRend2D(flame);
		renderer.init(gl);
		steps(flame, 10);
		renderer.setVolumeData();
		renderer.update2DTexture(gl);
		renderer.render(gl);
		renderer.renderBlueCore(gl);
		assertNotNull(image);
		boolean lit = false;
		for (byte b : image) {
			lit |= b != 0;
		}
		assertTrue("the volume shows the flame", lit);
	}

	@Test
	public void theFastFluidFlameBurnsOverItsFuelAndItsHeatMovesAwayFromATouch()
	{
		Flame2DFast flame = new Flame2DFast();
		// The test runs once with the touch 5 columns left of the fuel's centre and once 5 columns
		// right, re-initialising the grid each time.
		for (float side : new float[] { -5, 5 }) {
			flame.init();
			steps(flame, 40);
			double upright = heatCentre(flame.getT0());
			assertEquals("the lit heat sits over the fuel, columns 13 to 21", 17, upright, 0.5);
			flame.enableRadialForceTouch(17 + side, 16, 4, 10);
			steps(flame, 20);
			flame.disableRadialForceTouch();
			double moved = heatCentre(flame.getT0()) - upright;
			// moved * side must be below -0.25, so the centre must shift away from the touch's
			// side by more than 0.05 columns. For example, a touch at +5 that moves the centre
			// from 17 to 16.7 gives -0.3 * 5 = -1.5.
			assertTrue("the heat moves away from a touch at " + side + ": " + moved, moved * side < -0.25);
		}
	}

	@Test
	public void theSimpleSpineFlamesOutlineBendsAwayFromATouch()
	{
		// Touches at x 60 and x 250 fall left and right of the upright centre at 155.
		for (float touchX : new float[] { 60, 250 }) {
			IGeomFlame flame = new GeomFlame2D_SimpleSpineSim();
			flame.handleTouchSensorOnBegin(touchX, 240);
			for (int i = 0; i < 20; i++) {
				flame.updateFlame();
			}
			flame.handleTouchSensorOnEnd();
			flame.renderFlame(gl);
			assertTrue("it draws with its texture and turns texturing off after", drewTextured && !texturing);
			// Level 10 of 20, the outline's left and right x at half height; upright it is centred at 155.
			float middle = (vertices[40] + vertices[42]) / 2;
			// away is positive only when the middle moved opposite the touch: above 155 for the
			// touch at 60, below 155 for the touch at 250. It must exceed 0.25.
			float away = touchX < 155 ? middle - 155 : 155 - middle;
			assertTrue("the outline bends away from a touch at " + touchX + ": " + middle, away > 0.25f);
		}
	}

	@Test
	public void theDoubleSpineFlameStepsAndItsOutlineMoves()
	{
		IGeomFlame flame = new GeomFlame2D_DoubleSpineSim();
		flame.updateFlame();
		flame.renderFlame(gl);
		// The proxy builds a new array on every glVertexPointer, so first keeps the outline from
		// the first render.
		float[] first = vertices;
		// A touch at (200, 200), moved to (190, 200) and held for 20 steps.
		flame.handleTouchSensorOnBegin(200, 200);
		flame.handleTouchSensorOnMove(190, 200);
		for (int i = 0; i < 20; i++) {
			flame.updateFlame();
		}
		flame.handleTouchSensorOnEnd();
		flame.renderFlame(gl);
		assertFinite("GeomFlame2D_DoubleSpineSim", vertices);
		assertFalse("the outline moves", Arrays.equals(first, vertices));
	}

	private static void steps(Flame2D flame, int count)
	{
		for (int i = 0; i < count; i++) {
			flame.update();
		}
	}

	/** The heat-weighted mean column of the grid's inner cells. */
	private static double heatCentre(float[] temperatures)
	{
		double sum = 0, weight = 0;
		for (int row = 1; row <= Flame2D.NY; row++) {
			for (int column = 1; column <= Flame2D.NX; column++) {
				double heat = Math.max(0, temperatures[row * Flame2D.B_NX + column] - Flame2D.airT);
				sum += heat * column;
				weight += heat;
			}
		}
		return sum / weight;
	}

	private static void assertFinite(String name, float[] values)
	{
		for (float v : values) {
			assertTrue(name + " gives finite values", Float.isFinite(v));
		}
	}
}
