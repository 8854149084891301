/*
 * Drives iLightrActivity through AppRun under Robolectric. The tests cover the first launch's case
 * selection and the options menu. They check that pause and resume give up and take back the
 * accelerometer and microphone, that taps at the top toggle the fps label, and that an image pick
 * result opens PictureOverlayActivity. Each test starts from AppRun.phone or AppRun.scene, which
 * clear the LighterManager and Preferences singletons, so nothing carries over between tests.
 */
package com.lanvenix.ilightr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.prefs.SelectCaseActivity;
import com.lanvenix.ilightr.prefs.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ILightrActivityTest
{
	@Test
	public void firstLaunchSelectsACaseLaterLaunchesShowItAndTheMenuOpensCasesAndSettings()
	{
		// With the singletons cleared and no saved preferences, this launch counts as the first
		// one.
		AppRun.phone();
		AppRun first = AppRun.launch();
		// On a first launch the activity asks for a case with SelectCaseActivity before building
		// the scene, so the GL view is not in the layout yet.
		IntentForResult selection = shadowOf(first.activity).getNextStartedActivityForResult();
		assertEquals(SelectCaseActivity.class.getName(), selection.intent.getComponent().getClassName());
		assertNull(first.activity.findViewById(R.id.glSurfaceView));

		// The picked case comes back as an index under "case"; index 1 gives Brass, and the choice
		// is saved in Preferences.
		Intent picked = new Intent().putExtra("case", 1);
		shadowOf(first.activity).receiveResult(selection.intent, Activity.RESULT_OK, picked);
		assertEquals("Brass", first.lighter().name);
		assertEquals("Brass", Preferences.instance.getSelectedCaseName());

		// A second launch reads the saved case, so it starts no selection and shows Brass straight
		// away.
		AppRun later = AppRun.launch();
		assertNull(shadowOf(later.activity).getNextStartedActivityForResult());
		assertEquals("Brass", later.lighter().name);
		shadowOf(later.activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("a selection cancelled without a result keeps the case", "Brass", later.lighter().name);

		// RoboMenu records what onCreateOptionsMenu adds, so the count, order and titles of the
		// items can be checked without a real menu.
		Menu menu = new RoboMenu(later.activity);
		later.activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals("Cases", menu.getItem(0).getTitle().toString());
		assertEquals("Settings", menu.getItem(1).getTitle().toString());
		// Each item starts its activity for a result, which is read back as the next started
		// activity.
		later.activity.onMenuItemSelected(0, menu.getItem(0));
		assertEquals(SelectCaseActivity.class.getName(),
				shadowOf(later.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		later.activity.onMenuItemSelected(0, menu.getItem(1));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(later.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void pausingLetsTheAccelerometerAndMicrophoneGoResumingTakesThemBackAndStoppingFreesTheMicrophone()
			throws InterruptedException
	{
		// scene resets the phone and launches as after a first launch, so the activity is resumed
		// with the Chrome scene showing.
		AppRun app = AppRun.scene("Chrome");
		ShadowSensorManager sensors = shadowOf((SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE));
		// The microphone is the AudioRecord held in audioRecManager's private audioRecord field,
		// read by reflection.
		AudioRecord microphone = microphone(app);
		app.controller.pause();
		assertFalse(sensors.hasListener(app.activity));
		assertLetGo(microphone);

		// Resuming creates a new AudioRecord, so it is fetched again, and stop() alone must
		// release that new instance.
		app.controller.resume();
		assertTrue(sensors.hasListener(app.activity));
		microphone = microphone(app);
		app.activity.audioRecManager.stop();
		assertLetGo(microphone);
	}

	/**
	 * Polls the private audioRecord field every 10 ms for up to five seconds and returns whatever
	 * it holds at the end, which can be null.
	 */
	private static AudioRecord microphone(AppRun app) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (AppRun.field(app.activity.audioRecManager, "audioRecord") == null && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(10);
		}
		return (AudioRecord) AppRun.field(app.activity.audioRecManager, "audioRecord");
	}

	/**
	 * AudioRecord reports STATE_UNINITIALIZED once released; the loop waits up to five seconds for
	 * that, then asserts, so a timeout fails with a message.
	 */
	private static void assertLetGo(AudioRecord microphone) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (microphone.getState() != AudioRecord.STATE_UNINITIALIZED && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(10);
		}
		assertEquals("the microphone is released", AudioRecord.STATE_UNINITIALIZED, microphone.getState());
	}

	@Test
	public void fourQuickTapsAtTheTopToggleTheFpsLabelWhichShowsTheFrameRate()
	{
		AppRun app = AppRun.scene("Chrome");
		// The label starts invisible, but its text is still updated while frames are drawn.
		TextView fps = (TextView) app.activity.findViewById(R.id.fpsTextView);
		assertEquals(View.INVISIBLE, fps.getVisibility());

		// Just over a second of frames gives the label a count, so its text reads like "60 fps";
		// the pattern rejects a count of zero.
		app.framesFor(1100);
		assertTrue(fps.getText().toString(), fps.getText().toString().matches("[1-9][0-9]* fps"));

		// Taps at y 200 fall outside the top band and taps at y 10 fall inside it. Three taps
		// followed by one more show the label, so the count carries across calls, and four more
		// hide it again.
		tap(app, 4, 200);
		assertEquals("taps below the top eighth do not count", View.INVISIBLE, fps.getVisibility());
		tap(app, 3, 10);
		assertEquals("three taps are not enough", View.INVISIBLE, fps.getVisibility());
		tap(app, 1, 10);
		assertEquals(View.VISIBLE, fps.getVisibility());
		tap(app, 4, 10);
		assertEquals(View.INVISIBLE, fps.getVisibility());
	}

	/**
	 * Each tap is a down and an up at x 160 with no frame or delay in between, so all the taps in
	 * a call land close together in time.
	 */
	private static void tap(AppRun app, int count, float y)
	{
		for (int i = 0; i < count; i++) {
			app.touch(MotionEvent.ACTION_DOWN, 160, y);
			app.touch(MotionEvent.ACTION_UP, 160, y);
		}
	}

	@Test
	public void anImagePickResultOpensThePictureOverlayShowingThePicture() throws Exception
	{
		AppRun app = AppRun.scene("Chrome");
		// Inserting a MediaStore row gives a content Uri whose DATA column holds a file path; a
		// real 40 by 30 blue PNG is then written there, so the overlay has a file to decode.
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri picked = app.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		File picture;
		try (Cursor row = app.activity.getContentResolver().query(picked, null, null, null, null)) {
			row.moveToFirst();
			picture = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
		}
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// A pick result with request code 2 must resolve the Uri to its file path and start
		// PictureOverlayActivity with that path in "mediaPath".
		shadowOf(app.activity).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
		Intent overlay = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(PictureOverlayActivity.class.getName(), overlay.getComponent().getClassName());
		assertEquals(picture.getPath(), overlay.getStringExtra("mediaPath"));

		// The overlay's ImageView is the only child of android.R.id.content; its bitmap's width
		// and centre pixel must match the file written above.
		PictureOverlayActivity shown = Robolectric.buildActivity(PictureOverlayActivity.class, overlay).setup().get();
		View content = shown.findViewById(android.R.id.content);
		ImageView view = (ImageView) ((android.view.ViewGroup) content).getChildAt(0);
		Bitmap showing = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertNotNull(showing);
		assertEquals(40, showing.getWidth());
		assertEquals(Color.BLUE, showing.getPixel(20, 15));

		shadowOf(app.activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
		assertNull("a cancelled pick opens nothing", shadowOf(app.activity).getNextStartedActivityForResult());
	}
}
