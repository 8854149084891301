/*
 * Animates and draws a flame as eight textured triangle strips whose outline comes from a 3D spine
 * simulator. initFlameState sizes the arrays and GL buffers, sets up the simulator and calls
 * resetFlame, which lays every column flat along the bottom border. Each frame, updateFlame pushes
 * buoyancy, touch, wind and blow forces to the simulator, reads its left and right spine points
 * into two Bezier interpolators, samples an outline per height level and blends the columns
 * between the two outlines, then bends the texture coordinates with blow waves, touch offsets and
 * idle waves. renderFlame then copies mPoints and mTexCoords into direct buffers and draws them.
 * The touch handlers write the sensor and particle fields that the next updateFlame reads.
 */
package com.lanvenix.ilightr.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * All state lives in mutable instance fields that are changed in place, and nothing here is
 * synchronized, so the touch handlers and updateFlame share fields without locking.
 */
public final class GeomFlame2D implements IGeomFlame
{
	private AreaFlameSpineSimulator3D mFlameSpineSimulator3D;
	private BezierCubicInterpolator2D mLeftCubicInterpolator2D;
	private BezierCubicInterpolator2D mRightCubicInterpolator2D;
	
	/**
	 * Set by setWindForce and multiplied by 1500 before being passed to the simulator in
	 * setFlameForces.
	 */
	float mWindForceDirX;
	float mWindForceDirY;
	float mWindForceDirZ;
	
	/**
	 * Multiplied by 2500 in setFlameForces. Any nonzero length also turns on the blow-out height
	 * test in updateFlame.
	 */
	float mBlowForceDirX;
	float mBlowForceDirY;
	float mBlowForceDirZ;
	
	/**
	 * mBlowStrength eases toward mTargetBlowStrength by 17.5% per frame, and mBlowTime adds up the
	 * strength each frame to serve as the phase of the blow waves.
	 */
	float mBlowStrength;
	float mTargetBlowStrength;
	float mBlowTime;
	
	private boolean mFlameActive;
	private float mBottomBorder;
	private float mTopBorder;
	private float mLeftBorder;
	private float mRightBorder;
	private int mFlameTexId;
	private float mBuoyancyDirX;
	private float mBuoyancyDirY;
	private float mBuoyancyDirZ;
	private int mNumHeightLevels; // Flame level is a horizontal segment of the flame. 4 levels - 3 quads
	private int mNumColumns; // Flame is split into columns vertically, each column consisting of N quads
	/**
	 * Two vertices per level, so 16 levels give a 32-vertex strip per column and 8 × 32 = 256
	 * vertices in total.
	 */
	private int mNumVerticesPerColumn;
	private int mNumVertices;
	/**
	 * Per column, interleaved x,y values: for each level the left vertex comes first, then the
	 * right one, so level h uses indices 4h to 4h+3.
	 */
	private float[][] mPoints;
	private float[][] mTexCoords;
	/**
	 * Direct native-order buffers, refilled from mPoints and mTexCoords before every draw.
	 */
	private FloatBuffer[] pointsBuffer;
	private FloatBuffer[] texCoordsBuffer;
	/**
	 * x,y pairs at index 2h. resetFlame writes level 0, and updateFlame only rewrites levels 1 and
	 * up, so level 0 keeps its reset position.
	 */
	private float[] mOuterLeftPoints; // Outline points of the flame per height level
	private float[] mOuterRightPoints;
	/**
	 * mStepSizeTexCoordY is the fixed V step per level. mStepSizeVertexY is the curve-parameter
	 * step between levels; it grows from mMinStepSizeVertexY toward mTargetStepSizeVertexY, which
	 * stretches the flame upward.
	 */
	private float mStepSizeTexCoordY;
	private float mStepSizeVertexY;
	private float mTargetStepSizeVertexY;
	private float mMinStepSizeVertexY;
	private int mFrameCount;
	
	/**
	 * Static, so every GeomFlame2D instance shares it. Each evaluate result is copied out before
	 * the next evaluate call.
	 */
	private static final float[] cubicInterpolatorOutput = new float[2];
	
	private float mTouchSensorPosX;
	private float mTouchSensorPosY;
	private float mTouchSensorVelX;
	private float mTouchSensorVelY;
	private float mTouchSensorRadius;
	private float mTouchSensorRadiusSquared;
	/**
	 * Ring-buffer slot for the next touch particle. It wraps to 0 after the last of the five
	 * slots.
	 */
	private int mTouchParticleIndex;
	private int mNumTouchParticles;
	/**
	 * x,y pairs of the touch particles. Their matching factors scale how strongly each particle
	 * bends the texture and decay as the particle rises.
	 */
	private float[] mTouchParticles;
	private float[] mTouchParticleFactors;
	private boolean mTouchSensorActive;
	private float mTouchSensorForceFactor;
	private float mMinTouchParticleFactor;
	private float mMaxTouchParticleFactor;
	
