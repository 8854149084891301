/*
 * Preference screen built from R.xml.preferences that adds two actions: toggling a daily alarm
 * that starts CaseUpdateService, and a manual check for new cases. The manual check shows a
 * progress dialog and posts the network call to looperThread's handler. The outcome is posted back
 * through handler to the UI thread, which dismisses the progress and shows one result dialog.
 * Accepting updates shows a notice whose OK posts the download of updateUrls to the same worker
 * and reports the result in a toast. updateUrls and updateInProgress are shared between the UI
 * thread and the worker.
 */
package com.lanvenix.ilightr.prefs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.service.CaseUpdateService;
import com.lanvenix.ilightr.util.EnvironmentUtil;

import java.util.ArrayList;

@SuppressWarnings("deprecation") public class SettingsActivity extends PreferenceActivity {

    /**
     * Ids for showDialog; the activity calls onCreateDialog once per id and reuses that dialog on
     * later shows.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_NO_UPDATES = 2;
    private static final int DIALOG_UPDATES = 3;
    private static final int DIALOG_ERROR = 4;
    private static final int DIALOG_UPDATES_BG = 5;
    private static final int DIALOG_UPDATE_IN_PROGRESS = 6;
    private static final int DIALOG_NO_SD_CARD = 7;

    /**
     * Worker whose handler receives the check and update jobs, so that work stays off the UI
     * thread.
     */
    private LooperThread looperThread;
    /**
     * Set when DIALOG_PROGRESS is created and dismissed by the check's UI-thread callback.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the check job and read by the update job that a later install confirmation posts.
     */
    private ArrayList<String> updateUrls;
    /**
     * Created on the UI thread in onCreate, so runnables posted to it run on that thread.
     */
    private Handler handler;
    /**
     * True from the install confirmation until the update job ends; while it is set, a new check
     * only shows DIALOG_UPDATE_IN_PROGRESS.
     */
    private boolean updateInProgress = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because window features must be set before a content
        // view exists, and PreferenceActivity's onCreate sets one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Started here, before any preference click can post work to it.
        looperThread = new LooperThread();
        looperThread.start();
        handler = new Handler();

        addPreferencesFromResource(R.xml.preferences);

        Preference pref = findPreference("pref_check_case_updates");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkForUpdates();
                return true;
            }
        });
        iLightr.instance.track("/activity/settings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An update already running on the worker thread finishes first.
        looperThread.quit();
    }

    /**
     * When this runs the checkbox has already toggled, so isChecked gives the new state. Checked
     * schedules the service daily, starting one day from now; unchecked cancels the alarm with an
     * equal PendingIntent. Any other preference goes to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = true;

        CheckBoxPreference downloadInBackground = (CheckBoxPreference) findPreference("pref_new_cases_notify");
        if (preference.equals(downloadInBackground)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, CaseUpdateService.class);
            if (downloadInBackground.isChecked()) {
                // RTC alarms don't wake the device, and inexact repeating lets the system shift
                // the time to batch alarms.
                alarmManager.setInexactRepeating(AlarmManager.RTC,
                        System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                        AlarmManager.INTERVAL_DAY, PendingIntent.getService(this, 0, intent, 0));
            } else {
                alarmManager.cancel(PendingIntent.getService(this, 0, intent, 0));
            }
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    private void checkForUpdates() {
        // One of three outcomes: a running update blocks a new check, missing mounted external
        // storage stops it, and otherwise the check starts.
        if (updateInProgress) {
            showDialog(DIALOG_UPDATE_IN_PROGRESS);
        }
        else if (!EnvironmentUtil.externalStorageMediaIsMounted()) {
            showDialog(DIALOG_NO_SD_CARD);
        }
        else {
            // Shown before posting so that onCreateDialog has set progressDialog before the
            // worker's callback dismisses it.
            showDialog(DIALOG_PROGRESS);
            looperThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Starts at DIALOG_ERROR so that any exception from checkForUpdate leads to
                    // the error dialog; a null or empty list means no updates.
                    int newDialog = DIALOG_ERROR;
                    try {
                        updateUrls = LighterManager.instance().checkForUpdate();
                        if (updateUrls != null && !updateUrls.isEmpty()) {
                            newDialog = DIALOG_UPDATES;
                        }
                        else {
                            newDialog = DIALOG_NO_UPDATES;
                        }

                    }
                    catch (Exception e) {
                    }
                    // Copied to a final local so the UI-thread runnable can capture it.
                    final int finalNewDialog = newDialog;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            showDialog(finalNewDialog);
                        }
                    });
                }

            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        case DIALOG_PROGRESS:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.checking));
            progressDialog.setIndeterminate(true);
            // Blurs whatever is behind the dialog while the check runs.
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            result = progressDialog;
            break;
        case DIALOG_NO_UPDATES:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.information))
                    .setMessage(getString(R.string.updates_not_available))
                    .setPositiveButton(getString(R.string.ok), null).create();
            break;
        case DIALOG_UPDATES:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.information))
                    .setMessage(getString(R.string.updates_available))
                    .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Install only shows a notice; the download starts when that notice's
                            // OK is pressed.
                            showDialog(DIALOG_UPDATES_BG);
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).create();
            break;
        case DIALOG_ERROR:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.network_error))
                    .setPositiveButton(getString(R.string.cancel), null).create();
            break;
        case DIALOG_UPDATES_BG:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.information))
                    .setMessage(getString(R.string.update_bg))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The update runs on the worker thread, and the finally block resets
                            // updateInProgress whether it succeeds or throws. The flag is set
                            // before posting, so the worker always clears it after.
                            updateInProgress = true;
                            looperThread.getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    String message;
                                    try {
                                        // update returns whether it succeeded. If it throws, the
                                        // finally block still clears the flag, but no toast is
                                        // posted.
                                        if (LighterManager.instance.update(updateUrls)) {
                                            message = "Update successfully applied.";
                                        }
                                        else {
                                            message = "Problem updating.  Please try again later.";
                                        }
                                    }
                                    finally {
                                        updateInProgress = false;
                                    }
                                    final String finalMessage = message;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Toasts are shown from the UI thread, so the message
                                            // is posted through handler.
                                            Toast.makeText(SettingsActivity.this,
                                                    finalMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            });
                        }
                    }).create();
            break;
        case DIALOG_UPDATE_IN_PROGRESS:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.information))
                    .setMessage(getString(R.string.update_inprogress))
                    .setPositiveButton(getString(R.string.ok), null).create();
            break;
        case DIALOG_NO_SD_CARD:
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.sdcard_required))
                    .setPositiveButton(getString(R.string.ok), null).create();
            break;
        // Ids not listed here go to the superclass.
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }
    
}
