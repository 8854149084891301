package com.lanvenix.ilightr.opengl.model;

import java.util.Arrays;

/**
 * Simulates the area of a flame between a left and a right spine. Both spines root at the base on
 * either side of the origin and meet at the tip, spineHeight above it. Points are stored as packed
 * xyz floats (point i at indices 3i..3i+2) and stepped with a fixed 0.015 timestep per update()
 * call: forces move the points (Verlet), then the links along each spine and across the flame are
 * relaxed back toward their rest lengths, so the flame keeps its shape while it is pushed.
 */
public final class AreaFlameSpineSimulator3D implements IFlameSpineSimulator
{
	private int mNumSpinePoints;
	private float mSpineHeight;            //< Total height of the spines at rest.
	private float mBaseHalfWidth;          //< Half the width of the flame at its base.
	private float[] mLeftSpinePoints;      //< The points of the left spine.
	private float[] mRightSpinePoints;     //< The points of the right spine.
	private float[] mLastLeftSpinePoints;  //< The previous points of the left spine (Verlet).
	private float[] mLastRightSpinePoints; //< The previous points of the right spine (Verlet).
	private float[] mLeftSpineForces;      //< The forces acting on the left spine's points.
	private float[] mRightSpineForces;     //< The forces acting on the right spine's points.
	private float[] mPointMasses;          //< The masses of the points, the same on both spines.
	private float[] mLinkLengths;          //< Rest distance from point i - 1 to point i on a spine.
	private float[] mCrossLengths;         //< Rest distance from the left to the right point i.
	
	private float mSpineOriginX;           //< X coordinate of the world space origin of the spines.
	private float mSpineOriginY;           //< Y coordinate of the world space origin of the spines.
	private float mSpineOriginZ;           //< Z coordinate of the world space origin of the spines.
	
	private float mBuoyancyFactor;         //< Force of the buoyancy on each point.
	private float mRadialForceFactor;      //< Scales the radial force of a touch.
	private float mRadialVelocityFactor;   //< Scales the push of a touch's velocity.
	private float mVelocityDamping;        //< Share of its velocity a point keeps each step.
	
	@Override
	public void init(int numSpinePoints, float spineHeight, float origX, float origY, float origZ)
	{
		// Needs at least 2 points: the root and the tip.
		mNumSpinePoints = numSpinePoints;
		mSpineHeight = spineHeight;
		// The base is 0.4 of the height wide: a spine height of 10 gives a base half width of 2.
		mBaseHalfWidth = spineHeight * 0.2f;
		
		mLeftSpinePoints = new float[mNumSpinePoints * 3];
		mRightSpinePoints = new float[mNumSpinePoints * 3];
		mLastLeftSpinePoints = new float[mNumSpinePoints * 3];
		mLastRightSpinePoints = new float[mNumSpinePoints * 3];
		mLeftSpineForces = new float[mNumSpinePoints * 3];
		mRightSpineForces = new float[mNumSpinePoints * 3];
		mPointMasses = new float[mNumSpinePoints];
		mLinkLengths = new float[mNumSpinePoints];
		mCrossLengths = new float[mNumSpinePoints];
		
		mSpineOriginX = origX;
		mSpineOriginY = origY;
		mSpineOriginZ = origZ;
		
		mBuoyancyFactor = 4000.0f;
		mRadialForceFactor = 2000.0f;
		mRadialVelocityFactor = 20.0f;
		mVelocityDamping = 0.95f;
		
		reset();
	}
	
	@Override
	public void shutdown()
	{
		
	}
	
	/**
	 * Puts both spines back at rest: a flame a little wider than its base low down, narrowing to
	 * the tip, with no motion and no forces.
	 */
	@Override
	public void reset()
	{
		for (int i = 0; i < mNumSpinePoints; ++i)
		{
			// s runs from 0 at the root to 1 at the tip. With one point this is 0 / 0 and every
			// coordinate is NaN.
			float s = (float) i / (mNumSpinePoints - 1);
			// (1 - s)(1 + 2s) is 1 at the root, peaks at 1.125 at s = 0.25 and is 0 at the tip, so
			// both spines start and end at the same tip point.
			float halfWidth = mBaseHalfWidth * (1.0f - s) * (1.0f + 2.0f * s);
			int ii = i * 3;
			
			mLeftSpinePoints[ii] = mSpineOriginX - halfWidth;
			mRightSpinePoints[ii] = mSpineOriginX + halfWidth;
			mLeftSpinePoints[ii + 1] = mRightSpinePoints[ii + 1] = mSpineOriginY + s * mSpineHeight;
			mLeftSpinePoints[ii + 2] = mRightSpinePoints[ii + 2] = mSpineOriginZ;
			
			// The cross rest length at the tip is 0, so the cross links stop before the tip and
			// the tip is merged in update instead.
			mCrossLengths[i] = 2.0f * halfWidth;
			// Masses decrease towards the tip
			mPointMasses[i] = 1.0f + 0.15f * (mNumSpinePoints - i);
		}
		
		// Only the left spine is measured. The right spine mirrors it, so its links have the same
		// lengths. mLinkLengths[0] stays unused.
		for (int i = 1; i < mNumSpinePoints; ++i)
		{
			mLinkLengths[i] = distance(mLeftSpinePoints, i - 1, mLeftSpinePoints, i);
		}
		
		// Last positions equal to the current ones give every point zero velocity in the first
		// Verlet step.
		System.arraycopy(mLeftSpinePoints, 0, mLastLeftSpinePoints, 0, mNumSpinePoints * 3);
		System.arraycopy(mRightSpinePoints, 0, mLastRightSpinePoints, 0, mNumSpinePoints * 3);
		Arrays.fill(mLeftSpineForces, 0.0f);
		Arrays.fill(mRightSpineForces, 0.0f);
	}
	
