package com.lanvenix.ilightr.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.activity.iLightrActivity;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.opengl.render.LighterRenderer;
import com.lanvenix.ilightr.prefs.SelectCaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host, as a phone would (mvn -Pstart test), and prints
 * what a user sees: the first launch's case selection, then, after Back, the lighter scene drawn
 * by the GL stand-in for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Phone.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		iLightrActivity app = Robolectric.buildActivity(iLightrActivity.class, launch).setup().get();
		ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
		print("Screen: " + opened.intent.getComponent().getShortClassName());
		// On a phone the system starts this screen itself from the app's startActivityForResult,
		// but here the run builds it from the recorded intent.
		SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, opened.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
		print("Cases in the gallery: " + gallery.getCount());
		for (int i = 0; i < gallery.getCount(); i++) {
			print("  " + (i == gallery.getSelectedItemPosition() ? "> " : "  ") + gallery.getItemAtPosition(i));
		}

		print("Back");
		select.onBackPressed();
		// On a phone the system hands this result to the app's onActivityResult after Back, but
		// here the run passes it on itself.
		shadowOf(app).receiveResult(opened.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

		GLSurfaceView glSurfaceView = (GLSurfaceView) app.findViewById(R.id.glSurfaceView);
		print("Screen: " + app.getComponentName().getShortClassName()
				+ (glSurfaceView != null ? " (lighter scene)" : ""));
		GLStandIn gl = Phone.gl(glSurfaceView);
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 1100) {
			gl.drawFrame();
			Thread.sleep(16);
		}
		shadowOf(Looper.getMainLooper()).idle();

		Lighter lighter = ((LighterRenderer) gl.getRenderer()).getCurrentLighter();
		print("Lighter: " + lighter.name + ", state: " + stateNames(lighter));
		TextView fps = (TextView) app.findViewById(R.id.fpsTextView);
		print("FPS label: \"" + fps.getText() + "\" ("
				+ (fps.getVisibility() == View.VISIBLE ? "shown" : "hidden: four quick taps at the top show it") + ")");
	}

	private static String stateNames(Lighter lighter) throws IllegalAccessException
	{
		StringBuilder names = new StringBuilder();
		for (Field field : Lighter.State.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && lighter.isInState(field.getInt(null))) {
				names.append(names.length() > 0 ? ", " : "").append(field.getName());
			}
		}
		return names.toString();
	}

	private static void print(String line)
	{
		System.out.println("[iLightr] " + line);
	}
}
