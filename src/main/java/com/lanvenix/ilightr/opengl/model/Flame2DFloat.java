/*
 * Runs a small 2D flame on a 34x34 grid stored row by row (flat index j*34 + i, inner cells 1 to
 * 32). Each update() writes inflow into the bottom rows, adds buoyancy, shaping, tilt and touch
 * forces to the velocity, advects and projects it, then injects, advects, cools and blurs the
 * temperature that getT0() returns. Velocity lives in fU0/fV0, with fU1/fV1 as advection targets,
 * while T0 and T1 swap roles every frame. The x and y fields carry the last back-traced position
 * of the most recent advect call into the next frame's force pass. The FP and FP2 methods repeat
 * the same steps in 16.16 fixed point, the first converting to and from the float arrays, the
 * second working on int arrays throughout.
 */
package com.lanvenix.ilightr.opengl.model;

import android.util.Log;

import com.lanvenix.ilightr.util.FP;

import java.util.Arrays;

/**
 * 2D flame simulation on a 34x34 grid (32x32 inner cells), float path with fixed point variants.
 * Fixed point number format: 16bit integral part, 16bits decimal part
 */
public final class Flame2DFloat implements Flame2D {
    /**
     * When true, setInflow and updateTemperature feed velocity and heat into the bottom rows; when
     * false they write zeros into the same cells, so no new heat enters.
     */
    private boolean doInflow = true;
    /**
     * Only stored and returned here; init resets it to zero and no simulation step reads it.
     */
    private float flameKillTime = 0.0f;

    /**
     * Back-traced column of the last cell an advect variant visited, overwritten on every call;
     * since that cell is (33, 33), it ends as 33 minus that cell's u times dt.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private float x;
    /**
     * Back-traced row from the last advect call; addExtForces reads it to scale the upward smoke
     * force and to decide whether to push velocity down, so its value depends on which advect ran
     * last in the previous frame.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private float y;
    /**
     * As a compile-time true constant it makes every timed step add its duration to a running
     * total and log the average every 50 calls.
     */
    private static final boolean trace = true;

    /**
     * Counts update() calls since init; the force passes use it to ramp the C-shaping force from 0
     * to full strength over the first 35 frames.
     */
    private int frameCount = 0;

    /**
     * Horizontal part of the buoyancy direction; it scales the sideways temperature push and,
     * through its absolute value, the downward push applied when y is above row 17.
     */
    private float buoyancyNormU = 0.0f;
    /**
     * Vertical part of the buoyancy direction; its absolute value also scales the C-shaping force,
     * so 0 switches that force off.
     */
    private float buoyancyNormV = 1.0f;

    /**
     * Sideways acceleration from setAccel; the force passes add 2.5 times it to u and 6.25 times
     * its magnitude to v in every inner cell.
     */
    private float accelX = 0.0f;
    /**
     * When set, the force pass ends by overwriting velocity inside the circle described by the
     * four fields below, through addRadialForceAtPos.
     */
    private boolean mRadialForceTouchEnabled;
    private float mRadialForceTouchPosX;
    private float mRadialForceTouchPosY;
    private float mRadialForceTouchRadius;
    private float mRadialForceTouchForceFactor;

    // constants
    private static final float dt = 0.0175f;
    /**
     * 1/0.0175 is about 57.14; the divergence scale 14.285714 hard-coded in project equals this
     * times 0.25.
     */
    private static final float invdt = 1.0f/dt;
    /**
     * Normalizes the 3x3 blur kernel, whose nine weights sum to 7, so a uniform field keeps its
     * value.
     */
    private final float balance = 1.0f/7.0f;

    /**
     * Centre column 17 of the 34-wide grid; inflow, heat injection and the centre weighting of the
     * smoke force are all measured from it.
     */
    private final static int B_NX_HALF = 17;
    /**
     * Length of every grid array; the loops index up to 34*34 - 1 and filter2D copies 34*34
     * entries, so it has to be at least that.
     */
    private final static int size = B_NX*(B_NX_HALF*2);

    /**
     * Base upward speed written into the inflow cells; setInflow adds noise jitter on top.
     */
    private static final float INFLOW_VEL = 23;
    /**
     * 0.5*dt = 0.00875, the factor on the central pressure difference when project subtracts the
     * gradient.
     */
    private static final float halfdtf = 0.5f*dt;
    private final static float B_NY_HALF = B_NX_HALF;
    /**
     * 1/17, used to map y onto (y - 17)/17 for the downward push.
     */
    private final static float inv_B_NY_HALF = 1.0f/B_NY_HALF;
    /**
     * Number of Gauss-Seidel sweeps in each project variant; fewer sweeps leave more divergence in
     * the velocity.
     */
    private static final int MAX_ITER = 6;
    /**
     * Its inverse maps temperature above air to the fraction a whose fifth power drives cooling.
     */
    private static final float smokeT_Minus_airT = smokeT - airT;
    private static final float inv_smokeT_Minus_airT = 1.0f/smokeT_Minus_airT;

    private static final float T_FallOff = 283.1f;
    private static final float inv_T_FallOff = 1.0f/T_FallOff;
    private static final float coolConst = 30000;
    /**
     * The 1/4 that averages the four neighbours in the pressure solve.
     */
    private static final float invCf = 1.0f/4.0f;
    /**
     * About 14.2857; project halves it to 7.1429 because its central differences span two cells.
     */
    private static final float invdtXinvCf = invdt*invCf;
    /**
     * Buoyancy gain, multiplied with dt and the buoyancy direction in the force passes.
     */
    private static final float buoy = 0.3f;
    /**
     * Half-width of the heated strip: integer columns with |i - 17| < 4.4 are 13 to 21, the same
     * band setInflow drives.
     */
    private static final float eR = 4.4f;

    /**
     * Current horizontal velocity: setInflow and the force pass write into it, advect reads it as
     * both source and carrier, and project writes its result back into it.
     */
    private final float[] fU0 = new float[size];
    private final float[] fV0 = new float[size];
    /**
     * Advection target for u, read by project as its input.
     */
    private final float[] fU1 = new float[size];
    private final float[] fV1 = new float[size];
    /**
     * Divergence scratch written and read only inside project.
     */
    private final float[] fDiv = new float[size];
    /**
     * Pressure scratch, cleared at the start of each project; only inner cells are solved, so its
     * border stays 0.
     */
    private final float[] fP = new float[size];
    /**
     * updateTemperature swaps this array with T1 every frame, so the object getT0 returns
     * alternates between two arrays.
     */
    private float[] T0 = new float[size];
    private float[] T1 = new float[size];
    /**
     * Noise table of 32 triples from genN1DMap; setInflow reads slot i*3 for sideways and i*3+1
     * for upward jitter, and genN1DMap leaves slot i*3+2 at 0.
     */
    private final float[] N2D_B = new float[96];

    /**
     * Fixed-point mirrors of the float grids, used directly by the FP2 methods and as conversion
     * buffers by the FP ones.
     */
    private final int[] fU0x = new int[size];
    private final int[] fV0x = new int[size];
    private final int[] fU1x = new int[size];
    private final int[] fV1x = new int[size];
    private final int[] fDivx = new int[size];
    private final int[] fPx = new int[size];
    private int[] T0x = new int[size];
    private int[] T1x = new int[size];
    private final int[] N2D_Bx = new int[96];

    // Fixed Point Math
    private static final int invC = FP.toFixed(invCf);
    private static final int invdtXinvC = FP.toFixed(invdtXinvCf);
    private static final int halfinvdtXinvC = FP.toFixed(0.5f*invdtXinvCf);
    private static final int halfdt = FP.toFixed(halfdtf);
    private static final int invCx = FP.toFixed(invCf);
    private static final int halfinvdtXinvCx = FP.toFixed(0.5f*invdtXinvCf);
    private static final int halfdtx = FP.toFixed(halfdtf);
    private static final int INFLOW_VELx = FP.toFixed(INFLOW_VEL);
    private static final int smokeTx = FP.toFixed(smokeT);
    private static final int eRx = FP.toFixed(eR);
    private static final int airTx = FP.toFixed(airT);
    private static final int inv_smokeT_Minus_airTx = FP.toFixed(inv_smokeT_Minus_airT);
    private static final int coolConstx = FP.toFixed(coolConst);
    private static final int T_FallOffx = FP.toFixed(T_FallOff);
    private static final int inv_T_FallOffx = FP.toFixed(inv_T_FallOff);
    private static final boolean useFixedPoint = false;

