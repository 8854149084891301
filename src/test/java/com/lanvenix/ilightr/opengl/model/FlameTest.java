/*
 * Runs the whole app through AppRun in the Chrome case and lights the flame by opening the lid and
 * swiping the wheel. It then reads the x of the left spine's tip in the renderer's GeomFlame2D
 * after feeding accelerometer readings, a touch and microphone sound. tipX ramps each new reading
 * from the previous one, kept in lastX and lastY, so every lean starts where the last one ended
 * and the order of the calls matters.
 */
package com.lanvenix.ilightr.opengl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.model.Lighter.State;
import com.lanvenix.ilightr.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lit flame reacts to tilt, shaking, touch and blowing, driven through iLightrActivity
 * and LighterRenderer as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class FlameTest
{
	@Test
	public void theLitFlameLeansWithTiltSwaysWhenShakenBendsFromAFingerAndFlickersWhenBlownAt() throws InterruptedException
	{
		AppRun app = AppRun.scene("Chrome");
		app.openLid();
		app.swipeWheel();
		app.framesFor(300);
		assertTrue(app.lighter().isInState(State.Running));
		GeomFlame2D flame = (GeomFlame2D) AppRun.field(app.renderer(), "geomFlame2D");

		// (0, 9.8) is gravity straight down the screen. (4.9, 8.49) has the same magnitude tilted
		// 30 degrees, and the tip must move more than 30 to the right.
		float upright = tipX(app, flame, 0, 9.8f);
		assertEquals("upright it stands over the wick", 155, upright, 3);
		float tilted = tipX(app, flame, 4.9f, 8.49f);
		assertTrue("it leans with tilt: " + tilted, tilted > upright + 30);
		float[][] columns = (float[][]) AppRun.field(flame, "mPoints");
		float[] left = (float[]) AppRun.field(flame, "mOuterLeftPoints");
		float[] right = (float[]) AppRun.field(flame, "mOuterRightPoints");
		// Each outer edge stores two floats per level and each column four. The left edge's y must
		// match the first column's left y, and the right edge's y the last column's right y, at
		// every level above the base.
		for (int level = 1; level < left.length / 2; level++) {
			assertEquals("its edges follow its outline", left[level * 2 + 1], columns[0][level * 4 + 1], 0.01f);
			assertEquals(right[level * 2 + 1], columns[columns.length - 1][level * 4 + 3], 0.01f);
		}
		// (9.8, 16.98) doubles the tilted reading as a sudden push. The tip must end more than 30
		// left of the tilted pose.
		float shaken = tipX(app, flame, 9.8f, 16.98f);
		assertTrue("it lags behind a sideways push: " + shaken, shaken < tilted - 30);

		// The flame returns upright before the touch, so the bend is measured from the upright
		// pose.
		tipX(app, flame, 0, 9.8f);
		// The finger is at x 225, 70 to the right of the wick at 155.
		app.touch(MotionEvent.ACTION_DOWN, 225, 180);
		app.frames(30);
		float touched = tip(flame);
		app.touch(MotionEvent.ACTION_UP, 225, 180);
		assertTrue("it bends away from a finger on its right: " + touched, touched < upright - 10);

		Phone.soundIntoMicrophone((short) 300);
		long start = System.currentTimeMillis();
		// The test waits up to 5 seconds, in 20 ms sleeps, for the recorder's currentMax to pass
		// 2500 before stepping frames, so the flame sees the blow.
		while (app.activity.audioRecManager.currentMax <= 2500 && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(20);
		}
		app.frames(20);
		assertTrue("it flickers when blown at: " + flame.mBlowStrength, flame.mBlowStrength > 0.1f);
		assertTrue((Boolean) AppRun.field(flame, "mFlameActive"));
	}

	private float lastX = 0, lastY = 9.8f;

	/**
	 * The x of the flame's tip after the phone has read (x, y, 0) for a while; the readings move
	 * there in small steps, as no whip of the lid.
	 */
	private float tipX(AppRun app, GeomFlame2D flame, float x, float y)
	{
		// The reading moves in eight equal steps. From (0, 9.8) toward (4.9, 8.49), the first
		// reading is (0.6125, 9.63625).
		for (int i = 1; i <= 8; i++) {
			app.accelerate(lastX + (x - lastX) * i / 8, lastY + (y - lastY) * i / 8, 0);
		}
		lastX = x;
		lastY = y;
		app.frames(40);
		return tip(flame);
	}

	private static float tip(GeomFlame2D flame)
	{
		AreaFlameSpineSimulator3D spines = (AreaFlameSpineSimulator3D) AppRun.field(flame, "mFlameSpineSimulator3D");
		return spines.getLeftSpinePoints()[(spines.getNumSpinePoints() - 1) * 3];
	}
}
