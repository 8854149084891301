/*
 * Runs the Settings check for case updates against CaseServer, a local server that serves
 * stubs/case-server on the port of the app's update URL. Each test starts the app, the server and
 * Settings in openSettings, and stopServer ends the server afterwards. check calls the check
 * preference's click listener directly. waitForDialog idles the app for up to 10 seconds until a
 * showing alert carries the expected message, since the check's answer arrives later.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.stubs.CaseServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' check for case updates, against the case-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseUpdatesTest
{
	private CaseServer server;
	private SettingsActivity settings;

	@Before
	public void openSettings() throws Exception
	{
		AppRun app = AppRun.scene("Chrome");
		// The port comes from the app's own update URL, so the app's requests reach the local
		// server.
		server = CaseServer.start(new File("stubs/case-server"), Uri.parse(iLightr.instance.getCaseUpdateUrl()).getPort());
		settings = app.openSettings();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void aCheckFindsTheNewPackInstallsItInTheBackgroundAndThenFindsNoMore()
	{
		check();
		// Accepts the update, then picks background installation. The outcome arrives as a toast,
		// polled for up to 10 seconds.
		clickOn(waitForDialog(R.string.updates_available), DialogInterface.BUTTON_POSITIVE);
		clickOn(waitForDialog(R.string.update_bg), DialogInterface.BUTTON_POSITIVE);
		long start = System.currentTimeMillis();
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() - start < 10000) {
			AppRun.idle();
		}
		assertEquals("Update successfully applied.", ShadowToast.getTextOfLatestToast());
		// The downloaded Vintage case must become the fourth lighter, with a selector image 96
		// wide.
		Lighter last = LighterManager.instance.getLighters().get(3);
		assertEquals("Vintage", last.name);
		assertEquals(96, last.getSelectorImage().getWidth());

		// A second check after the install must report that no updates are available.
		check();
		waitForDialog(R.string.updates_not_available);
	}

	@Test
	public void aServerOutOfReachAndAMissingSdCardEachShowTheirDialog()
	{
		// With the server stopped, the check must show network_error. With external storage marked
		// as removed, it must ask for an SD card instead.
		server.stop();
		check();
		waitForDialog(R.string.network_error);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		check();
		waitForDialog(R.string.sdcard_required);
	}

	private void check()
	{
		Preference check = settings.findPreference("pref_check_case_updates");
		check.getOnPreferenceClickListener().onPreferenceClick(check);
	}

	private AlertDialog waitForDialog(int message)
	{
		String text = settings.getString(message);
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 10000) {
			AppRun.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Matching on isShowing and the message text skips earlier dialogs that may still be
			// the latest one. String.valueOf turns a null message into "null", so such a dialog
			// fails to match instead of throwing.
			if (dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
		}
		throw new AssertionError("no dialog saying: " + text);
	}

	private static void clickOn(AlertDialog dialog, int button)
	{
		// performClick returns true only when a click listener ran, so this also checks that the
		// button is wired.
		assertTrue(dialog.getButton(button).performClick());
		AppRun.idle();
	}
}
