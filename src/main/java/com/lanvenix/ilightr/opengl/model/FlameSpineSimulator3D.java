package com.lanvenix.ilightr.opengl.model;

/**
 * Mass-spring chain of points stored as packed xyz floats (point i at indices 3i..3i+2), stepped
 * with a fixed 0.015 timestep per update() call.
 */
public final class FlameSpineSimulator3D implements IFlameSpineSimulator
{
	private int mNumSpinePoints;
	private int mNumSpineSprings;
	private float[] mSpineSprings;         //< Distances of the springs and their rest distance.
	private float mSpringStiffness;        //< Stiffness of the springs.
	private float mSpringDistance;         //< Distance of each spring in the flame spine.
	private float mSpineHeight;            //< Total height of the spine.
	private float[] mSpinePoints;          //< The points of the flame spine.
	private float[] mLastSpinePoints;      //< The last used points of the flame spine.
	private float[] mTmpSpinePoints;       //< Used as a temporary structure by the Verlet integration.
	private float[] mPointMasses;          //< The masses of the particles in the spine.
	private float[] mSpineVelocities;      //< The linear velocities of the particles in the spine.
	private float[] mSpineForces;          //< The forces acting on the particles of the spine.
	
	private float mSpineOriginX;           //< X coordinate of the world space origin of the spine.
	private float mSpineOriginY;           //< Y coordinate of the world space origin of the spine.
	private float mSpineOriginZ;           //< Z coordinate of the world space origin of the spine.
	
	private float mBuoyancyFactor;         //< Factor to amplify the weight of the flame spine against the gravitational or air stream force.
	private float mBuoyancyDirX;           //< X component of the normalized buoyancy direction vector.
	private float mBuoyancyDirY;           //< Y component of the normalized buoyancy direction vector.
	private float mBuoyancyDirZ;           //< Z component of the normalized buoyancy direction vector.
	
	private float mEmissionStreamDirX;     //< X component of the emission stream vector pointing in the direction of the force of an emission stream of air.
	private float mEmissionStreamDirY;     //< Y component of the emission stream vector pointing in the direction of the force of an emission stream of air.
	private float mEmissionStreamDirZ;     //< Z component of the emission stream vector pointing in the direction of the force of an emission stream of air.
	
	
	@Override
    public void init(int numSpinePoints, float spineHeight, float origX, float origY, float origZ)
    {
		// Needs at least 2 points: with 1 point the spring count is 0, so the spacing divides by
		// zero and reset indexes mass -1.
		mNumSpinePoints = numSpinePoints;
    	mSpineHeight = spineHeight;
    	
    	mSpinePoints = new float[mNumSpinePoints * 3];
    	mLastSpinePoints = new float[mNumSpinePoints * 3];
    	mTmpSpinePoints = new float[mNumSpinePoints * 3];
    	
    	mPointMasses = new float[mNumSpinePoints];
    	mSpineVelocities = new float[mNumSpinePoints * 3];
    	mSpineForces = new float[mNumSpinePoints * 3];
    	
    	mNumSpineSprings = mNumSpinePoints - 1;
    	mSpineSprings = new float[mNumSpineSprings];
    	mSpringStiffness = 500.0f;
    	// Rest length of neighbour springs, e.g. height 10 with 6 points gives 5 springs of length
    	// 2.
    	mSpringDistance = mSpineHeight / mNumSpineSprings;
    	
    	mSpineOriginX = origX;
    	mSpineOriginY = origY;
    	mSpineOriginZ = origZ;
    	
    	mBuoyancyDirX = 0.0f;
    	mBuoyancyDirY = 1.0f;
    	mBuoyancyDirZ = 0.0f;
    	mBuoyancyFactor = 100.0f;
    	
    	mEmissionStreamDirX = 0.0f;
    	mEmissionStreamDirY = 1.0f;
    	mEmissionStreamDirZ = 0.0f;
    	
    	reset();
    }

	@Override
	public void shutdown()
	{
		
	}
	
