/*
 * Opens case selection from the main activity's first menu item in the Brass scene and builds
 * SelectCaseActivity from the intent it started for a result. The gallery must show three cases,
 * with the saved case preselected and a 96 by 160 selector image. Tapping Ruby must finish the
 * activity. Its result is handed back to the main activity, which must then save Ruby as the
 * selected case and switch the lighter to it.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SelectCaseActivityTest
{
	@Test
	public void theGalleryShowsEveryCasePreselectsTheSavedOneAndATapChoosesTheSceneCase()
	{
		AppRun app = AppRun.scene("Brass");
		shadowOf(app.activity).clickMenuItem(android.view.Menu.FIRST);
		IntentForResult opened = shadowOf(app.activity).getNextStartedActivityForResult();
		SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, opened.intent).setup().get();
		AppRun.idle();

		Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		assertEquals("Chrome", gallery.getItemAtPosition(0));
		assertEquals("Ruby", gallery.getItemAtPosition(2));
		// Brass, the scene's saved case, must be preselected at position 1, between Chrome and
		// Ruby.
		assertEquals("the saved case is preselected", 1, gallery.getSelectedItemPosition());
		ImageView ruby = (ImageView) gallery.getAdapter().getView(2, null, gallery);
		Bitmap selector = ((BitmapDrawable) ruby.getDrawable()).getBitmap();
		assertEquals(96, selector.getWidth());
		assertEquals(160, selector.getHeight());

		gallery.performItemClick(ruby, 2, 2);
		assertTrue(select.isFinishing());
		// Robolectric does not route activity results by itself, so the result code and intent are
		// delivered to the main activity by hand.
		shadowOf(app.activity).receiveResult(opened.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Ruby", Preferences.instance.getSelectedCaseName());
		assertEquals("Ruby", app.lighter().name);
	}
}
