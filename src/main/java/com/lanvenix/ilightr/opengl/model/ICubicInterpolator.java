/*
 * Curve contract: size it with init, fit it to spine points, then sample 2D positions by t.
 */
package com.lanvenix.ilightr.opengl.model;

public interface ICubicInterpolator
{
	public void init(int numControlPoints);
	public void updateControlPointsFromSpine3D(float[] spinePoints3D, int numSpinePoints, float spineDirX, float spineDirY);
	
	public void evaluate(float t, float[] outPos);
}
