/*
 * Changes four preferences in SettingsActivity while the main activity is paused, hands back the
 * result and resumes, then checks each setting in the scene. The flame image must be crimson,
 * opening the lid must play no sound, a spark at the 2 setting must fail to light under a fixed
 * random seed, and sensitivity 8 must ignore a jerk of 6 but answer a jerk of 10.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.Lighter.State;
import com.lanvenix.ilightr.opengl.render.LighterRenderer;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Test
	public void eachSettingTakesEffectInTheScene()
	{
		AppRun app = AppRun.scene("Chrome");
		SettingsActivity settings = app.openSettings();
		// The settings change between pause and resume, as happens when a user leaves for Settings
		// and comes back.
		app.controller.pause();
		((ListPreference) settings.findPreference("pref_flame_color")).setValue("flame_crimson");
		((ListPreference) settings.findPreference("pref_sparks")).setValue("2");
		((CheckBoxPreference) settings.findPreference("pref_sound_effects")).setChecked(false);
		((ListPreference) settings.findPreference("pref_sensitivity")).setValue("8");
		settings.finish();
		shadowOf(app.activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		app.controller.resume();

		Lighter lighter = app.lighter();
		Bitmap flame = lighter.getFlameImage();
		// 0xFFDC143C is opaque crimson, sampled at the horizontal centre, three quarters of the
		// way down the image.
		assertEquals("crimson flame", 0xFFDC143C, flame.getPixel(flame.getWidth() / 2, flame.getHeight() * 3 / 4));

		app.openLid();
		assertTrue(lighter.isInState(State.LidOpen));
		assertFalse("sound effects off", app.sounds().wasResourcePlayed(R.raw.lidopenhalfbegin));

		// a roll of 85 out of 100 comes first from this seed: a spark at 2% odds lights nothing
		((Random) AppRun.field(LighterRenderer.class, "rand")).setSeed(1);
		app.swipeWheel();
		app.framesFor(300);
		// The wheel still turns, but the flame must not reach Running.
		assertTrue(lighter.sparkerRotation < 0);
		assertFalse(lighter.isInState(State.Running));

		for (int i = 0; i < 3; i++) {
			app.accelerate(0.5f, 9.8f, 0);
		}
		// The jump from 0.5 to -5.5 is a change of 6, which must leave the lid open.
		app.accelerate(-5.5f, 9.8f, 0);
		app.framesFor(300);
		assertTrue("a jerk of 6 m/s² is below the low sensitivity", lighter.isInState(State.LidOpen));
		// From -5.5 to 4.5 is a change of 10, which must shut the lid even at this sensitivity.
		app.accelerate(4.5f, 9.8f, 0);
		app.framesFor(400);
		assertTrue(lighter.isInState(State.LidClosed));
	}
}
