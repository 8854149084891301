/*
 * Drives the whole app in the Chrome case through AppRun's touches, drags, accelerometer readings
 * and frames. It checks the Lighter's state, the lid and sparker rotation, the sounds played, and
 * renderer fields read by reflection. The lid opens with a drag upward and shuts with a sideways
 * swipe or a sideways jerk of the phone. The wheel sparks only with the lid open, and switching
 * lighters rebinds the flame texture. framesFor runs frames long enough for springs and state
 * changes to finish before each check.
 */
package com.lanvenix.ilightr.opengl.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.Lighter.State;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.stubs.GLStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lighter scene's jobs: the lid, the sparker wheel and the whip, through iLightrActivity and
 * LighterRenderer as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class LighterSceneTest
{
	@Test
	public void theLidFollowsADragTheSpringTakesItToItsStopAndASidewaysSwipeClosesIt()
	{
		AppRun app = AppRun.scene("Chrome");
		Lighter lighter = app.lighter();
		assertTrue(lighter.isInState(State.LidClosed));

		app.drag(200, 300, 0, -10, 10);
		// Part-way, the lid must be past 20 degrees but short of kSpringLidAngle.
		assertTrue("the lid follows the finger", lighter.lidRotation > 20 && lighter.lidRotation < Lighter.kSpringLidAngle);
		assertTrue(app.sounds().wasResourcePlayed(R.raw.lidopenhalfbegin));

		// A second drag upward, then frames until the lid settles at kMaxLidAngle in LidOpen.
		app.drag(200, 200, 0, -10, 20);
		app.framesFor(300);
		assertTrue(lighter.isInState(State.LidOpen));
		assertEquals("it stops at 155 degrees", Lighter.kMaxLidAngle, lighter.lidRotation, 0);
		assertTrue(app.sounds().wasResourcePlayed(R.raw.lidopenhalfend));

		// A mostly horizontal swipe, 25 per step, must play the full-close sound and bring the
		// rotation back to 0.
		app.drag(100, 350, 25, 0, 3);
		assertTrue(app.sounds().wasResourcePlayed(R.raw.lidclosefull));
		app.framesFor(300);
		assertTrue(lighter.isInState(State.LidClosed));
		assertEquals(0, lighter.lidRotation, 0);
	}

	@Test
	public void aLidDragTurnsTheLidAlikeOnAWiderScreenAndAClosingDragLeavesAShutRightHingedLid()
	{
		AppRun narrow = AppRun.scene("Chrome");
		narrow.frames(1);
		narrow.drag(200, 300, 0, -10, 5);
		float turned = narrow.lighter().lidRotation;
		assertTrue(turned > 0);

		AppRun wide = AppRun.scene("Chrome");
		wide.frames(1);
		wide.renderer().onSurfaceChanged(GLStandIn.GL, 480, 720);
		// Every drag coordinate and step here is 1.5 times the narrow one, the same fraction of a
		// screen 1.5 times as large, so the lid must turn by the same angle.
		wide.drag(300, 450, 0, -15, 5);
		assertEquals("the same drag on a 480x720 screen", turned, wide.lighter().lidRotation, 0.01f);

		AppRun rightHinged = AppRun.scene("Chrome");
		// Moving the pivot to x 64 makes the lid right-hinged. A downward move of 10 on the shut
		// lid must leave its rotation at exactly 0.
		rightHinged.lighter().lidPivotOffset.x = 64;
		rightHinged.frames(1);
		rightHinged.touch(MotionEvent.ACTION_DOWN, 200, 300);
		rightHinged.touch(MotionEvent.ACTION_MOVE, 200, 310);
		assertEquals("a right-hinged lid shut stays shut", 0, rightHinged.lighter().lidRotation, 0);
	}

	@Test
	public void aLidDragThatRunsOnOverTheWheelStillLetsAWhipShutTheLid()
	{
		AppRun app = AppRun.scene("Chrome");
		Lighter lighter = app.lighter();
		app.frames(1);
		// The drag starts at y 440 and climbs 10 per move for 40 moves, to y 40, with a frame
		// after each move and passing over the wheel. Afterwards the whip must still close the
		// lid.
		app.touch(MotionEvent.ACTION_DOWN, 200, 440);
		for (int i = 1; i <= 40; i++) {
			app.touch(MotionEvent.ACTION_MOVE, 200, 440 - 10 * i);
			app.frames(1);
		}
		app.framesFor(300);
		assertTrue(lighter.isInState(State.LidOpen));
		app.touch(MotionEvent.ACTION_MOVE, 200, 150);
		app.touch(MotionEvent.ACTION_UP, 200, 150);
		app.framesFor(300);

		// Three readings of 0.5, then a jump to -4, make a change of 4.5 in x.
		for (int i = 0; i < 3; i++) {
			app.accelerate(0.5f, 9.8f, 0);
		}
		app.accelerate(-4f, 9.8f, 0);
		app.framesFor(400);
		assertTrue(lighter.isInState(State.LidClosed));
	}

	@Test
	public void anotherLighterBringsItsImagesAndTheFlameDrawsWithTheNewFlameImage()
	{
		AppRun app = AppRun.scene("Chrome");
		app.frames(1);
		LighterRenderer renderer = app.renderer();
		// Switches to the second lighter in LighterManager's list. The flame texture in the
		// renderer's textures array must carry the name the geometric flame draws with, and
		// drawing it must not throw.
		renderer.setCurrentLighter(LighterManager.instance.getLighters().get(1));
		app.frames(1);
		Texture2D flame = ((Texture2D[]) AppRun.field(renderer, "textures"))[LighterRenderer.Texture.Flame.ordinal()];
		assertEquals(flame.name, AppRun.field(AppRun.field(renderer, "geomFlame2D"), "mFlameTexId"));
		flame.drawInRect(GLStandIn.GL, new RectF(0, 0, 64, 128));
	}

	@Test
	public void aLidLetGoBeforeTheSpringFallsBackShut()
	{
		AppRun app = AppRun.scene("Chrome");
		Lighter lighter = app.lighter();
		// Eight steps upward are short of the spring, so the lid is still LidOpening when let go.
		// It must fall back to 0 and play lidclosehalf.
		app.drag(200, 300, 0, -10, 8);
		assertTrue(lighter.isInState(State.LidOpening));

		app.framesFor(1000);
		assertTrue(lighter.isInState(State.LidClosed));
		assertEquals(0, lighter.lidRotation, 0);
		assertTrue(app.sounds().wasResourcePlayed(R.raw.lidclosehalf));
	}

	@Test
	public void aSwipeDownOnTheWheelTurnsItSparksAndLightsTheFlame()
	{
		AppRun app = AppRun.scene("Chrome");
		Lighter lighter = app.lighter();
		// The first swipe comes with the lid closed. clearPlayed after opening means the sparker
		// sound check covers only the second swipe.
		app.swipeWheel();
		assertFalse("a closed lid covers the wheel", lighter.isInState(State.Sparking));

		app.openLid();
		app.sounds().clearPlayed();
		app.swipeWheel();
		assertTrue(lighter.sparkerRotation < 0);
		assertTrue(app.sounds().wasResourcePlayed(R.raw.sparker));
		assertTrue(lighter.isInState(State.Sparking));

		app.frames(1);
		Sparks2D sparks = (Sparks2D) AppRun.field(app.renderer(), "foregroundSparks");
		assertTrue("sparks fly", (Integer) AppRun.field(sparks, "mNumSparks") > 0);
		// A nonzero first x in the foreground sparks' vertex array shows sparks placed in front of
		// the lighter.
		assertTrue("in front of the lighter too", ((float[]) AppRun.field(sparks, "sparksVertexArray"))[0] != 0);
		app.framesFor(500);
		assertTrue(lighter.isInState(State.Running));
	}

	@Test
	public void aSharpSidewaysJerkWhipsTheLidOpenAndAnotherWhipsItShut() throws InterruptedException
	{
		AppRun app = AppRun.scene("Chrome");
		Lighter lighter = app.lighter();
		// After a baseline of 0.5, the move to 2.5 is a change of 2 and must do nothing. The move
		// to -3 is a jump of 5.5 and must open the lid.
		for (int i = 0; i < 3; i++) {
			app.accelerate(0.5f, 9.8f, 0);
		}
		app.accelerate(2.5f, 9.8f, 0);
		app.framesFor(300);
		assertTrue("a gentle move does nothing", lighter.isInState(State.LidClosed));

		app.accelerate(-3f, 9.8f, 0);
		app.framesFor(400);
		assertTrue(lighter.isInState(State.LidOpen));
		assertTrue(app.sounds().wasResourcePlayed(R.raw.lidopenfull));

		app.accelerate(4f, 9.8f, 0);
		app.framesFor(300);
		assertTrue("one whip a second", lighter.isInState(State.LidOpen));

		// The one-per-second limit on whips runs in wall-clock time, so the test really sleeps
		// before the next jerk, a change of 6 from 4 to -2.
		Thread.sleep(1000);
		app.accelerate(-2f, 9.8f, 0);
		app.framesFor(400);
		assertTrue(lighter.isInState(State.LidClosed));
	}
}
