/*
 * Calls AudioRecManager directly and checks its recording cycle with sampleAudio(100, 150): the
 * first call does nothing, the second starts a MediaRecorder on the microphone writing to the
 * ilightr folder, and the third stops it and stores one sample. The sample buffer is then filled
 * by hand to check the weighting in getFilteredAmplitude. Clearing must empty the buffer, and
 * releasing must free the recorder.
 */
package com.lanvenix.ilightr.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.lanvenix.ilightr.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * AudioRecManager, called directly, records the microphone, samples it each interval and
 * filters the samples.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecManagerTest
{
	@Test
	public void itRecordsInTurnsSamplesEachStopAndWeighsNewSamplesMost()
	{
		AudioRecManager manager = new AudioRecManager();
		manager.sampleAudio(100, 150);
		assertFalse("nothing before the first interval", manager.mIsRecordingActive);
		manager.sampleAudio(100, 150);
		assertTrue(manager.mIsRecordingActive);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) AppRun.field(manager, "mRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals("/sdcard/ilightr/ilightr.3gpp", recorder.getOutputPath());

		manager.sampleAudio(100, 150);
		assertFalse(manager.mIsRecordingActive);
		assertEquals(1, manager.mNumAudioSamples);

		// Slot 0 keeps the sample taken on the stop, which counts as 0 in the sum. With index and
		// count set to 3, 200 is the newest sample; 275 / 2.3125 is about 118.9, which comes out
		// as 118.
		manager.mAudioSamples[1] = 100;
		manager.mAudioSamples[2] = 200;
		manager.mAudioSampleIndex = 3;
		manager.mNumAudioSamples = 3;
		// newest first, each older sample weighing 0.75 of the one after it: (200 + 75 + 0) / 2.3125
		assertEquals(118, manager.getFilteredAmplitude());

		manager.clearAudioSamples();
		assertEquals(0, manager.mNumAudioSamples);
		manager.releaseAudioRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("no recorder, no level", 0, manager.getFilteredAmplitude());
	}
}