    /**
     * Timing total and call count shared by all three advect variants for the trace log.
     */
    private long advectTime = 0;
    private long advectCount = 0;

    /**
     * Conversion buffers for advectFP, reused every call so no arrays are allocated per frame.
     */
    private final int[] a0x = new int[size];
    private final int[] a1x = new int[size];
    private final int[] ux = new int[size];
    private final int[] vx = new int[size];

    private long projectTime = 0;
    private long projectCount = 0;

    /**
     * Int buffers for projectFP; projectFP2 works on the caller's arrays instead.
     */
    private int[] u0 = new int[size];
    private int[] u1 = new int[size];
    private int[] v0 = new int[size];
    private int[] v1 = new int[size];
    private int[] div = new int[size];
    private int[] p = new int[size];

    private long extForcesTime = 0;
    private long extForcesCount = 0;
    long updateTemperatureTime = 0;
    long updateTemperatureCount = 0;

    /**
     * The noise table is built once here, not in init, so resetting through init keeps the same
     * inflow jitter.
     */
    public Flame2DFloat() {
        this.init();
        genN1DMap(N2D_B, NX, 0.05f);
        FP.toFixed(N2D_B, N2D_Bx);
    }

    @Override
    public void init() {
        // Resets only counters and flags; velocity, temperature, acceleration and buoyancy keep
        // their values, so the next update continues from the current grid.
        frameCount = 0;
        doInflow = true;
        flameKillTime = 0.0f;
        mRadialForceTouchEnabled = false;
    }

    // perlin noise map array, n must be 32
    private void genN1DMap(final float[] n2D, final int nW, final float offset) {
        // myx runs over [0, 2) in steps of 2/nW, 0.0625 for 32 columns; the u slot samples with
        // the extra offset so the two jitter curves differ, and both are scaled by 0.25. n2D needs
        // at least 3*nW - 1 entries.
        for (int i = 0; i < nW; i++) {
            final float myx = ((float)i * (1.0f / (float) nW)) * 2.0f;
            n2D[i * 3] = (float) Perlin.PerlinNoise1D(myx + offset, 1.5, 1.0, 4) * 0.25f;
            n2D[i * 3 + 1] = (float) Perlin.PerlinNoise1D(myx, 1.5, 1.0, 4) * 0.25f;
        }
    }

    /**
     * Overwrites, not adds to, velocity inside the circle with a vector pointing away from (px,
     * py) scaled by forceFactor; a negative factor points it inward. The box is clamped to columns
     * 1 to 32 and rows 4 to 32, so the bottom rows that carry inflow are never touched.
     */
    public void addRadialForceAtPos(float[] u0, float[] v0, float px, float py, float radius, float forceFactor) {
        // Casting floors positive positions, so px = 10.5, py = 8.2 and radius 2 give centre (10,
        // 8), intRadius 2 and a box of columns 8 to 12, rows 6 to 10.
        int x0 = (int)px;
        int y0 = (int)py;

        // Rounds the radius up to whole cells so the bounding box fully covers the circle tested
        // below.
        int intRadius = (int) Math.ceil(radius);

        int minX = x0 - intRadius;
        int minY = y0 - intRadius;
        int maxX = x0 + intRadius + 1;
        int maxY = y0 + intRadius + 1;
        // Upper bounds are exclusive, so 33 keeps writes within column and row 32, and the lower
        // row bound of 4 leaves rows 0 to 3 as they are.
        if (minX < 1) minX = 1;
        if (maxX > 33) maxX = 33;
        if (minY < 4) minY = 4;
        if (maxY > 33) maxY = 33;

        final int B_NX = 34;


        final float radiusSqr = radius*radius;

        for (int j = minY; j < maxY; j++) {
            int indj = j*B_NX;
            final float yDiff = j - py;
            final float yDiffSqr = yDiff*yDiff;
            final float yDiffFF = yDiff*forceFactor;
            for (int i = minX; i < maxX; i++ ) {
                final float xDiff = i - px;
                final float dist = xDiff*xDiff + yDiffSqr;
                // Distance is taken from the exact (px, py): in the example above, cell (11, 9)
                // has squared distance 0.25 + 0.64 = 0.89, inside the radius-2 circle, and gets u
                // = 0.5*forceFactor, v = 0.8*forceFactor.
                if (dist > radiusSqr) continue;

                final int ind = indj + i;

                u0[ind] = xDiff*forceFactor;
                v0[ind] = yDiffFF;
            }
        }

    }

    @Override
    public void enableRadialForceTouch(float px, float py, float radius, float forceFactor) {
        // Only stores the parameters; they take effect at the end of the next force pass and stay
        // in force every frame until disableRadialForceTouch.
        mRadialForceTouchEnabled = true;
        mRadialForceTouchPosX = px;
        mRadialForceTouchPosY = py;
        mRadialForceTouchRadius = radius;
        mRadialForceTouchForceFactor = forceFactor;
    }

    @Override
    public void disableRadialForceTouch() {
        mRadialForceTouchEnabled = false;
    }

    /**
     * Back-traces every cell of the 34x34 grid, border included, along (u, v) by dt and bilinearly
     * samples a1 there into a0. a0 has to be a different array from a1, u and v, because it is
     * written while they are read. Each axis clamps on its own: a coordinate below 0 uses index 0
     * and one past 32 uses index 32, with no blend along that axis.
     */
    private void advect(final float[] a0, final float[] a1, final float[] u, final float[] v) {
        final long now = System.currentTimeMillis();

        float myx = x;
        float myy = y;
        int ind;

        int i0, i1, j0, j1, j;
        final int B_NY = B_NX_HALF*2;
        final int B_NX = B_NX_HALF*2;
        final float dt = Flame2DFloat.dt;
        final int B_NX_MINUS_2 = B_NX - 2;
        final int B_NY_MINUS_2 = B_NY - 2;
        final int B_NX_NY_MINUS_2 = (B_NX-2)*B_NY;

        ind = -1;
        for (j = 0; j < B_NY; j++) {
            for (int i = 0; i < B_NX; i++) {
                ind++;

                // For cell (10, 5) with u = 20 and v = 40 the trace reaches (9.65, 4.3), giving i0
                // = 9, j0 = 4, cx = 0.65, cy = 0.3.
                myx = ((float) i) - (u[ind] * dt);
                myy = ((float) j) - (v[ind] * dt);
                // Floored, so any back-trace below 0 reaches the clamp branch.
                i0 = (int)Math.floor(myx);
                j0 = (int)Math.floor(myy);
                // Corners where both axes are out of range fall back to a single cell such as
                // a1[0], or a1[32*34 + 32] when both run past 32; in-range rows blend j0 with j0 +
                // 1, so row 33 is read too.
                if (i0 < 0) {
                    if (j0< 0) {
                        a0[ind] = a1[0];
                    } else if (j0 > B_NY_MINUS_2){
                        a0[ind] = a1[B_NX_NY_MINUS_2];
                    } else {
                        j1 = B_NX * j0;
                        final float cy = myy - j0;
                        a0[ind] = (a1[j1 ] * (1.0f - cy)) + (a1[j1 + B_NX] * cy);
                    }
                } else if (i0 > B_NX_MINUS_2){
                    if (j0<0) {
                        a0[ind] = a1[B_NX_MINUS_2];
                    } else if (j0 > B_NY_MINUS_2){
                        a0[ind] = a1[B_NX_MINUS_2+B_NX_NY_MINUS_2];
                    } else {
                        final float cy = myy - j0;
                        j1 = (B_NX * j0) + B_NX_MINUS_2;
                        a0[ind] = (a1[j1] * (1.0f - cy)) + (a1[j1 + B_NX] * (cy));
                    }
                } else {
                    final float cx = myx - i0;
                    final float cxi = 1.0f - cx;
                    if (j0<0) {
                        a0[ind] = (a1[i0] * (cxi)) + (a1[i0 + 1] * (cx));
                    } else if (j0 > B_NY_MINUS_2){
                        i1 = i0 + B_NX_NY_MINUS_2;
                        a0[ind] = (a1[i1] * (1.0f - cx)) + (a1[i1 + 1] * (cx));
                    } else {
                        final float cy = myy - j0;
                        j1 = B_NX * j0;
                        i1 = i0 + j1;
                        // Blends along x in rows j0 and j0 + 1, then along y; in the example above
                        // the weights are 0.35*0.7, 0.65*0.7, 0.35*0.3 and 0.65*0.3 on cells
                        // (9,4), (10,4), (9,5) and (10,5).
                        a0[ind] = ((a1[i1] * (cxi)) + (a1[i1 + 1] * (cx))) * (1.0f - cy) +
                                ((a1[i1 + B_NX] * (cxi)) + (a1[i1 + 1 + B_NX] * (cx))) * cy;
                    }
                }
            }
        }

        // Leaves the trace of the last cell, (33, 33), in the x and y fields; addExtForces reads y
        // on the next frame.
        x = myx;
        y = myy;
        if (trace) {
            advectTime += System.currentTimeMillis() - now;
            if (++advectCount % 50 == 0)
                Log.i("advect", "advect avg = " + ((float)advectTime / advectCount) +
                        ", this = " + (System.currentTimeMillis()-now));
        }
    }

