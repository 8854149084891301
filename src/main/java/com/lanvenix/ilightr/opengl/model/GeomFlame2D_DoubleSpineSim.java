package com.lanvenix.ilightr.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

//
// Flame geometry bounded by the left and right spines of a single area based spine simulator
//

public final class GeomFlame2D_DoubleSpineSim implements IGeomFlame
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

    // Wind data
    float mWindForceDirX;
    float mWindForceDirY;
    float mWindForceDirZ;

    // Touch Sensor Data
    private boolean mTouchSensorActive;
    private float mTouchSensorForceFactor;
    private float mTouchSensorRadius;
    private float mTouchSensorRadiusSquared;
    private float mTouchSensorPosX;
    private float mTouchSensorPosY;

    // OpenGL texturing
    private int mFlameTexId;

    public void setFlameTexId(int flameTexId)
    {
        mFlameTexId = flameTexId;
    }

    // Spine simulation
    private AreaFlameSpineSimulator3D mFlameSpineSimulator3D;

    // Cubic interpolators for the left and right spines
    private BezierCubicInterpolator2D   mLeftCubicInterpolator2D;
    private BezierCubicInterpolator2D   mRightCubicInterpolator2D;

    //
    // Constructor
    //

    public GeomFlame2D_DoubleSpineSim()
    {
        mFlameSpineSimulator3D = new AreaFlameSpineSimulator3D();
        mLeftCubicInterpolator2D = new BezierCubicInterpolator2D();
        mRightCubicInterpolator2D = new BezierCubicInterpolator2D();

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
        // Each height level holds a left and a right vertex, so 20 levels give 40 vertices drawn
        // as one triangle strip.
        mNumVertices = 2 * mNumHeightLevels;

        // Every vertex has two floats (x, y), so vertex i's x is at index 2*i and its y at 2*i+1.
        mPoints = new float[mNumVertices * 2];
        mVelocities = new float[mNumVertices * 2];
        mTexCoords = new float[mNumVertices * 2];
        mForces = new float[mNumVertices * 2];
        // renderFlame's pointer calls take direct buffers in native order only.
        mPointsBuffer = ByteBuffer.allocateDirect(mPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordsBuffer = ByteBuffer.allocateDirect(mTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mFlameBottomBorder = 150.0f;
        mFlameTopBorder = mFlameBottomBorder + 270.0f;
        mFlameLeftBorder = 107.0f;
        mFlameRightBorder = 203.0f;
        // The interpolators are evaluated at multiples of this step, 0.05 for 20 levels, so level
        // i sits at parameter i/20.
        mStepSize = 1.0f / mNumHeightLevels;

        // Set Texture coordinate for flame box corners
        mMinU = 0.2f;
        mMaxU = 0.8f;
        mMinV = 0.0f;
        // V starts one step below 1 and falls by one step per level, so level 19 reaches 0.95 -
        // 19*0.05 = 0.0 (mMinV).
        mMaxV = 1.0f - mStepSize;

        mFrameCount = 0;

        // Set the buoyancy direction
        mBuoyancyDirX = 0.0f;
        mBuoyancyDirY = 1.0f;

        // Default Wind Force
        mWindForceDirX = 0.0f;
        mWindForceDirY = 0.0f;
        mWindForceDirZ = 0.0f;

        // Set Flame texture Id
        mFlameTexId = 0;

        // Setup Cubic Interpolator
        mLeftCubicInterpolator2D.init(4);
        mRightCubicInterpolator2D.init(4);

        // Init the flame spine simulator
        {
            float spineWidth = mFlameTopBorder - mFlameBottomBorder;
            float spineStartX = 0.5f * (mFlameLeftBorder + mFlameRightBorder);
            float spineStartY = mFlameBottomBorder;
            float spineStartZ = 0.0f;

            // The simulator gets a third of the height levels (20 / 3 = 6 by integer division) and
            // a spine length of 0.7 * 270 = 189.
            mFlameSpineSimulator3D.init(
                    mNumHeightLevels / 3,
                    spineWidth * 0.7f,
                    spineStartX, spineStartY, spineStartZ);
        }

        // Reset first
        resetFlame();
    }

    // Shutdown Flame State

    public void shutdownFlameState()
    {
        mFlameSpineSimulator3D.shutdown();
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

        mFlameSpineSimulator3D.reset();
    }

    public void igniteFlame()
    {
    }

    public void pauseFlame()
    {
        // Pause the flame simulator
        mFlameSpineSimulator3D.pause();
    }

    public void proceedFlame()
    {
        // Proceed with the flame simulation
        mFlameSpineSimulator3D.proceed();
    }

    public void setFlameForces()
    {
        float ux = mBuoyancyDirX;
        float uy = mBuoyancyDirY;
        float uz = 0.0f;
        float minUpwardFactor = 0.3f;

        // Enforce a minimum upward push
        if (uy < minUpwardFactor)
            uy = minUpwardFactor;

        // Apply the buoyancy force to the spine simulation
        mFlameSpineSimulator3D.applyBuoyancyXYZ(ux, uy, uz);

        // Apply Touch Sensor
        if (mTouchSensorActive)
        {
            float px = mTouchSensorPosX;
            float py = mTouchSensorPosY;
            float pz = 0.0f;
            // Zero border factor passes only the radial force inside mTouchSensorRadius to the
            // simulator.
            float borderForceFactor = 0.0f;

            // Apply a radial force around the touch position
            mFlameSpineSimulator3D.setRadialForceXY(px, py, pz, borderForceFactor,
                    mTouchSensorRadius, mTouchSensorForceFactor);
        }

        // Apply Wind Force
        {
            mFlameSpineSimulator3D.applyWindForceXYZ(mWindForceDirX, mWindForceDirY, mWindForceDirZ);
        }
    }

    public void updateFlame()
    {
        int h;
        float h1;
        float hx, hy, hx2, hy2;
        int numPoints;
        int baseIndex;
        float pos0[];
        float pos2[];

        ++mFrameCount;

        // Update the flame sumulation

        setFlameForces();
        // Forces are set before the step so the update uses this frame's buoyancy, touch and wind.
        mFlameSpineSimulator3D.update();

        // Half the flame width

        float flameHalfWidth = (mFlameRightBorder - mFlameLeftBorder) * 0.5f;

        // Both spines share the same number of points
        numPoints = mFlameSpineSimulator3D.getNumSpinePoints();

        // Get the left spine points
        pos0 = mFlameSpineSimulator3D.getLeftSpinePoints();

        // Get the right spine points
        pos2 = mFlameSpineSimulator3D.getRightSpinePoints();

        // Set the first point data
        {
            baseIndex = 0;
            // Spine arrays hold three floats (x, y, z) per point; only x and y are used and z is
            // dropped.
            hx = pos0[3 * baseIndex];
            hy = pos0[3 * baseIndex + 1];
            hx2 = pos2[3 * baseIndex];
            hy2 = pos2[3 * baseIndex + 1];

            // Level 0 is pinned to the first spine points rather than interpolated, and each level
            // spans 4 floats in mPoints.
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
                numPoints,
                mBuoyancyDirX, mBuoyancyDirY);
        mRightCubicInterpolator2D.updateControlPointsFromSpine3D(pos2,
                numPoints,
                mBuoyancyDirX, mBuoyancyDirY);

        // Interpolate the middle points
        {
            // This scratch array is reused for both interpolators and is overwritten by each
            // evaluate call.
            float pos[] = new float[2];
            float tk;

            tk = mStepSize;

            // Level i takes parameter i * mStepSize; with 20 levels the last evaluated parameter
            // is 0.95, never 1.0.
            for (int i = 1; i < mNumHeightLevels; i++)
            {
                baseIndex = i;

                mLeftCubicInterpolator2D.evaluate(tk, pos);
                // Set the left border of the flame
                mPoints[baseIndex * 4] = pos[0];
                mPoints[baseIndex * 4 + 1] = pos[1];

                mRightCubicInterpolator2D.evaluate(tk, pos);
                // Set the right border of the flame
                mPoints[baseIndex * 4 + 2] = pos[0];
                mPoints[baseIndex * 4 + 3] = pos[1];

                // Texture coordinates step up from the previous level
                mTexCoords[baseIndex * 4] = mTexCoords[baseIndex * 4 - 4];
                mTexCoords[baseIndex * 4 + 1] = mTexCoords[baseIndex * 4 - 3] - mStepSize;

                mTexCoords[baseIndex * 4 + 2] = mTexCoords[baseIndex * 4 - 2];
                mTexCoords[baseIndex * 4 + 3] = mTexCoords[baseIndex * 4 - 1] - mStepSize;

                tk += mStepSize;
            }
        }

        // Animate Flame Texture

        {
            float scale;

            h1 = 0.0f;
            // The first and last levels are left unanimated, so the base and tip of the texture
            // stay put.
            for (h = 1; h < mNumHeightLevels - 1; h++)
            {
                // The scale rises quadratically from 0 at level 1, so the wobble grows toward the
                // top; at level 18, h1 = 0.85 and scale is about 0.72.
                scale = h1 * h1;

                baseIndex = h;

                // Different frequencies per component keep the left and right edges from moving in
                // step.
                mTexCoords[baseIndex * 4] +=
                        (float) Math.sin(mFrameCount * 0.31f) * mStepSize * scale * 0.6f;
                mTexCoords[baseIndex * 4 + 1] +=
                        (float) Math.sin(mFrameCount * 0.55f) * mStepSize * scale * 0.4f;
                mTexCoords[baseIndex * 4 + 2] += (float) Math.cos(mFrameCount * 0.27f)
                        * mStepSize * scale * 0.6f;
                mTexCoords[baseIndex * 4 + 3] += (float) Math.cos(mFrameCount * 0.63f)
                        * mStepSize * scale * 0.4f;

                h1 += mStepSize;
            }
        }
    }

    public void renderFlame(GL10 gl)
    {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mFlameTexId);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // The arrays are copied into the direct buffers every frame.
        mPointsBuffer.put(mPoints).position(0);
        mTexCoordsBuffer.put(mTexCoords).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mPointsBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsBuffer);

        // A triangle strip over alternating left/right vertices makes one quad per pair of
        // adjacent levels.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mNumVertices);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    //
    // Touch Sensor Handling
    //

    public void handleTouchSensorOnBegin(float touchPointX, float touchPointY)
    {
        // Flag the sensor as active
        mTouchSensorActive = true;

        // The flame response is totally driver by the sensor force factor and radius
        mTouchSensorForceFactor = 2.5f;
        // Radius and force are fixed here on each touch start; move only updates the position.
        mTouchSensorRadius = 60;

        mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
        mTouchSensorPosX = touchPointX;
        // Screen y is flipped and scaled into flame space: y = 0 maps to 420 (the flame top) and y
        // = 480 maps to 0.
        mTouchSensorPosY = 420.0f - 0.875f * touchPointY;
    }

    public void handleTouchSensorOnMove(float touchPointX, float touchPointY)
    {
        // Save the touch position
        mTouchSensorPosX = touchPointX;
        // The same mapping as on begin must be kept so the touch point does not jump while
        // dragging.
        mTouchSensorPosY = 420.0f - 0.875f * touchPointY;
    }

    public void handleTouchSensorOnEnd()
    {
        mTouchSensorActive = false;
    }

    void setBuoyancyDir(float ux, float uy)
    {
        mBuoyancyDirX = ux;
        mBuoyancyDirY = uy;
    }

    void setWindForce(float dirX, float dirY, float dirZ)
    {
        mWindForceDirX = dirX;
        mWindForceDirY = dirY;
        mWindForceDirZ = dirZ;
    }
}