	@Override
	public void pause()
	{
		// Not used; the spines are simulated with a fixed timestep.
	}
	
	@Override
	public void proceed()
	{
		// Not used; the spines are simulated with a fixed timestep.
	}
	
	/**
	 * Pushes every point but the roots along (x, y, z) scaled by the buoyancy factor, so the
	 * flame stretches out along that direction.
	 */
	public void applyBuoyancyXYZ(float x, float y, float z)
	{
		// Starts at 3 to skip the root, which must stay on the wick.
		for (int i = 3; i < mNumSpinePoints * 3; i += 3)
		{
			addForce(mLeftSpineForces, i, x * mBuoyancyFactor, y * mBuoyancyFactor, z * mBuoyancyFactor);
			addForce(mRightSpineForces, i, x * mBuoyancyFactor, y * mBuoyancyFactor, z * mBuoyancyFactor);
		}
	}
	
	/**
	 * Pushes the points with the force (x, y, z), more the higher they are: the base is held by
	 * the wick and the tip moves freely. Forces add up until the next update.
	 */
	public void applyWindForceXYZ(float x, float y, float z)
	{
		// With 5 points the factors are 0.25, 0.5, 0.75 and 1. The root, at factor 0, is skipped.
		for (int i = 1; i < mNumSpinePoints; ++i)
		{
			float heightFactor = (float) i / (mNumSpinePoints - 1);
			addForce(mLeftSpineForces, i * 3, x * heightFactor, y * heightFactor, z * heightFactor);
			addForce(mRightSpineForces, i * 3, x * heightFactor, y * heightFactor, z * heightFactor);
		}
	}
	
	/**
	 * Pushes the points within radius of (posX, posY) away from it, fading linearly to zero at the
	 * edge, and along the touch's velocity (velX, velY); only x and y are affected.
	 */
	public void setRadialForceXY(float posX, float posY, float velX, float velY, float radius, float forceFactor)
	{
		setRadialForceXY(mLeftSpinePoints, mLeftSpineForces, posX, posY, velX, velY, radius, forceFactor);
		setRadialForceXY(mRightSpinePoints, mRightSpineForces, posX, posY, velX, velY, radius, forceFactor);
	}
	
	private void setRadialForceXY(float[] points, float[] forces, float posX, float posY, float velX, float velY, float radius, float forceFactor)
	{
		for (int i = 3; i < mNumSpinePoints * 3; i += 3)
		{
			float relVecX = points[i] - posX;
			float relVecY = points[i + 1] - posY;
			// The 0.1 offset avoids dividing by zero when a point sits exactly on the touch.
			float dist = (float) Math.sqrt(relVecX * relVecX + relVecY * relVecY) + 0.1f;
			// Because dist carries the 0.1 offset, points reach the touch only within radius - 0.1
			// of it.
			if (dist < radius)
			{
				// For example, radius 1, dist 0.5 and forceFactor 1 give a falloff of 0.5. At the
				// edge it is 0.
				float falloff = (radius - dist) / radius * forceFactor;
				addForce(forces, i,
						mRadialForceFactor * falloff * relVecX / dist + mRadialVelocityFactor * falloff * velX,
						mRadialForceFactor * falloff * relVecY / dist + mRadialVelocityFactor * falloff * velY,
						0.0f);
			}
		}
	}
	