    /**
     * Same back-trace and blend as advect, done in 16.16: converts a1, u and v into the int
     * buffers, computes into a0x and converts the result back into a0f. An out-of-range axis
     * clamps to index 0 or 32 with its fraction set to 0, as advect does.
     */
    private void advectFP(float[] a0f, float[] a1f, float[] uf, float[] vf) {
        final int[] a0x = this.a0x;
        final int[] a1x = FP.toFixed(a1f, this.a1x);
        final int[] ux = FP.toFixed(uf, this.ux);
        final int[] vx = FP.toFixed(vf, this.vx);

        final long now = System.currentTimeMillis();

        int myx = (int) (x*65536.0f);
        int myy = (int) (y*65536.0f);
        int i0, i1, j0, j1, j;
        final int B_NX = B_NX_HALF*2;
        final int B_NXx = B_NX << 16;
        final int B_NY = B_NX_HALF*2;
        final int B_NX_MINUS_2x = (B_NX-2) << 16;
        final int B_NY_MINUS_2x = (B_NY-2) << 16;
        final int B_NX_NY_MINUS_2x = ((B_NX-2) << 16)*B_NY;
        int cx, cxi, cy, cyi;

        int dtx = (int)(dt*65536.0f);

        int ind;
        for (j = 0; j < B_NY; j++) {
            final int indj = B_NX*j;
            for (int i = 0; i < B_NX; i++) {
                ind = indj + i;

                // (i<<16) is the cell index in 16.16, and the dt*u product is formed in a long and
                // shifted back: dtx is 1146, so u = 20 (1310720) moves the trace back by 22920,
                // about 0.35 cells.
                myx = (i<<16) - (int)(((long)dtx *(long) ux[ind]) >> 16);
                myy = (j<<16) - (int)(((long)dtx *(long) vx[ind]) >> 16);
                // An arithmetic right shift followed by a left shift floors to a whole cell, also
                // for negatives: -0.25 (-16384) becomes -65536, i.e. -1.
                i0 = (myx >> 16) << 16;
                j0 = (myy >> 16) << 16;

                if (i0 < 0) {
                    i0 = 0;
                    cx = 0;
                    cxi = FP.ONE;
                } else if (i0 > B_NX_MINUS_2x) {
                    i0 = B_NX_MINUS_2x;
                    cx = 0;
                    cxi = FP.ONE;
                } else {
                    cx = myx - i0;
                    cxi = FP.ONE - cx;
                }
                if (j0 < 0) {
                    j0 = 0;
                    cy = 0;
                    cyi = FP.ONE;
                    i1 = i0 >> 16;
                } else if (j0 > B_NY_MINUS_2x) {
                    j0 = B_NY_MINUS_2x;
                    cy = 0;
                    cyi = FP.ONE;
                    i1 = (i0 + B_NX_NY_MINUS_2x) >> 16;
                } else {
                    cy = myy - j0;
                    cyi = FP.ONE - cy;
                    // (34<<16) times the 16.16 row, shifted by 16, stays 16.16; adding the column
                    // and shifting again yields the flat index 34*row + col.
                    i1 = ((int) (((long)B_NXx * (long)j0) >> 16) + i0) >> 16;
                }

                // j0 and j1 are reused from here on as flat indices of the right and lower
                // neighbours, and i3 as the lower-right one.
                j0 = i1 + 1;
                j1 = i1 + B_NX;
                final int i3 = j0 + B_NX;

                // When both fractions are zero, after clamping on both axes or at an exact grid
                // point, the value is copied without multiplications.
                if (cx == 0 && cxi == FP.ONE && cy == 0 && cyi == FP.ONE) {
                    a0x[ind] = a1x[i1];
                } else {
                    // Same bilinear blend as advect, with each product formed in a long and
                    // shifted back by 16 before the next addition, so every partial result has to
                    // stay within the int range of about ±32768 in 16.16.
                    a0x[ind] = (int)(((long)((int) (((long)a1x[i1] *(long)cxi) >> 16) + ((int) (((long)a1x[j0]
                            *(long)cx) >> 16))) *(long)cyi) >> 16) +
                            (int)(((long)((int) (((long)a1x[j1] *(long)cxi) >> 16) + ((int) (((long)a1x[i3]
                                    *(long)cx) >> 16))) *(long)cy) >> 16);
                }
            }
        }

        // Stores the final trace back as floats, so x and y mean the same as after advect.
        x = ((float)myx)/65536.0f;
        y = ((float)myy)/65536.0f;
        if (trace) {
            advectTime += System.currentTimeMillis() - now;
            if (++advectCount % 50 == 0)
                Log.i("advect", "advect avg = " + (((float)advectTime) / advectCount) +
                        ", this = " + (System.currentTimeMillis() - now));
        }

        FP.toFloat(a0x, a0f);
    }

    // all inputs are assumed to be in Fixed Point
    private void advectFP2(int[] a0x, int[] a1x, int[] ux, int[] vx) {
        final long now = System.currentTimeMillis();

        int myx = (int) (x*65536.0f);
        int myy = (int) (y*65536.0f);
        int i0, i1, j0, j1;
        final int B_NX = B_NX_HALF*2;
        final int B_NXx = B_NX << 16;
        final int B_NY = B_NX_HALF*2;
        final int B_NX_MINUS_2x = (B_NX-2) << 16;
        final int B_NY_MINUS_2x = (B_NY-2) << 16;
        final int B_NX_NY_MINUS_2x = ((B_NX-2) << 16)*B_NY;
        int cx, cxi, cy, cyi;

        int dtx = (int)(dt*65536.0f);

        int ind;
        // The loop is advectFP's without the conversions, so callers pass 16.16 arrays and a0x
        // must not alias a1x, ux or vx.
        for (int j = 0; j < B_NY; j++) {
            final int indj = B_NX*j;
            for (int i = 0; i < B_NX; i++) {
                ind = indj + i;

                myx = (i<<16) - (int)(((long) dtx *(long) ux[ind]) >> 16);
                myy = (j<<16) - (int)(((long) dtx *(long) vx[ind]) >> 16);
                i0 = (myx >> 16) << 16;
                j0 = (myy >> 16) << 16;

                if (i0 < 0) {
                    i0 = 0;
                    cx = 0;
                    cxi = FP.ONE;
                } else if (i0 > B_NX_MINUS_2x) {
                    i0 = B_NX_MINUS_2x;
                    cx = 0;
                    cxi = FP.ONE;
                } else {
                    cx = myx - i0;
                    cxi = FP.ONE - cx;
                }
                if (j0 < 0) {
                    j0 = 0;
                    cy = 0;
                    cyi = FP.ONE;
                    i1 = i0 >> 16;
                } else if (j0 > B_NY_MINUS_2x) {
                    j0 = B_NY_MINUS_2x;
                    cy = 0;
                    cyi = FP.ONE;
                    i1 = (i0 + B_NX_NY_MINUS_2x) >> 16;
                } else {
                    cy = myy - j0;
                    cyi = FP.ONE - cy;
                    i1 = ((int) (((long)B_NXx * (long)j0) >> 16) + i0) >> 16;
                }

                j0 = i1 + 1;
                j1 = i1 + B_NX;
                final int i3 = j0 + B_NX;

                if (cx == 0 && cxi == FP.ONE && cy == 0 && cyi == FP.ONE) {
                    a0x[ind] = a1x[i1];
                } else {
                    a0x[ind] = (int)(((long)((int) (((long)a1x[i1] *(long)cxi) >> 16) + ((int) (((long)a1x[j0]
                            *(long)cx) >> 16))) *(long)cyi) >> 16) +
                            (int)(((long)((int) (((long)a1x[j1] *(long)cxi) >> 16) + ((int) (((long)a1x[i3]
                                    *(long)cx) >> 16))) *(long)cy) >> 16);
                }
            }
        }

        x = ((float)myx)/65536.0f;
        y = ((float)myy)/65536.0f;
        if (trace) {
            advectTime += System.currentTimeMillis() - now;
            if (++advectCount % 50 == 0)
                Log.i("advect", "advect avg = " + (((float)advectTime) / advectCount) +
                        ", this = " + (System.currentTimeMillis() - now));
        }
    }

