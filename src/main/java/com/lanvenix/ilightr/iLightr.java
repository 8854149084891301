package com.lanvenix.ilightr;

import android.app.Application;
import android.util.Log;

/**
 * The application. Page views go to track, which writes them to the log: it stands in for the
 * analytics service, which is not contacted.
 */
public class iLightr extends Application
{
	public static final String TAG = "iLightr";

	/**
	 * Set in onCreate, before any activity or service of the app runs.
	 */
	public static iLightr instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Application.onCreate runs before any activity is created, so code without a Context can
		// rely on instance being set.
		instance = this;
	}

	public void track(String page)
	{
		Log.i(TAG, "page view: " + page);
	}

	/**
	 * The address of the case update list, a string resource.
	 */
	public String getCaseUpdateUrl()
	{
		return getString(R.string.case_update_url);
	}
}
