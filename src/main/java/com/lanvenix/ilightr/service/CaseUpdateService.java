/*
 * Background intent handler that, when the automatic-download preference is on, asks
 * LighterManager for pending updates, applies them, and posts a status-bar notification only when
 * the update call returns true. IntentService runs each intent on its worker thread, and an
 * IOException from the check or the update ends the attempt with no notification.
 */
package com.lanvenix.ilightr.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.activity.iLightrActivity;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.prefs.Preferences;

import java.io.IOException;
import java.util.List;

public class CaseUpdateService extends IntentService
{
    public CaseUpdateService()
    {
        super("CaseUpdateService");
    }

    protected void onHandleIntent(Intent intent)
    {
        if (!Preferences.instance().automaticallyDownloadUpdates()) {
            return;
        }
        try {
            List<String> updates = LighterManager.instance().checkForUpdate();
            // Null and empty lists both mean nothing to apply, so update is not called.
            if ((updates != null) && (!updates.isEmpty())) {
                if (LighterManager.instance().update(updates)) {
                    addNotification();
                }
            }
        }
        catch (IOException e) {
        }
    }

    private void addNotification()
    {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.status_bar, getString(R.string.notification_summary), System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, iLightrActivity.class);
        // Boolean extra delivered to iLightrActivity when the notification opens it.
        notificationIntent.putExtra("select_case", true);

        notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notification_summary), PendingIntent.getActivity(this, 0, notificationIntent, 0));

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 1 makes a later notification replace one that is still showing.
        nm.notify(1, notification);
    }
}
