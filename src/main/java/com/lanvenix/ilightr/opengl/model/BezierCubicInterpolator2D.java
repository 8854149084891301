package com.lanvenix.ilightr.opengl.model;

/**
 * Fits one cubic Bezier curve in the XY plane to a spine. mControlPoints holds the four control
 * points P0 (0,1), P1 (2,3), P2 (4,5) and P3 (6,7). The curve starts at the spine's first point,
 * ends at its last, and passes through the spine at a third and two thirds of its points.
 */
public final class BezierCubicInterpolator2D implements ICubicInterpolator
{
	@Override
	public void init(int numControlPoints) {
		// evaluate reads control points 0 to 3, so numControlPoints must be at least 4.
		mNumControlPoints = numControlPoints;
		// Two floats per control point; updateControlPointsFromSpine3D writes indices 0 to 7.
		mControlPoints = new float[mNumControlPoints * 2];
	}
	
	
	@Override
	public void updateControlPointsFromSpine3D(float[] spinePoints3D, int numSpinePoints, float spineDirX, float spineDirY) {
		int last = (numSpinePoints - 1) * 3;
		
		// end points
		mControlPoints[0] = spinePoints3D[0];			mControlPoints[1] = spinePoints3D[1];
		mControlPoints[6] = spinePoints3D[last];		mControlPoints[7] = spinePoints3D[last + 1];
		
		// spine points at a third and two thirds of the spine
		sampleSpine(spinePoints3D, numSpinePoints, 1.0f / 3.0f, mThird);
		sampleSpine(spinePoints3D, numSpinePoints, 2.0f / 3.0f, mTwoThirds);
		
		// B(1/3) = (8 P0 + 12 P1 + 6 P2 + P3) / 27 and B(2/3) = (P0 + 6 P1 + 12 P2 + 8 P3) / 27
		// solved for P1 and P2
		for (int c = 0; c < 2; c++)
		{
			// a = 12 P1 + 6 P2 and b = 6 P1 + 12 P2. So 2a - b = 18 P1 and 2b - a = 18 P2, which
			// gives the two lines below.
			float a = 27.0f * mThird[c] - 8.0f * mControlPoints[c] - mControlPoints[6 + c];
			float b = 27.0f * mTwoThirds[c] - mControlPoints[c] - 8.0f * mControlPoints[6 + c];
			mControlPoints[2 + c] = (2.0f * a - b) / 18.0f;
			mControlPoints[4 + c] = (2.0f * b - a) / 18.0f;
		}
	}
	
	/**
	 * Reads the spine at a fraction of its points, linearly between neighbours.
	 */
	private static void sampleSpine(float[] spinePoints3D, int numSpinePoints, float fraction, float[] outPos) {
		// For example, 4 points at fraction 1/3 give at = 1.0, so index 1 with blend 0. Only x and
		// y are read. z is dropped.
		float at = fraction * (numSpinePoints - 1);
		int index = (int) at;
		// Keeps index + 1 inside the spine when at lands on the last point. This needs at least 2
		// points.
		if (index >= numSpinePoints - 1)
		{
			index = numSpinePoints - 2;
		}
		float blend = at - index;
		for (int c = 0; c < 2; c++)
		{
			outPos[c] = spinePoints3D[index * 3 + c] * (1.0f - blend) + spinePoints3D[(index + 1) * 3 + c] * blend;
		}
	}
	
	
	/**
	 * evaluate a time [0, 1] to
	 * a 2d point
	 */
	@Override
	public void evaluate(float t, float[] outPos) {
		// cubic bernstein basis
		float s = 1.0f - t;
		float B0 = s * s * s;
		float B1 = 3.0f * s * s * t;
		float B2 = 3.0f * s * t * t;
		float B3 = t * t * t;
		
		outPos[0] = B0 * mControlPoints[0] + B1 * mControlPoints[2] + B2 * mControlPoints[4] + B3 * mControlPoints[6];
		outPos[1] = B0 * mControlPoints[1] + B1 * mControlPoints[3] + B2 * mControlPoints[5] + B3 * mControlPoints[7];
	}
	
	
	float mControlPoints[];
	int mNumControlPoints;
	private final float[] mThird = new float[2];
	private final float[] mTwoThirds = new float[2];
}
