/*
 * Renders an interactive lighter with OpenGL ES 1.x and turns touch and sensor input into its
 * motion. Each onDrawFrame first steps lid and sparker physics from the elapsed milliseconds and
 * the state flags on currentLighter. It then paints flame, background sparks, sparker wheel, body,
 * foreground sparks and lid in that order, inside a fixed 320 by 480 orthographic space. The touch
 * handlers map screen pixels into that same space and turn drags into lid rotation, sparker spin
 * or a closing swipe. Whip flags set from outside are consumed on the next frame, acceleration
 * samples pass through a weighted ring buffer before becoming wind on the flame, and a lighter
 * swap only sets a flag so textures are rebuilt on the GL thread.
 */
package com.lanvenix.ilightr.opengl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import com.lanvenix.ilightr.activity.iLightrActivityBase;
import com.lanvenix.ilightr.audio.SoundManager;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.opengl.model.GeomFlame2D;
import com.lanvenix.ilightr.prefs.Preferences;

import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LighterRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "iLightr.iLightrActivity";
	
	/**
	 * Degrees-to-radians factor; generateSparks multiplies its emission angles, which are in
	 * degrees, by it before cos, sin and the spark angle ranges.
	 */
	private static final float PI_OVER_180 = 0.017453292f;
	
	static final float near = 0.1f;
	static final float far  = 1000.0f;
	
	/**
	 * The tangent is negated, so top comes out negative and bottom positive, both scaled by near.
	 */
	static final double frustumVerticalSlope = -Math.tan(0.2792526803190927);
	static final float top = (float)frustumVerticalSlope * near;
	static final float bottom = -top;

	/**
	 * Set by setCurrentLighter and consumed at the start of onDrawFrame, because texture uploads
	 * need the GL10 passed to the render callbacks.
	 */
	private boolean reloadTextures = false;
	
	/**
	 * Touch thresholds in the 320 by 480 local space from convertTouchEventCoord: a sparker swipe
	 * needs at least 12 units of vertical travel from the start point, and a closing swipe the
	 * same horizontally.
	 */
	public static final int SWIPE_DRAG_MIN = 12;
	public static final int TAP_DELTA_MAX = 10;
	
	/**
	 * Largest off-axis drift from the start touch that still counts: a closing swipe may wander 50
	 * units vertically and a sparker swipe 50 units horizontally.
	 */
	public static final int HORZ_SWIPE_Y_DRAG_MAX = 50;
	public static final int VERT_SWIPE_X_DRAG_MAX = 50;
	
	/**
	 * Spark pools; generateSparks writes foreground slots 0 to 34 and background slots 0 to 16, so
	 * each constructor argument is one more than the highest index emitted into.
	 */
	private Sparks2D foregroundSparks = new Sparks2D(35);
	private Sparks2D backgroundSparks = new Sparks2D(17);
	
	/**
	 * sparksActivatedThisFrame gates both spark draw calls; sparksActiveFrameCount counts
	 * consecutive generateSparks calls whose halved flash stayed above 0.2 and unlocks more hole
	 * emitters; sparksFlashIntensity halves on every call and is refilled from sparker speed.
	 */
	private boolean sparksActivatedThisFrame;
	private int sparksActiveFrameCount;
	private float sparksFlashIntensity;
	
	/**
	 * Range of the lid-tracking multiplier in handleSwipeLid, picked by the touch's horizontal
	 * position.
	 */
	private static final float kLidTrackingSmootherMin = 0.075f;
	private static final float kLidTrackingSmootherMax = 0.7f;	
	
	/**
	 * Per-move-event deltas in local units: more than 20 horizontally starts a closing swipe, more
	 * than 25 vertically plays the sparker sound and may light; generateSparks also uses 25 as the
	 * minimum sparker velocity for emission.
	 */
	private static final int kMinLidClosingSwipe = 20;
	private static final int kMinSparkingSwipe = 25;
	
	// rotational physics
	private static final int kLidGravity = 900;	
	/**
	 * Degrees per second the lid turns while spring opening or closing; with long millisecond math
	 * a 16 ms frame moves it 900 * 16 / 1000 = 14 degrees.
	 */
	private static final int kSpringLidVelocity = 900;
	/**
	 * Lid velocity that plays the closing click at full volume; opening clicks reach full volume
	 * at half of it, 220.
	 */
	private static final int kMaxLidCloseVelocity = 440;
	/**
	 * Drag length per move event at which handleSwipeLid reaches its top lid velocity.
	 */
	private static final int kFastLidVelocity = 25;
	
	/**
	 * Sparker slowdown per second; at 1200 a wheel spinning at the 450 cap stops in about 375 ms.
	 */
	private static final int kRotationFriction = 1200;
	/**
	 * Cap on sparker velocity from a swipe, also the top lid velocity and the reference speed for
	 * spark scale and flash intensity.
	 */
	private static final int kMaxRotationVelocity = 450;
	
	// Sparker-specific physics
	private static final int kSparkerRotationFactor = 20;
	/**
	 * Swipe distance for half a turn: handleSwipeDown turns the wheel by delta / 264 * 180
	 * degrees.
	 */
	private static final int kSparkerCircumference = 264;
	/**
	 * Window in ms within which repeated failed lighting rolls raise the odds.
	 */
	private static final long consecutiveSparkingTime = 1000;
	/**
	 * consecutiveSparkings counts quick retries; lastSparking is the time of the last failed roll,
	 * and 0 means none since the last success or lid close.
	 */
	private int consecutiveSparkings;	
	private long lastSparking;
	/**
	 * Keeps the sparker sound to one play per swipe; cleared in swipeDownEnded.
	 */
	private boolean hasPlayedSparker;	
	private static final Random rand = new Random(System.currentTimeMillis());

	/**
	 * Indexed by Texture ordinal; a slot stays null until loadTextures fills it, and the highlight
	 * slot may stay null.
	 */
	private Texture2D[] textures = new Texture2D[Texture.values().length];
	public enum Texture { 
		Title, 
		Background, 
		Sparker,
		SparkerHighlight,
		Spring,
		LighterBody, 
		LighterLid,
		Spark,
		BodyGlow,
		Flame,
	}

	private GeomFlame2D geomFlame2D;
	
	private Context context;
	/**
	 * Holds the lid, sparker and state data that the physics step mutates and drawing reads.
	 */
	private Lighter currentLighter;
	private SoundManager soundManager;
	/**
	 * Time of the last physics step, the base for dTime.
	 */
	private long lastTime;
	
	private float surfaceAspect;
	private int surfaceWidth;
	private int surfaceHeight;
	
	/**
	 * surface* is the whole GL surface; view* is the part drawn into, whose width always equals
	 * the surface width and whose height is capped at 1.5 times it.
	 */
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Local y grows downward: a drag whose previous point is at or above 450 may move the lid, and
	 * 270 bounds the flame touch region above it and the closing-swipe start region below it.
	 */
	public static final int LIGHTER_BOTTOM = 450;
	public static final int LIGHTER_TOP = 270;
	
	/**
	 * Gesture start and last seen point in local units; handlers measure deltas against
	 * previousTouch, which touchesMoved updates only after dispatching.
	 */
	private PointF startTouch = new PointF(0.0f, 0.0f);
	private PointF previousTouch = new PointF(0.0f, 0.0f);

	/**
	 * Mode of the current gesture, saved and reset to None in touchesEnded to pick the matching
	 * end handler.
	 */
	private TouchMode touchMode;
	enum TouchMode {
		None,
		SwipeDown,
		SwipeUp,
		SwipeRight,
		SwipeLeft,
		SwipeLid,
	}
	
	/**
	 * Last wind input: x and y are the filtered acceleration, z the raw sample.
	 */
	private float sensorVelX = 0.0f, sensorVelY = 0.0f, sensorVelZ = 0.0f;

	/**
	 * Ring buffer of the latest five x and y samples; accelValueIndex is the next write slot and
	 * numFilterAccelValues how many slots are valid, up to five.
	 */
	private float[] accelXArray = null;
	private float[] accelYArray = null;
	private int maxNumFilterAccelValues = 5;        // max number of elements to average when computing filtered acceleration
	private int numFilterAccelValues = 0;
	private int accelValueIndex = 0;  
	private float filteredAccelX = 0.0f;                 // filtered (smoothed) acceleration along x
	private float filteredAccelY = 0.0f;                 // filtered (smoothed) acceleration along y
	
	
	/**
	 * Frame statistics; start and cumulTime keep growing, while reportFrames and quickestFrame
	 * restart after each report.
	 */
	long start = 0;
	long cumulTime = 0;
	long frameCount = 0;
	
	long reportFrames = 0;
	long lastReport = 0;
	long quickestFrame = 1000; // reset value, replaced by the shortest frame time seen

	/**
	 * One-shot whip requests set through setWhippedOpen or setWhippedClose and cleared by the
	 * first isWhipped read.
	 */
	boolean whippedOpen = false;
	boolean whippedClose = false;
	
	
	/**
	 * Time the spring last stopped the lid; whips within 200 ms of it are ignored.
	 */
	private long lastLidMovement;
	private static final long minReopenLidTime = 200; // amount of time in ms after closing lid to reopen
	private static final int kLidOpeningFudgeXAxis = 40;
	private static final int kLidOpeningFudgeYAxis = 60;

	
	public static final boolean EMULATOR_HACK = false;
	
	/**
	 * Textures drawn after a translate use this origin so the matrix alone places them.
	 */
	private static final PointF POINT_ZERO = new PointF(0.0f, 0.0f);
	
	/**
	 * True from the first lid drag until the touch ends; it suspends gravity in LidOpening and
	 * blocks whips.
	 */
	private boolean isSwipingLid;
	
	
	
	/**
	 * The filter arrays are allocated before clearFilteredAccelValuesXY writes into them; the
	 * context is kept to reach the activity for flame input and the fps display.
	 */
	public LighterRenderer(Context appContext, Lighter l) {
		
		context = appContext;		
		currentLighter = l;
		soundManager = new SoundManager(appContext);
		
		initFlame();		
		
		sensorVelX = 0;
		sensorVelY = 0;
		sensorVelZ = 0;
		accelXArray = new float[maxNumFilterAccelValues];
		accelYArray = new float[maxNumFilterAccelValues];
		
		clearFilteredAccelValuesXY();
		
	}
	
	private void initFlame() {
		
		geomFlame2D = new GeomFlame2D();
		
	}

	public void onPause() {
	}

	
    /**
     * Returns EGL attribute pairs, closed by EGL_NONE, for choosing a surface config.
     */
    public int [] getConfigSpec() {
        // 16-bit RGB565 window surface with a 16-bit depth buffer
        int[] configSpec = {
                EGL10.EGL_BUFFER_SIZE,     16,
                EGL10.EGL_RED_SIZE,        5,
                EGL10.EGL_GREEN_SIZE,      6,
                EGL10.EGL_BLUE_SIZE,       5,
                EGL10.EGL_DEPTH_SIZE,      16,
                EGL10.EGL_SURFACE_TYPE,    EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        return configSpec;
    }
	
	
	
	/**
	 * Sets global GL state, then builds the textures; loadTextures must run before the flame
	 * texture id is read, since the Flame slot is null until then. GL_MODULATE multiplies texture
	 * colour by the current colour.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Min and mag filters set here apply to whichever texture is bound at this moment.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		
		
		loadTextures(gl);		
		
		geomFlame2D.initFlameState();
		
		geomFlame2D.setFlameTexId(textures[Texture.Flame.ordinal()].name);
		
	}

	/**
	 * Rebuilds six texture slots from the current lighter's bitmaps. Each old slot is deallocated
	 * first so its GL texture is released, and each bitmap is recycled right after use, so the
	 * getters must hand over bitmaps this renderer may recycle.
	 */
	private void loadTextures(GL10 gl) {
		
		Bitmap bmp = currentLighter.getBodyImage();
		if (textures[Texture.LighterBody.ordinal()] != null) {

			textures[Texture.LighterBody.ordinal()].dealloc(gl);
		}
		textures[Texture.LighterBody.ordinal()] = makeTexture2DFromBitmap(gl, bmp);
		// Recycled only after makeTexture2DFromBitmap has read its size and built the texture from
		// it.
		bmp.recycle();		
		
		
		bmp = currentLighter.getLidImage();
		if (textures[Texture.LighterLid.ordinal()] != null) {
			
			textures[Texture.LighterLid.ordinal()].dealloc(gl);
		}
		textures[Texture.LighterLid.ordinal()] = makeTexture2DFromBitmap(gl, bmp);
		bmp.recycle();
			
		
		
		bmp = currentLighter.getSparkerImage();
		if (textures[Texture.Sparker.ordinal()] != null) {
			
			textures[Texture.Sparker.ordinal()].dealloc(gl);
		}
		textures[Texture.Sparker.ordinal()] = makeTexture2DFromBitmap(gl, bmp);		
		bmp.recycle();
		
		
		// The sparker highlight is optional; without it the slot stays empty and is not drawn.
		bmp = currentLighter.getSparkerHighlightImage();
		if (textures[Texture.SparkerHighlight.ordinal()] != null) {

			textures[Texture.SparkerHighlight.ordinal()].dealloc(gl);
		}
		textures[Texture.SparkerHighlight.ordinal()] = bmp == null ? null : makeTexture2DFromBitmap(gl, bmp);		
		if (bmp != null) bmp.recycle();
		

		bmp = currentLighter.getSparkImage();
		if (textures[Texture.Spark.ordinal()] != null) {

			textures[Texture.Spark.ordinal()].dealloc(gl);
		}
		textures[Texture.Spark.ordinal()] = makeTexture2DFromBitmap(gl, bmp);		
		bmp.recycle();			
		
		
		bmp = currentLighter.getFlameImage();
		if (textures[Texture.Flame.ordinal()] != null) {

			textures[Texture.Flame.ordinal()].dealloc(gl);
		}
		textures[Texture.Flame.ordinal()] = makeTexture2DFromBitmap(gl, bmp);		
		bmp.recycle();		
		
		

	}
	
	private Texture2D makeTexture2DFromBitmap(GL10 gl, Bitmap bmp) {
		
		// Builds the texture at the bitmap's own pixel size with the Automatic format.
		return new Texture2D(gl, bmp, Texture2D.Texture2DPixelFormat.Automatic, bmp.getWidth(), bmp.getHeight());
	}
	
	

	/**
	 * Sets up the drawing surface and changes the projection and modelview matrices. Called when display geometry changes.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		surfaceWidth = width;
		surfaceHeight = height;
		surfaceAspect = (float)surfaceWidth / (float)surfaceHeight;
		
		viewWidth = surfaceWidth;
		viewHeight = surfaceHeight;
		
		// Caps the drawn height at 1.5 times the width, the 320 by 480 ratio; for 480 by 854 the
		// view height becomes 720. The viewport starts at the bottom-left, so the unused strip is
		// at the top of the screen, which convertTouchEventCoord subtracts.
		if (viewHeight > ((viewWidth * 3) / 2))
		{
			viewHeight = (viewWidth * 3) / 2;
		}
		
		gl.glViewport(0, 0, viewWidth, viewHeight);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
        // Scene units run 0 to 320 across and 0 to 480 up, whatever the viewport size.
        gl.glOrthof(0, 320, 0, 480, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
	}
	
	
	/**
	 * called on each model iteration of the game loop.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// dTime is whole milliseconds since the last physics step; the integer formulas below
		// divide by 1000 in long arithmetic and drop fractions: at 16 ms, gravity changes velocity
		// by -14400 / 1000 = -14.
		long time = System.currentTimeMillis();
		long dTime = time - lastTime;
		
		// A swapped lighter's textures are rebuilt here on the render thread, before anything is
		// drawn.
		if (reloadTextures) {
			reloadTextures = false;
			loadTextures(gl);
			geomFlame2D.setFlameTexId(textures[Texture.Flame.ordinal()].name);
		}
		
				
		if (!currentLighter.isInState(Lighter.State.StandBy)) {

			
			if (currentLighter.isInState(Lighter.State.LidOpening)) {
				
				// While the finger drags the lid, handleSwipeLid sets the angle and gravity is
				// skipped.
				if (!isSwipingLid) {
					// using (delta T / 1000) as t 
					currentLighter.changeLidVelocityBy((-kLidGravity * dTime) / 1000);										
					// pretty shady physics here: using (delta T / 1000) as t, and oversimplifying linear/angular stuff
					currentLighter.rotateLidCounterClockwiseBy((currentLighter.lidVelocity * dTime) / 1000);
				}
				
				// Passing the spring angle hands the lid to the spring branch further down, which
				// drives it fully open.
				if (currentLighter.isLidRotatedBeyondSpringAngle()) {
					
					if (currentLighter.isInState(Lighter.State.LidOpening)) {
						soundManager.play(SoundManager.Sound.LidOpenHalfEnd, 1.0f);
					}
					
					currentLighter.setState(Lighter.State.LidSpringOpening);					
				}
			}
			
			
			// A lid back at or below horizontal is clamped to 0 and becomes LidClosed; the close
			// click's volume is velocity over 440.
			if (currentLighter.isLidRotatedAtOrBelowXAxis()) {
				
				currentLighter.lidRotation = 0;
				
				if (!currentLighter.isInState(Lighter.State.LidClosed))
					soundManager.play(SoundManager.Sound.LidCloseHalf, Math.abs(currentLighter.lidVelocity / kMaxLidCloseVelocity));		
				
				if (!currentLighter.isInState(Lighter.State.LidClosed)) {
					
					if (currentLighter.isInState(Lighter.State.KillingFlame)) {
						currentLighter.setState(Lighter.State.LidClosed);
					} else {				
						currentLighter.setState(Lighter.State.LidClosed);
					}				
				}
				
			} else if (currentLighter.isInState(Lighter.State.LidClosed)) {
				
				// A closed lid nudged open but short of the spring angle starts LidOpening; volume
				// is velocity / 220 clamped to 0.5..1, so 110 gives 0.5 and 330 gives 1.
				if (currentLighter.isLidRotatedOpen() && !currentLighter.isLidRotatedBeyondSpringAngle()) { 
					
					float volume = Math.abs(currentLighter.lidVelocity / (kMaxLidCloseVelocity / 2));
					
					if (volume > 1)
						volume = 1;
					
					if (volume < 0.5)
						volume = 0.5f;
										
					soundManager.play(SoundManager.Sound.LidOpenHalfBegin, volume);
					currentLighter.setState(Lighter.State.LidOpening);
				}						
			}	
				
			
			if (!currentLighter.isInState(Lighter.State.LidClosed) && !currentLighter.isInState(Lighter.State.StandBy)) {
				
				// Once Sparking is set, the flame lights (Running) only after the sparker has
				// slowed below 400, and only once since Running is then set.
				if (currentLighter.isInState(Lighter.State.Sparking) && !currentLighter.isInState(Lighter.State.Running) && (currentLighter.sparkerRotationVelocity < 400)) {					
					currentLighter.setStateMask(Lighter.State.Running);
				}
				
				
				// Friction lowers the velocity every frame the lid is not closed; a result at or
				// below 0 is floored to 0, otherwise the wheel turns by velocity times elapsed
				// seconds.
				currentLighter.changeSparkerVelocityBy((-kRotationFriction * dTime) / 1000);				
												
				
				if (currentLighter.sparkerRotationVelocity <= 0.0f)
					currentLighter.sparkerRotationVelocity = 0.0f;										
				else
					currentLighter.rotateSparkerClockwiseBy((currentLighter.sparkerRotationVelocity * dTime) / 1000);				
									
			}
			
			
			// lastTime only advances here, so while the lighter is in StandBy dTime keeps growing
			// and the first frame after leaving it gets one large step.
			lastTime = time;
			
		}
		
		

		// Drawing goes back to front, so each later draw covers earlier ones where its alpha
		// allows.
		if (!currentLighter.isInState(Lighter.State.StandBy)) {

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			if (currentLighter.isInState(Lighter.State.Running) || currentLighter.isInState(Lighter.State.KillingFlame)) {
				if (currentLighter.isInState(Lighter.State.KillingFlame)) {
				}
				drawFlame(gl);
			}

			
			// background sparks
			if (currentLighter.isInState(Lighter.State.LidOpen) && (currentLighter.sparkerRotationVelocity > 0.0f)) {				
				generateSparks ();
				drawSparksInBackground(gl);
			}

			
			if (!currentLighter.isInState(Lighter.State.LidClosed) && !currentLighter.isInState(Lighter.State.StandBy)) {

				// sparker wheel
				gl.glPushMatrix();
				
				gl.glTranslatef(
					currentLighter.sparkerPosition.x,
					currentLighter.sparkerPosition.y, 0
				);					       
				
				if (currentLighter.sparkerRotation != 0.0f) {
					gl.glRotatef(currentLighter.sparkerRotation, 0, 0, 1);
				}
				
				// Each textured draw switches to straight-alpha blending and then restores ONE,
				// ONE_MINUS_SRC_ALPHA for the draws that follow.
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				textures[Texture.Sparker.ordinal()].drawAtPoint(gl, POINT_ZERO);
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);					

				gl.glPopMatrix();

				
				// The highlight gets the wheel's translation but no rotation, so it stays fixed
				// over the turning wheel.
				if (currentLighter.sparkerHighlightImage != null) {
					
					// sparker highlight			
					gl.glPushMatrix();

					gl.glTranslatef(
						 currentLighter.sparkerPosition.x,
						 currentLighter.sparkerPosition.y,
						 0
					);

					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					textures[Texture.SparkerHighlight.ordinal()].drawAtPoint(gl, POINT_ZERO);

					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);							

					gl.glPopMatrix();

				}

			
			}
			
			
			if (!currentLighter.isInState(Lighter.State.StandBy)) {

				// MAIN LIGHTER BODY

				Texture2D tex = textures[Texture.LighterBody.ordinal()];			
				
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				tex.drawAtPoint(gl, currentLighter.bodyPosition);
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			}
			
			
						
			//windup lighter interaction
			if ((time - lastLidMovement) > minReopenLidTime && !isSwipingLid && currentLighter.isInState(Lighter.State.LidClosed | Lighter.State.LidOpen)) {
				
				// Short-circuit order matters: isWhippedOpen is only called, and so only clears
				// the flags, when the lighter is LidClosed.
				if (currentLighter.isInState(Lighter.State.LidClosed) && isWhippedOpen()) {
					
					float volume = 1.0f;
					
					currentLighter.setState(Lighter.State.LidSpringOpening);
					soundManager.play(SoundManager.Sound.LidOpenFull, volume);
					
				} else if (currentLighter.isInState(Lighter.State.LidOpen) && isWhippedClose()) {
					
					currentLighter.setState(Lighter.State.LidClosing);
					soundManager.play(SoundManager.Sound.LidCloseFull, 1.0f);				
				
				}				
			}			
			
			
			// Also entered for a lid already at or past the maximum angle, such as one dragged
			// there, so it is clamped to kMaxLidAngle and set LidOpen.
			if (currentLighter.isInState(Lighter.State.LidSpringOpening) || currentLighter.isLidRotatedAtOrBeyondMaxAngle()) {
				
				currentLighter.rotateLidCounterClockwiseBy(kSpringLidVelocity * dTime / 1000);
				
				if (currentLighter.isLidRotatedAtOrBeyondMaxAngle()) {
					
					currentLighter.lidRotation = Lighter.kMaxLidAngle;
					lastLidMovement = time;
					
					currentLighter.setState(Lighter.State.LidOpen);					
				}
			
			} else if (currentLighter.isInState(Lighter.State.LidClosing)) {
				
				currentLighter.rotateLidClockwiseBy(kSpringLidVelocity * dTime / 1000);
				
				if (currentLighter.isLidRotatedAtOrBelowXAxis()) {

					currentLighter.lidRotation = 0;
					lastLidMovement = time;
					lastSparking = 0;
					
					currentLighter.reset();
					
					geomFlame2D.resetFlame();
					
					sensorVelX = 0.0f;
					sensorVelY = 0.0f;
					sensorVelZ = 0.0f;
					clearFilteredAccelValuesXY();
				}
				
			}
			
			
										
			if (currentLighter.isInState(Lighter.State.LidOpen) && currentLighter.sparkerRotationVelocity > 0.0f)
				drawSparksInForeground(gl);
			


			
			// The lid is moved to its position, then rotated about its pivot by translating to the
			// pivot offset, rotating and translating back.
			gl.glPushMatrix();

			gl.glTranslatef(
					currentLighter.lidPosition.x,
					currentLighter.lidPosition.y, 0
			);
			
			if (currentLighter.lidRotation != 0.0f) {

				gl.glTranslatef(
						currentLighter.lidPivotOffset.x,
						currentLighter.lidPivotOffset.y, 0);

				gl.glRotatef(currentLighter.lidRotation, 0, 0, 1);

				gl.glTranslatef(
						-currentLighter.lidPivotOffset.x,
						-currentLighter.lidPivotOffset.y, 0);
			}

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			textures[Texture.LighterLid.ordinal()].drawAtPoint(gl, POINT_ZERO);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glPopMatrix();
		}
		
		
		if (start == 0) {
			start = time;
		}
		
		frameCount++;
		reportFrames++;
		
		final long now = System.currentTimeMillis();
		// thisFrame measures only the time spent inside this call, not the gap between frames.
		long thisFrame = now - time;
		
		cumulTime += thisFrame;
		
		if (thisFrame < quickestFrame) {
			quickestFrame = thisFrame;
		}		
		
		// About once a second the rate is frames since the last report over elapsed ms, so 58
		// frames in 1010 ms gives 57.4, shown as 57 fps; the text view is changed through the
		// activity's handler because Android views must be updated on the UI thread.
		if (now - lastReport > 1000) {

			// reportFrames counts the frames since the last report, now - lastReport is how many millis since last report
			final float fps = (1000 * reportFrames) / (float)(now - lastReport);
			
			if (context != null && context instanceof iLightrActivityBase) {
				final iLightrActivityBase activity = (iLightrActivityBase)context;
				activity.handler.post(new Runnable() {
					public void run() {
						activity.fpsTextView.setText(Math.round(fps) + " fps");
					}
				});

			}
			
			lastReport = now;
			reportFrames = 0;
			quickestFrame = 1000;
		}
	}
	
	
	/**
	 * Turns the activity's currentMax level into a blow force: above 2500 the strength is level /
	 * 25000 capped at 1, so 5000 gives 0.2, with random x and y in -0.2..0.2 and z = 0.4; at or
	 * below 2500 blowing is zeroed. The flame is then advanced and drawn.
	 */
	public void drawFlame(GL10 gl) {
		

		iLightrActivityBase activity = (iLightrActivityBase) context;
		int amax = activity.audioRecManager.currentMax;
		float blowStrength;
		if ( amax> 2500) {
			int maxAmp = 25000;
			blowStrength = amax / (float)maxAmp;
			if (blowStrength > 1)
				blowStrength = 1;
			float bx = ((float) Math.random() * 2 - 1) * blowStrength;
			float by = ((float) Math.random() * 2 - 1) * blowStrength;
			float bz = 2 * blowStrength;
			geomFlame2D.setBlowForce(bx, by, bz);
			geomFlame2D.setTargetBlowStrength(blowStrength);
		} else {
			geomFlame2D.setBlowForce(0,0,0);
			geomFlame2D.setTargetBlowStrength(0);
		}
		
		// decay the filtered acceleration toward zero
		addFilteredAccelValueXY(filteredAccelX*0.5f, filteredAccelY*0.5f);
		// Recomputed right after the push so the filtered values match the buffer; the flame's
		// wind itself only changes in setSensorAcceleration.
		computeFilteredAccelXY();
		
		geomFlame2D.updateFlame();
		geomFlame2D.renderFlame(gl);
	}

	/**
	 * Ages and emits sparks for one frame. While the halved flash stays above 0.2, existing sparks
	 * advance and the active count grows; otherwise both pools are cleared and the count resets.
	 * Then, if the sparker is fast enough, size and flash are recomputed from its velocity and
	 * each emitter fires once its thresholds are met.
	 */
	private void generateSparks () {

		sparksFlashIntensity *= 0.5f;


		if (sparksFlashIntensity > 0.2f) {													
			
			sparksActivatedThisFrame = true;

			foregroundSparks.update();
			backgroundSparks.update();

			sparksActiveFrameCount++;
		} else {
			
			sparksActivatedThisFrame = false;
			
			foregroundSparks.clearSparks();
			backgroundSparks.clearSparks();
			
			sparksActiveFrameCount = 0;
		}		
		
		
		
		// Returning here leaves sparksActivatedThisFrame as the flash test set it, so fading
		// sparks still draw.
		if (currentLighter.sparkerRotationVelocity < kMinSparkingSwipe) {
			return;
		}	
		
		// sparkScale = (1.05 + v / 450 * 0.25)^15: v = 25 gives about 2.5 and v = 450 about 51.2;
		// it passes the threshold 16 near v = 275 and 18 near v = 292.
		float sparkScale = 1.05f + currentLighter.sparkerRotationVelocity / kMaxRotationVelocity * 0.25f;					
						
		sparkScale = (float)Math.pow(sparkScale, 15);

		// Flash is (v / 450) squared, so 300 gives 0.44, which after one halving is 0.22 and still
		// keeps sparks active on the next call.
		sparksFlashIntensity = (currentLighter.sparkerRotationVelocity / kMaxRotationVelocity);				

		
		sparksFlashIntensity = sparksFlashIntensity * sparksFlashIntensity;	


		final float kDistanceBetweenSparks = 2.25f;

		final float sparkScaleThreshold = 16;

		final float maxEmissionLifeTimeJitter = 0.01f;

		final float minEmissionAlpha = 0.5f;					
		final float maxEmissionAlpha = 2.f;	
		
		final float sparkSpreadMax = 1.25f;

		final PointF sparksEmissionPos = currentLighter.sparksEmissionPos;
		final PointF sparksHoleEmissions []  = currentLighter.sparksHoleEmissions;

		float emissionAngle = currentLighter.sparksEmissionAngle;			

		float oppositeEmissionAngle = 180 - emissionAngle;

		float cursorX = sparksEmissionPos.x + 1;
		float cursorY = sparksEmissionPos.y - 2;				

		float startAngle = (emissionAngle - 5) * PI_OVER_180;
		float endAngle = (emissionAngle + 5) * PI_OVER_180;				

		float unitDeltaX = (float)Math.cos(emissionAngle * PI_OVER_180);
		float unitDeltaY = (float)Math.sin(emissionAngle * PI_OVER_180);

		// Twenty sparks into slots 0 to 19 from a cursor that random-walks along the emission
		// direction, each step up to 2.25 units forward or back.
		for (int i = 0; i < 20; i++) {				

			float jitter = rand.nextFloat() * 2.0f - 1.0f;
			cursorX += jitter * unitDeltaX * kDistanceBetweenSparks; 
			cursorY += jitter * unitDeltaY * kDistanceBetweenSparks;  				
			
			foregroundSparks.emitSparksAt(
					cursorX, cursorY, i, i,
					0.3f * sparkScale, 0.2f * sparkScale,					
					startAngle, endAngle,
					sparkSpreadMax, 1.5f,
					minEmissionAlpha, maxEmissionAlpha * 2
			);

		}

		// Larger bursts need higher sparkScale; the hole emitters also need consecutive active
		// calls, so hole 0 can first fire on the second call in a row and hole 5 on the fifth.
		if (sparkScale > (sparkScaleThreshold + 2)) {
			float leftRect = sparksEmissionPos.x - 5;
			float topRect = sparksEmissionPos.y + 5;

			float largeSparkScaleFactor = 1.8f;

			startAngle = (emissionAngle - 30) * PI_OVER_180;
			endAngle = (emissionAngle + 30) * PI_OVER_180;

			foregroundSparks.emitSparksAt(
					leftRect, topRect,
					20, 22,
					largeSparkScaleFactor * sparkScale, 1.5f * sparkScale,					
					startAngle, endAngle,
					sparkSpreadMax, maxEmissionLifeTimeJitter,
					minEmissionAlpha, maxEmissionAlpha
			);

		}

		// sparksHoleEmissions must hold at least six points, indices 0 to 5; the opposite angle
		// 180 - emissionAngle mirrors the direction across the vertical.
		if (sparksActiveFrameCount > 0) {
			if (sparkScale > (sparkScaleThreshold)) {
				cursorX = sparksHoleEmissions[0].x;
				cursorY = sparksHoleEmissions[0].y;				


				startAngle = (oppositeEmissionAngle - 70) * PI_OVER_180;
				endAngle = (oppositeEmissionAngle + 10) * PI_OVER_180;

				foregroundSparks.emitSparksAt(
						cursorX, cursorY,
						23, 25,
						sparkScale * 1.5f, sparkScale * 1.2f,							
						startAngle, endAngle,
						sparkSpreadMax * 0.7f, 0.03f,
						minEmissionAlpha, maxEmissionAlpha
				);

			}
		}

		if (sparksActiveFrameCount > 1) {
			if (sparkScale > (sparkScaleThreshold + 2)) {
				cursorX = sparksHoleEmissions[1].x;
				cursorY = sparksHoleEmissions[1].y;				


				startAngle = (oppositeEmissionAngle - 60) * PI_OVER_180;
				endAngle = (oppositeEmissionAngle) * PI_OVER_180;

				foregroundSparks.emitSparksAt(
						cursorX, cursorY, 
						26, 27,
						sparkScale * 1.5f, sparkScale * 1.2f,							
						startAngle, endAngle, 
						sparkSpreadMax * 0.7f, 0.03f, 
						minEmissionAlpha, maxEmissionAlpha
				);

			}
		}

		if (sparksActiveFrameCount > 2) {
			if (sparkScale > (sparkScaleThreshold + 4)) {
				cursorX = sparksHoleEmissions[2].x;
				cursorY = sparksHoleEmissions[2].y;				


				startAngle = (emissionAngle - 120) * PI_OVER_180;
				endAngle = (emissionAngle - 60) * PI_OVER_180;
				
				foregroundSparks.emitSparksAt(
						cursorX, cursorY, 
						28, 28,
						sparkScale * 1.5f, sparkScale * 1.2f,							
						startAngle, endAngle, 
						sparkSpreadMax * 0.7f, 0.03f, 
						minEmissionAlpha, maxEmissionAlpha
				);

			}
		}

		if (sparksActiveFrameCount > 1) {
			if (sparkScale > (sparkScaleThreshold + 2)) {
				cursorX = sparksHoleEmissions[3].x;
				cursorY = sparksHoleEmissions[3].y;				


				startAngle = (oppositeEmissionAngle - 150) * PI_OVER_180;
				endAngle = (oppositeEmissionAngle - 90) * PI_OVER_180;
				
				foregroundSparks.emitSparksAt(
						cursorX, cursorY,							
						29, 31,
						sparkScale * 1.5f, sparkScale * 1.2f,							
						startAngle, endAngle, 
						sparkSpreadMax * 0.7f, 0.01f, 
						minEmissionAlpha, maxEmissionAlpha							
				);
				

			}
		}

		if (sparksActiveFrameCount > 2) {
			if (sparkScale > (sparkScaleThreshold + 4)) {
				cursorX = sparksHoleEmissions[4].x;
				cursorY = sparksHoleEmissions[4].y;				


				startAngle = (oppositeEmissionAngle - 130) * PI_OVER_180;
				endAngle = (oppositeEmissionAngle - 70) * PI_OVER_180;

				foregroundSparks.emitSparksAt(
						cursorX, cursorY,							 
						32, 33,
						sparkScale * 1.5f, sparkScale * 1.2f,							
						startAngle, endAngle, 
						sparkSpreadMax * 0.7f, 0.01f, 
						minEmissionAlpha, maxEmissionAlpha							
				);
				

			}
		}

		if (sparksActiveFrameCount > 3) {
			if (sparkScale > (sparkScaleThreshold + 6)) {
				cursorX = sparksHoleEmissions[5].x;
				cursorY = sparksHoleEmissions[5].y;				


				startAngle = (oppositeEmissionAngle - 110) * PI_OVER_180;
				endAngle = (oppositeEmissionAngle - 50) * PI_OVER_180;

				foregroundSparks.emitSparksAt(
						cursorX, cursorY,							 
						34, 34, 
						sparkScale * 1.5f, sparkScale * 1.2f, 						
						startAngle, endAngle, 
						sparkSpreadMax, 0.01f, 
						minEmissionAlpha, maxEmissionAlpha);	

			}
		}
		

		// Background emitters fill slots 0 to 16 near the emission point, offset along the unit
		// direction.
		if (sparkScale > (sparkScaleThreshold)) {				

			cursorX = sparksEmissionPos.x + 2 * unitDeltaX; 
			cursorY = sparksEmissionPos.y + 2 * unitDeltaY;

			startAngle = (emissionAngle + 35) * PI_OVER_180;
			endAngle = (emissionAngle + 55) * PI_OVER_180;

			backgroundSparks.emitSparksAt(
					cursorX, cursorY,
					0, 1,
					1.8f * sparkScale, 1.1f * sparkScale,					
					startAngle, endAngle, 
					sparkSpreadMax * 0.8f, 0.35f, 
					minEmissionAlpha, maxEmissionAlpha * 2);
			
		}
		
		if (sparkScale > (sparkScaleThreshold + 7)) {				

			cursorX = sparksEmissionPos.x + 2 * unitDeltaX; 
			cursorY = sparksEmissionPos.y + 2 * unitDeltaY;

			startAngle = (emissionAngle + 10) * PI_OVER_180;
			endAngle = (emissionAngle + 35) * PI_OVER_180;
			
			backgroundSparks.emitSparksAt(
					cursorX, cursorY,
					2, 4,
					1.5f * sparkScale, 1.1f * sparkScale,					
					startAngle, endAngle, 
					sparkSpreadMax, 0.5f, 
					minEmissionAlpha, maxEmissionAlpha * 2);
			
		}

		if (sparkScale > (sparkScaleThreshold + 7)) {			

			cursorX = sparksEmissionPos.x + 2.5f * unitDeltaX; 
			cursorY = sparksEmissionPos.y + 5 * unitDeltaY;

			startAngle = (emissionAngle - 35) * PI_OVER_180;
			endAngle = (emissionAngle - 10) * PI_OVER_180;

			backgroundSparks.emitSparksAt(
					cursorX, cursorY,
					5, 6,
					1.5f * sparkScale, 1.1f * sparkScale,					
					startAngle, endAngle, 
					sparkSpreadMax, 1.2f, 
					minEmissionAlpha, maxEmissionAlpha * 2);
			
		}

		if (sparkScale > (sparkScaleThreshold + 2)) {

			cursorX = sparksEmissionPos.x - 2 * unitDeltaX; 
			cursorY = sparksEmissionPos.y - 2 * unitDeltaY;

			startAngle = (emissionAngle - 3) * PI_OVER_180;
			endAngle = (emissionAngle + 3) * PI_OVER_180;
			
			backgroundSparks.emitSparksAt(
					cursorX, cursorY,
					7, 13,
					1.7f * sparkScale, 1.2f * sparkScale,					
					startAngle, endAngle, 
					sparkSpreadMax * 0.8f, 1.5f, 
					minEmissionAlpha, maxEmissionAlpha * 2);

		}

		if (sparksActiveFrameCount > 2 && sparkScale > 18) {

			float leftRect = sparksEmissionPos.x - 5;
			float topRect = sparksEmissionPos.y + 5;

			startAngle = (emissionAngle + 10) * PI_OVER_180;
			endAngle = (emissionAngle + 60) * PI_OVER_180;
			
			backgroundSparks.emitSparksAt(
					leftRect, topRect,
					14, 16,
					1.8f * sparkScale, 1.5f * sparkScale,					
					startAngle, endAngle,
					sparkSpreadMax, 0.5f,
					minEmissionAlpha, maxEmissionAlpha
			);

		}

		// Reached only after emission, so the flame is activated on every call with sparker
		// velocity of at least 25.
		sparksActivatedThisFrame = true;		
		geomFlame2D.activateFlame();				


	}
	
	
	/**
	 * Draws foreground slots 0 to 34 with the spark texture, only when generateSparks marked the
	 * frame active.
	 */
	void drawSparksInForeground(GL10 gl) {

		if (sparksActivatedThisFrame) {

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[Texture.Spark.ordinal()].name);
			foregroundSparks.render(gl, 0, 34);

		}
	}

	/**
	 * Draws the background pool and then a flash scaled by the current sparksFlashIntensity.
	 */
	public void drawSparksInBackground(GL10 gl) {

		if (sparksActivatedThisFrame) {					

			int sparkName = textures[Texture.Spark.ordinal()].name;
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, sparkName);				
			backgroundSparks.render(gl, 37, 58);						
			backgroundSparks.renderFlash(gl, sparksFlashIntensity);

		}			
	}
	
	
	/**
	 * The finally block clears both flags after the return value is taken, so each whip is read
	 * once.
	 */
	public boolean isWhippedClose() {
		try {
			return whippedClose;
		} finally {
			whippedOpen = false;
			whippedClose = false;
 		}
	}

	/**
	 * Setting one whip clears the other so only the latest request survives.
	 */
	public void setWhippedClose() {		
		whippedClose = true;
		whippedOpen = false;
		
	}
	
	public boolean isWhippedOpen() {
		try {
			return whippedOpen;
		} finally {
			whippedOpen = false;
			whippedClose = false;
		}
	}

	public void setWhippedOpen() {
		whippedOpen = true;
		whippedClose = false;
	}

	/**
	 * Records the start of a gesture in local units and forwards it to the flame only while lit.
	 */
	public void touchesBegan(float x, float y) {		
		
		
		final float localX = convertTouchEventCoord(x, true);
		final float localY = convertTouchEventCoord(y, false);
				
		if (currentLighter.isInState(Lighter.State.Running)) {
			geomFlame2D.handleTouchSensorOnBegin(localX, localY);
		}
		
		startTouch.x = localX;
		startTouch.y = localY;
		previousTouch.x = localX;
		previousTouch.y = localY;

	}

	/**
	 * Dispatches each move to at most one gesture branch, in priority order: lid drag, sparker
	 * swipe, then a closing swipe whose direction depends on the hinge side.
	 */
	public void touchesMoved(float x, float y) {

		final float localX = convertTouchEventCoord(x, true);
		final float localY = convertTouchEventCoord(y, false);
		
		// Flame touches count only above local y 270.
		if (currentLighter.isInState(Lighter.State.Running) && localY < LIGHTER_TOP) {
			geomFlame2D.handleTouchSensorOnMove(localX, localY);
		}
				
		// Any drag while LidClosed or LidOpening that starts above LIGHTER_BOTTOM moves the lid and
		// takes precedence over sparker and close swipes.
		if (currentLighter.isInState(Lighter.State.LidClosed | Lighter.State.LidOpening) && previousTouch.y <= LIGHTER_BOTTOM)
		{
			touchMode = TouchMode.SwipeLid;
			handleSwipeLid(localX, localY);
		
		} else if (currentLighter.isInState(Lighter.State.LidOpen) 
				&& Math.abs(startTouch.x - localX) <= VERT_SWIPE_X_DRAG_MAX 
				&& Math.abs(startTouch.y - localY) >= SWIPE_DRAG_MIN) {
			
			boolean lit = currentLighter.isInState(Lighter.State.Running);			
			// When lit, a downward swipe spins the sparker only once its previous point is below y
			// 270, so drags in the flame region leave the wheel alone.
			boolean didSwipeDownBelowFlameRegion = lit && previousTouch.y > LIGHTER_TOP;
			
			if (!lit || didSwipeDownBelowFlameRegion) {
				touchMode = TouchMode.SwipeDown;
				handleSwipeDown(localX, localY);
			}
		
		} else if (
				(currentLighter.isInState(Lighter.State.LidOpen) && currentLighter.hasRightSideLidHinge())
				&& startTouch.y > LIGHTER_TOP &&
				(Math.abs(startTouch.y - localY) <= HORZ_SWIPE_Y_DRAG_MAX) &&
				(Math.abs(localX - startTouch.x) >= SWIPE_DRAG_MIN)) {
			
			// With a right-side hinge only a right-to-left drag closes; the next branch mirrors
			// this for the other hinge.
			if (startTouch.x > localX) { 
				// Swipe right to left
				touchMode = TouchMode.SwipeLeft;
				handleSwipeLidClosed(localX, localY);
			}
			
		} else if ((currentLighter.isInState(Lighter.State.LidOpen) && !currentLighter.hasRightSideLidHinge()) &&
			   		startTouch.y > LIGHTER_TOP &&
			   		(Math.abs(startTouch.y - localY) <= HORZ_SWIPE_Y_DRAG_MAX) &&
			   		(Math.abs(localX - startTouch.x) >= SWIPE_DRAG_MIN) 
				  ) {
					 
				if (startTouch.x < localX) {
					// Swipe left to right
					touchMode = TouchMode.SwipeRight;
					handleSwipeLidClosed(localX, localY);
				}					
		}
		
		previousTouch.x = localX;
		previousTouch.y = localY;

	}

	/**
	 * Clears the gesture mode and lid drag before calling the end handler for the saved mode.
	 */
	public void touchesEnded(float x, float y) {
		
		convertTouchEventCoord(x, true);
		convertTouchEventCoord(y, false);
				
		if (currentLighter.isInState(Lighter.State.Running)) {
			geomFlame2D.handleTouchSensorOnEnd();
		}
		
		TouchMode currentTouchMode = touchMode;
		touchMode = TouchMode.None;
		// A lid swipe may have turned into another mode once the lid opened, and it ends here too.
		swipeLidEnded();

		if (currentTouchMode == TouchMode.SwipeDown) {

			swipeDownEnded();
		
		} else if (currentTouchMode == TouchMode.SwipeLeft || currentTouchMode == TouchMode.SwipeRight) {
			
			swipeLidClosedEnded();

		}

	}
	
	/**
	 * Maps a screen pixel to local units: x scales by 320 / viewWidth, y drops the strip above the
	 * view and scales by 480 / viewHeight, and negatives clamp to 0. On 480 by 854, y = 494 gives
	 * 480 * (494 - 134) / 720 = 240 and x = 240 gives 160. No upper clamp is applied.
	 */
	private float convertTouchEventCoord(float src, boolean isWidth) {
		float result;
		
		if (isWidth) {
			result = 320.0f * (src - (surfaceWidth - viewWidth)) / viewWidth;			
		} else {
			result = 480.0f * (src - (surfaceHeight - viewHeight)) / viewHeight;			
		}
		
		if (result < 0.0f) {
			result = 0.0f;
		}
		
		return result;

	}
	
	
	
	/**
	 * Spins the sparker from the downward delta since the previous move event; upward deltas count
	 * as 0. A delta of 30 turns the wheel 30 / 264 * 180 = 20.5 degrees and asks for 600, capped
	 * to 450; a delta of 10 asks for 200.
	 */
	public void handleSwipeDown(float localX, float localY) {

		if (currentLighter.isInState(Lighter.State.LidOpen)) {
			
			float avgSwipeVelocity = localY - previousTouch.y;

			if (avgSwipeVelocity < 0.0f)
				avgSwipeVelocity = 0.0f;

			currentLighter.rotateSparkerClockwiseBy(
					(avgSwipeVelocity / kSparkerCircumference) * 180
			);

			if ((avgSwipeVelocity * kSparkerRotationFactor) < kMaxRotationVelocity)
				currentLighter.setSparkerRotationVelocityByAveraging(avgSwipeVelocity * kSparkerRotationFactor);
			else
				currentLighter.setSparkerRotationVelocityByAveraging(kMaxRotationVelocity);
		
			
			// Sound and the lighting roll happen once per swipe, at the first event faster than
			// 25; volume is delta / 37.5, so 30 gives 0.8.
			if ((avgSwipeVelocity > kMinSparkingSwipe) && !hasPlayedSparker) 
			{
				float volume = Math.abs(avgSwipeVelocity / (kMinSparkingSwipe * 1.5f));
				soundManager.play(SoundManager.Sound.Sparker, volume);
				hasPlayedSparker = true;
				
				if (shouldSparkingCauseLighting())
					currentLighter.setStateMask(Lighter.State.Sparking);
			}
		}

	}

	/**
	 * Rolls whether a spark lights the flame. Retries within 1000 ms of a failed roll multiply the
	 * preference percent by the retry count, so 30 becomes 30, 60 and 90 on the second, third and
	 * fourth quick try. A try with lastSparking at 0 halves it. nextInt yields 0..99 and a roll
	 * fails only above percent, so 15 succeeds 16 times in 100; exactly 100 skips the roll.
	 * Success resets the history.
	 */
	private boolean shouldSparkingCauseLighting() {
				
		int percent = Preferences.instance.getSparkingOddsPercent();		
		long now = System.currentTimeMillis();
		
		if (now - lastSparking < consecutiveSparkingTime) {
			consecutiveSparkings++;
			percent *= consecutiveSparkings;			
		} else {
			consecutiveSparkings = 0;
		}
		
		if (percent != 100) {
			if (lastSparking == 0)
				percent /= 2;
			
			int result = rand.nextInt(100);
			
			if (result > percent) {
				lastSparking = now;
				return false;
			}
		}			
		
		lastSparking = 0;
		consecutiveSparkings = 0;
		
		return true;
	}

	public void swipeDownEnded() 
	{			
		hasPlayedSparker = false;
	}
		
		
	/**
	 * Starts closing when one move event travels more than 20 units horizontally; the sound is
	 * skipped if LidClosing is already set.
	 */
	public void handleSwipeLidClosed(float localX, float localY) {
		
		if (currentLighter.isInState(Lighter.State.LidOpen)) {
			
			float avgSwipeVelocity = 0.0f;
			avgSwipeVelocity += Math.abs(previousTouch.x - localX);

			if (avgSwipeVelocity > kMinLidClosingSwipe) {
				if (!currentLighter.isInState(Lighter.State.LidClosing))
					soundManager.play(SoundManager.Sound.LidCloseFull, 1.0f);

				currentLighter.setStateMask(Lighter.State.LidClosing);
			}
		}
	}

	public void swipeLidClosedEnded() {
		
	}

	/**
	 * Turns a drag step into lid rotation, with the step length signed by direction. With a right
	 * hinge, angles below -40 or above 150 degrees (up is positive) close the lid, so a straight
	 * downward drag at -90 is negative; with a left hinge, angles between -140 and 30 close, so a
	 * straight rightward drag at 0 is negative.
	 */
	public void handleSwipeLid(float localX, float localY) {
				
		if (currentLighter.isInState(Lighter.State.LidClosed) || currentLighter.isInState(Lighter.State.LidOpening)) {
			
			isSwipingLid = true;
			float drag = (float)Math.hypot(Math.abs(localX - previousTouch.x), Math.abs(localY - previousTouch.y));			
			float swipeAngle = (float)Math.atan2(-(localY - previousTouch.y), (localX - previousTouch.x)) * 180 / (float) Math.PI;
			
			if (currentLighter.hasRightSideLidHinge()) {
				if (swipeAngle < -40 || swipeAngle > 150)
					drag *= -1;
			
			} else {
				if (swipeAngle > -140 && swipeAngle < 30)
					drag *= -1;			
			}		
			
			// a percentage value, > 0.5 dealing with the right side of the screen
			float localXPercent = (previousTouch.x / 320.0f);
			// scale lid tracking by horizontal touch position, mirrored for left-hinged lids,
			// keeping a minimum amount of tracking on both sides of the screen
	        if (!currentLighter.hasRightSideLidHinge()) {
	        	localXPercent = 1 - localXPercent;
	        }
	        // For a right hinge, previous x = 320 gives 0.7, x = 160 gives 0.3875 and x = 0 gives
	        // 0.075.
	        float smoother = kLidTrackingSmootherMin + (localXPercent * (kLidTrackingSmootherMax - kLidTrackingSmootherMin));
			
	        // A closed lid (LidClosed) ignores closing-direction drags.
	        if (currentLighter.isInState(Lighter.State.LidClosed) && drag < 0)
			{					
		        return ;									
			}			
	        
						
			currentLighter.rotateLidCounterClockwiseBy(drag * smoother);
									
			// lidVelocity is proportional to drag, capped at a drag of kFastLidVelocity which gives
			// kMaxRotationVelocity.
			if (drag > kFastLidVelocity) 	drag = kFastLidVelocity;
			// A drag of 10 gives 180, and 25 or more gives 450; negative drags have no lower
			// limit.
			currentLighter.lidVelocity = kMaxRotationVelocity * (drag / kFastLidVelocity);			
		}
	}
	
	private void swipeLidEnded() {
		isSwipingLid = false;
	}

	public Lighter getCurrentLighter() {
		return currentLighter;
	}
	
	
	/**
	 * Only a different object schedules a reload; the texture work waits for the next onDrawFrame.
	 */
	public void setCurrentLighter(Lighter l) {
		
		if (currentLighter != l) {			
						
			currentLighter = l;
			reloadTextures  = true;				
		}
	}
	
	/**
	 * Orientation feeds the flame's buoyancy direction without filtering.
	 */
	public void setSensorOrientation(float x, float y, float z) {
		geomFlame2D.setBuoyancyDir(x, y, z);
	}
	
	/**
	 * Smooths x and y through the ring buffer, keeps z raw, and applies the negated values as
	 * wind.
	 */
	public synchronized void setSensorAcceleration(float x, float y, float z) {
		addFilteredAccelValueXY(x, y);
		computeFilteredAccelXY();		

		sensorVelX = filteredAccelX;
		sensorVelY = filteredAccelY;		
		sensorVelZ = z;
		
		geomFlame2D.setWindForce(-sensorVelX, -sensorVelY, -sensorVelZ);
	}
	
	/**
	 * Synchronized because sensor callbacks and the GL thread's drawFlame both push values;
	 * computeFilteredAccelXY, clearFilteredAccelValuesXY and setSensorAcceleration hold the same
	 * lock, so a clear never falls between a sensor value and its average.
	 */
	public synchronized void addFilteredAccelValueXY(float newAccelX, float newAccelY)
	{
		accelXArray[accelValueIndex] = newAccelX;
		accelYArray[accelValueIndex] = newAccelY;
		accelValueIndex++;
		// The write index wraps after slot 4 and the count stops at five, so the oldest sample is
		// overwritten.
		if (accelValueIndex >= maxNumFilterAccelValues) accelValueIndex = 0;
		if (numFilterAccelValues < maxNumFilterAccelValues) ++numFilterAccelValues;
	}

	/**
	 * Zeroes the buffer and count; computeFilteredAccelXY must not run before the next add, since
	 * a zero total weight would make the average NaN.
	 */
	public synchronized void clearFilteredAccelValuesXY()
	{
		for (int i=0; i < maxNumFilterAccelValues; i++)
		{
			accelXArray[i] = 0;
			accelYArray[i] = 0;
		}
		accelValueIndex = 0;
		numFilterAccelValues = 0;
	}

	/**
	 * Averages the valid samples newest first with weights 1, 0.5, 0.25 and so on; newest 4 and
	 * previous 2 give (4 + 1) / 1.5 = 3.33.
	 */
	public synchronized void computeFilteredAccelXY()
	{
		float newAccelX = 0.0f, newAccelY = 0.0f, total_weight = 0.0f, mult = 1.0f;
		int index = accelValueIndex;
		for (int i = 0; i < numFilterAccelValues; i++)
		{
			if (--index < 0) index = maxNumFilterAccelValues - 1;
			newAccelX += mult * (accelXArray[index]);
			newAccelY += mult * (accelYArray[index]);
			total_weight += mult;
			mult *= 0.5f;
		}
		filteredAccelX = newAccelX / total_weight;
		filteredAccelY = newAccelY / total_weight;
	}

}
