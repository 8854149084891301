package com.lanvenix.ilightr.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

//
// Flame geometry bounded by two independently simulated spines, each interpolated
// with a Hermite cubic.
//

public final class GeomFlame2D_SimpleSpineSim implements IGeomFlame
{
	// Frame counter
	private int mFrameCount;

	// Drawing State
	private float[] mPoints;
	private float[] mTexCoords;
	private FloatBuffer mPointsBuffer;
	private FloatBuffer mTexCoordsBuffer;
	private float[] mVelocities;
	private float[] mForces;
	private int mNumHeightLevels;
	private int mNumVertices;
	private float mFlameLeftBorder;
	private float mFlameRightBorder;
	private float mFlameTopBorder;
	private float mFlameBottomBorder;
	private float mStepSize;
	private float mMinU;
	private float mMinV;
	private float mMaxU;
	private float mMaxV;

	// Buoyancy data
	private float mBuoyancyDirX;
	private float mBuoyancyDirY;

	// Touch Sensor Data
	private boolean mTouchSensorActive;
	private float mTouchSensorForceFactor;
	private float mTouchSensorRadius;
	private float mTouchSensorRadiusSquared;
	private float mTouchSensorPosX;
	private float mTouchSensorPosY;

	// OpenGL texturing
	private int mFlameTexId;
	public  void setFlameTexId(int flameTexId) { mFlameTexId = flameTexId; }
	
		
	// Spine simulators
	private FlameSpineSimulator3D mLeftFlameSpineSimulator3D;
	private FlameSpineSimulator3D mRightFlameSpineSimulator3D;
	
	// Cubic interpolators for the left and right spines
	private HermiteCubicInterpolator2D mLeftCubicInterpolator2D;
	private HermiteCubicInterpolator2D mRightCubicInterpolator2D;
			
	//
	// Constructor
	//
	
	public GeomFlame2D_SimpleSpineSim() 
	{	
		mLeftFlameSpineSimulator3D = new FlameSpineSimulator3D();
		mRightFlameSpineSimulator3D = new FlameSpineSimulator3D();
		mLeftCubicInterpolator2D  = new HermiteCubicInterpolator2D();
		mRightCubicInterpolator2D = new HermiteCubicInterpolator2D();
		
		initFlameState();
	}

	public void finalize() throws Throwable 
	{
		super.finalize();
	}	
	
	// Init Flame State
	