    /**
     * Pushes the velocity in u1, v1 toward zero divergence and writes it to u0, v0: it computes
     * divergence over the inner 32x32 cells, runs MAX_ITER Gauss-Seidel sweeps for pressure
     * starting from zero, then subtracts the pressure gradient. Border cells of u0 and v0 are not
     * written here, so inflow in row 0 survives; the borders of u1 and v1 are read only as
     * neighbours.
     */
    private void project(final float[] u0, final float[] u1, final float[] v0, final float[] v1, final float[] div,
                         final float[] p) {
        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        // Equals invdt/4, about 57.142857*0.25; the extra half below covers central differences
        // spanning two cells.
        final float invdtXinvCf = 14.285714f;
        final float half_invdtXinvCf = 0.5f * invdtXinvCf;

        Arrays.fill(p, 0.0f);
        // div = - stam97 gradient of u dot s vector
        for (int j = 1; j <= NY; j++) {
            final int indj = j*B_NX;
            for (int i = 1; i <= NX; i++) {
                final int ind = indj+i;
                // With u1 = 2 to the right, 0 to the left and no change in v, div = 2*7.142857,
                // about 14.29.
                div[ind] = (u1[ind + 1] - u1[ind - 1] +
                        (v1[ind + B_NX] - v1[ind - B_NX])) * half_invdtXinvCf;
            }
        }

        // Solve poission equation using GS iteration
        final float invCf = 0.25f;

        for (int l = 0; l < MAX_ITER; l++) {
            int ind;
            for (int j = 1; j <= NY; j++) {
                final int i4 = B_NX*j;
                for (int i = 1; i <= NX; i++) {
                    ind = i4 + i;
                    // Updating p in place lets each cell use the left and lower neighbours already
                    // updated in this sweep; the zero border acts as a fixed pressure boundary.
                    p[ind] = ((p[ind - 1] + p[ind + 1] + p[ind-B_NX]
                            + p[ind+B_NX]) *invCf) + -div[ind];
                }
            }
        }

        // subtract gradient of pressure field from u dot s vector.

        for (int j = 1; j <= NY; j++) {
            final int indj = j*B_NX;
            for (int i = 1; i <= NX; i++) {
                final int ind = indj+i;
                // With halfdtf = 0.00875, a pressure difference of 100 across a cell lowers u by
                // 0.875.
                u0[ind] = u1[ind] - halfdtf * (p[ind + 1] - p[ind - 1]);
                v0[ind] = v1[ind] - halfdtf * (p[ind + B_NX] - p[ind - B_NX]);
            }
        }

        if (trace) {
            projectTime += System.currentTimeMillis() - time;
            if (++projectCount % 50 == 0)
                Log.i("project", "project avg = " + (projectTime / (float) projectCount) +
                        ", this = " + (float) (System.currentTimeMillis() - time));
        }
    }

    /**
     * Fixed-point copy of project: converts u1 and v1 into the int buffers, runs the same three
     * stages with 16.16 products, and writes u0 and v0 back as floats; divergence and pressure
     * live in the int div and p fields.
     */
    private void projectFP(float[] u0f, float[] u1f, float[] v0f, float[] v1f, float[] divf, float[] pf) {
        final int[] u0 = this.u0;
        final int[] u1 = FP.toFixed(u1f, this.u1);
        final int[] v0 = this.v0;
        final int[] v1 = FP.toFixed(v1f, this.v1);
        final int[] div = this.div;
        final int[] p = this.p;
        final int invC = FP.toFixed(invCf);
        final int halfinvdtXinvC = FP.toFixed(0.5f*invdtXinvCf);
        final int halfdt = FP.toFixed(halfdtf);

        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }
        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        int i, j, indj, ind, i4;

        Arrays.fill(p, 0);
        // div = - stam97 gradient of u dot s vector
        for (j = 1; j <= NY; j++) {
            indj = j * B_NX;
            for (i = 1; i <= NX; i++) {
                ind = indj+i;
                // Sums the x and y differences before a single multiply by the 16.16 half scale,
                // matching the float formula up to rounding.
                div[ind] = (((int)((((long)(v1[ind + B_NX] - v1[ind - B_NX] +
                        (u1[ind + 1] - u1[ind - 1])) *(long) halfinvdtXinvC) >> 16))));
            }
        }

        // Solve poission equation using GS iteration
        for (int l = 0; l < MAX_ITER; l++) {
            for (j = 1; j <= NY; j++) {
                i4 = B_NX * j;
                for (i = 1; i <= NX; i++) {
                    ind = i4 + i;
                    // Multiplying the 16.16 neighbour sum by invC, 0.25 in 16.16, and shifting by
                    // 16 gives their average.
                    p[ind] = (((int)((((long)(p[ind - 1] + p[ind + 1] + p[ind - B_NX]
                            + p[ind + B_NX])) * (long)invC) >> 16))) + -div[ind];

                }
            }
        }

        // subtract gradient of pressure field from u dot s vector.
        for (j = 1; j <= NY; j++) {
            indj = j * B_NX;
            for (i = 1; i <= NX; i++) {
                ind = indj+i;
                u0[ind] = ((int)(u1[ind] - ((((long)(p[ind + 1] - p[ind - 1]) * (long) halfdt) >> 16))));
                v0[ind] = ((int)(v1[ind] - ((((long)(p[ind + B_NX] - p[ind - B_NX]) *
                        (long) halfdt) >> 16))));
            }
        }

        if (trace) {
            projectTime += System.currentTimeMillis() - time;
            if (++projectCount % 50 == 0)
                Log.i("project", "project avg = " + (projectTime / (float) projectCount) +
                        ", this = " + (float) (System.currentTimeMillis() - time));
        }

