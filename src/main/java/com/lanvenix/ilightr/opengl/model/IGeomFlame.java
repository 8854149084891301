/*
 * Drawable flame contract: set up or tear down state, apply forces, reset or ignite, advance and
 * draw through a GL10 handle, and react to touches and pause or resume.
 */
package com.lanvenix.ilightr.opengl.model;

import javax.microedition.khronos.opengles.GL10;

public interface IGeomFlame
{
	public void initFlameState();
	public void shutdownFlameState();
	
	public void setFlameForces();
	
	public void resetFlame();
	public void igniteFlame();
	
	public void updateFlame();
	public void renderFlame(GL10 gl);
	
	public void handleTouchSensorOnBegin(float activityPosX, float activityPosY);
	public void handleTouchSensorOnEnd();
	public void handleTouchSensorOnMove(float activityPosX, float activityPosY);
	
	public void pauseFlame();
	public void proceedFlame();
}