	public void initFlameState() 
	{
		mNumHeightLevels = 20;
		mNumVertices = 2 * mNumHeightLevels;
		
		mPoints = new float[mNumVertices * 2];
		mVelocities = new float[mNumVertices * 2];
		mTexCoords = new float[mNumVertices * 2];
		mForces = new float[mNumVertices * 2];
		// renderFlame's pointer calls take direct buffers in native order only.
		mPointsBuffer = ByteBuffer.allocateDirect(mPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTexCoordsBuffer = ByteBuffer.allocateDirect(mTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		mFlameBottomBorder = 180.0f;
		mFlameTopBorder = mFlameBottomBorder + 240.0f;
        mFlameLeftBorder = 123.0f;
        mFlameRightBorder = 187.0f;
		mStepSize = 1.0f / mNumHeightLevels;
		
		// Set Texture coordinate for flame box corners
		mMinU = 0.3f;
		mMaxU = 0.7f;
		mMinV = 0.0f;
		mMaxV = 1.0f - mStepSize;
		
		mFrameCount = 0;
		
		// Set the buoyancy direction
		mBuoyancyDirX = 0.0f;
		mBuoyancyDirY = 1.0f;
		
		// Set Flame texture Id
		mFlameTexId = 0;
		
		// Setup Cubic Interpolator
		mLeftCubicInterpolator2D.init(4);
		mRightCubicInterpolator2D.init(4);
		
		// Init the flame simulators for left and right spines
		{		
			float spineWidth = mFlameTopBorder - mFlameBottomBorder;
			float spineStartX = 0.5f * (mFlameLeftBorder + mFlameRightBorder); 
			float spineStartY = mFlameBottomBorder;
			float spineStartZ = 0.0f;
			
			// Both spines start at the base, 20 units either side of the centre (155 - 20 = 135
			// and 155 + 20 = 175), with a length of 0.75 * 240 = 180.
			mLeftFlameSpineSimulator3D.init(mNumHeightLevels, spineWidth * 0.75f, 
					spineStartX - 20.0f, spineStartY, spineStartZ);
			mRightFlameSpineSimulator3D.init(mNumHeightLevels, spineWidth * 0.75f, 
					spineStartX + 20.0f, spineStartY, spineStartZ);
		}
		
        // Reset first
        resetFlame();       
    }
    
    // Shutdown Flame State
    
    public void shutdownFlameState()
    {
    	 mLeftFlameSpineSimulator3D.shutdown();
    	 mRightFlameSpineSimulator3D.shutdown();    	 
    }

    // Reset Flame
    
    public void resetFlame() 
    {
        int i;

        // i steps by two vertices, so each pass writes one left/right pair; 2*i is the float index
        // of the left vertex.
        for (i = 0; i < mNumVertices; i += 2) 
        {
            mPoints[2 * i] = mFlameLeftBorder;
            mPoints[2 * i + 1] = mFlameBottomBorder;

            mPoints[2 * i + 2] = mFlameRightBorder;
            mPoints[2 * i + 3] = mFlameBottomBorder;

            mVelocities[2 * i] = 0.0f;
            mVelocities[2 * i + 1] = 0.0f;

            mVelocities[2 * i + 2] = 0.0f;
            mVelocities[2 * i + 3] = 0.0f;

            mTexCoords[2 * i] = mMinU;
            mTexCoords[2 * i + 1] = mMaxV;

            mTexCoords[2 * i + 2] = mMaxU;
            mTexCoords[2 * i + 3] = mMaxV;

            mForces[2 * i] = 0.0f;
            mForces[2 * i + 1] = 0.0f;

            mForces[2 * i + 2] = 0.0f;
            mForces[2 * i + 3] = 0.0f;
        }

        // Both simulators are reset together so the two edges restart in step.
        mLeftFlameSpineSimulator3D.reset();
        mRightFlameSpineSimulator3D.reset();
    }

    public void igniteFlame()
    {
    	
    }
    
    public void pauseFlame()
    {
    	// Pause the flame simulators
        mLeftFlameSpineSimulator3D.pause();
        mRightFlameSpineSimulator3D.pause();
    }
    
    public void proceedFlame()
    {
    	// Proceed with the flame simulation
        mLeftFlameSpineSimulator3D.proceed();
        mRightFlameSpineSimulator3D.proceed();
    }
    
    public void setFlameForces()
    {
        // Apply the buoyancy force to the spine simulations
        mLeftFlameSpineSimulator3D.setBuoyantForceXY(mBuoyancyDirX, mBuoyancyDirY);
        mRightFlameSpineSimulator3D.setBuoyantForceXY(mBuoyancyDirX, mBuoyancyDirY);

        // Apply Touch Sensor
        if ( mTouchSensorActive )
        {
        	// Both spines get the same touch point, radius and force factor.
        	mLeftFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY,
            		mTouchSensorRadius, mTouchSensorForceFactor );
        	mRightFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY,
              		mTouchSensorRadius, mTouchSensorForceFactor );
        }
    }
    
