package com.lanvenix.ilightr.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in for the phone's devices under Robolectric (its host): sets up external storage and an
 * accelerometer as a phone has them, and lets a run put sound into the microphone, which
 * Robolectric's AudioRecord reads. OpenGL is GLStandIn.
 */
public final class Phone
{
	private Phone()
	{
	}

	/**
	 * Mounts external storage and registers an accelerometer; call before the app starts.
	 */
	public static void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * From now on the microphone hears a tone whose samples swing between +level and -level.
	 */
	public static void soundIntoMicrophone(final short level)
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
			{
				// isBlocking is ignored: every read fills all requested samples at once, where a
				// non-blocking device read may return fewer.
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? level : -level);
				}
				return sizeInShorts;
			}
		});
	}

	/**
	 * The GL stand-in behind a GLSurfaceView.
	 */
	public static GLStandIn gl(GLSurfaceView view)
	{
		return (GLStandIn) Shadow.extract(view);
	}
}