	/**
	 * Texture coordinates are clamped to these bounds. U stays within 0.2..0.8 and V within
	 * 0..0.9375, which is 1 minus one V step for 16 levels.
	 */
	private float mMinU;
	private float mMinV;
	private float mMaxU;
	private float mMaxV;
	
	public void setFlameTexId(int texId)
	{
		mFlameTexId = texId;
	}
	
	public GeomFlame2D()
	{
		mFlameSpineSimulator3D = new AreaFlameSpineSimulator3D();
		
		mLeftCubicInterpolator2D = new BezierCubicInterpolator2D();
		mRightCubicInterpolator2D = new BezierCubicInterpolator2D();
		
		initFlameState();
	}
	
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Sets the constants, allocates every array and buffer, and configures the simulator before
	 * calling resetFlame. Calling it again replaces all arrays and buffers.
	 */
	public void initFlameState()
	{
		mNumHeightLevels = 16;
		mNumColumns = 8;
		mNumVerticesPerColumn = (mNumHeightLevels * 2);
		mNumVertices = (mNumColumns) * mNumVerticesPerColumn;
		mPoints = new float[mNumColumns][mNumVerticesPerColumn * 2];
		
		pointsBuffer = new FloatBuffer[mNumColumns];
		for(int i = 0; i < pointsBuffer.length; i++)
		{
			// A column has 32 vertices × 2 floats = 64 floats. At 4 bytes per float that is a
			// 256-byte buffer.
			ByteBuffer bb = ByteBuffer.allocateDirect(mPoints[i].length * (Float.SIZE / 8));
			// GL reads client arrays in the platform byte order, so the buffer must use native
			// order.
			bb.order(ByteOrder.nativeOrder());
			pointsBuffer[i] = bb.asFloatBuffer();
		}
		
		mTexCoords = new float[mNumColumns][mNumVerticesPerColumn * 2];

		texCoordsBuffer = new FloatBuffer[mNumColumns];
		for(int i = 0; i < texCoordsBuffer.length; i++)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(mTexCoords[i].length * (Float.SIZE / 8));
			bb.order(ByteOrder.nativeOrder());
			texCoordsBuffer[i] = bb.asFloatBuffer();
		}
		mOuterLeftPoints = new float[mNumHeightLevels * 2];
		mOuterRightPoints = new float[mNumHeightLevels * 2];
		mBottomBorder = 150.0f;
		mTopBorder = 480.0f;
		mLeftBorder = 107.0f;
		mRightBorder = 203.0f;
		// With 16 levels, the texture and target vertex steps are 0.0625 and the minimum vertex
		// step is 0.025. The flame therefore starts at 40% of its full parameter span.
		mStepSizeTexCoordY = 1.0f / mNumHeightLevels;
		mTargetStepSizeVertexY = 1.0f / mNumHeightLevels;
		mMinStepSizeVertexY = mTargetStepSizeVertexY * 0.4f;
		mStepSizeVertexY = mMinStepSizeVertexY;
		mMinU = 0.2f;
		mMaxU = 0.8f;
		mMinV = 0.0f;
		mMaxV = 1.0f - mStepSizeTexCoordY;
		mFrameCount = 0;
		
		mBuoyancyDirX = 0.0f;
		mBuoyancyDirY = 1.0f;
		mBuoyancyDirZ = 0.0f;
		
		mWindForceDirX = 0.0f;
		mWindForceDirY = 0.0f;
		mWindForceDirZ = 0.0f;
		
		mBlowForceDirX = 0.0f;
		mBlowForceDirY = 0.0f;
		mBlowForceDirZ = 0.0f;
		mBlowStrength = 0.0f;
		mTargetBlowStrength = 0.0f;
		mBlowTime = 0.0f;
		
		mFlameTexId = 0;

		mLeftCubicInterpolator2D.init(4);
		mRightCubicInterpolator2D.init(4);
		
		mNumTouchParticles = 5;
		
		mTouchParticles = new float[mNumTouchParticles * 2];
		mTouchParticleFactors = new float[mNumTouchParticles];

		mMinTouchParticleFactor = 0.025f;
		mMaxTouchParticleFactor = 1.0f;
		
		mTouchParticleIndex = 0;
		
		mFlameActive = true; 
		
		// The flame height is 480 - 150 = 330, so the spine gets 0.7 × 330 = 231. Its base sits at
		// x = (107 + 203) / 2 = 155 on the bottom border.
		float flameHeight = mTopBorder - mBottomBorder;
		
		float flameCenterX = (mLeftBorder + mRightBorder) * 0.5f;
		float flameCenterY = mBottomBorder;
		float flameCenterZ = 0.0f;
		
