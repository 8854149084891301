package com.lanvenix.ilightr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;

import com.lanvenix.ilightr.activity.iLightrActivity;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.opengl.render.LighterRenderer;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.prefs.SettingsActivity;
import com.lanvenix.ilightr.stubs.GLStandIn;
import com.lanvenix.ilightr.stubs.Phone;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The app run as a user runs it: iLightrActivity launched on a phone set up by the stand-ins in
 * stubs/, touched, shaken and drawn by the GL stand-in.
 */
public final class AppRun
{
	public final ActivityController<iLightrActivity> controller;
	public final iLightrActivity activity;

	private AppRun(ActivityController<iLightrActivity> controller)
	{
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Sets the phone up; the app's singletons from an earlier run are forgotten.
	 */
	public static void phone()
	{
		// Tests run in one process, so singletons left by the last test would carry their lighters
		// and settings into this one.
		LighterManager.instance = null;
		Preferences.instance = null;
		Phone.setUp();
	}

	/**
	 * Launches the app from the launcher.
	 */
	public static AppRun launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives the activity through create, start and resume, as a launch from the
		// launcher does.
		return new AppRun(Robolectric.buildActivity(iLightrActivity.class, intent).setup());
	}

	/**
	 * Launches the app after its first launch, with the given case saved, on the lighter scene.
	 */
	public static AppRun scene(String caseName)
	{
		phone();
		return laterLaunch(caseName);
	}

	/**
	 * Launches the app, set up as after its first launch, with the given case saved.
	 */
	public static AppRun laterLaunch(String caseName)
	{
		// commit writes the prefs synchronously, so the launch below already reads them. A false
		// first-launch flag skips the case selection.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_first_launch", false).putString("pref_case_selection", caseName).commit();
		return launch();
	}

	/**
	 * Opens Settings from the options menu.
	 */
	public SettingsActivity openSettings()
	{
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		// Settings is started for a result, so its intent is taken from the started-for-result
		// queue and launched by hand.
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
	}

	public GLStandIn gl()
	{
		return Phone.gl((GLSurfaceView) activity.findViewById(R.id.glSurfaceView));
	}

	public LighterRenderer renderer()
	{
		return (LighterRenderer) gl().getRenderer();
	}

	public Lighter lighter()
	{
		return renderer().getCurrentLighter();
	}

	/**
	 * Draws frames a screen refresh apart, as the GL thread does.
	 */
	public void frames(int count)
	{
		for (int i = 0; i < count; i++) {
			gl().drawFrame();
			try {
				// 16 ms is about one refresh at 60 Hz. Frames drawn back to back would see almost
				// no time pass between them.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void framesFor(long millis)
	{
		long start = System.currentTimeMillis();
		// Bound by wall time, not by a frame count, so the number of frames drawn varies from run
		// to run.
		while (System.currentTimeMillis() - start < millis) {
			frames(1);
		}
		// Runs the work the frames posted to the main thread, such as updates to views.
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void touch(int action, float x, float y)
	{
		// Down and event times of 0, and meta state 0. The activity handles the event at once, so
		// it is recycled right after.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.onTouchEvent(event);
		event.recycle();
	}

	/**
	 * A finger put down at (x, y), moved steps times by (dx, dy) with a frame drawn after each
	 * move, and lifted.
	 */
	public void drag(float x, float y, float dx, float dy, int steps)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
	}

	/**
	 * Drags the lid open and waits for the spring to take it to its stop.
	 */
	public void openLid()
	{
		// 30 moves of -10 px take the finger up 300 px, from y 300 to y 0.
		drag(200, 300, 0, -10, 30);
		framesFor(300);
	}

	/**
	 * Swipes down on the sparker wheel.
	 */
	public void swipeWheel()
	{
		// 4 moves of 30 px take the finger down 120 px, from y 280 to y 400.
		drag(200, 280, 0, 30, 4);
	}

	/**
	 * The accelerometer reads (x, y, z) in m/s².
	 */
	public void accelerate(float x, float y, float z)
	{
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { x, y, z }).setTimestamp(1).build());
	}

	/**
	 * The sound pool the scene plays its sounds on.
	 */
	public ShadowSoundPool sounds()
	{
		// Two reads by reflection: the renderer's soundManager, then that manager's soundPool.
		return shadowOf((SoundPool) field(field(renderer(), "soundManager"), "soundPool"));
	}

	/**
	 * Reads a field the code keeps to itself; a static one when owner is its class.
	 */
	public static Object field(Object owner, String name)
	{
		// getDeclaredField sees only a class's own fields, so the superclasses are walked. For a
		// static field, Field.get ignores the object passed.
		for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
