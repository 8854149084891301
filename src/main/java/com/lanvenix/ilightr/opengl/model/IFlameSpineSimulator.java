/*
 * Spine simulation contract: init sets point count, range and speeds, update advances it, and the
 * rest control its lifecycle.
 */
package com.lanvenix.ilightr.opengl.model;

public interface IFlameSpineSimulator
{
	public void init(int numSpinePoints, float visRange, float baseSpeed, float addSpeedX, float addSpeedY);
	public void update();
	
	public void reset();
	
	public void shutdown();
	
	public void pause();
	public void proceed();
}
