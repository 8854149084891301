package com.lanvenix.ilightr.prefs;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with its own Looper; SettingsActivity posts the network work to its handler.
 */
public class LooperThread extends HandlerThread
{
	private Handler handler;

	public LooperThread()
	{
		super("iLightr.LooperThread");
	}

	/**
	 * Waits until the thread's looper is ready, so call it after start().
	 */
	public synchronized Handler getHandler()
	{
		// getLooper blocks until the looper is ready. synchronized makes concurrent callers share
		// one handler.
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		return handler;
	}
}
