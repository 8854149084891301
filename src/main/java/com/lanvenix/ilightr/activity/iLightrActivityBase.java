/*
 * Base activity that shows the lighter in an OpenGL view and drives it from touches, the
 * accelerometer and a background microphone sampler. onCreate builds the preferences, the lighter
 * manager and the audio sampler, then either opens the case picker or installs the GL view. Each
 * return from the settings or case screens rebuilds the view through setGLSurfaceView, with a new
 * renderer for the current lighter. Touch and sensor input reach that renderer only once it
 * exists, and the lifecycle methods pause and resume the view, the sensor listener and the sampler
 * together.
 */
package com.lanvenix.ilightr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.audio.AudioRecManager2;
import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.opengl.render.LighterRenderer;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.prefs.SelectCaseActivity;
import com.lanvenix.ilightr.prefs.SettingsActivity;

public abstract class iLightrActivityBase extends Activity implements SensorEventListener 
{
	// Public methods and fields
	public static final String TAG = "iLightr.iLightrActivity";

	/**
	 * Set to the activity at the start of onCreate, so it refers to the most recently created one.
	 */
	public static iLightrActivityBase instance;
	
	/**
	 * Created in onCreate, which runs on the main thread, so it is bound to the main looper.
	 */
	public Handler handler;
	/**
	 * Looked up again by every setGLSurfaceView call; four quick taps near the top of the view
	 * toggle its visibility in onTouchEvent.
	 */
	public TextView fpsTextView;
	/**
	 * Its sampling thread starts in the constructor; onResume and onPause resume and pause
	 * sampling, and onDestroy ends the thread.
	 */
	public AudioRecManager2 audioRecManager;
	
	// Private methods and fields
	private static final int ACTIVITY_REQUEST_SETTINGS = 0;
    private static final int ACTIVITY_REQUEST_SELECT_CASE = 1;

    private static final int MENU_ITEM_CASES = Menu.FIRST;
    private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 1;
    private static final int MENU_ITEM_PICK_PICTURE = Menu.FIRST + 2;

	/**
	 * Smallest change in x acceleration between two readings that counts as a whip; it is replaced
	 * by the preference value in every onResume.
	 */
	private float whipSensitivity = 4.0f; 
	
	private GLSurfaceView glSurfaceView;
	private LighterRenderer lighterRenderer;
	private LighterManager lighterManager;
	/**
	 * Ring buffer of the times of the last four touch-ups in the top eighth of the view; slots
	 * start at zero and are zeroed again after a toggle, so each toggle needs four fresh taps.
	 */
	private int touchUpEventsIndex;
	private long[] touchUpEvents = new long[4];
	