	@Override
	public void reset()
	{
		int level = 0;
    	for (int i = 0; i < mNumSpinePoints * 3; i += 3, level++)
    	{
    		mSpinePoints[i] = mSpineOriginX;
    		mSpinePoints[i + 1] = mSpineOriginY + level * mSpringDistance;
    		mSpinePoints[i + 2] = mSpineOriginZ;
    		
    		mLastSpinePoints[i] = mSpinePoints[i];
    		mLastSpinePoints[i + 1] = mSpinePoints[i + 1];
    		mLastSpinePoints[i + 2] = mSpinePoints[i + 2];
    		
    		mTmpSpinePoints[i] = mSpinePoints[i];
    		mTmpSpinePoints[i + 1] = mSpinePoints[i + 1];
    		mTmpSpinePoints[i + 2] = mSpinePoints[i + 2];
    		
    		mSpineVelocities[i] = 0.0f;
    		mSpineVelocities[i + 1] = 0.0f;
    		mSpineVelocities[i + 2] = 0.0f;
    		
    		mSpineForces[i] = 0.0f;
    		mSpineForces[i + 1] = 0.0f;
    		mSpineForces[i + 2] = 0.0f;
    	}
    	
    	// Mass formula gives 1.15 * ... e.g. 5 points: 1.75, 1.6, 1.45, 1.3, then the last one is
    	// replaced below.
    	for (int i = 0; i < mNumSpinePoints; ++i)
    	{
    		// Masses decrease towards the end
    		mPointMasses[i] = 1.0f + 0.15f * (mNumSpinePoints - i);
    	}
    	
    	// Set the mass of the last particle high, so it acts as an attract point.
    	mPointMasses[mNumSpinePoints - 1] = 2.0f * mPointMasses[0];
    	
    	for (int i = 0; i < mNumSpineSprings; ++i)
    	{
    		mSpineSprings[i] = mSpringDistance;
    	}
	}
	
	@Override
	public void pause()
	{
		// Not used; the spine is simulated with a fixed timestep.
	}
	
	@Override
	public void proceed()
	{
		// Not used; the spine is simulated with a fixed timestep.
	}
	