        FP.toFloat(u0, u0f);
        FP.toFloat(v0, v0f);
    }

    /**
     * Same stages as projectFP, but on caller-supplied int arrays with the precomputed class
     * constants, so nothing is converted.
     */
    private void projectFP2(int[] u0, int[] u1, int[] v0, int[] v1, int[] div, int[] p) {
        final int invC = invCx;
        final int halfinvdtXinvC = halfinvdtXinvCx;
        final int halfdt = halfdtx;

        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }
        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        int i, j, indj, ind, i4;

        Arrays.fill(p, 0);

        // div = - stam97 gradient of u dot s vector
        for (j = 1; j <= NY; j++) {
            indj = j * B_NX;
            for (i = 1; i <= NX; i++) {
                ind = indj+i;
                div[ind] = (((int)((((long)(v1[ind + B_NX] - v1[ind - B_NX] +
                        (u1[ind + 1] - u1[ind - 1])) *(long) halfinvdtXinvC) >> 16))));
            }
        }

        // Solve poission equation using GS iteration
        for (int l = 0; l < MAX_ITER; l++) {
            for (j = 1; j <= NY; j++) {
                i4 = B_NX * j;
                for (i = 1; i <= NX; i++) {
                    ind = i4 + i;
                    p[ind] = (((int)((((long)(p[ind - 1] + p[ind + 1] + p[ind - B_NX]
                            + p[ind + B_NX])) * (long)invC) >> 16))) + -div[ind];

                }
            }
        }

        // subtract gradient of pressure field from u dot s vector.
        for (j = 1; j <= NY; j++) {
            indj = j * B_NX;
            for (i = 1; i <= NX; i++) {
                ind = indj+i;
                u0[ind] = ((int)(u1[ind] - ((((long)(p[ind + 1] - p[ind - 1]) * (long) halfdt) >> 16))));
                v0[ind] = ((int)(v1[ind] - ((((long)(p[ind + B_NX] - p[ind - B_NX]) *
                        (long) halfdt) >> 16))));
            }
        }

        if (trace) {
            projectTime += System.currentTimeMillis() - time;
            if (++projectCount % 50 == 0)
                Log.i("project", "project avg = " + (projectTime / (float) projectCount) +
                        ", this = " + (float) (System.currentTimeMillis() - time));
        }
    }

    /**
     * Writes inflow velocity into columns 13 to 21 (|i - 17| <= 4) of row 1 and copies it into
     * rows 0 and 2, so cells around row 1 read the same values. Noise values 0.1 and 0.2 give u =
     * 0.1*23*0.5 = 1.15 and v = 23 + 1.2*5 = 29.
     */
    private void setInflow(final float[] fu0, final float[] fv0) {
        for (int i = 1; i <= NX; i++) {
            if (Math.abs(i-B_NX_HALF) > 4) continue;
            final int ind1 = i + B_NX;
            if (doInflow) {
                fu0[ind1] = N2D_B[(i * 3)] * INFLOW_VEL * 0.5f;
                fv0[ind1] = INFLOW_VEL + (N2D_B[(i * 3) + 1] + 1) * 5;
            } else {
                fu0[ind1] = 0;
                fv0[ind1] = 0;
            }
            // edge velocity = inner velocity
            fu0[i] = fu0[ind1];
            fv0[i] = fv0[ind1];

            final int ind2 = ind1 + B_NX;
            fu0[ind2] = fu0[ind1];
            fv0[ind2] = fv0[ind1];
        }
    }

    /**
     * Fixed-point variant of setInflow: computes the same values in 16.16 and writes them back
     * into the float arrays passed in.
     */
    private void setInflowFP(final float[] fu0, final float[] fv0) {
        final int[] fu0x = FP.toFixed(fu0);
        final int[] fv0x = FP.toFixed(fv0);
        final int INFLOW_VELx = FP.toFixed(INFLOW_VEL);
        for (int i = 1; i <= NX; i++) {
            if (Math.abs(i-B_NX_HALF) > 4) continue;
            final int ind1 = i + B_NX;
            if (doInflow) {
                fu0x[ind1] = FP.multiply(N2D_Bx[(i * 3)], INFLOW_VELx, FP.HALF);
                fv0x[ind1] = INFLOW_VELx + FP.multiply(N2D_Bx[(i * 3) + 1] + FP.ONE, FP.FIVE);
            } else {
                fu0x[ind1] = 0;
                fv0x[ind1] = 0;
            }
            // edge velocity = inner velocity
            fu0x[i] = fu0x[ind1];
            fv0x[i] = fv0x[ind1];

            final int ind2 = ind1 + B_NX;
            fu0x[ind2] = fu0x[ind1];
            fv0x[ind2] = fv0x[ind1];
        }

        FP.toFloat(fu0x, fu0);
        FP.toFloat(fv0x, fv0);
    }

    /**
     * Inline 16.16 form of setInflow's two formulas, each product formed in a long and shifted by
     * 16, writing straight into the int arrays.
     */
    private void setInflowFP2(final int[] fu0x, final int[] fv0x) {
        final int INFLOW_VELx = Flame2DFloat.INFLOW_VELx;
        for (int i = 1; i <= NX; i++) {
            if (Math.abs(i-B_NX_HALF) > 4) continue;
            final int ind1 = i + B_NX;
            if (doInflow) {
                fu0x[ind1] = (int) (((long) N2D_Bx[(i * 3)] *
                        (int) (((long) INFLOW_VELx * FP.HALF) >> 16)) >> 16);
                fv0x[ind1] = (int) ((((long)(N2D_Bx[(i * 3) + 1] + FP.ONE) *
                        FP.FIVE) >> 16)) + INFLOW_VELx;
            } else {
                fu0x[ind1] = 0;
                fv0x[ind1] = 0;
            }
            // edge velocity = inner velocity
            fu0x[i] = fu0x[ind1];
            fv0x[i] = fv0x[ind1];

            final int ind2 = ind1 + B_NX;
            fu0x[ind2] = fu0x[ind1];
            fv0x[ind2] = fv0x[ind1];
        }
    }

    /**
     * Adds external forces to the inner cells of fU0 and fV0 in place, in four passes: temperature
     * buoyancy, the C-shaping and tilt force, a centred upward smoke force, and finally the touch
     * force, which overwrites instead of adding. updateVelocity calls it before any advect, so the
     * y it reads comes from the previous frame's temperature advect, or 0 on the first frame.
     */
    private void addExtForces() {
        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }
        // A cell at 3000 with buoyancyNormV = 1 gains 3000*0.0175*0.3 = 15.75 in v per frame.
        final float buoyFactorX = dt * buoyancyNormU * buoy;
        final float buoyFactorY = dt * buoyancyNormV * buoy;

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;

        float inv_B_NY = 1.0f/(B_NX_HALF*2);
        final float[] T0 = this.T0;
        final float[] fU0 = this.fU0;
        final float[] fV0 = this.fV0;

        int i, ind, j, indj;

        for (j = 1; j <= NY; j++) {
            indj = B_NX * j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                fU0[ind] += T0[ind] * buoyFactorX;
                fV0[ind] += T0[ind] * buoyFactorY;
            }
        }

        // Force to form a C shape at the start.
        float scaleInward;
        float scaleOutward;
        float forceFactor;
        float forceX = 0;
        // Frame 7 gives weight 0.2; from frame 35 on the weight is 1.
        final float frameWeight = this.frameCount < 35 ? (this.frameCount / (35.0f)) : (1);
        final float bendingWeight = Math.abs(buoyancyNormV);
        final float aboveForceWeight = Math.abs(buoyancyNormU);
        final float y = this.y;
        // absaccelX scales |accelX| by 2.5 twice, so an accelX of 1 adds 2.5 to u and 6.25 to v in
        // every inner cell.
        final float accelX = this.accelX * 2.5f;
        final float absaccelX = Math.abs(accelX) * 2.5f;

        // Maps y from row 17 to 34 onto 0 to 1, scaled by 1.7*|buoyancyNormU|: y = 33 and normU =
        // 1 give 16/17*1.7, about 1.6, which is subtracted from v only while y is above 17.
        float t2 = (y - B_NY_HALF)*inv_B_NY_HALF;
        t2 *= 1.7f * aboveForceWeight;

        float t;
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            final float tn = j*inv_B_NY;
            final float tnSqr = tn*tn;
            // Smoothstep of j/34: row 17 has tn = 0.5 and t = 0.5, so t2_ = 0.1 and the scaled t =
            // 0.29.
            t = 3*tnSqr - 2*tnSqr*tn;
            final float t2_ = (1 - t)*0.2f;
            t *= 0.58f;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;

                scaleInward = B_NX_HALF - i;
                scaleOutward = -scaleInward;
                // Equals (17 - i)*(t - t2_), so positive values push toward the centre column. Low
                // rows, where t2_ outweighs t, spread outward and high rows pull inward; row 17,
                // column 7 gets 10*0.19 = 1.9 before the bending and frame weights.
                forceFactor = (scaleInward * t) + (scaleOutward * t2_);

                forceFactor *= bendingWeight;
                forceX = forceFactor;

                fU0[ind] += (forceX * frameWeight) + accelX;
                fV0[ind] += absaccelX;
                if (y > B_NY_HALF) {
                    fV0[ind] -= t2;
                }
            }
        }

        // Add vertical force, which is the force that moves smoke upwards
        final float smokeForce = 23*(1 - (y*inv_B_NY))*0.075f;
        for (j = 1; j <= NY; j++) {
            final int indj1 = B_NX * j;
            for (i = 1; i <= NX; i++) {
                final int ind1 = indj1 + i;

                final float distToCenter = i - B_NX_HALF;
                // Weight 17 at column 17, falling by one per column to 1 at column 1 and 2 at
                // column 32.
                final float centerWeight = B_NX_HALF - (distToCenter>0?distToCenter:-distToCenter);

                fV0[ind1] += centerWeight*smokeForce;
            }
        }

        // Runs last, so touched cells hold only the radial vector this frame, without the buoyancy
        // and other forces added above.
        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY, mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        if (trace) {
            extForcesTime += System.currentTimeMillis() - time;
            if (++extForcesCount % 50 == 0)
                Log.i("addExtForces", "addExtForces avg = " + (extForcesTime / (float) extForcesCount) +
                        ", this = " + (System.currentTimeMillis() - time));
        }
    }

    // Intermediate work required for Fixed Point code
    private void addExtForcesFP(float[] T0, float[] fU0, float[] fV0) {
        // Converts temperature and velocity into the int buffers, applies the same passes as
        // addExtForces in 16.16, and converts the velocity back into the float arrays at the end.
        final int[] T0x = FP.toFixed(T0,this.T0x);
        final int[] fU0x = FP.toFixed(fU0,this.fU0x);
        final int[] fV0x = FP.toFixed(fV0,this.fV0x);

        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }
        final int buoyFactorX = (int) (dt * buoyancyNormU * buoy * 65536.0f);
        final int buoyFactorY = (int) (dt * buoyancyNormV * buoy * 65536.0f);

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;

        float inv_B_NY = 1.0f/(B_NX_HALF*2);
        int i, ind, j, indj, i1;

        for (j = 1; j <= NY; j++) {
            indj = B_NX * j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                fU0x[ind] += (int)(((long)buoyFactorX*(long) T0x[ind]) >> 16);
                fV0x[ind] += (int)(((long)buoyFactorY*(long) T0x[ind]) >> 16);
            }
        }

        // Force to form a C shape at the start.
        int inward, outward, forceFactor, forceX = 0;
        final int frameWeight = this.frameCount < 35 ? ((int) ((this.frameCount / (35.0f)) * 65536.0f))
                : (FP.ONE);
        final int bendingWeight = (int) (Math.abs(buoyancyNormV)*65536.0f);
        final int aboveForceWeight = (int) (Math.abs(buoyancyNormU)*65536.0f);
        final float y = this.y;
        final int accelX = (int) (this.accelX * 2.5f * 65536.0f);
        // 163840 is 2.5 in 16.16, matching the second 2.5 factor of the float version.
        float absaccelX = (int) ((((long)(accelX<0?-accelX:accelX)) * 163840L) >> 16);
        int t2 = (int)((y - B_NY_HALF)*inv_B_NY_HALF*65536.0f);
        // 111411 is 1.7 in 16.16, matching the float scaling of t2.
        t2 = (int) (((long) t2 *
                (((int)((((long) aboveForceWeight *
                        111411L) >> 16)))) >> 16));

        int t, tn, tnSqr, t2_;
        // 13107 and 38010 are 0.2 and 0.58 in 16.16, the constants of the float smoothstep pass.
        int POINT_TWO = 13107;
        int POINT_FIVE_EIGHT = 38010;
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            tn = (int)(j*inv_B_NY*65536.0f);
            tnSqr = (int) ((long) tn * tn >> 16);
            // 3*tn^2 - 2*tn^3, each product shifted back by 16 so the result stays 16.16.
            t = ((int) (3*(long) tnSqr)) -
                    ((int) (2*((long)((int) ((long) tnSqr * (long)tn >> 16)))));
            t2_ = (int) (((long)(FP.ONE - t) * (long)POINT_TWO) >> 16);
            t = (int) ((((long)t) * POINT_FIVE_EIGHT) >> 16);
            for (i = 1; i <= NX; i++) {
                ind = indj + i;

                // Column offset 17 - i as a 16.16 value.
                inward = ((B_NX_HALF - i) << 16);
                outward = -inward;
                forceFactor = (((int) ( ((long)inward * (long) t) >> 16) ) + ((int) ( ((long)outward * (long) t2_) >> 16) ));
                forceFactor = ((int)((((long) forceFactor * (long) bendingWeight) >> 16)));

                forceX = forceFactor;

                fU0x[ind] += ((int)((((long)forceX * (long) frameWeight) >> 16))) + accelX;
                fV0x[ind] = (int)(fV0x[ind] + absaccelX);
                if (y > B_NY_HALF) {
                    fV0x[ind] -= t2;
                }
            }
        }

        // Add vertical force, which is the force that moves smoke upwards
        int smokeForce = (int)(23*(1 - (y*inv_B_NY))*0.075f*65536.0f);
        for (j = 1; j <= NY; j++) {
            final int indj1 = B_NX * j;
            for (i = 1; i <= NX; i++) {
                final int ind1 = indj1 + i;

                int distToCenter = (i - B_NX_HALF);

                i1 = B_NX_HALF - (distToCenter>0?distToCenter:-distToCenter);

                // i1 is a whole number, so shifting it up and the product back down gives
                // smokeForce*i1.
                fV0x[ind1] +=(int) ((long)smokeForce * (long)(i1<<16)>>16);
            }
        }

        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY, mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        if (trace) {
            extForcesTime += System.currentTimeMillis() - time;
            if (++extForcesCount % 50 == 0)
                Log.i("addExtForces", "addExtForces avg = " + (extForcesTime / (float) extForcesCount) +
                        ", this = " + (System.currentTimeMillis() - time));
        }

        FP.toFloat(fU0x, fU0);
        FP.toFloat(fV0x, fV0);
    }

    // all inputs are assumed to be in Fixed Point
    private void addExtForcesFP2(int[] T0x, int[] fU0x, int[] fV0x) {
        long time = 0;
        if (trace) {
            time = System.currentTimeMillis();
        }
        final int buoyFactorX = (int) (dt * buoyancyNormU * buoy * 65536.0f);
        final int buoyFactorY = (int) (dt * buoyancyNormV * buoy * 65536.0f);

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;

        float inv_B_NY = 1.0f/(B_NX_HALF*2);
        int i, ind, j, indj, i1;

        for (j = 1; j <= NY; j++) {
            indj = B_NX * j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                fU0x[ind] += ((int) (((long)buoyFactorX*(long) T0x[ind]) >> 16));
                fV0x[ind] += ((int) (((long)buoyFactorY*(long) T0x[ind]) >> 16));
            }
        }

        // Force to form a C shape at the start.
        int inward, outward, forceFactor, forceX;
        final int frameWeight = this.frameCount < 35 ? ((int) ((this.frameCount / (35.0f)) * 65536.0f))
                : (FP.ONE);
        final int bendingWeight = (int) (Math.abs(buoyancyNormV)*65536.0f);
        final int aboveForceWeight = (int) (Math.abs(buoyancyNormU)*65536.0f);
        final float y = this.y;
        final int accelX = (int) (this.accelX * 2.5f * 65536.0f);
        float absaccelX = (int) ((((long)(accelX<0?-accelX:accelX)) * 163840L) >> 16);
        int t2 = (int)((y - B_NY_HALF)*inv_B_NY_HALF*65536.0f);
        t2 = (int) (((long) t2 *
                (((int)((((long) aboveForceWeight *
                        111411L) >> 16)))) >> 16));

        int t, tn, tnSqr, t2_;
        int POINT_TWO = 13107;
        int POINT_FIVE_EIGHT = 38010;
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            tn = (int)(j*inv_B_NY*65536.0f);
            tnSqr = (int) ((long) tn * tn >> 16);
            t = ((int) (3*(long) tnSqr)) -
                    ((int) (2*((long)((int) ((long) tnSqr * (long)tn >> 16)))));
            t2_ = (int) (((long)(FP.ONE - t) * (long)POINT_TWO) >> 16);
            t = (int) ((((long)t) * POINT_FIVE_EIGHT) >> 16);
            for (i = 1; i <= NX; i++) {
                ind = indj + i;

                inward = ((B_NX_HALF - i) << 16);
                outward = -inward;
                forceFactor = (((int) ( ((long)inward * (long) t) >> 16) ) + ((int) ( ((long)outward * (long) t2_) >> 16) ));
                forceFactor = ((int)((((long) forceFactor * (long) bendingWeight) >> 16)));

                forceX = forceFactor;

                fU0x[ind] += ((int)((((long)forceX * (long) frameWeight) >> 16))) + accelX;
                fV0x[ind] = (int)(fV0x[ind] + absaccelX);
                if (y > B_NY_HALF) {
                    fV0x[ind] -= t2;
                }
            }
        }

        // Add vertical force, which is the force that moves smoke upwards
        int smokeForce = (int)(23*(1 - (y*inv_B_NY))*0.075f*65536.0f);
        for (j = 1; j <= NY; j++) {
            final int indj1 = B_NX * j;
            for (i = 1; i <= NX; i++) {
                final int ind1 = indj1 + i;

                int distToCenter = (i - B_NX_HALF);

                i1 = B_NX_HALF - (distToCenter>0?distToCenter:-distToCenter);

                fV0x[ind1] +=(int) ((long)smokeForce * (long)(i1<<16)>>16);
            }
        }

        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY, mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        if (trace) {
            extForcesTime += System.currentTimeMillis() - time;
            if (++extForcesCount % 50 == 0)
                Log.i("addExtForces", "addExtForces avg = " + (extForcesTime / (float) extForcesCount) +
                        ", this = " + (System.currentTimeMillis() - time));
        }
    }

    /**
     * One frame: frameCount rises first, so the shaping ramp sees 1 on the first frame; then
     * inflow, velocity and temperature follow, and the temperature step advects with the velocity
     * just projected.
     */
    @Override
    public void update() {
        frameCount++;

        setInflow(fU0, fV0);
        updateVelocity();
        updateTemperature();
    }

    /**
     * Injects heat at row 1, swaps T0 and T1 so the injected field becomes the advection source,
     * advects it into the new T0, cools and fades each inner cell, and blurs twice with T1 as
     * scratch. It relies on fU0 and fV0 already holding this frame's projected velocity.
     */
    public void updateTemperature() {
        final long now = System.currentTimeMillis();

        float[] T0 = this.T0;
        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        final int B_NX_HALF = Flame2DFloat.B_NX_HALF;
        // The local smokeT and airT values here drive the injection and the cooling threshold,
        // while the normalizing inverse is the class constant.
        final float smokeT = 3000f;
        final float eR = Flame2DFloat.eR;
        final float airT = 20f;
        final float inv_smokeT_Minus_airT = Flame2DFloat.inv_smokeT_Minus_airT;
        final float coolConst = Flame2DFloat.coolConst;
        final float T_FallOff = Flame2DFloat.T_FallOff;
        final float inv_T_FallOff = Flame2DFloat.inv_T_FallOff;
        final boolean doInflow = this.doInflow;

        final float[] tmp;

        int i, ind, j, indj, i1;
        for (i = 1; i <= NX; i++) {
            i1 = i-B_NX_HALF;
            i1 = (i1<0?-i1:i1);
            if (i1 < eR) {
                if (doInflow) {
                    T0[(B_NX)+i] = smokeT;
                } else {
                    T0[(B_NX)+i] = 0;
                }
            }
        }

        // After the swap the fields match the locals: this.T0 is the array that receives the
        // result, and T1 holds the injected field that advect reads.
        tmp = T0;
        T0 = T1;
        this.T0 = T0;
        T1 = tmp;

        // The last advect of the frame, so x and y end as the trace of cell (33, 33) in this
        // temperature pass.
        advect(T0, T1, fU0, fV0);
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                if (T0[ind] > airT) {
                    // Cooling grows with the fifth power of normalized temperature: at 3000 it
                    // removes 0.2 * 30000 = 6000, but never takes a cell below air temperature.
                    float a =(T0[ind] - airT)*inv_smokeT_Minus_airT;
                    T0[ind] -= 0.2f*coolConst*a*a*a*a*a;
                    if (T0[ind] < airT) T0[ind] = airT;
                }
                // Below T_FallOff the value becomes T^2 / 283.1, so 100 drops to about 35.3 and
                // small values decay toward zero.
                if (T0[ind] < T_FallOff) {
                    T0[ind] = (T0[ind]*inv_T_FallOff)*(T0[ind]);
                }
            }
        }

        // Two blur passes with T1 as scratch; afterwards T1 holds the same values as T0, because
        // each pass copies the whole scratch array back.
        filter2D(2, T0, T1);

        if (trace) {
            long thisOne = (System.currentTimeMillis() - now);
            updateTemperatureTime += thisOne;
            if (++updateTemperatureCount % 50 == 0)
                Log.i("updateTemperature", "updateTemperature avg = " + (updateTemperatureTime / (float) updateTemperatureCount) +
                        ", this = " + (thisOne));
        }
    }

    /**
     * Blurs the inner cells with a weighted 3x3 kernel, reading only f and writing fTmp, then
     * copies all 34*34 entries back, so the border of f takes fTmp's border. Corners weigh 0.25,
     * edges 0.5 and the centre 4, all times 1/7: a lone 70 among zeros becomes 40, each edge
     * neighbour 5 and each corner 2.5.
     */
    private void filter2D(int bandWidth, float[] f, float[] fTmp) {
        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        final int B_NXY = B_NX*B_NX;
        final float balance = this.balance;
        int ind, ind0, ind1, ind2, ind3, ind4, indj;
        for (int bandIndex = 0; bandIndex < bandWidth; bandIndex++) {
            for (int j = 1; j <= NY; j++) {
                indj = j*B_NX;
                for (int i = 1; i <= NX; i++) {
                    ind = i + indj;
                    ind0 = ind-1-B_NX;
                    ind1 = ind+1-B_NX;
                    ind2 = ind-1;
                    ind3 = ind+1;
                    ind4 = ind-1+B_NX;
                    fTmp[ind] = (f[ind0]*0.25f + f[ind0+1]*0.5f + f[ind1]*0.25f
                            + f[ind2]*0.5f + f[ind]*4.0f + f[ind3]*0.5f + f[ind4]*0.25f
                            + f[ind4+1]*0.5f + f[ind4+2]*0.25f) * balance;
                }
            }
            // fTmp to f
            System.arraycopy(fTmp, 0, f, 0, B_NXY);
        }
    }

    /**
     * Fixed-point copy of updateTemperature over the float fields: converts T0 and T1 to ints,
     * injects, swaps the locals only, advects through advectFP2, cools, fades and blurs, then
     * converts back. The blur's final copy makes both int arrays equal, so this.T0 and this.T1 end
     * with the same filtered values.
     */
    public void updateTemperatureFP() {
        int[] T0 = FP.toFixed(this.T0,T0x);
        int[] T1 = FP.toFixed(this.T1,T1x);

        final long now = System.currentTimeMillis();

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        final int B_NX_HALF = Flame2DFloat.B_NX_HALF;
        final int smokeT = FP.toFixed(3000f);
        final int eR = FP.toFixed(Flame2DFloat.eR);
        final int airT = FP.toFixed(20f);
        final int inv_smokeT_Minus_airT = FP.toFixed(Flame2DFloat.inv_smokeT_Minus_airT);
        final int coolConst = FP.toFixed(Flame2DFloat.coolConst);
        final int T_FallOff = FP.toFixed(Flame2DFloat.T_FallOff);
        final int inv_T_FallOff = FP.toFixed(Flame2DFloat.inv_T_FallOff);
        final boolean doInflow = this.doInflow;

        final int[] tmp;

        int i, ind, a, j, indj, i1;
        for (i = 1; i <= NX; i++) {
            // Both the column offset and the radius are 16.16, so the test keeps the same columns
            // 13 to 21.
            i1 = FP.toFixed(i-B_NX_HALF);
            i1 = (i1<0?-i1:i1);
            if (i1 < eR) {
                if (doInflow) {
                    T0[(B_NX)+i] = smokeT;
                } else {
                    T0[(B_NX)+i] = 0;
                }
            }
        }

        tmp = T0;
        T0 = T1;
        T1 = tmp;

        final int[] fU0x = FP.toFixed(this.fU0);
        final int[] fV0x = FP.toFixed(this.fV0);

        advectFP2(T0, T1, fU0x, fV0x);

        final int POINT_TWO = FP.toFixed(0.2f);
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                if (T0[ind] > airT) {
                    a = FP.multiply(T0[ind] - airT, inv_smokeT_Minus_airT);
                    T0[ind] -= FP.multiply(FP.multiply(coolConst,POINT_TWO),
                            FP.multiply(a,a,a,a,a));
                    if (T0[ind] < airT) T0[ind] = airT;
                }
                if (T0[ind] < T_FallOff) {
                    T0[ind] = FP.multiply(T0[ind], inv_T_FallOff, T0[ind]);
                }
            }
        }

        filter2DFP(2, T0, T1);

        if (trace) {
            long thisOne = (System.currentTimeMillis() - now);
            updateTemperatureTime += thisOne;
            if (++updateTemperatureCount % 50 == 0)
                Log.i("updateTemperature", "updateTemperature avg = " + (updateTemperatureTime / (float) updateTemperatureCount) +
                        ", this = " + (thisOne));
        }

        FP.toFloat(T0,this.T1);
        FP.toFloat(T1,this.T0);
    }

    /**
     * All-integer version on T0x and T1x that swaps the field references as the float path does
     * and advects with the fU0x and fV0x fields.
     */
    public void updateTemperatureFP2() {
        int[] T0 = this.T0x;
        int[] T1 = this.T1x;

        final long now = System.currentTimeMillis();

        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        final int B_NX_HALF = Flame2DFloat.B_NX_HALF;
        final int smokeT = smokeTx;
        final int eR = eRx;
        final int airT = airTx;
        final int inv_smokeT_Minus_airT = inv_smokeT_Minus_airTx;
        final int coolConst = coolConstx;
        final int T_FallOff = T_FallOffx;
        final int inv_T_FallOff = inv_T_FallOffx;
        final boolean doInflow = this.doInflow;

        final int[] tmp;

        int i, ind, a, j, indj, i1;
        for (i = 1; i <= NX; i++) {
            i1 = (i-B_NX_HALF)<<16;
            i1 = (i1<0?-i1:i1);
            if (i1 < eR) {
                if (doInflow) {
                    T0[(B_NX)+i] = smokeT;
                } else {
                    T0[(B_NX)+i] = 0;
                }
            }
        }

        tmp = T0;
        T0 = T1;
        this.T0x = T0;
        T1 = tmp;
        this.T1x = T1;

        advectFP2(T0, T1, fU0x, fV0x);

        final int POINT_TWO = 13107;
        for (j = 1; j <= NY; j++) {
            indj = B_NX*j;
            for (i = 1; i <= NX; i++) {
                ind = indj + i;
                if (T0[ind] > airT) {
                    // a is (T - airT)/(smokeT - airT) in 16.16; the next statement raises it to
                    // the fifth power through four nested shifts and scales it by coolConst*0.2.
                    a = (int) ((long)(T0[ind] - airT)*(long)inv_smokeT_Minus_airT>>16);
                    T0[ind] -= (int) ((long) ((int) ((long) coolConst * (long) POINT_TWO >> 16))
                            * (long) ((int) ((long) a * (long) ((int) ((long) a * (long) ((int) ((long) a
                            * (long) ((int) ((long) a * (long) a >> 16)) >> 16)) >> 16)) >> 16)) >> 16);
                    if (T0[ind] < airT) T0[ind] = airT;
                }
                if (T0[ind] < T_FallOff) {
                    // T*T/T_FallOff in 16.16, the fixed-point form of the float fade.
                    T0[ind] = ((int) ((long)T0[ind] *
                            ((long) ((int) ((long)inv_T_FallOff *
                                    (long)T0[ind] >> 16))) >> 16));
                }
            }
        }

        filter2DFP(2, T0, T1);

        if (trace) {
            long thisOne = (System.currentTimeMillis() - now);
            updateTemperatureTime += thisOne;
            if (++updateTemperatureCount % 50 == 0)
                Log.i("updateTemperature", "updateTemperature avg = " + (updateTemperatureTime / (float) updateTemperatureCount) +
                        ", this = " + (thisOne));
        }
    }

    /**
     * The kernel weights 0.25, 0.5 and 4 appear as 16384, 32768 and 262144 in 16.16; each term is
     * shifted back before the sum, and the sum is multiplied by the 16.16 form of 1/7 and shifted
     * once more.
     */
    private void filter2DFP(int bandWidth, int[] f, int[] fTmp) {
        final int NX = 32;
        final int NY = 32;
        final int B_NX = 34;
        final int B_NXY = B_NX*B_NX;
        final int balance = (int) (this.balance * 65536.0f);
        int ind, ind0, ind1, ind2, ind3, ind4, indj;
        for (int bandIndex = 0; bandIndex < bandWidth; bandIndex++) {
            for (int j = 1; j <= NY; j++) {
                indj = j*B_NX;
                for (int i = 1; i <= NX; i++) {
                    ind = i + indj;
                    ind0 = ind-1-B_NX;
                    ind1 = ind+1-B_NX;
                    ind2 = ind-1;
                    ind3 = ind+1;
                    ind4 = ind-1+B_NX;
                    fTmp[ind] = (int) ((long) (
                            ((int) ((f[ind0] * 16384L) >> 16)) +
                                    ((int) ((f[ind0+1] * 32768L) >> 16)) +
                                    ((int) ((f[ind1] * 16384L) >> 16)) +
                                    ((int) ((f[ind2] * 32768L) >> 16)) +
                                    ((int) ((f[ind] * 262144L) >> 16)) +
                                    ((int) ((f[ind3] * 32768L) >> 16)) +
                                    ((int) ((f[ind4] * 16384L) >> 16)) +
                                    ((int) ((f[ind4+1] * 32768L) >> 16)) +
                                    ((int) ((f[ind4+2] * 16384L) >> 16))) *
                            (long)balance >> 16);
                }
            }
            // fTmp to f
            System.arraycopy(fTmp, 0, f, 0, B_NXY);
        }
    }

    /**
     * Both advect calls are carried by the same fU0, fV0, because advect writes only into fU1 or
     * fV1; project then writes the result back into fU0 and fV0, which updateTemperature and the
     * next frame use.
     */
    private void updateVelocity() {
        addExtForces();

        advect(fU1, fU0, fU0, fV0);
        advect(fV1, fV0, fU0, fV0);

        project(fU0, fU1, fV0, fV1, fDiv, fP);
    }

    /**
     * Same order as updateVelocity, using the variants that convert the float arrays to fixed
     * point and back.
     */
    private void updateVelocityFP() {
        addExtForcesFP(T0, fU0, fV0);

        advectFP(fU1, fU0, fU0, fV0);
        advectFP(fV1, fV0, fU0, fV0);

        projectFP(fU0, fU1, fV0, fV1, fDiv, fP);
    }

    /**
     * Same order as updateVelocity, using only the int arrays, so no float field changes.
     */
    private void updateVelocityFP2() {
        addExtForcesFP2(T0x, fU0x, fV0x);

        advectFP2(fU1x, fU0x, fU0x, fV0x);
        advectFP2(fV1x, fV0x, fU0x, fV0x);

        projectFP2(fU0x, fU1x, fV0x, fV1x, fDivx, fPx);
    }

    /**
     * Returns the array itself, not a copy; which array that is changes every update because of
     * the T0/T1 swap.
     */
    @Override
    public float[] getT0() {
        return T0;
    }

    @Override
    public boolean isDoInflow() {
        return doInflow;
    }

    @Override
    public void setDoInflow(boolean doInflow) {
        this.doInflow = doInflow;
    }

    @Override
    public float getFlameKillTime() {
        return flameKillTime;
    }

    @Override
    public void setFlameKillTime(float flameKillTime) {
        this.flameKillTime = flameKillTime;
    }

    /**
     *
     * @param accelX acceleration in x
     * @param accelY acceleration in y, unused
     */
    @Override
    public void setAccel(float accelX, float accelY) {
        // Only the x part is kept; it applies from the next force pass onward.
        this.accelX = accelX;

    }

    /**
     * Stored as given, without normalizing, and read by every force pass; (0, 1) is the starting
     * direction.
     */
    @Override
    public void setBuoyancy(float buoyancyNormU, float buoyancyNormV) {
        this.buoyancyNormU = buoyancyNormU;
        this.buoyancyNormV = buoyancyNormV;
    }
}
