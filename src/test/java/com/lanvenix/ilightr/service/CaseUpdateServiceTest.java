/*
 * Covers background case updates. Ticking the new-cases box in Settings must schedule a repeating
 * daily alarm that starts CaseUpdateService, and unticking must cancel it. The service is then run
 * directly against CaseServer. It must post nothing until the notify preference is on and first
 * launch is over, and then post one notification whose intent opens iLightrActivity with
 * select_case. That activity must in turn start SelectCaseActivity, which shows the downloaded
 * Vintage case at position 3.
 */
package com.lanvenix.ilightr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Gallery;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.activity.iLightrActivity;
import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.prefs.SelectCaseActivity;
import com.lanvenix.ilightr.prefs.SettingsActivity;
import com.lanvenix.ilightr.stubs.CaseServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Background updates, scheduled from Settings and run by CaseUpdateService against the
 * case-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseUpdateServiceTest
{
	@Test
	public void tickingNewCasesSchedulesADailyCheckAndUntickingCancelsIt()
	{
		SettingsActivity settings = AppRun.scene("Chrome").openSettings();
		CheckBoxPreference newCases = (CheckBoxPreference) settings.findPreference("pref_new_cases_notify");
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);

		newCases.setChecked(true);
		// The alarm is checked only after the box's value is set and the click is passed to
		// onPreferenceTreeClick, as a tap would do.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), newCases);
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).interval);
		// The first run must fall a full day from now. The 60-second slack covers the time between
		// scheduling and this check.
		assertTrue(scheduled.get(0).triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
		// The alarm's PendingIntent must carry an intent naming CaseUpdateService.
		Intent service = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(CaseUpdateService.class.getName(), service.getComponent().getClassName());

		newCases.setChecked(false);
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), newCases);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void theServiceDownloadsNewCasesAndItsNotificationOpensCaseSelection() throws Exception
	{
		AppRun.phone();
		CaseServer server = CaseServer.start(new File("stubs/case-server"), Uri.parse(iLightr.instance.getCaseUpdateUrl()).getPort());
		try {
			CaseUpdateService service = Robolectric.buildService(CaseUpdateService.class).create().get();
			NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			service.onHandleIntent(new Intent());
			// Nothing is posted with the preferences at their defaults.
			assertTrue("off unless the user allows it", shadowOf(notifications).getAllNotifications().isEmpty());

			// commit writes both values synchronously, so the second run sees notify on and first
			// launch over.
			PreferenceManager.getDefaultSharedPreferences(service).edit()
					.putBoolean("pref_new_cases_notify", true).putBoolean("pref_first_launch", false).commit();
			service.onHandleIntent(new Intent());
		} finally {
			// The server stops even when the service or an assertion throws.
			server.stop();
		}
		List<Notification> posted = shadowOf(((NotificationManager) iLightr.instance.getSystemService(Context.NOTIFICATION_SERVICE))).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(R.drawable.status_bar, posted.get(0).icon);
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(iLightrActivity.class.getName(), open.getComponent().getClassName());
		// select_case must be true on the notification's intent.
		assertTrue(open.getBooleanExtra("select_case", false));

		AppRun.idle();
		iLightrActivity app = Robolectric.buildActivity(iLightrActivity.class, open).setup().get();
		// Built from the notification's intent, the main activity must start case selection for a
		// result straight away.
		Intent selection = shadowOf(app).getNextStartedActivityForResult().intent;
		SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, selection).setup().get();
		Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
		// Vintage at position 3 shows that the service's download reached the case list.
		assertEquals("Vintage", gallery.getItemAtPosition(3));
	}
}
