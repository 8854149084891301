package com.lanvenix.ilightr.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class AudioRecManager {
	/**
	 * Fixed path on external storage; recording fails at prepare or start if it is not writable.
	 */
	private static final String OUTPUT_PATH = "/sdcard/ilightr/ilightr.3gpp";
	private MediaRecorder mRecorder;
	boolean mIsRecordingActive;
	int mNumAudioSamples;
	int mMaxNumAudioSamples;
	int[] mAudioSamples;
	int mAudioSampleIndex;
	int mIntervalCounter;

	public AudioRecManager() {
		Log.i("AudioRecManager", "AudioRecManager( ) called!");
		mRecorder = null;
		mNumAudioSamples = 0;
		mMaxNumAudioSamples = 10;
		mAudioSamples = new int[mMaxNumAudioSamples];
		mAudioSampleIndex = 0;
		mIntervalCounter = 0;
		mIsRecordingActive = false;
	}
	
	public void startAudioRecording() {
		Log.i("AudioRecManager", "Begin: startAudioRecording( )");
		// The recorder is reused across start/stop cycles and only dropped by
		// releaseAudioRecording.
		if(mRecorder == null) {
			Log.i("AudioRecManager", "Creating new MediaRecorder instance!");
			mRecorder = new MediaRecorder();
		}
		if(!mIsRecordingActive) {
			Log.i("AudioRecManager", "initialize");

			// Each step catches IllegalStateException and goes on. mIsRecordingActive is set only
			// when start succeeds.
			try {
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			catch (IllegalStateException e)
			{
				Log.i("AudioRecManager::setAudioSource()", e.getMessage());
			}
			Log.i("AudioRecManager", "set output format");
			try {
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(OUTPUT_PATH);
			}
			catch (IllegalStateException e) 
			{
				Log.i("AudioRecManager::setOutputFormat()", e.getMessage());
			}

			Log.i("AudioRecManager", "prepare( )");
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				Log.i("AudioRecManager::prepare()", e.getMessage());
			}
			
			Log.i("AudioRecManager", "start( )");
			try {
				mRecorder.start();
				mIsRecordingActive = true;
			}
			catch (IllegalStateException e) 
			{
				Log.i("AudioRecManager::start()", e.getMessage());
			}
		}
		Log.i("AudioRecManager", "End: startAudioRecording( )");
	}
	
	public void stopAudioRecording() {
		// if the media recorder is null, then don't follow through
		if(mRecorder != null) {
			Log.i("AudioRecManager", "Begin: stopAudioRecording( )");
			if(mIsRecordingActive) {
				try{
					mRecorder.stop();
				}
				catch (IllegalStateException e)
				{
					Log.i("AudioRecManager::stop()", e.getMessage());
				}
				mIsRecordingActive = false;
				Log.i("AudioRecManager", "Stopped active recording!");
			}
			Log.i("AudioRecManager", "End: stopAudioRecording( )");
		}
	}
	
	public void releaseAudioRecording() {
		if(mRecorder != null) {
			Log.i("AudioRecManager", "releaseAudioRecording( ) called!");
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void playAudioRecording() {
		// playback of audio samples is not implemented
	}
	
	public void sampleAudio(int samplingInterval, long deltaTime) {
		Log.i("AudioRecManager", "sampleAudio( ) called!");
		// Toggles between recording and stopping each time the counter passes the interval. One
		// amplitude is stored for each stop, so a sample is taken on every second interval.
		if(mIntervalCounter > samplingInterval) {
			Log.i("AudioRecManager", "Sampling Interval reached!");
			if(mIsRecordingActive) {
				Log.i("AudioRecManager", "Audio recording was active ... Now stopping audio recording!");
				// Read while the recorder still runs, then it stops. Only the peak since the last call
				// is read.
				mAudioSamples[mAudioSampleIndex] = getMaxRecordedAmplitude();
				stopAudioRecording();
				mAudioSampleIndex++;
				if(mAudioSampleIndex >= mMaxNumAudioSamples) {
					// wrap around to the start of the sample ring buffer
					mAudioSampleIndex = 0;
				}
				if(mNumAudioSamples < mMaxNumAudioSamples) {
					mNumAudioSamples++;
				}
			}
			else {
				Log.i("AudioRecManager", "Audio recording was inactive ... Now starting audio recording!");
				startAudioRecording();
			}
			mIntervalCounter = 0;
		}
		mIntervalCounter += deltaTime;	// if we're not in the sampling interval then
										// we just increment the counter by the time interval
	}
	
	public void clearAudioSamples() {
		// Does nothing when no recorder exists, leaving any stored samples in place.
		if(mRecorder != null) {
			Log.i("AudioRecManager", "clearAudioSamples( ) called!");
			for(int i=0; i<mMaxNumAudioSamples; ++i) {
				mAudioSamples[i] = 0;
			}
			mAudioSampleIndex = 0;
			mNumAudioSamples = 0;
		}
	}
	
	public int getFilteredAmplitude() {
	
		int filteredAmp = 0;
		
		if(mRecorder != null) {
			Log.i("AudioRecManager", "getFilteredAmplitude( ) called!");
			
			// let's use an exponentially-weighted moving average for our
			// audio sample input and smooth out those pesky transients!
			
			// First, we accumulate the weighted values in an array
			float previousAmp = 0.0f;	// accumulated weighted amplitudes
			float decayAmp = 1.0f;		// weight value to use for filtering
			float weightSum = 0.0f;		// sum of weights
			
			// start at the last index in the audio samples array and decrement to 0
			int i = mAudioSampleIndex;
			
			for(int j=0; j<mNumAudioSamples; ++j)	// loop over the number of audio samples
			{
				// first, we decrement our index value so we're at the last audio sample in the array
				if(--i < 0) // now, check to see if it wraps around
				{
					i = mMaxNumAudioSamples - 1;	// reset to last audio sample index in array
				}
				
				previousAmp += (mAudioSamples[i] * decayAmp);
				weightSum += decayAmp;
				decayAmp *= 0.75f;	// each older sample weighs 0.75 of the newer one
			}

			// Second, we average the weighted values
			filteredAmp = (int)(previousAmp/weightSum);
		}
		
		return filteredAmp;
	}
	
	public int getMaxRecordedAmplitude() {
		int amplitude = 0;
		if(mRecorder != null) {
			Log.i("AudioRecManager", "getMaxRecordedAmplitude( ) called!");
			amplitude = mRecorder.getMaxAmplitude();
		}
		return amplitude;
	}
}
