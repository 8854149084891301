/*
 * Drives AreaFlameSpineSimulator3D directly. Each test calls init with five points per spine, a
 * height of 231 and a root at (155, 150), applies forces, steps update, and then reads the left
 * and right spine arrays, which hold x, y and z for each point. settle repeats the
 * apply-then-update sequence 300 times so that the spines reach a steady pose before any
 * assertion, and reset must bring back the pose that init built. The last test checks that
 * BezierCubicInterpolator2D passes through a spine's points.
 */
package com.lanvenix.ilightr.opengl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the drawn flame rests on: its spines' rest, forces and bounds, and the curve through
 * them.
 */
public class AreaFlameSpineSimulator3DTest
{
	/**
	 * With three floats per point, the tip's x sits at index (POINTS - 1) * 3, which is 12 for
	 * five points.
	 */
	private static final int POINTS = 5;
	private static final float HEIGHT = 231, ORIGIN_X = 155, ORIGIN_Y = 150;

	private final AreaFlameSpineSimulator3D spines = new AreaFlameSpineSimulator3D();

	/**
	 * All forces are applied again on each of the 300 steps, before update. A touchX of 0 means no
	 * touch, so setRadialForceXY is skipped. The clone holds this pose even if later steps change
	 * the array the getter returns.
	 */
	private float[] settle(float buoyancyX, float buoyancyY, float windX, float touchX)
	{
		for (int i = 0; i < 300; i++) {
			spines.applyBuoyancyXYZ(buoyancyX, buoyancyY, 0);
			spines.applyWindForceXYZ(windX, 0, 0);
			if (touchX != 0) {
				// The touch is at (touchX, 300). With a touchX of 225 it lies 70 to the right of
				// the root at 155, and the test expects the tip to bend left.
				spines.setRadialForceXY(touchX, 300, 0, 0, 85, 4);
			}
			spines.update();
		}
		return spines.getLeftSpinePoints().clone();
	}

	private float tipX()
	{
		return spines.getLeftSpinePoints()[(POINTS - 1) * 3];
	}

	@Test
	public void theSpinesRootBesideTheWickMeetAtTheTipAndStandUprightUnderBuoyancy()
	{
		spines.init(POINTS, HEIGHT, ORIGIN_X, ORIGIN_Y, 0);
		float[] left = spines.getLeftSpinePoints(), right = spines.getRightSpinePoints();
		assertEquals(POINTS * 3, left.length);
		// The two roots straddle the wick: the left one starts below ORIGIN_X, the right one above
		// it, and both start at ORIGIN_Y.
		assertTrue(left[0] < ORIGIN_X && right[0] > ORIGIN_X);
		assertEquals(ORIGIN_Y, left[1], 0);
		float[] rest = left.clone();

		// Buoyancy straight up, (0, 1), must leave the rest pose unchanged to within 0.5, with the
		// tip at x 155 and y 150 + 231 = 381.
		float[] settled = settle(0, 1, 0, 0);
		assertArrayEquals("rest is where buoyancy holds it", rest, settled, 0.5f);
		assertEquals(ORIGIN_X, tipX(), 0.01f);
		assertEquals(ORIGIN_Y + HEIGHT, left[(POINTS - 1) * 3 + 1], 0.5f);
	}

	@Test
	public void buoyancyLeansWindPushesATouchRepelsAndTheTipStaysShared()
	{
		spines.init(POINTS, HEIGHT, ORIGIN_X, ORIGIN_Y, 0);
		// (0.5, 0.866) is a unit vector 30 degrees off vertical toward +x, so the tip must end up
		// more than 50 to the right of the root.
		settle(0.5f, 0.866f, 0, 0);
		assertTrue("leans along the buoyancy", tipX() > ORIGIN_X + 50);

		spines.reset();
		settle(0, 1, 2000, 0);
		assertTrue("pushed by the wind", tipX() > ORIGIN_X + 30);

		spines.reset();
		settle(0, 1, 0, 225);
		assertTrue("bent away from a touch on its right", tipX() < ORIGIN_X - 5);

		float[] left = spines.getLeftSpinePoints(), right = spines.getRightSpinePoints();
		// The two spines share their tip, so all three coordinates of their last points must match
		// exactly.
		for (int c = 0; c < 3; c++) {
			assertEquals(left[(POINTS - 1) * 3 + c], right[(POINTS - 1) * 3 + c], 0);
		}
	}

	@Test
	public void noForceMakesTheSpinesInfiniteOrMovesTheRootsAndResetRestoresRest()
	{
		spines.init(POINTS, HEIGHT, ORIGIN_X, ORIGIN_Y, 0);
		float[] rest = spines.getLeftSpinePoints().clone();
		// For 5000 steps the spines get extreme forces: buoyancy downward, wind of 1e7 on every
		// axis and a strong touch at the wick's x. They must stay finite, and the left root's x
		// must not move at all.
		for (int i = 0; i < 5000; i++) {
			spines.applyBuoyancyXYZ(0, -1, 0);
			spines.applyWindForceXYZ(1e7f, -1e7f, 1e7f);
			spines.setRadialForceXY(ORIGIN_X, 300, 1e5f, -1e5f, 85, 1e4f);
			spines.update();
		}
		for (float[] spine : new float[][] { spines.getLeftSpinePoints(), spines.getRightSpinePoints() }) {
			for (float v : spine) {
				assertTrue("finite", Float.isFinite(v));
			}
		}
		assertEquals(rest[0], spines.getLeftSpinePoints()[0], 0);

		spines.reset();
		assertArrayEquals(rest, spines.getLeftSpinePoints(), 0);
		// After reset, one step with no forces applied must leave the rest pose unchanged to
		// within 0.01.
		spines.update();
		assertArrayEquals("at rest nothing moves without forces", rest, spines.getLeftSpinePoints(), 0.01f);
	}

	@Test
	public void theBezierRunsFromTheSpinesStartToItsEndThroughItsThirds()
	{
		// Four points, (0,0), (10,30), (30,60) and (60,90), with three floats each. The curve must
		// pass through them at t = 0, 1/3, 2/3 and 1.
		float[] spine = { 0, 0, 0, 10, 30, 0, 30, 60, 0, 60, 90, 0 };
		BezierCubicInterpolator2D curve = new BezierCubicInterpolator2D();
		curve.init(4);
		curve.updateControlPointsFromSpine3D(spine, 4, 0, 1);
		float[] at = new float[2];
		curve.evaluate(0, at);
		assertArrayEquals(new float[] { 0, 0 }, at, 1e-4f);
		curve.evaluate(1f / 3, at);
		assertArrayEquals(new float[] { 10, 30 }, at, 1e-3f);
		curve.evaluate(2f / 3, at);
		assertArrayEquals(new float[] { 30, 60 }, at, 1e-3f);
		curve.evaluate(1, at);
		assertArrayEquals(new float[] { 60, 90 }, at, 1e-4f);
	}
}