	@Override
	public void update()
	{
    	// Fixed step regardless of frame time, so simulation speed depends on how often update()
    	// is called.
    	float simTimeStep = 0.015f;
    	float simTimeStepSqr = simTimeStep * simTimeStep;
    	
    	// Simple Euler integration for all points but the first.
    	for (int i = 1; i < mNumSpinePoints; ++i)
    	{
    		// Forces added by setRadialForceXY and setBuoyantForceXY since the last update are
    		// applied here and then cleared, so those must be called before each update.
    		int floatIndex = i * 3;
    		
    		// Acceleration a = F/m
    		float accelX = mSpineForces[floatIndex] / mPointMasses[i];
    		float accelY = mSpineForces[floatIndex + 1] / mPointMasses[i];
    		float accelZ = mSpineForces[floatIndex + 2] / mPointMasses[i];
    		        		
    		// Velocity-free step: acceleration times the timestep moves the position directly;
    		// mSpineVelocities is not involved.
    		mSpinePoints[floatIndex] += simTimeStep * accelX;
    		mSpinePoints[floatIndex + 1] += simTimeStep * accelY;
    		mSpinePoints[floatIndex + 2] += simTimeStep * accelZ;
    		
    		// Clear forces
            mSpineForces[floatIndex] = 0.0f;
            mSpineForces[floatIndex+1] = 0.0f;
            mSpineForces[floatIndex+2] = 0.0f;
    	}
    	
    	float springDamping = 200.0f;
    	// Keeps 1 - 1/200 = 0.995 of the previous displacement each relaxation step as damping.
    	float one_over_damping_plus_one = 1.0f - (1.0f / springDamping);
    	    	    	
    	// Relaxation iterations (verlet integration).
    	for (int i = 0; i < 10; ++i)
    	{    	
    		// Iterate single points.
    		for (int si = 1; si < mNumSpinePoints - 1; ++si)
    		{
    			int ii = si * 3;

    			float pntMinusOneX = mSpinePoints[ii - 3];
    			float pntMinusOneY = mSpinePoints[ii - 2];
    			float pntMinusOneZ = mSpinePoints[ii - 1];

    			float currPntX = mSpinePoints[ii];
    			float currPntY = mSpinePoints[ii + 1];
    			float currPntZ = mSpinePoints[ii + 2];

    			float pntPlusOneX = mSpinePoints[ii + 3];
    			float pntPlusOneY = mSpinePoints[ii + 4];
    			float pntPlusOneZ = mSpinePoints[ii + 5];

    			// Vectors pointing from current point to other point.
    			float c2aX = pntMinusOneX - currPntX;
    			float c2aY = pntMinusOneY - currPntY;
    			float c2aZ = pntMinusOneZ - currPntZ;
    			
    			float c2bX = pntPlusOneX - currPntX;
    			float c2bY = pntPlusOneY - currPntY;
    			float c2bZ = pntPlusOneZ - currPntZ;

    			float len_c2a = (float) Math.sqrt(c2aX * c2aX + c2aY * c2aY + c2aZ * c2aZ);
    			float len_c2b = (float) Math.sqrt(c2bX * c2bX + c2bY * c2bY + c2bZ * c2bZ);

    			// Signed stretch ratio: positive when the spring is longer than rest, pulling
    			// toward the neighbour. Zero length (coincident points) divides by zero and
    			// produces NaN.
    			float norm_len_c2a = (len_c2a - mSpringDistance) / len_c2a;
    			float norm_len_c2b = (len_c2b - mSpringDistance) / len_c2b;

    			float cntPntX = mSpringStiffness * norm_len_c2a * c2aX + mSpringStiffness * norm_len_c2b * c2bX;
    			float cntPntY = mSpringStiffness * norm_len_c2a * c2aY + mSpringStiffness * norm_len_c2b * c2bY;
    			float cntPntZ = mSpringStiffness * norm_len_c2a * c2aZ + mSpringStiffness * norm_len_c2b * c2bZ;

    			// Use Verlet integration to calculate new point positions.
    			mTmpSpinePoints[ii] = mSpinePoints[ii] + (simTimeStepSqr * cntPntX)/mPointMasses[si]
    				+ ( (mSpinePoints[ii] - mLastSpinePoints[ii]) * one_over_damping_plus_one );

    			mTmpSpinePoints[ii + 1] = mSpinePoints[ii + 1] + (simTimeStepSqr * cntPntY)/mPointMasses[si]
    				+ ( (mSpinePoints[ii + 1] - mLastSpinePoints[ii + 1]) * one_over_damping_plus_one );

    			mTmpSpinePoints[ii + 2] = mSpinePoints[ii + 2] + (simTimeStepSqr * cntPntZ)/mPointMasses[si]
    				+ ( (mSpinePoints[ii + 2] - mLastSpinePoints[ii + 2]) * one_over_damping_plus_one );
    		}

    		// Update spine points.
    		for (int ii = 3; ii < mNumSpinePoints * 3; ii += 3)
    		{
    			// The previous positions are overwritten with the current ones before the new ones
    			// are copied in, so Verlet velocity comes from this relaxation pass, not the
    			// previous frame.
    			mLastSpinePoints[ii] = mSpinePoints[ii];
    			mLastSpinePoints[ii + 1] = mSpinePoints[ii + 1];
    			mLastSpinePoints[ii + 2] = mSpinePoints[ii + 2];
    		}

    		for (int ii = 3; ii < mNumSpinePoints * 3; ii += 3)
    		{
    			mSpinePoints[ii] = mTmpSpinePoints[ii];
    			mSpinePoints[ii + 1] = mTmpSpinePoints[ii + 1];
    			mSpinePoints[ii + 2] = mTmpSpinePoints[ii + 2];
    		}

    		// Iterate points 2.
    		for (int si = 2; si < mNumSpinePoints - 2; ++si)
    		{
    			int ii = si * 3;

    			float pntMinusTwoX = mSpinePoints[ii - 6];
    			float pntMinusTwoY = mSpinePoints[ii - 5];
    			float pntMinusTwoZ = mSpinePoints[ii - 4];

    			float currPntX = mSpinePoints[ii];
    			float currPntY = mSpinePoints[ii + 1];
    			float currPntZ = mSpinePoints[ii + 2];

    			float pntPlusTwoX = mSpinePoints[ii + 6];
    			float pntPlusTwoY = mSpinePoints[ii + 7];
    			float pntPlusTwoZ = mSpinePoints[ii + 8];

    			// Vectors pointing from current point to other point.
    			float c2aX = pntMinusTwoX - currPntX;
    			float c2aY = pntMinusTwoY - currPntY;
    			float c2aZ = pntMinusTwoZ - currPntZ;
    			
    			float c2bX = pntPlusTwoX - currPntX;
    			float c2bY = pntPlusTwoY - currPntY;
    			float c2bZ = pntPlusTwoZ - currPntZ;

    			float len_c2a = (float) Math.sqrt(c2aX * c2aX + c2aY * c2aY + c2aZ * c2aZ);
    			float len_c2b = (float) Math.sqrt(c2bX * c2bX + c2bY * c2bY + c2bZ * c2bZ);

    			float norm_len_c2a = (len_c2a - mSpringDistance * 2.0f) / len_c2a;
    			float norm_len_c2b = (len_c2b - mSpringDistance * 2.0f) / len_c2b;

    			float cntPntX = mSpringStiffness * norm_len_c2a * c2aX + mSpringStiffness * norm_len_c2b * c2bX;
    			float cntPntY = mSpringStiffness * norm_len_c2a * c2aY + mSpringStiffness * norm_len_c2b * c2bY;
    			float cntPntZ = mSpringStiffness * norm_len_c2a * c2aZ + mSpringStiffness * norm_len_c2b * c2bZ;

    			// Use Verlet integration to calculate new point positions.
    			mTmpSpinePoints[ii] = mSpinePoints[ii] + (simTimeStepSqr * cntPntX)/mPointMasses[si]
    				+ ( (mSpinePoints[ii] - mLastSpinePoints[ii]) * one_over_damping_plus_one );

    			mTmpSpinePoints[ii + 1] = mSpinePoints[ii + 1] + (simTimeStepSqr * cntPntY)/mPointMasses[si]
    				+ ( (mSpinePoints[ii + 1] - mLastSpinePoints[ii + 1]) * one_over_damping_plus_one );

    			mTmpSpinePoints[ii + 2] = mSpinePoints[ii + 2] + (simTimeStepSqr * cntPntZ)/mPointMasses[si]
    				+ ( (mSpinePoints[ii + 2] - mLastSpinePoints[ii + 2]) * one_over_damping_plus_one );
    		}

    		// Update spine points.
    		for (int ii = 3; ii < mNumSpinePoints * 3; ii += 3)
    		{
    			mLastSpinePoints[ii] = mSpinePoints[ii];
    			mLastSpinePoints[ii + 1] = mSpinePoints[ii + 1];
    			mLastSpinePoints[ii + 2] = mSpinePoints[ii + 2];
    		}

    		for (int ii = 3; ii < mNumSpinePoints * 3; ii += 3)
    		{
    			mSpinePoints[ii] = mTmpSpinePoints[ii];
    			mSpinePoints[ii + 1] = mTmpSpinePoints[ii + 1];
    			mSpinePoints[ii + 2] = mTmpSpinePoints[ii + 2];
    		}
    	}
	}
	