	/**
	 * The last three x readings, newest first; oldestAccelX stays zero until three readings have
	 * been shifted in, and lastEvent is the time of the last whip, so whips come at most once a
	 * second.
	 */
	private float previousAccelX = 0.0f;
	private float olderAccelX = 0.0f;
	private float oldestAccelX = 0.0f;
	private long lastEvent = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // MENU_ITEM_PICK_PICTURE is never added here, so the image-pick branch only runs if another
        // menu supplies that id.
        menu.add(0, MENU_ITEM_CASES, 0, R.string.cases)
        	.setIcon(R.drawable.menu_cases);
        menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.menuitem_settings)
        	.setIcon(R.drawable.menu_settings);
        
        return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId()) 
		{
	    	case MENU_ITEM_CASES:
	    		this.selectCase();
	            break;
	    	case MENU_ITEM_SETTINGS:
	    		this.settings();
	            break;
	    	case MENU_ITEM_PICK_PICTURE:
	    		Intent intent = new Intent(Intent.ACTION_PICK);
	    		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
	    		this.startActivityForResult(intent, 2);
	            break;
	    	default:
	    		// Unknown ids go to the framework, and its answer is returned.
	    		result = super.onMenuItemSelected(featureId, item);
	    		break;
		}
		return result;
	}
	
	protected void selectCase()
	{
		Intent intent = new Intent(this, SelectCaseActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_CASE);
	}
	
	protected void settings()
	{
    	Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // Returning from settings rebuilds the view with a new renderer, whatever the result code.
        if (requestCode == ACTIVITY_REQUEST_SETTINGS)
        {
        	this.setGLSurfaceView();
        }
        else if (requestCode == ACTIVITY_REQUEST_SELECT_CASE && data == null)
        {
        	// The selection was cancelled without a result, so the saved case stays.
        	this.setGLSurfaceView();
        }
        else if (requestCode == ACTIVITY_REQUEST_SELECT_CASE) 
        {
        	// The index is used directly in the lighter list, so an out-of-range value throws.
        	int index = data.getIntExtra("case", 0);
	    	Lighter lighter = LighterManager.instance.getLighters().get(index);
	    	Preferences.instance.setSelectedCaseName(lighter.name);
	    	iLightr.instance.track("/case/" + lighter.name);
	    	this.setGLSurfaceView();
        }
        else if (requestCode == 2)
        {
        	// The overlay activity is started with the same request code 2, so its own result also
        	// comes back into this branch.
        	if(resultCode != Activity.RESULT_CANCELED)
        	{
	        	Log.i(TAG, "getData=" + data.getData().toString());
	        	
	        	// The picked content URI is resolved to a file path through the DATA column; an
	        	// empty cursor means no overlay is started.
	        	Cursor cursor = managedQuery(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
	            
	        	if( cursor.moveToFirst() )
	            {
	                String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	                Log.i(TAG, imageLocation);
	                
	                Intent intent = new Intent(this, PictureOverlayActivity.class);
	                intent.putExtra("mediaPath", imageLocation);
	                this.startActivityForResult(intent, 2);  	
	            }
        	}
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		
		super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		
    	// instance and handler are set before super.onCreate runs.
    	instance = this;
    	
    	handler = new Handler();
    	
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The listener is registered here and again in onResume, and unregistered in onPause.
        setupAccelerometer(); 
        
        // Preferences is built before LighterManager and AudioRecManager2; the sampler's
        // constructor already reads Preferences.instance for its sensitivity.
        Preferences prefs = new Preferences(this);
        
        lighterManager = new LighterManager(this, prefs);
        
        audioRecManager = new AudioRecManager2();
        
        // On first launch, or when started with the select_case extra, the case picker opens first
        // and the GL view is built only when it returns.
        if( prefs.isFirstLaunch() || getIntent().getBooleanExtra("select_case", false) )
        {
        	selectCase();
        }
        else
        {
        	setGLSurfaceView();
        }
	}
	
	@Override
	protected void onResume() {
    	
		super.onResume();
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	whipSensitivity = Preferences.instance.getWhipSensitivity();
    	setupAccelerometer();
    	
    	// glSurfaceView is still null while the case picker is open on first start.
    	if( glSurfaceView != null )
        	glSurfaceView.onResume();
    	
    	audioRecManager.resume();
    	
    	iLightr.instance.track("/activity/ilightr");
	}

    @Override
	protected void onPause() {
	
        super.onPause();
        
        ((SensorManager)this.getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        
        if( glSurfaceView != null )
        	glSurfaceView.onPause();
        
        if( lighterRenderer != null ){
        	lighterRenderer.onPause();
        }
        
        audioRecManager.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        audioRecManager.stop();
    }
    
    private void setGLSurfaceView()
    {
        // Each call inflates the layout again, so the view and text references are replaced and a
        // fresh renderer is built for the lighter manager's current lighter.
        setContentView(R.layout.main);
        glSurfaceView = (GLSurfaceView)findViewById(R.id.glSurfaceView);
        fpsTextView = (TextView)findViewById(R.id.fpsTextView);
    	lighterRenderer = new LighterRenderer(this, lighterManager.getLighter());
        
        glSurfaceView.setRenderer(lighterRenderer);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {	    	
    	if( lighterRenderer != null )
    	{
    		switch(event.getAction())
    		{
    			case MotionEvent.ACTION_DOWN:
    				lighterRenderer.touchesBegan(event.getX(), event.getY());
    				break;
    			case MotionEvent.ACTION_UP:
    				lighterRenderer.touchesEnded(event.getX(), event.getY());
    				// Only releases in the top eighth of the view are recorded; on an
    				// 800-pixel-tall view that means y below 100.
    				if( glSurfaceView != null && event.getY() < glSurfaceView.getHeight()/8 )
    				{
    					// The index advances before the store and wraps from 3 to 0, so the four
    					// slots hold the four latest top taps.
    					touchUpEventsIndex = ++touchUpEventsIndex % touchUpEvents.length;
    					touchUpEvents[touchUpEventsIndex] = System.currentTimeMillis();
    				}
    				break;
    			case MotionEvent.ACTION_MOVE:
    				lighterRenderer.touchesMoved(event.getX(), event.getY());
    				break;
    		}
    		
    		// Checked on every handled event: the view toggles only when all four stored times are
    		// within 500 ms of now. Taps at now-450, -300, -150 and -10 toggle it; one slot at
    		// now-600, or any zero slot, stops it.
    		boolean shouldToggleView = true;
    		
    		long now = System.currentTimeMillis();
    		
    		for( long l : touchUpEvents)
    		{
    			if( now - l > 500 )
    			{
    				shouldToggleView = false;
    				
    				break;
    			}
    		}
    		
    		if( shouldToggleView )
    		{
    			// Clearing the times keeps the same taps from toggling again on the next event.
    			for( int i = 0; i < touchUpEvents.length; ++i )
    				touchUpEvents[i] = 0;
    			
    			fpsTextView.setVisibility(fpsTextView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE );   			
    			
    		}
    		
    		try{
    			// The sleep runs on the UI thread for every touch event the renderer handles.
    			Thread.sleep(40); //minimise polling for events
    		}
    		catch( InterruptedException x )
    		{
    			
    		}
    		
    		return true;
    	}

    	// Before the renderer exists, the touch is reported as unhandled.
    	return false;
    }	
	
	public void setupAccelerometer() 
	{
		SensorManager sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
		
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Listens to the first accelerometer listed, at game rate.
		sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}
		
	/**
	 * Integer-sensor overload with an empty body.
	 */
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Passes the accelerometer flag to the integer overload, so the flag check there passes
		// for these events.
		onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, event.values);
	}
	
	public void onSensorChanged(int sensor, float[] values)
	{
		 if ((sensor & SensorManager.SENSOR_ACCELEROMETER) == SensorManager.SENSOR_ACCELEROMETER) 
		 {
			if( lighterRenderer != null )
			{	 
		    	// Axes as passed on: x and y negated, z as read.
		    	float x = -values[0];
		    	float y = -values[1];
		    	float z = values[2];
		    	
		    	long now = System.currentTimeMillis();
		    	
		    	// a sharp sideways jerk whips the lid open or closed, depending on the lighter's state
		    	if( oldestAccelX != 0 && now - lastEvent > 1000 )
		    	{
			    	// Both branches test the same size of change, since |previous - x| equals |x -
			    	// previous|, so the lid state alone picks open or close. With sensitivity 4,
			    	// readings 1.0 then 6.0 differ by 5 and whip the lid.
			    	if( Math.abs( previousAccelX - x ) > whipSensitivity && 
			    		lighterRenderer.getCurrentLighter().isInState( Lighter.State.LidClosed ) )
			    	{
			    		lighterRenderer.setWhippedOpen();
			    		lastEvent = now;
			    	}
			    	else if( Math.abs( x - previousAccelX ) > whipSensitivity && 
			    		lighterRenderer.getCurrentLighter().isInState( Lighter.State.LidOpen ) )
			    	{
			    		lighterRenderer.setWhippedClose();
			    		lastEvent = now;
			    	}
		    	}
		    	
		    	// The history shifts after the whip test, so that test compares the new x with the
		    	// reading just before it.
		    	oldestAccelX = olderAccelX;
		    	olderAccelX = previousAccelX;
		    	previousAccelX = x;		    
		    	
		    	// gravity in the y/z plane, negated unless the device faces down or tilts back
		    	float yz = (float)Math.sqrt(y*y + z*z);
		        
		    	// Upright in portrait, y is about -9.8 and z is about 0, so yz is 9.8 and stays
		    	// positive because y < 0.
		    	if (!(z < -SensorManager.STANDARD_GRAVITY / 2 || y < 0))
		    	{
		    		yz = -yz;
		    	}
		    	
		    	// dirX and dirY become a unit gravity direction in the screen plane; if both are
		    	// zero, the length test leaves them at zero instead of dividing by zero.
		    	float dirX = -x;
		    	float dirY = yz;
			    float l = (float)Math.sqrt(dirX*dirX + dirY*dirY);

			    if( l > 0)
			    {
			    	float invL = 1.0f / l;
			        dirX *= invL;
			        dirY *= invL;
			    }
			    
			    // z is passed as 0; only the in-plane direction is used.
			    lighterRenderer.setSensorOrientation(dirX, dirY, 0);
			    
			    // sideways acceleration with the gravity component removed
			    float accelX = -x - (SensorManager.STANDARD_GRAVITY * dirX);
			    // Scaled by |dirY|, so the value shrinks toward zero as the device turns on its
			    // side. Held upright, dirX is 0 and dirY is 1, so accelX is just -x.
			    accelX *= Math.abs(dirY);
			    float accelY = 0;
			    
			    lighterRenderer.setSensorAcceleration(accelX, accelY, 0);
			}			
	
		 }
	}
}