		int numSpinePoints = 5;
		mFlameSpineSimulator3D.init(numSpinePoints, flameHeight * 0.7f, flameCenterX, flameCenterY, flameCenterZ);
		
		resetFlame();
	}
	
	public void shutdownFlameState()
	{
		mFlameSpineSimulator3D.shutdown();
	}
	
	/**
	 * Collapses every level onto the bottom border, so the flame restarts as a flat strip. It also
	 * restarts the rise-up phase by resetting the frame count and vertex step. The column width is
	 * 96 / 8 = 12, so column c spans x from 107 + 12c to 119 + 12c and U from 0.2 + 0.075c to
	 * 0.275 + 0.075c.
	 */
	public void resetFlame()
	{
		mFrameCount = 0;
		mTargetBlowStrength = 0.0f;
		mBlowStrength = 0.0f;
		mStepSizeVertexY = mMinStepSizeVertexY;
		
		float px = mLeftBorder;
		float pxRange = mRightBorder - mLeftBorder;
		float pxStep = pxRange / mNumColumns;
		
		float tx = mMinU;
		float txRange = mMaxU - mMinU;
		float txStep = txRange / (float) mNumColumns;
		
		int componentIndex;
		int vertexIndex;
		
		for(int cInd = 0; cInd < mNumColumns; cInd++)
		{
			for(int heightIndex = 0; heightIndex < mNumHeightLevels; heightIndex++)
			{
				vertexIndex = heightIndex * 2;
				// Left vertex
				componentIndex = (vertexIndex) * 2;
				mPoints[cInd][componentIndex] = px;
				mPoints[cInd][componentIndex + 1] = mBottomBorder;

				
				// Right vertex
				mPoints[cInd][componentIndex + 2] = px + pxStep;
				mPoints[cInd][componentIndex + 3] = mBottomBorder;
				
				// Left tex coord
				mTexCoords[cInd][componentIndex] = tx;
				mTexCoords[cInd][componentIndex + 1] = mMaxV;
				// Right tex coord
				mTexCoords[cInd][componentIndex + 2] = tx + txStep;
				mTexCoords[cInd][componentIndex + 3] = mMaxV;
				
				// Only column 0 feeds the left outline and only the last column feeds the right
				// outline. Because of the else-if, a single column would fill only the left
				// outline.
				if (cInd == 0)
				{
					mOuterLeftPoints[vertexIndex] = mPoints[cInd][componentIndex];
					mOuterLeftPoints[vertexIndex + 1] = mPoints[cInd][componentIndex + 1];
				}
				else
				if (mNumColumns - 1 == cInd)
				{
					mOuterRightPoints[vertexIndex] = mPoints[cInd][componentIndex + 2];
					mOuterRightPoints[vertexIndex + 1] = mPoints[cInd][componentIndex + 3];
				}
			}
			
			// clear, put and then position(0) leave the buffer holding the column's data with the
			// read position back at its start.
			pointsBuffer[cInd].clear();
			pointsBuffer[cInd].put(mPoints[cInd]);
			pointsBuffer[cInd].position(0);
			texCoordsBuffer[cInd].clear();
			texCoordsBuffer[cInd].put(mTexCoords[cInd]);
			texCoordsBuffer[cInd].position(0);
			
			px += pxStep;
			tx += txStep;
		}
		
		// Also zeroes every touch particle, so no leftover particle bends the texture after a
		// reset.
		mFlameSpineSimulator3D.reset();
		
		int touchParticleIndex;
		for (touchParticleIndex = 0; touchParticleIndex < mNumTouchParticles; touchParticleIndex++)
		{
			int compIndex = touchParticleIndex * 2;
			mTouchParticles[compIndex] = 0.0f;
			mTouchParticles[compIndex + 1] = 0.0f;
			mTouchParticleFactors[touchParticleIndex] = 0.0f;
		}
		
	}
	
	public void igniteFlame()
	{
	}
	
	public void pauseFlame()
	{
		mFlameSpineSimulator3D.pause();
	}
	
	public void proceedFlame()
	{
		mFlameSpineSimulator3D.proceed();
	}
	
	/**
	 * Does nothing while the flame is inactive. The touch force is applied only while a touch is
	 * held.
	 */
	public void setFlameForces()
	{
		if (mFlameActive)
		{
			mFlameSpineSimulator3D.applyBuoyancyXYZ(mBuoyancyDirX, mBuoyancyDirY, mBuoyancyDirZ);

			if (mTouchSensorActive)
			{
				// Sensor
				// User interaction forces
				float touchVelFactor = 2.0f;
				float midX = (mLeftBorder + mRightBorder) * 0.5f;
				// Weights the touch force by horizontal distance from the centre x of 155. For
				// example, a touch at x = 100 gives 1 - 55 / 155 ≈ 0.645, the centre gives 1 and x
				// = 0 gives 0. Past x = 310 the weight turns negative.
				float forceWeight = Math.abs(mTouchSensorPosX - midX) / midX;
				
				forceWeight = 1.0f - forceWeight;
				mFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY, mTouchSensorVelX * touchVelFactor, mTouchSensorVelY * touchVelFactor, mTouchSensorRadius, mTouchSensorForceFactor * forceWeight);
			}
			
			// Wind forces
			float windForceFactor = 1500.0f;
			mFlameSpineSimulator3D.applyWindForceXYZ(mWindForceDirX * windForceFactor, mWindForceDirY * windForceFactor, mWindForceDirZ * windForceFactor);
			
			// Blow forces
			float blowForceFactor = 2500.0f;
			mFlameSpineSimulator3D.applyWindForceXYZ(mBlowForceDirX * blowForceFactor, mBlowForceDirY * blowForceFactor, mBlowForceDirZ * blowForceFactor);
		}
	}
	
	/**
	 * Does nothing while the flame is inactive. The order of steps matters: forces go in before
	 * the simulator update, the outline is built before the columns, and the texture perturbations
	 * stack on the base coordinates written in this same call.
	 */
	public void updateFlame()
	{
		if (mFlameActive)
		{
			mFrameCount++;
			int componentIndex;
			int vertexIndex;
			
			boolean flameRisingUp = false;
			float flameRisingBlend = 1.0f;
			// Rise-up phase for frames 1 to 29. The blend equals the current step's fraction of
			// the target step. For example, a step of 0.025 gives a blend of 0.4 and a new step of
			// 0.0625 × 0.4 + 0.025 × 0.6 = 0.04. The next frame gives a blend of 0.64 and a step
			// of about 0.0544, so growth speeds up until the clamp.
			if (mFrameCount < 30)
			{
				flameRisingUp = true;
				flameRisingBlend = mStepSizeVertexY / mTargetStepSizeVertexY;
				mStepSizeVertexY =  (mTargetStepSizeVertexY * flameRisingBlend) + (mStepSizeVertexY * (1.0f - flameRisingBlend));
				if (mStepSizeVertexY > mTargetStepSizeVertexY)
				{
					mStepSizeVertexY = mTargetStepSizeVertexY;
				}
			}
			
			setFlameForces();
			
			// Grow flame vertically according to flame buoyancy
			float interpolY = mBuoyancyDirY + 1.001f;
			if (interpolY > 1.0f)
			{
				interpolY = 1.0f;
			}
			else
			if (interpolY < 0.0f)
			{
				interpolY = 0.0f;
			}
			float stepSizeY = (mMinStepSizeVertexY * (1.0f - interpolY)) + (mTargetStepSizeVertexY * interpolY);
			mStepSizeVertexY += (stepSizeY - mStepSizeVertexY) * 0.1f;
			
			
			
			// Simulate and read simulator
			mFlameSpineSimulator3D.update();
			int numLeftSpinePoints;
			int numRightSpinePoints;
			float[] leftSpinePoints3D = mFlameSpineSimulator3D.getLeftSpinePoints();
			float[] rightSpinePoints3D = mFlameSpineSimulator3D.getRightSpinePoints();
			
			// Calculate sizes
			numLeftSpinePoints = mFlameSpineSimulator3D.getNumSpinePoints();
			numRightSpinePoints = numLeftSpinePoints;
			
			// Update interpolators
			
			mLeftCubicInterpolator2D.updateControlPointsFromSpine3D(leftSpinePoints3D, numLeftSpinePoints, mBuoyancyDirX, mBuoyancyDirY);
			mRightCubicInterpolator2D.updateControlPointsFromSpine3D(rightSpinePoints3D, numRightSpinePoints, mBuoyancyDirX, mBuoyancyDirY);
			
			
			
			// Simulate the flame in just 2D for the moment
	
			float x0;
			float y0;
			float x1;
			float y1;
			float t1;
			// Level h samples the curves at t = h × step. With the full step of 0.0625, level 15
			// sits at t = 0.9375.
			float t = mStepSizeVertexY;
			for(int heightIndex = 1; heightIndex < mNumHeightLevels; heightIndex++)
			{
				vertexIndex = heightIndex * 2;
				// Calculate left and right side spine points
				mLeftCubicInterpolator2D.evaluate(t, cubicInterpolatorOutput);
				mOuterLeftPoints[vertexIndex] = cubicInterpolatorOutput[0];
				mOuterLeftPoints[vertexIndex + 1] = cubicInterpolatorOutput[1];
				
				mRightCubicInterpolator2D.evaluate(t, cubicInterpolatorOutput);
				mOuterRightPoints[vertexIndex] = cubicInterpolatorOutput[0];
				mOuterRightPoints[vertexIndex + 1] = cubicInterpolatorOutput[1];
				
				t += mStepSizeVertexY;
			}
			
			float uRange = mMaxU - mMinU;
			float uStep = uRange / mNumColumns;
			
			float vStep = mStepSizeTexCoordY;

			float texCoordX = mMinU;
			float texCoordY;

			float tx = 0;
			float txRange = 1.0f;
			float txStep = txRange / (float) mNumColumns;

			int cInd;
			int heightIndex;
			// tx runs from 0 to 1 across the columns and blends each level between the left and
			// right outline. Column 0 hugs the left curve and the last column hugs the right
			// curve, so neighbouring columns share an edge point.
			for(cInd = 0; cInd < mNumColumns; cInd++)
			{
				// texCoordY is decremented before it is used, so level h gets V = 0.9375 - h / 16.
				// Level 1 gets 0.875 and level 15 gets 0. Level 0 keeps V from resetFlame.
				texCoordY = mMaxV;
				float txNext = tx + txStep;
				for(heightIndex = 1; heightIndex < mNumHeightLevels; heightIndex++)
				{
					vertexIndex = heightIndex * 2;
					componentIndex = vertexIndex * 2;
					
					// Column c blends at tx = c / 8 and txNext = (c + 1) / 8. For example, column
					// 2 takes its left edge at 25% and its right edge at 37.5% of the way from the
					// left outline to the right one.
					x0 = ((1.0f - tx) * mOuterLeftPoints[vertexIndex]) + (mOuterRightPoints[vertexIndex] * tx);
					y0 = ((1 - tx) * mOuterLeftPoints[vertexIndex + 1]) + (mOuterRightPoints[vertexIndex + 1] * tx);
					
					x1 = ((1.0f - txNext) * mOuterLeftPoints[vertexIndex]) + (mOuterRightPoints[vertexIndex] * txNext);
					y1 = ((1 - txNext) * mOuterLeftPoints[vertexIndex + 1]) + (mOuterRightPoints[vertexIndex + 1] * txNext);
					
					// Left vertex
					mPoints[cInd][componentIndex] = x0;
					mPoints[cInd][componentIndex + 1] = y0;
					
					// Right vertex
					mPoints[cInd][componentIndex + 2] = x1;
					mPoints[cInd][componentIndex + 3] = y1;

					texCoordY -= vStep;
					
					// Left tex coord
					mTexCoords[cInd][componentIndex] = texCoordX;
					mTexCoords[cInd][componentIndex + 1] = texCoordY;
					// Right tex coord
					mTexCoords[cInd][componentIndex + 2] = texCoordX + uStep;
					mTexCoords[cInd][componentIndex + 3] = texCoordY;
					
					// During the rise-up phase, U is pulled toward the texture centre of 0.5,
					// which narrows the sampled texture. For example, u = 0.2 at a blend of 0.4
					// moves by -(0.6 × -0.3 × 0.2), which gives 0.236.
					if (flameRisingUp)
					{
						float targetMinU = texCoordX;
						float targetMaxU = texCoordX + uStep;
						
						mTexCoords[cInd][componentIndex] -= (1.0f - flameRisingBlend) * (targetMinU - 0.5f) * 0.2f;
						mTexCoords[cInd][componentIndex + 2] -= (1.0f - flameRisingBlend) * (targetMaxU - 0.5f) * 0.2f;
					}

				}
				
				texCoordX += uStep;
				tx += txStep;
			}
			
			
			// If the top of any column is pushed below the limit level the flame is blown out
			
			// Calculate flame blow force strength
			float blowForceSqr = (mBlowForceDirX * mBlowForceDirX) + (mBlowForceDirY * mBlowForceDirY) + (mBlowForceDirZ * mBlowForceDirZ);
			if (blowForceSqr > 0.0f)
			{
				float f = (float) Math.sqrt(blowForceSqr);
				for(cInd = 0; cInd < mNumColumns; cInd++)
				{
					heightIndex = mNumHeightLevels - 1;

					vertexIndex = heightIndex * 2;
					componentIndex = vertexIndex * 2;
					
					float py = (mPoints[cInd][componentIndex + 1] + mPoints[cInd][componentIndex + 3]) * 0.5f;
					
					int flameLimitY = (int)((mTopBorder * 0.6f) + (mBottomBorder * 0.4f));
					if (py < flameLimitY)
					{
						resetFlame();
						deactivateFlame();
						return;
					}
				}
			}
			
			// User wind, applying a blow force
			mBlowStrength += (mTargetBlowStrength - mBlowStrength) * 0.175f;
			
			if (mBlowStrength > 0.001f)
			{
				float blowStrengthSqr = mBlowStrength * mBlowStrength;
				
				mBlowTime += mBlowStrength;	
				
				for(cInd = 0; cInd < mNumColumns; cInd++)
				{
					// t1 runs from -1 in steps of 0.125, so the weight 1 - t1² is 0 at level 1,
					// reaches 1 at level 9 and is 0.4375 at level 15. The waves are therefore
					// strongest mid-flame and fixed at the base. py reads level 0, which stays at
					// the bottom border, so every column gets the same phase. The amplitudes scale
					// with the square of the strength.
					t1 = -1.0f;
					
					float py1 = mPoints[cInd][1];
					float py2 = mPoints[cInd][3];
					float py = (py1 + py2) * 0.5f;
					
					float waveY_horizontal1 = (float)Math.sin((mBlowTime + py) * 5.5f) * mStepSizeTexCoordY * 11.0f * blowStrengthSqr;
					float waveY_horizontal2 = (float)Math.cos((mBlowTime + py) * 13.5f) * mStepSizeTexCoordY * 7.0f * blowStrengthSqr;
					float waveY_vertical = (float)Math.sin((mBlowTime + py) * 7.3f) * mStepSizeTexCoordY * 14.0f * blowStrengthSqr;
					
					for(heightIndex = 1; heightIndex < mNumHeightLevels; heightIndex++)
					{
						vertexIndex = heightIndex * 2;
						componentIndex = vertexIndex * 2;
						
						float tSqr = 1.0f - (t1 * t1);
						
						mTexCoords[cInd][componentIndex] += (waveY_horizontal1 + waveY_horizontal2) * tSqr;
						mTexCoords[cInd][componentIndex + 1] += waveY_vertical * tSqr;
						mTexCoords[cInd][componentIndex + 2] += (waveY_horizontal1 + waveY_horizontal2) * tSqr;
						mTexCoords[cInd][componentIndex + 3] += waveY_vertical * tSqr;
						
						t1 += (mStepSizeTexCoordY * 2.0f);						
					}
				}
			}
					
			// Read touch sensor or other particle points
			int touchParticleIndex;
			// Runs one pass more than there are particles. Passes 0 to 4 use the stored particles,
			// each with its decayed factor. The last pass uses the live sensor at the full factor
			// of 0.0025 and is skipped when no touch is held. Every pass uses the sensor radius.
			// That radius stays 0 until the first touch, and with a radius of 0 the
			// squared-distance test never passes.
			for (touchParticleIndex = 0; touchParticleIndex < mNumTouchParticles + 1; touchParticleIndex++)
			{
				float texCoordFactor = 0.0025f;
				float touchSensorPosX = mTouchSensorPosX;
				float touchSensorPosY = mTouchSensorPosY;
				float touchSensorRadius = mTouchSensorRadius;
				if (touchParticleIndex < mNumTouchParticles)
				{
					int touchParticleCompIndex = touchParticleIndex * 2;
					touchSensorPosX = mTouchParticles[touchParticleCompIndex];
					touchSensorPosY = mTouchParticles[touchParticleCompIndex + 1];
					texCoordFactor *= mTouchParticleFactors[touchParticleIndex];
				}
				else
				{
					if (!mTouchSensorActive)
					{
						continue;
					}
				}
				
				float touchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
				for(cInd = 0; cInd < mNumColumns; cInd++)
				{
					for(heightIndex = 1; heightIndex < mNumHeightLevels; heightIndex++)
					{
						vertexIndex = heightIndex * 2;
						componentIndex = vertexIndex * 2;

						// Current vertices positions
						{
							float leftPosX = mPoints[cInd][componentIndex];
							float leftPosY = mPoints[cInd][componentIndex + 1];

							float rightPosX = mPoints[cInd][componentIndex + 2];
							float rightPosY = mPoints[cInd][componentIndex + 3];
							
							// Vertices tex coords, do similar for right
							float relVecX = leftPosX - touchSensorPosX;
							float relVecY = leftPosY - touchSensorPosY;
							float spinePointDistSqr = (relVecX * relVecX) + (relVecY * relVecY);
							// The vertex is pushed away from the touch point. The direction is
							// normalised, with 0.1 added so that distance 0 does not divide by
							// zero. It is then scaled by (r - d) × d / r, which is 0 at the centre
							// and at the rim and peaks at d = r / 2. For r = 85 the peak is 21.25,
							// which with the live factor moves U by about 0.053 before clamping.
							if (spinePointDistSqr < touchSensorRadiusSquared)
							{
								float spinePointDist = (float) Math.sqrt(spinePointDistSqr);
								// Normalize
								relVecX = relVecX / (0.1f + spinePointDist);
								relVecY = relVecY / (0.1f + spinePointDist);
								
								// Attenuate
								relVecX *= (touchSensorRadius - spinePointDist);
								relVecY *= (touchSensorRadius - spinePointDist);
								
								relVecX *= spinePointDist / touchSensorRadius;
								relVecY *= spinePointDist / touchSensorRadius;
								
								// Add velocity
								relVecX += mTouchSensorVelX * 0.03f;
								relVecY += mTouchSensorVelY * 0.03f;
								
								// Set vertex texCoord next to sensor position
								mTexCoords[cInd][componentIndex] -= relVecX * texCoordFactor;
								if (mTexCoords[cInd][componentIndex] < mMinU)
								{
									mTexCoords[cInd][componentIndex] = mMinU;
								}
								else
								if (mTexCoords[cInd][componentIndex] > mMaxU)
								{
									mTexCoords[cInd][componentIndex] = mMaxU;
								}
								
								mTexCoords[cInd][componentIndex + 1] -= relVecY * texCoordFactor;
								if (mTexCoords[cInd][componentIndex + 1] < mMinV)
								{
									mTexCoords[cInd][componentIndex + 1] = mMinV;
								}
								else
								if (mTexCoords[cInd][componentIndex + 1] > mMaxV)
								{
									mTexCoords[cInd][componentIndex + 1] = mMaxV;
								}
							}
						
							// The right vertex gets the same push without the velocity term, so
							// only left vertices follow the drag direction.
							relVecX = rightPosX - touchSensorPosX;
							relVecY = rightPosY - touchSensorPosY;
							spinePointDistSqr = (relVecX * relVecX) + (relVecY * relVecY);
							if (spinePointDistSqr < touchSensorRadiusSquared)
							{

								float spinePointDist = (float) Math.sqrt(spinePointDistSqr);
								// Normalize
								relVecX = relVecX / (0.1f + spinePointDist);
								relVecY = relVecY / (0.1f + spinePointDist);
								
								// Attenuate
								relVecX *= (touchSensorRadius - spinePointDist);
								relVecY *= (touchSensorRadius - spinePointDist);
								
								relVecX *= spinePointDist / touchSensorRadius;
								relVecY *= spinePointDist / touchSensorRadius;
								
								mTexCoords[cInd][componentIndex + 2] -= relVecX * texCoordFactor;
								if (mTexCoords[cInd][componentIndex + 2] < mMinU)
								{
									mTexCoords[cInd][componentIndex + 2] = mMinU;
								}
								else
								if (mTexCoords[cInd][componentIndex + 2] > mMaxU)
								{
									mTexCoords[cInd][componentIndex + 2] = mMaxU;
								}
								
								mTexCoords[cInd][componentIndex + 3] -= relVecY * texCoordFactor;
								if (mTexCoords[cInd][componentIndex + 3] < mMinV)
								{
									mTexCoords[cInd][componentIndex + 3] = mMinV;
								}
								else
								if (mTexCoords[cInd][componentIndex + 3] > mMaxV)
								{
									mTexCoords[cInd][componentIndex + 3] = mMaxV;
								}
							}
						}
					}
					
				}
			}
			
			// Idle flicker applied every frame with the same mid-flame weighting. The phase uses
			// each column's level-0 x, which differs by 12 between columns. The amplitudes are
			// tiny: about 0.008 in V and 0.01 in U.
			for(cInd = 0; cInd < mNumColumns; cInd++)
			{
				t1 = -1.0f;
				float px1 = mPoints[cInd][0];
				float px2 = mPoints[cInd][2];
				float waveY1 = (float)Math.sin((mFrameCount + px1) * 0.17f) * mStepSizeTexCoordY * 0.13f;
				float waveY2 = (float)Math.sin((mFrameCount + px2) * 0.17f) * mStepSizeTexCoordY * 0.13f;
				
				float waveY_horizontal = (float)Math.cos(mFrameCount * 0.37f) * mStepSizeTexCoordY * 0.16f;
				float waveY_vertical = (float)Math.sin(mFrameCount * 0.27f) * mStepSizeTexCoordY * 0.1f;
				
				for(heightIndex = 1; heightIndex < mNumHeightLevels; heightIndex++)
				{
					vertexIndex = heightIndex * 2;
					componentIndex = vertexIndex * 2;
					
					float tSqr = 1.0f - (t1 * t1);
					
					mTexCoords[cInd][componentIndex] += waveY_horizontal * tSqr;
					mTexCoords[cInd][componentIndex + 1] += (waveY1 + waveY_vertical) * tSqr;
					mTexCoords[cInd][componentIndex + 2] += waveY_horizontal * tSqr;
					mTexCoords[cInd][componentIndex + 3] += (waveY2 + waveY_vertical) * tSqr;
					
					t1 += (mStepSizeTexCoordY * 2.0f);						
				}
			}
	
			// Move particles upward
			for (touchParticleIndex = 0; touchParticleIndex < mNumTouchParticles; touchParticleIndex++)
			{
				int touchParticleCompIndex = touchParticleIndex * 2;
				if (mTouchParticleFactors[touchParticleIndex] > mMinTouchParticleFactor)
				{
					mTouchParticles[touchParticleCompIndex + 1] += 5.0f;
					mTouchParticleFactors[touchParticleIndex] *= 0.75f;
				}
			}
		}
	}

	/**
	 * Draws one 32-vertex triangle strip per column. Alternating left and right vertices from
	 * bottom to top form 15 quads. The client states are disabled afterwards, but GL_TEXTURE_2D is
	 * left enabled and the texture stays bound.
	 */
	public void renderFlame(GL10 gl)
	{
		if (mFlameActive)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mFlameTexId);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
			for(int cInd = 0; cInd < mNumColumns; cInd++)
			{
				pointsBuffer[cInd].clear();
				pointsBuffer[cInd].put(mPoints[cInd]);
				pointsBuffer[cInd].position(0);
				
				texCoordsBuffer[cInd].clear();
				texCoordsBuffer[cInd].put(mTexCoords[cInd]);
				texCoordsBuffer[cInd].position(0);
	
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, pointsBuffer[cInd]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer[cInd]);		
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mNumVerticesPerColumn);
			}
			
	
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
	
	public void handleTouchSensorOnBegin(float x, float y)
	{
		mTouchSensorActive = true;
		mTouchSensorForceFactor = 7.5f;
		mTouchSensorRadius = 85.0f;
		mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
		mTouchSensorPosX = x;
		// Screen y is flipped against a fixed height of 480 so that it matches the flame's
		// bottom-up coordinates.
		mTouchSensorPosY = 480.0f - y; // y flip
	}
	
	public void handleTouchSensorOnMove(float x, float y)
	{
		// The velocity is the change in position since the previous touch event, not per unit of
		// time. setFlameForces doubles it, and the left-vertex texture push uses 3% of it.
		mTouchSensorVelX = x - mTouchSensorPosX;
		mTouchSensorVelY = (480.0f - y) - mTouchSensorPosY;
		mTouchSensorPosX = x;
		mTouchSensorPosY = 480.0f - y; // y flip
		
		mTouchParticles[0 + mTouchParticleIndex * 2] = mTouchSensorPosX;
		mTouchParticles[1 + mTouchParticleIndex * 2] = mTouchSensorPosY;
		
		// A drag drops a weak particle at 5% strength into the current ring slot, overwriting the
		// oldest one.
		mTouchParticleFactors[mTouchParticleIndex] = mMaxTouchParticleFactor * 0.05f;

		mTouchParticleIndex++;
		if (mTouchParticleIndex > mNumTouchParticles - 1)
		{
			mTouchParticleIndex = 0;
		}
		
	}
	
	public void handleTouchSensorOnEnd()
	{
		mTouchSensorActive = false;
		
		mTouchParticles[0 + mTouchParticleIndex * 2] = mTouchSensorPosX;
		mTouchParticles[1 + mTouchParticleIndex * 2] = mTouchSensorPosY;
		
		// Releasing the touch drops a full-strength particle at the last position. The live-sensor
		// pass then stops, so this particle carries on the effect while it rises and fades.
		mTouchParticleFactors[mTouchParticleIndex] = mMaxTouchParticleFactor;

		mTouchParticleIndex++;
		if (mTouchParticleIndex > mNumTouchParticles - 1)
		{
			mTouchParticleIndex = 0;
		}
		
	}
	
	/**
	 * Besides steering the simulator, the y component decides how tall the flame grows through the
	 * step weighting in updateFlame.
	 */
	public void setBuoyancyDir(float dirX, float dirY, float dirZ)
	{
		mBuoyancyDirX = dirX;
		mBuoyancyDirY = dirY;
		mBuoyancyDirZ = dirZ;
	}
	
	public void setWindForce(float windForceX, float windForceY, float windForceZ)
	{
		mWindForceDirX = windForceX;
		mWindForceDirY = windForceY;
		mWindForceDirZ = windForceZ;
	}
	
	/**
	 * A nonzero vector turns on the blow-out test in updateFlame.
	 */
	public void setBlowForce(float blowForceX, float blowForceY, float blowForceZ)
	{
		mBlowForceDirX = blowForceX;
		mBlowForceDirY = blowForceY;
		mBlowForceDirZ = blowForceZ;
	}
	
	/**
	 * mBlowStrength eases toward this target rather than jumping to it.
	 */
	public void setTargetBlowStrength(float strength)
	{
		mTargetBlowStrength = strength;
	}
	
	/**
	 * While the flame is inactive, updateFlame, setFlameForces and renderFlame return without
	 * doing anything. activateFlame reverses this.
	 */
	void deactivateFlame()
	{
		mFlameActive = false;
	}
	
	public void activateFlame()
	{
		mFlameActive = true;
	}
}
