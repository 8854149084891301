package com.lanvenix.ilightr.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanvenix.ilightr.prefs.Preferences;

/**
 * AudioRecManager2 samples the microphone on a background thread.
 * 
 * It reads raw input directly through AudioRecord (audio source MIC)
 * and calculates the level of the recorded input itself, scaled by the
 * microphone sensitivity preference.
 * 
 * Usage of this class:
 * 
 * First, instantiate it and assign the object to a private member variable
 *   AudioRecManager2 audioRecMgr = new AudioRecManager2();
 * Second, to control whether or not microphone input is being sampled, use the
 * resume/pause methods, and stop to end the thread.
 *   audioRecMgr.resume();
 *   audioRecMgr.pause();
 *   audioRecMgr.stop();
 * Finally, read the current level from the public member variable currentMax.
 *  currentMax = audioRecMgr.currentMax;
 */
public class AudioRecManager2 implements Runnable
{
	private static final String TAG = "iLightr.AudioRecManager2";

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int SAMPLE_RATE = 11025;
	
	private AudioRecord audioRecord;
	
	/**
	 * Starts paused, so the thread waits until the first resume().
	 */
	private boolean pause = true;
	private boolean stop = false;
	private int sensitivity = 0;
	
	/**
	 * Holds one second of samples at 11025 Hz, so each read blocks for about that long.
	 */
	private short[] buffer = new short[SAMPLE_RATE];
	
	public int currentMax = 0;
	
	public AudioRecManager2()
	{
		this.refreshSensitivity();
		new Thread( this ).start();
	}
	
	/**
	 * Pauses the sampling of audio input. The recorder is stopped and released,
	 * and the thread waits until resumed.
	 *   Example:
	 *     audioRecMgr.pause();
	 */
	public synchronized void pause()
	{
		pause = true;
	}
	
	/**
	 * Starts the sampling of the audio input. 
	 *   Example:
	 *     audioRecMgr.resume();
	 */
	public synchronized void resume()
	{
		pause = false;
		notify();
	}
	
	/**
	 * Stops the sampling thread.
	 *   Example:
	 *     audioRecMgr.stop();
	 */
	public synchronized void stop()
	{
		stop = true;
		
		notify();
	}

	@Override
	public void run() 
	{
		try
		{
			while(!stop)
			{					
				// The monitor is held through the blocking read, so pause/resume/stop wait until
				// the read finishes. wait() releases the monitor while paused.
				synchronized (this)
				{
					if( pause )
					{	
						if( audioRecord != null )
						{
							// The recorder is stopped and released before the reference is
							// dropped, so the microphone is free while paused.
							audioRecord.stop();
							audioRecord.release();
							audioRecord = null;
							currentMax = 0;
						}
						try 
						{
							wait();
						} 
						catch (InterruptedException e) 
						{
							Log.e(TAG, e.getMessage());
						}
					}
					else
					{
						// While the microphone is disabled the loop only sleeps 20 ms and checks
						// again; currentMax keeps its last value.
						if( Preferences.instance.microphoneEnabled() )
						{
							if( audioRecord == null )
							{
								// Create a new AudioRecord object to record the audio.
								audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,    
															  SAMPLE_RATE,
															  CHANNEL_CONFIG, 
															  AUDIO_FORMAT,
															  AudioRecord.getMinBufferSize(SAMPLE_RATE, 
																						   CHANNEL_CONFIG, 
																						   AUDIO_FORMAT));
								
								long now = System.currentTimeMillis();
								
								// Polls for up to two seconds for initialization, then gives up
								// and releases the recorder.
								while( audioRecord.getState() != AudioRecord.STATE_INITIALIZED && System.currentTimeMillis() - now < 2000 )
								{
									try 
									{
										Thread.sleep(10);
									} 
									catch (InterruptedException e) 
									{
										Log.e(TAG, e.getMessage());
									}
								}
								
								if( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
								{
									audioRecord.release();
									audioRecord = null;
								}
								if( audioRecord != null )
								{
									audioRecord.startRecording();
									this.refreshSensitivity();
								}
							}
							if( audioRecord != null )
							{
								int samples = audioRecord.read(buffer, 0, buffer.length);
								short max = 0;
								long total = 0;
								for( int i = 0; i < samples; ++i )
								{
									if( buffer[i] > max )
										max = buffer[i];
									
									total += Math.abs(buffer[i]);
								}
								// The mean of the samples' magnitudes times sensitivity, not the
								// peak; max is computed but unused. Throws if read returns 0,
								// which ends the thread through the outer catch.
								currentMax = (int)Math.abs(total / samples) * sensitivity;
							}
						}
					}
				}
				if( !stop )
				{
					try
					{
						Thread.sleep(20);
					}
					catch( InterruptedException x )
					{
						Log.e(TAG, x.getMessage());
					}
				}
			}
		}
		catch( Exception x) 
		{
			Log.e(TAG, x.getMessage());
		}
		finally
		{
			// The thread ends, by stop() or an exception, so the microphone is let go.
			if( audioRecord != null )
			{
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
	
	private void refreshSensitivity()
	{
		sensitivity = Preferences.instance.getMicrophoneSensitivity();
	}
}
