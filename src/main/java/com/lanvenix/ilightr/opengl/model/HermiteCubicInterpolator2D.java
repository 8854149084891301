package com.lanvenix.ilightr.opengl.model;

/**
 * Fits one cubic Hermite curve in the XY plane to a spine. mControlPoints holds the start (0,1),
 * start tangent (2,3), end tangent (4,5) and end (6,7).
 */
public final class HermiteCubicInterpolator2D implements ICubicInterpolator
{
	@Override
	public void init(int numControlPoints) {
		mNumControlPoints = numControlPoints;
		// Two floats per control point. updateControlPointsFromSpine3D writes indices 0 to 7, so
		// numControlPoints must be at least 4.
		mControlPoints = new float[mNumControlPoints * 2];
	}
	
	
	@Override
	public void updateControlPointsFromSpine3D(float[] spinePoints3D, int numSpinePoints, float spineDirX, float spineDirY) {
		// Spine points are packed x,y,z triples and z is ignored. For 5 points the middle index is
		// 2; for 4 it is 1.
		int midSpinePointIndex = ((numSpinePoints - 1) >> 1);
		
		// hermite points
		mControlPoints[0] = spinePoints3D[0];				mControlPoints[1] = spinePoints3D[1];
		mControlPoints[6] = spinePoints3D[(numSpinePoints - 1) * 3 + 0];	mControlPoints[7] = spinePoints3D[(numSpinePoints - 1) * 3 + 1];
		
		// spline vector
		float maxDistVecX = mControlPoints[6] - mControlPoints[0];
		float maxDistVecY = mControlPoints[7] - mControlPoints[1];
		
		// spline dist
		float maxSplineDist = (float) Math.sqrt(maxDistVecX * maxDistVecX + maxDistVecY * maxDistVecY);
		
		// spline deflection
		// (max spline dist times a constant factor of pi / 6)
		float controlPointDist = (float) Math.PI * maxSplineDist / 6.0f;
		
		// 0 to center segment
		float dir1X = spinePoints3D[midSpinePointIndex * 3 + 0] - spinePoints3D[0];
		float dir1Y = spinePoints3D[midSpinePointIndex * 3 + 1] - spinePoints3D[1];
		// The middle point must differ from the start, or this length is zero and the tangent
		// becomes NaN. With 2 spine points the middle index is 0, the start itself.
		float lenDir1 = (float) Math.sqrt( dir1X * dir1X + dir1Y * dir1Y );
		dir1X /= lenDir1;
		dir1Y /= lenDir1;
		
		// Tangent length is pi/6 of the start-to-end distance: a distance of 6 gives about 3.14.
		mControlPoints[2] = dir1X * controlPointDist;
		mControlPoints[3] = dir1Y * controlPointDist;
		
		// segment to end, reverse direction
		
		float dir2X = spinePoints3D[midSpinePointIndex * 3 + 0] - spinePoints3D[(numSpinePoints - 1) * 3 + 0];
		float dir2Y = spinePoints3D[midSpinePointIndex * 3 + 1] - spinePoints3D[(numSpinePoints - 1) * 3 + 1];
		float lenDir2 = (float) Math.sqrt( dir2X * dir2X + dir2Y * dir2Y );
		dir2X /= lenDir2;
		dir2Y /= lenDir2;
		
		// This tangent points from the end back toward the middle, and evaluate applies it through
		// the weight H2, so the curve leaves the end toward the middle.
		mControlPoints[4] = dir2X * controlPointDist;
		mControlPoints[5] = dir2Y * controlPointDist;
	}
	
	
	/**
	 * evaluate a time [0, 1] to
	 * a 2d point
	 */
	@Override
	public void evaluate(float t, float[] outPos) {
		// blending functions
		// cubic bernstein basis
		float B0 = 1.0f - t; B0 *= B0 * B0;
		float B1 = 1.0f - t; B1 *= B1; B1 *= 3.0f * t;
		float B2 = 3.0f * t * t; B2 *= 1.0f - t;
		float B3 = t * t * t;
		
		// hermite basis
		float H0 = B0 + B1;						// effect / bernstein #0 and #1
		// H0=(1-t)^2(1+2t), H1=t(1-t)^2, H2=t^2(1-t), H3=t^2(3-2t). At t=0.5 they are 0.5, 0.125,
		// 0.125, 0.5. t=0 gives the start and t=1 the end. outPos needs at least two floats.
		float H1 = B1 / 3.0f;
		float H2 = B2 / 3.0f;
		float H3 = B2 + B3;						// effect / bernstein #2 and #3
		
		// position
		outPos[0] = H0 * mControlPoints[0] + H1 * mControlPoints[2] + H2 * mControlPoints[4] + H3 * mControlPoints[6];
		outPos[1] = H0 * mControlPoints[1] + H1 * mControlPoints[3] + H2 * mControlPoints[5] + H3 * mControlPoints[7];
	}
	
	
	float mControlPoints[];
	int mNumControlPoints;
}