    public void updateFlame()
    {
        float hx, hy, hx2, hy2;
        int numPoints0;
        int numPoints2;
        int baseIndex;
        float pos0[];
        float pos2[];

        ++mFrameCount;

        // Update the flame sumulation
        setFlameForces();
        mLeftFlameSpineSimulator3D.update();
        // The left and right updates are independent; neither reads the other's state.
        mRightFlameSpineSimulator3D.update();

        // Half the flame width
        
        float flameHalfWidth = (mFlameRightBorder - mFlameLeftBorder) * 0.5f;
        
        // Get the left spine points
        numPoints0 = mLeftFlameSpineSimulator3D.getNumSpinePoints();

        // Get the right spine points
        numPoints2 = mRightFlameSpineSimulator3D.getNumSpinePoints();

        // Each spine array holds three floats (x, y, z) per point, and only x and y are read.
        pos0 = mLeftFlameSpineSimulator3D.getSpinePoints();
        pos2 = mRightFlameSpineSimulator3D.getSpinePoints();

        // Set the first point data
        {
            baseIndex = 0;
            hx = pos0[3 * baseIndex];
            hy = pos0[3 * baseIndex + 1];
            hx2 = pos2[3 * baseIndex];
            hy2 = pos2[3 * baseIndex + 1];

            // Level 0 takes the first point of each spine directly, so the flame base follows the
            // simulators.
            mPoints[baseIndex * 4] = hx;
            mPoints[baseIndex * 4 + 1] = hy;
            mPoints[baseIndex * 4 + 2] = hx2;
            mPoints[baseIndex * 4 + 3] = hy2;

            mTexCoords[baseIndex * 4] = mMinU;
            mTexCoords[baseIndex * 4 + 1] = mMaxV;
            mTexCoords[baseIndex * 4 + 2] = mMaxU;
            mTexCoords[baseIndex * 4 + 3] = mMaxV;
        }

        // Setup the cubic interpolators
        mLeftCubicInterpolator2D.updateControlPointsFromSpine3D(pos0, 
        		numPoints0, 
        		mBuoyancyDirX, mBuoyancyDirY); 
        // The two spine counts may differ, so each interpolator gets its own count.
        mRightCubicInterpolator2D.updateControlPointsFromSpine3D(pos2, 
        		numPoints2, 
        		mBuoyancyDirX, mBuoyancyDirY);
        
        // Interpolate the middle points
        {
        	float pos[] = new float[2];
        	float tk;
        	
        	tk = mStepSize;
        	
            // Level i is evaluated at parameter i * mStepSize, from 0.05 up to 0.95 for 20 levels.
            for (int i = 1; i < mNumHeightLevels; i++) 
            {
                baseIndex = i ;

		        mLeftCubicInterpolator2D.evaluate(tk, pos);
		        // Set the left border of the flame
		        mPoints[baseIndex * 4 ] = pos[0];
		        mPoints[baseIndex * 4 + 1] = pos[1];

		        mRightCubicInterpolator2D.evaluate(tk, pos);
		        // Set the right border of the flame
		        mPoints[baseIndex * 4 + 2] = pos[0];
		        mPoints[baseIndex * 4 + 3] = pos[1];
			               
		        // Texture coordinates step up from the previous level
		            
                int prevLevelIndex = (i - 1) * 2;

                // Each level inherits U from the level below and V drops by one step, reaching 0.0
                // at level 19.
                mTexCoords[baseIndex * 4 + 2] = mTexCoords[baseIndex * 4 - 2];
                mTexCoords[baseIndex * 4 + 3] = mTexCoords[baseIndex * 4 - 1] - mStepSize;
                mTexCoords[baseIndex * 4 ] = mTexCoords[baseIndex * 4 - 4];
                mTexCoords[baseIndex * 4 + 1] = mTexCoords[baseIndex * 4 - 3] - mStepSize;

	            tk += mStepSize;
            }
        }
    }
        
    public void renderFlame(GL10 gl) 
    {	
	    // Texturing is on while drawing, so the flame texture shows; it is switched off afterwards.
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, mFlameTexId);
	    
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
	    mPointsBuffer.put(mPoints).position(0);
	    mTexCoordsBuffer.put(mTexCoords).position(0);
	    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mPointsBuffer);    
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsBuffer);
	    
	    // Alternating left/right vertices form one quad per pair of adjacent levels.
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mNumVertices);
	    
	    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    
	    gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    //
    // Touch Sensor Handling
    //
    
    public void handleTouchSensorOnBegin( float touchPointX, float touchPointY )
    {
    	// Flag the sensor as active
    	mTouchSensorActive = true;
    	
    	// The flame response is totally driver by the sensor force factor and radius
    	mTouchSensorForceFactor = 80.0f;
    	// The radius and force are much larger than in the double spine flame, which uses 60 and
    	// 2.5.
    	mTouchSensorRadius = 120;
    	
    	mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
    	mTouchSensorPosX = touchPointX;
    	// Screen y is flipped and scaled: y = 0 maps to 420 (the flame top) and y = 480 maps to 0.
    	mTouchSensorPosY = 420.0f - 0.875f * touchPointY;
    }

    public void handleTouchSensorOnMove( float touchPointX, float touchPointY )
    {
    	// Save the touch position
    	mTouchSensorPosX = touchPointX;
    	mTouchSensorPosY = 420.0f - 0.875f * touchPointY;
    }
    
	public void handleTouchSensorOnEnd( )
	{
		mTouchSensorActive = false;
	}
}