	public int getNumSpinePoints()
	{
		return mNumSpinePoints;
	}

	/**
	 * Returns the internal array itself; callers see live positions and any writes change the
	 * simulation.
	 */
	public float[] getSpinePoints()
	{
		return mSpinePoints;
	}

	/**
	 * Pushes points away from (pX, pY) within radius, fading linearly to zero at the edge; only x
	 * and y are affected and point 0 is skipped.
	 */
	public void setRadialForceXY(float pX, float pY, float radius, float forceFactor)
	{
		float radiusSqr = radius * radius;
				
		for (int i = 3; i < mNumSpinePoints*3; i += 3)
		{
			float spinePosX = mSpinePoints[i];
			float spinePosY = mSpinePoints[i + 1];
			float relVecX = spinePosX - pX;
			float relVecY = spinePosY - pY;
			float spinePointDistSqr = relVecX * relVecX + relVecY * relVecY;
			if (spinePointDistSqr < radiusSqr)
			{
				// The 0.1 offset avoids dividing by zero when a point sits exactly on (pX, pY),
				// and caps the force near the centre.
				float spinePointDist = (float) Math.sqrt(spinePointDistSqr) + 0.1f;
				
				// Magnitude is (radius - d) / radius along the unit offset, e.g. radius 2, d 1
				// gives 0.5 before forceFactor.
				float radialForceX = ((radius - spinePointDist) * relVecX) / (radius * spinePointDist);
				float radialForceY = ((radius - spinePointDist) * relVecY) / (radius * spinePointDist);
				
				mSpineForces[i] += radialForceX * forceFactor;
				mSpineForces[i + 1] += radialForceY * forceFactor;
				// Z axis not used
			}
		}
	}
	
	/**
	 * The dirX and dirY parameters are ignored; the force uses the stored emission and buoyancy
	 * directions set in init.
	 */
	public void setBuoyantForceXY(float dirX, float dirY)
	{
		// Always apply a force from the emission stream
		float heightFac = 1.0f / mNumSpinePoints;
		float currHeight = 0.0f;
		
		int curGridPntIdx = 0;
		
		for (int i = 3; i < mNumSpinePoints*3; i += 3)
		{
			// Interpolate between the buoyancy direction and the emission stream direction
			float blendFactor = currHeight;
			blendFactor *= blendFactor;
			float blendedDirX = mEmissionStreamDirX * (1.0f - blendFactor) + mBuoyancyDirX * blendFactor;
			float blendedDirY = mEmissionStreamDirY * (1.0f - blendFactor) + mBuoyancyDirY * blendFactor;
			// Weight falls with the point index, e.g. 5 points give 1.0, 0.8, 0.6, 0.4 for points
			// 1 to 4, since curGridPntIdx starts at 0 for point 1.
			float f = (float)(mNumSpinePoints - curGridPntIdx) / mNumSpinePoints;
			mSpineForces[i] += mBuoyancyFactor * blendedDirX * f;
			mSpineForces[i + 1] += mBuoyancyFactor * blendedDirY * f;
			
			// Z axis not used
			currHeight += heightFac;
			++curGridPntIdx;
		}
	}
}