	@Override
	public void update()
	{
		// Fixed step regardless of frame time, like FlameSpineSimulator3D.
		float simTimeStep = 0.015f;
		// 0.015² = 0.000225. A force of 4000 on a point of mass 1 moves it 0.9 in one step.
		float simTimeStepSqr = simTimeStep * simTimeStep;
		
		integrate(mLeftSpinePoints, mLastLeftSpinePoints, mLeftSpineForces, simTimeStepSqr);
		integrate(mRightSpinePoints, mLastRightSpinePoints, mRightSpineForces, simTimeStepSqr);
		
		// Relaxation iterations: links along each spine, then across the flame, then the shared tip.
		int tip = (mNumSpinePoints - 1) * 3;
		// Each pass moves the points closer to all rest lengths at once. Fewer passes leave the
		// flame stretchier under force.
		for (int iteration = 0; iteration < 10; ++iteration)
		{
			for (int i = 1; i < mNumSpinePoints; ++i)
			{
				// The roots do not move, so the first link only moves point 1.
				float share = (i == 1) ? 1.0f : 0.5f;
				relax(mLeftSpinePoints, i - 1, mLeftSpinePoints, i, mLinkLengths[i], 1.0f - share, share);
				relax(mRightSpinePoints, i - 1, mRightSpinePoints, i, mLinkLengths[i], 1.0f - share, share);
			}
			// Skips the root, which never moves, and the tip, whose rest length is 0 and which is
			// averaged below.
			for (int i = 1; i < mNumSpinePoints - 1; ++i)
			{
				relax(mLeftSpinePoints, i, mRightSpinePoints, i, mCrossLengths[i], 0.5f, 0.5f);
			}
			// Averaging the tips last in each pass keeps the two spines joined at one point,
			// whatever the other links pulled.
			for (int c = 0; c < 3; ++c)
			{
				float tipPos = 0.5f * (mLeftSpinePoints[tip + c] + mRightSpinePoints[tip + c]);
				mLeftSpinePoints[tip + c] = tipPos;
				mRightSpinePoints[tip + c] = tipPos;
			}
		}
	}
	
	/**
	 * Moves every point but the root by its velocity and its force over the step, then clears the
	 * forces.
	 */
	private void integrate(float[] points, float[] lastPoints, float[] forces, float simTimeStepSqr)
	{
		// Steps per float, not per point. Starting at 3 skips the root's x, y and z, and i / 3 is
		// the point index for the mass.
		for (int i = 3; i < mNumSpinePoints * 3; ++i)
		{
			float pos = points[i];
			// Verlet: the new position is pos + (pos - last) * damping + F / m * dt². With damping
			// 0.95, a point keeps 95% of its per-step motion.
			points[i] += (pos - lastPoints[i]) * mVelocityDamping + forces[i] / mPointMasses[i / 3] * simTimeStepSqr;
			lastPoints[i] = pos;
			// Forces are cleared here, so callers must apply wind, buoyancy and touch again before
			// every update.
			forces[i] = 0.0f;
		}
	}
	
	/**
	 * Moves points a of pointsA and b of pointsB along the line between them until they are
	 * restLength apart, shareA and shareB of the correction each.
	 */
	private static void relax(float[] pointsA, int a, float[] pointsB, int b, float restLength, float shareA, float shareB)
	{
		float dist = distance(pointsA, a, pointsB, b);
		// Coincident points have no direction to be pushed apart in.
		if (dist < 1e-6f)
		{
			return;
		}
		// stretch is positive when the link is too long, so A moves toward B and B toward A. For
		// example, dist 2 and rest 1 give 0.5, and shares of 0.5 each close the gap fully.
		float stretch = (dist - restLength) / dist;
		for (int c = 0; c < 3; ++c)
		{
			float delta = (pointsB[b * 3 + c] - pointsA[a * 3 + c]) * stretch;
			pointsA[a * 3 + c] += delta * shareA;
			pointsB[b * 3 + c] -= delta * shareB;
		}
	}
	
	private static float distance(float[] pointsA, int a, float[] pointsB, int b)
	{
		float dx = pointsB[b * 3] - pointsA[a * 3];
		float dy = pointsB[b * 3 + 1] - pointsA[a * 3 + 1];
		float dz = pointsB[b * 3 + 2] - pointsA[a * 3 + 2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	private static void addForce(float[] forces, int i, float x, float y, float z)
	{
		forces[i] += x;
		forces[i + 1] += y;
		forces[i + 2] += z;
	}
	
	public int getNumSpinePoints()
	{
		return mNumSpinePoints;
	}
	
	/**
	 * Returns the internal array itself; callers see live positions.
	 */
	public float[] getLeftSpinePoints()
	{
		return mLeftSpinePoints;
	}
	
	/**
	 * Returns the internal array itself; callers see live positions.
	 */
	public float[] getRightSpinePoints()
	{
		return mRightSpinePoints;
	}
}
