/*
 * Loads every Sound clip into one SoundPool at construction and plays clips on request, but only
 * while the sound-effects preference is on.
 */
package com.lanvenix.ilightr.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.prefs.Preferences;

public class SoundManager 
{
    public static final String TAG = "iLightr.iLightrActivity";
    
    private SoundPool soundPool;
    private Context context;
    
    public enum Sound
    {
    	LidCloseFull(R.raw.lidclosefull),
    	LidCloseHalf(R.raw.lidclosehalf),
    	LidOpenFull(R.raw.lidopenfull),
    	LidOpenHalfBegin(R.raw.lidopenhalfbegin),
    	LidOpenHalfEnd(R.raw.lidopenhalfend),
    	Sparker(R.raw.sparker);
    	    	
    	/**
    	 * soundId is the pool id set by the constructor and stays 0 before it runs; it lives on
    	 * the shared enum constants, so the last SoundManager built sets it.
    	 */
    	int resId, soundId;
    	
    	private Sound( int r )
    	{
    		resId = r;
    	}
    };
    
    public SoundManager( Context context )
    {
    	this.context = context;
    	
    	// With one stream, at most one clip plays at a time.
    	soundPool = new SoundPool( 1, AudioManager.STREAM_MUSIC, 0 );
    	
    	for(Sound s : Sound.values())
    		s.soundId = soundPool.load(context, s.resId, 1);
    }
    
    /**
     * volume sets both channels; priority 0, no loop, normal rate.
     */
    public void play(Sound sound, float volume)
    {
    	if( Preferences.instance.playSoundEffects() )
    		soundPool.play(sound.soundId, volume, volume, 0, 0, 1);
    }
}
