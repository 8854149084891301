/*
 * Runs a small fixed-point (16.16) 2D fluid simulation of a flame. Each update sets an inflow at
 * the bottom centre, adds buoyancy and bending forces, then advects and pressure-projects the
 * velocity. It then advects, cools and blurs the temperature. All grids are static int arrays
 * shared by every instance, indexed row-major with a one-cell border around the NX by NY interior.
 * update must be called once per frame; it swaps the temperature buffers and refreshes the float
 * array that getT0 returns, while setters store touch, tilt, buoyancy direction and inflow on/off
 * for the next update.
 */
package com.lanvenix.ilightr.opengl.model;

import android.util.Log;

import com.lanvenix.ilightr.util.FP;

import java.util.Arrays;

public class Flame2DFast implements Flame2D {
    
    /** Touch for radial forces at position */
    private boolean mRadialForceTouchEnabled;
    /**
     * Set by enableRadialForceTouch; while the flag is on, addExtForces applies this disc every
     * frame by overwriting the velocity inside it.
     */
    private float mRadialForceTouchPosX;
    private float mRadialForceTouchPosY;
    private float mRadialForceTouchRadius;
    private float mRadialForceTouchForceFactor;
    
    /** if inflow is enable*/
    private boolean doInflow = true;
    
    /** Flame kill time */
    private float flameKillTime = 0;
    
    /** Last touch point */
    private float g_TouchPointX = 0.0f;
    private float g_TouchPointY = 0.0f;
    
    /** Last touch direction */
    private float g_TouchDirX = 0.0f;
    private float g_TouchDirY = 0.0f;
    
    /** How many frame fluid simulation updated */
    private int frameCount = 0;
    
    /** Buoyancy norm */
    private float buoyancyNormU = 0.0f;
    /**
     * The default (0, 1) makes buoyancy act straight along +y. addExtForces also uses the absolute
     * values as weights: |V| scales the bending force and |U| scales the pull above half height.
     */
    private float buoyancyNormV = 1.0f;
    
    /** current accel */
    private float accelX = 0.0f;
    private float accelY = 0.0f;

  
    /**
     * Index of cell (x, y) in the 34 cells wide grid.
     */
    private final int index(int x, int y) {
        // Row-major with the border cells included, so the first interior cell (1, 1) sits at B_NX
        // + 1 and stepping one row is adding B_NX.
        return y * B_NX + x;
    }

    /** Last advected position */
    private float x,y;
    /**
     * All grids are static, so every instance reads and overwrites the same arrays. The int
     * working fields below are sized from these float arrays.
     */
    private static final int size = B_NXY;
    private static final float[] fU0 = new float[size];
    private static final float[] fV0 = new float[size];
    private static final float[] fU1 = new float[size];
    private static final float[] fV1 = new float[size];
    private static final float[] fDiv = new float[size];
    private static final float[] fP = new float[size];
    /**
     * Package-visible and handed out by getT0. update refills it from iT0 after each step, so
     * readers hold the live array rather than a snapshot.
     */
    static float[] T0 = new float[size];
    private static float[] T1 = new float[size];

    
    /**
     * Constructor
     */
    public Flame2DFast() {
        init();
    }

    /**
     * Resets the simulation state.
     */
    public void init() {
        // reset all stuff
        frameCount = 0;
        // Only these scalars are reset; the static grids keep their contents. Setting frameCount
        // to 0 restarts the fade-in of the bending force in addExtForces.
        doInflow = true;
        flameKillTime = 0.0f;
        mRadialForceTouchEnabled = false;
    }
    
    // Flame
    private static final float B_NY_HALF = 17.0f;
    private static final float invB_NY = 1.0f / B_NY;
    private static final float invB_NY_HALF = 1.0f / B_NY_HALF;
    /**
     * Column 17 is the flame's centre line: the source columns lie within eR of it, and the
     * bending and inflow profiles in addExtForces are measured from it.
     */
    private static final int midX = 17;
    private static final int iMid = 17; 
    private static final float buoy = 0.3f;      // buoancy constant
    private static final float dt = 0.0175f;
    private static final float invdt = 1.0f / dt;
    private static final float min_dt = 0.0175f;
    private static final float max_dt = 0.035f;
    /**
     * A quarter averages the four neighbours in the pressure relaxation.
     */
    private static final float invCf = 1.0f / 4.0f;
    private static final float invdtXinvCf = invdt * invCf;
    private static final float balance = 1.0f / 7.0f;		// filter normalisation
    /**
     * The pressure solve runs a fixed number of sweeps per frame instead of iterating to
     * convergence, so raising this trades time for less remaining divergence.
     */
    private static final int MAX_ITER = 6;
    
    // Temperatur
    private static final float smokeT_Minus_airT = smokeT - airT;
    private static final float inv_smokeT_Minus_airT = 1.0f / smokeT_Minus_airT;    
    private static final float coolConst = 100.0f * 300.0f; // smoke color cools at that rate
    private static final float T_FallOff = 300.0f - 16.9f;   // everything below will be "eliminated" since cooled by disturbance
    private static final float invT_FallOff = 1.0f / T_FallOff;
    private static final float C_EPS = 1e-05f;
    /**
     * Number of frames over which addExtForces fades the bending force in, with weight frameCount
     * / MIN.
     */
    private static final int MIN = 35;
    private static final int MAX = 1121;
    private static final int INFLOW_VEL = 18;
    
    // Fixed point
    private static final float[] N2D_B = new float[3 * NX];
    /**
     * Three entries per column, filled once at class load by genN1DMap with offset 0.05, so
     * setInflow writes the same noise profile every frame; iN2D_B is the fixed-point copy it
     * reads.
     */
    private static final int[] iN2D_B = new int[N2D_B.length];
    static {
        Flame2DFast.genN1DMap(N2D_B, NX, 0.05f);
        FP.toFixed(N2D_B, iN2D_B);
    }
    
    /** Fixed Point + precalc */
    private static final float eR = 4.4f;    // half width of the inflow region
    /**
     * Every fixed-point product in this class is formed in long and shifted right by 16, which
     * matches these 16.16 values.
     */
    private static final int iinv_smokeT_Minus_airT = FP.toFixed(inv_smokeT_Minus_airT);
    private static final int fp_T_FallOff = FP.toFixed(T_FallOff);
    private static final int fp_invT_FallOff = FP.toFixed(invT_FallOff);
    
    /**
     * gaussSeidelRelaxationFP uses these two public constants, while project uses iinvCf and
     * iinvdtXinvCf, which are converted from the floats.
     */
    public static final int invCfi = FP.QUARTER;  
    public static final int invdtXinvCfi = 936228;
    
    private static final int imidX = FP.toFixed(midX);
    private static final int iB_NY_HALF = FP.toFixed(B_NY_HALF);
    private static final int iinvB_NY_HALF = FP.toFixed(invB_NY_HALF);
    private static final int iinvB_NY = FP.toFixed(invB_NY);
    private static final int idt = FP.toFixed(dt);
    private static final int iinvCf = FP.toFixed(invCf);
    private static final int iinvdtXinvCf = FP.toFixed(invdtXinvCf);
    private static final int iINFLOW_VEL = FP.toFixed(INFLOW_VEL);
    private static final int icoolConst = FP.toFixed(coolConst);
    private static final int fp_balance = FP.toFixed(balance);
    
    /**
     * Working fields of the step: velocity in buffer pairs 0/1, divergence, pressure and
     * temperature. iT0 and iT1 are not final because update swaps them every frame.
     */
    private static final int[] iU0;
    private static final int[] iU1;
    private static final int[] iV0;
    private static final int[] iV1;
    private static final int[] iDiv;
    private static final int[] iP;
    private static int[] iT0;
    private static int[] iT1;
    private static final int fp_smokeT;
    private static final int fp_airT;
    private static final int fp_ptTwo;
    static {
        iU0 = new int[fU0.length];
        iU1 = new int[fU1.length];
        iV0 = new int[fV0.length];
        iV1 = new int[fV1.length];
        iDiv = new int[fDiv.length];
        iP = new int[fP.length];
        iT0 = new int[T0.length];
        iT1 = new int[T1.length];
        fp_smokeT = FP.toFixed(smokeT);
        fp_airT = FP.toFixed(airT);
        fp_ptTwo = FP.toFixed(0.2f);
    }
    
    /**
     * Sets a radial force field around a position.
     *  
     * @param u       velocity field (x)
     * @param v       velocity field (y)
     * @param posX    position x
     * @param posY    position y
     * @param radius  radius of the affected area
     * @param factor  force factor
     */
    public void addRadialForceAtPos(int[] u, int[] v, 
            float posX, float posY, 
            float radius, float factor) {
        
        // Velocity in the disc is replaced, not added to: each cell gets (dx, dy) times factor.
        // That points away from the centre for a positive factor and toward it for a negative one.
        // Example: pos (10, 10), radius 2.5, factor 3 gives cell (12, 10) u = 6, v = 0, since 4 <=
        // 6.25; cell (12, 12) is skipped, since 8 > 6.25.
        int iPosX = (int)posX;
        int iPosY = (int)posY;
        // The bounding box uses the radius rounded up to an integer. The circle test below uses
        // the exact radius.
        int iRadius = (int)Math.ceil(radius);
        
        // For pos 10 and radius 2.5, iRadius is 3 and x runs from 7 to 13. The + 1 turns the max
        // bounds into exclusive limits that still include iPos + iRadius.
        int minX = iPosX - iRadius;
        int minY = iPosY - iRadius;
        int maxX = iPosX + iRadius + 1;
        int maxY = iPosY + iRadius + 1;
        // The affected area is clipped to x in [1, 33) and y in [4, 33). Rows below 4, near the
        // inflow, are never touched.
        if (minX < 1) minX = 1;
        if (maxX > 33) maxX = 33;
        if (minY < 4) minY = 4;
        if (maxY > 33) maxY = 33;
        
        float sqrRadius = radius*radius;
        
        int index;
        for (int y = minY; y < maxY; ++y) {
            float dy = (float)y - posY;
            for (int x = minX; x < maxX; ++x) {
                float dx = (float)x - posX;
                if (dx*dx + dy*dy > sqrRadius) {
                    continue;
                }
                index = index(x, y);
                u[index] = FP.toFixed(dx * factor);
                v[index] = FP.toFixed(dy * factor);
            }
        }
    }
    
    /*
     * @see com.lanvenix.ilightr.opengl.model.Flame2D#enableRadialForceTouch(float, float, float, float)
     */
    public void enableRadialForceTouch(float posX, float posY, float radius, float forceFactor) {
        // Only stores the parameters; addExtForces applies the force on every later update until
        // disableRadialForceTouch clears the flag.
        mRadialForceTouchEnabled = true;
        mRadialForceTouchPosX = posX;
        mRadialForceTouchPosY = posY;
        mRadialForceTouchRadius = radius;
        mRadialForceTouchForceFactor = forceFactor;
    }
    
    /*
     * @see com.lanvenix.ilightr.opengl.model.Flame2D#disableRadialForceTouch()
     */
    public void disableRadialForceTouch() {
        mRadialForceTouchEnabled = false;
    }
    
   
    /**
     * Explicit Euler step over all size cells, borders included: su of 10 adds 10 * 0.0175 = 0.175
     * to u.
     */
    void addForce(float[] u0, float[] v0, float[] su, float[] sv) {
        for(int i = 0; i < size; i++) {
            u0[i] += su[i] * dt;
            v0[i] += sv[i] * dt;
        }
    }
    
    /**
     * Semi-Lagrangian transport. For each cell, borders included, it steps back dt along (u, v),
     * clamps the start point into [0, NX] x [0, NY], and bilinearly samples a1 there into a0. a0
     * must be a different array from a1, or sampled neighbours would already be overwritten.
     */
    void advect(int[] a0, int[] a1, int[] u, int[] v) {
        int IX = FP.toFixed(this.x);
        int IY = FP.toFixed(this.y);
        int fp_iNumNoOfXCells = FP.toFixed(NX);
        int fp_iNumNoOfYCells = FP.toFixed(NY);
        
        int Sx,Sy;
        int ind=0, ind0=0, ind1=0, ind2=0,ind3=0;
        int x0=0,y0=0;
        for(int j = 0; j < B_NY; j++) {
            ind = j * B_NX;
            int fp_j = FP.toFixed(j);
            for(int i = 0; i < B_NX; i++, ind++) {
                // advect with -
                IX = (i << 16) - (int)((long)idt * u[ind] >> 16);
                IY = fp_j - (int)((long)idt * v[ind] >> 16);
                
                // clamp
                x0 = IX & 0xFFFF0000;
                y0 = IY & 0xFFFF0000;
                if( x0 < 0 ) { 
                    IX = x0 = 0; 
                } else if( x0 > fp_iNumNoOfXCells ) { 
                    IX = x0 = fp_iNumNoOfXCells; 
                }
                if( y0 < 0 ) { 
                    IY = y0 = 0; 
                } else if( y0 > fp_iNumNoOfYCells ) { 
                    IY = y0 = fp_iNumNoOfYCells; 
                }
                
                // ind0 to ind3 are the lower-left, lower-right, upper-left and upper-right
                // samples. Sx and Sy are the fractions toward the right and upper ones; 4.965
                // gives x0 = 4 and Sx = 0.965.
                ind0 = index(x0 >> 16, y0 >> 16);
                ind1 = ind0 + 1;
                ind2 = ind0 + B_NX;
                ind3 = ind1 + B_NX;
                Sx = IX - x0;
                Sy = IY - y0;
                int iSxInv = FP.ONE - Sx;
                int iSyInv = FP.ONE - Sy;
                
                // Each row is blended along x with weights 1 - Sx and Sx, then the two rows along
                // y with 1 - Sy and Sy.
                a0[ind] = (int)((long)((int)((long)iSxInv * a1[ind0] >> 16) + (int)((long)Sx * a1[ind1] >> 16)) * iSyInv >> 16)
                        + (int)((long)((int)((long)iSxInv * a1[ind2] >> 16) + (int)((long)Sx * a1[ind3] >> 16)) * Sy >> 16);
            }
        }
        
        // Only the last cell's backtraced position is kept; addExtForces reads this.y as its
        // height value on its next call.
        this.x = FP.toFloat(IX);
        this.y = FP.toFloat(IY);
    }
    
    /**
     * Computes the divergence of (u1, v1), relaxes a pressure from it, then sets u0, v0 to u1, v1
     * minus dt times the pressure gradient. Only cells 1..NX, 1..NY are written, so the border
     * cells of u0 and v0 keep their old values.
     */
    void project(int[] u0, int[] u1, int[] v0, int[] v1, int[] div, int[] p) {
        int ind;
        // Pressure starts at zero on each call, which also holds the border cells at zero for the
        // neighbour sums below.
        Arrays.fill(p, 0);
        
        // compute divergences
        for (int j = 1; j <= NY; j++) {
            ind = j * B_NX + 1;
            for (int i = 1; i <= NX; i++, ind++) {
                // Central differences; * 32768L >> 16 halves the sum. Example: u of 2 on the right
                // and 1 on the left, with v equal above and below, gives div = 0.5.
                div[ind] = (int)((u1[ind+1]-u1[ind-1] + (v1[ind + B_NX]-v1[ind - B_NX])) * 32768L >> 16);
            }
        }
        
        // Gauss-Seidel relaxation
        for (int k = 0; k < MAX_ITER; k++) {
            for (int j = 1; j <= NY; j++) {
                ind = j * B_NX + 1;
                for (int i = 1; i <= NX; i++, ind++) {
                    // Updated in place: cells to the left and below already carry this sweep's
                    // values, which is what makes it Gauss-Seidel.
                    int iSumVal = (p[ind-1] + p[ind+1] + p[ind - B_NX]+ p[ind + B_NX]);
                    // p = (neighbour sum) / 4 - div / (4 * dt).
                    p[ind] = (int)((long)iSumVal * iinvCf >> 16) - (int)((long)div[ind] * iinvdtXinvCf >> 16);
                }
            }
        }
        
        // subtract pressure gradient
        for (int j = 1; j <= NY; j++) {
            ind = j * B_NX + 1;
            for (int i = 1; i <= NX; i++, ind++) {
                // The same halved central difference on p is scaled by dt and subtracted from the
                // advected velocity.
                u0[ind] = u1[ind] - (int)((long)idt * (int)((p[ind + 1] - p[ind - 1]) * 32768L >> 16) >> 16);
                v0[ind] = v1[ind] - (int)((long)idt * (int)((p[ind + B_NX] - p[ind - B_NX]) * 32768L >> 16) >> 16);
            }
        }
    }
   
    /**
     * Same sweep as in project, run on fixed-point conversions of the float inputs. The result is
     * returned as a float array, and the p argument itself is never written.
     */
    private float[] gaussSeidelRelaxationFP(float[] div, float[] p) { 
        
        // short aliass
        int[] divi = FP.toFixed(div);
        int[] pi = FP.toFixed(p);
                
        for (int k = 0; k < MAX_ITER; k++) {    
            for (int j = 1; j <= NY; j++) {
                int ind = j * B_NX + 1;
                for (int i = 1; i <= NX; i++, ind++) {
                    int iSumVal = (pi[ind-1] + pi[ind+1] + pi[ind - B_NX]+ pi[ind + B_NX]);
                    pi[ind] = (int)(((long)iSumVal * invCfi) >> 16) - (int)(((long)divi[ind] * invdtXinvCfi) >> 16);
                }
            }
        }
        
        return FP.toFloat(pi);
    }

    /** 
     * Zeroes the border cells of the grid.
     * 
     * @param f  field to clear at the border
     */
    void setBnd(float[] f) {
        // Clears row 0 and the row at offset 1122, which is row 33 for 34-wide rows, then column 0
        // and column B_NX - 1 of every row.
        for (int i = 0; i < B_NX; i++) {
            f[i] = f[1122 + i] = 0.f;
        }
        for (int i = 0; i < B_NY; i++) {
            f[index(0, i)] = f[index(B_NX-1, i)] = 0.f;
        }
    }
    
    /**
     * Writes the source velocity for columns 13 to 21 into row 1 and mirrors it into rows 0 and 2.
     * Advection samples these rows before project replaces the interior ones.
     */
    void setInflow(int[] fu0, int[] fv0) {
        // works in center
        for (int k = 1; k <= NX; ++k) {
            
            float x = (float)(k - midX);
            if (Math.abs(x) < eR) {
                // Only modify Center Pixels; reset others 
                
                int ind1 = k + B_NX;
                if (doInflow) {        
                    // u is noise * 18 * 0.5 and v is (noise + 1) * 5 + 18, so zero noise gives u =
                    // 0 and v = 23.
                    fu0[ind1] = FP.multiply(FP.multiply(iN2D_B[3 * k], iINFLOW_VEL), FP.HALF);
                    fv0[ind1] = FP.multiply(iN2D_B[3 * k + 1] + FP.ONE, FP.FIVE) + iINFLOW_VEL;
                } else {
                    fu0[ind1] = 0;
                    fv0[ind1] = 0;
                }
                // copy to the rows below and above
                fu0[ k ] = fu0[ ind1 ];
                fv0[ k ] = fv0[ ind1 ];
                fu0[k + B_NX * 2] = fu0[ ind1 ]; 
                fv0[k + B_NX * 2] = fv0[ ind1 ];
            }
        }
    }
    
    /**
     * Stamps smoke temperature at the source, advects t0 into t1, cools and fades t1, then blurs
     * t1 using t0 as scratch. On return t1 holds the new field, which update swaps into iT0.
     */
    public void updateTemperature(int[] fU0, int[] fV0, int[] t0, int[] t1) {
        // parts receive new tempr.
        for (int i = 1; i <= NX; ++i) {
            int x = i - midX;
            // For an int x, |x| < 4.4 means |x| <= 4, the same columns 13 to 21 as the velocity
            // source.
            if (Math.abs(x) < eR) {
                // Only modify Center Pixels; reset others
                if (doInflow) {
                    int ind = i + B_NX;
                    t0[ind] = fp_smokeT;             // smoke
                } else {
                    // Turning inflow off writes 0 here, not air temperature.
                    t0[i + B_NX] = 0;                 // clear smoke
                }
            }
        }
        
        // Advection
        advect(t1, t0, fU0, fV0);

        for (int k = 1; k <= NY; k++) {
            int ind = k * B_NX + 1;
            for (int i = 1; i <= NX; ++i, ++ind) {
                if (t1[ind] > fp_airT) {
                    // a is the excess over air as a fraction of smokeT - airT: 1 at smoke
                    // temperature, 0 at air.
                    int a = (int)((long)(t1[ind] - fp_airT) * iinv_smokeT_Minus_airT >> 16);
                    // Cooling equals coolConst * 0.2 * a^5. Hot cells lose heat much faster than
                    // cells that are only slightly warm, and no cell cools below air temperature.
                    t1[ind] -= (int)((long)icoolConst * (int)((long)fp_ptTwo * (int)((long)a * (int)((long)a
                            * (int)((long)a * (int)((long)a * a >> 16) >> 16) >> 16) >> 16) >> 16) >> 16);
                    // Example: a = 0.5 drops 30000 * 0.2 * 0.03125 = 187.5 in one frame, while a =
                    // 0.1 drops only 0.06; this clamp catches the large drops.
                    if (t1[ind] < fp_airT) t1[ind] = fp_airT;
                }
                // Below T_FallOff, t becomes t * t / T_FallOff, which shrinks low values faster:
                // 141.55, half of T_FallOff, becomes about 70.8, while values just under T_FallOff
                // barely change.
                if (t1[ind] < fp_T_FallOff) {
                    t1[ind] = (int)((long)(int)(((long)fp_invT_FallOff * t1[ind]) >> 16) * t1[ind] >> 16);
                }
            }
        }
        
        // Smooth the temperature field
        filter2D(2, t1, t0);
    }

    /**
     * Both components are advected from the same pre-advection U0/V0 into separate arrays, so the
     * V step never sees the updated U. project then writes the result back into U0/V0. T0 is the
     * temperature left by the previous frame.
     */
    public void updateVelocity(int[]fU0, int[] fU1, int[] fV0, int[] fV1, int[] fDiv, int[] fP, int[] T0) {        
        // External forces
        addExtForces(fU0, fV0, T0, FP.toFixed(accelX));
        
        // Advection
        advect(fU1, fU0, fU0, fV0);
        advect(fV1, fV0, fU0, fV0);
        
        // Projection
        project(fU0, fU1, fV0, fV1, fDiv, fP);
    }
    
    /**
     * Adds buoyancy in proportion to temperature, then a height-dependent sideways bending force
     * that fades in over the first frames, plus tilt terms. It then adds a downward pull above
     * half height and an upward inflow profile; last, an enabled touch disc overwrites its cells.
     * The last two forces use this.y, a single value for the whole grid left by the previous
     * advect.
     */
    void addExtForces(int[] fU0, int[] fV0, int[] T0, int accelX) {
        // buoyancy
        int buoy = FP.toFixed(Flame2DFast.buoy);
        
        // buoy vector
        int buoyancyNormU = FP.toFixed(this.buoyancyNormU);
        int buoyancyNormV = FP.toFixed(this.buoyancyNormV);
           
        // Add buoyancy to ext Forces
        int idtXbuoy = FP.multiply(idt, buoy);
        int buoyFactorX = FP.multiply(idtXbuoy, buoyancyNormU);
        int buoyFactorY = FP.multiply(idtXbuoy, buoyancyNormV);

        for (int j = 1; j <= NY; ++j) {
          int ind = B_NX * j + 1;
          for(int i = 1; i <= NX; ++i, ++ind) {
              fU0[ind] += ((long)buoyFactorX * T0[ind] >> 16);
              fV0[ind] += ((long)buoyFactorY * T0[ind] >> 16);
          }
        }
        
        /**
         * Fade in over the first frames
         */
        int frameWeight = FP.ONE;
        // update has already incremented frameCount, so frame 1 weighs 1/35 and the full weight
        // applies from frame 35 on.
        if (frameCount < MIN) {
            frameWeight = FP.divide(FP.toFixed(frameCount), FP.toFixed((float) MIN));
        } 
    
        /**
         * Bending force
         */
        int bendingWeight = FP.toFixed(Math.abs(this.buoyancyNormV));
        int aboveForceWeight = FP.toFixed(Math.abs(this.buoyancyNormU));
        int y = FP.toFixed(this.y);
        
        // Hot air to flow upwards
        int ptFiveEight = FP.toFixed(0.58f);
        int ptTwo = FP.toFixed(0.2f);
        int onePtSeven = FP.toFixed(1.7f);
        int twoPtFive = FP.toFixed(2.5f);
        int blowAccelMaxValue = twoPtFive;
        int ptOhSevenFive = FP.toFixed(0.075f);
        for (int j = 1; j <= NY; ++j) {
                int ind = j * B_NX + 1;
                int fp_j = FP.toFixed(j);
                for(int i = 1; i <= NX; ++i, ++ind) {
                    
                    int uSum = 0;
                    int force = FP.ONE;
                    int forceY = 0;
                    
                    // 0..1 for interpolation between smoke cols by y
                    int t = (int)((long)fp_j * iinvB_NY >> 16);
                    int t_2 = (int)((long)t * t >> 16);    
                    int b = (int)(((long)FP.toFixed(3) * t_2) >> 16) 
                            - (int)((long)(int)(((long)FP.toFixed(2) * t_2) >> 16) * t >> 16);
                    int a = FP.ONE - b;

                    int scaleInward = FP.toFixed(midX - i);
                    int scaleOutward = -scaleInward;
                    int uTmp = (int)((long)FP.multiply(scaleInward, b) * ptFiveEight >> 16);
                    uSum += uTmp;
                    uTmp = (int)((long)FP.multiply(scaleOutward, a) * ptTwo >> 16);
                    uSum += uTmp;
                    
                    // adjust force from bending
                    uSum = (int)((long)uSum * bendingWeight >> 16);
                    force = (int)((long)force * uSum >> 16);
                    forceY = (int)((long)forceY * uSum >> 16);

                    // Tilt adds accelX * 2.5 sideways and |accelX| * 2.5 upward in every interior
                    // cell, without the fade-in.
                    fU0[ind] += ((long)force * frameWeight >> 16) + ((long)accelX * blowAccelMaxValue >> 16);
                    fV0[ind] += ((long)forceY * frameWeight >> 16) + ((long)(Math.abs(accelX)) * blowAccelMaxValue >> 16);
                    
                    // v is reduced by (y - 17) / 17 * |normU| * 1.7; for example, y = 25.5 and
                    // |normU| = 1 subtract 0.85.
                    if (y > iB_NY_HALF) {
                        // 0..1 above half height
                        int t_ = (int)((long)(y - iB_NY_HALF) * iinvB_NY_HALF >> 16);       
                        fV0[ind] -= (int)((long)(FP.multiply(t_, aboveForceWeight)) * onePtSeven >> 16);
                    }
                }
        }
        
        // add constant inFlow [Bent]
        for (int j = 1; j <= NY; ++j) {
            int ind = j * B_NX + 1;
            for (int i = 1; i <= NX; ++i, ++ind) {
                // The upward push peaks at the centre column and fades with height y. At y = 0,
                // column 17 gains 18 * 17 * 0.075 = 22.95 and column 10 gains 13.5. Because y is
                // one value, every row of a column gets the same amount.
                int x = (i - midX) << 16;
                int timerY = FP.ONE - (int)((long)y * iinvB_NY >> 16);
                
                int t1 = (int)((long)(int)((long)timerY * iINFLOW_VEL >> 16) * (imidX - Math.abs(x))>> 16);
                fV0[ind] += (int)((long)t1  * ptOhSevenFive  >> 16);
            }
         }
        
        
        // Applied last, so inside its disc the touch velocity replaces everything added above.
        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY, mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }
        
        this.y = FP.toFloat(y);
    }
    
    /**
     * Update Fluis one frame.
     */
    public void update() {   
        // Incremented before the forces are computed, which the fade-in weight in addExtForces
        // counts on.
        frameCount++;
        
        // 0. Set Inflow
        long now1 = System.currentTimeMillis();
        // Order matters: the source rows are set before the velocity update, buoyancy reads the
        // previous frame's iT0, and temperature is then advected by the freshly projected
        // velocity.
        setInflow(iU0, iV0);    

        // 1. Update velocity
        long now2 = System.currentTimeMillis();
        updateVelocity(iU0, iU1, iV0, iV1, iDiv, iP, iT0);  
        
        // 2. Update Temperatur
        long now3 = System.currentTimeMillis();
        updateTemperature(iU0, iV0, iT0, iT1);
        long now4 = System.currentTimeMillis();

        // Swap iTemp (!=)
        int[] tmp = iT0;
        iT0 = iT1;
        iT1 = tmp;
        
        // get current state
        FP.toFloat(iT0, T0);
        FP.toFloat(iT1, T1);
        
        // diplay some performance
        if (frameCount % 20 == 0) {
            Log.i("iLightr.iLightrActivity", "setInFlow: " + (now2 - now1) + ", updateVelocity: " + (now3 - now2) + ", updateTemp: " + (now4 - now3));    
        }
    }
    
    /**
     * @param n2D     target map, 3 entries per point
     * @param nW      number of points
     * @param offset  noise offset for the first entry
     */
    static void genN1DMap(float[] n2D, int nW, float offset) {
        
        // Samples x = 2i / nW, from 0 to just under 2. Entry 0 of each triple is noise at x +
        // offset and entry 1 is noise at x, both times 0.25; entry 2 is not written.
        for(int i = 0; i < nW; i++) {
            float myx = (float)i * (1.0f/(float)nW) * 2.0f;                   
            n2D[i*3] = (float)Perlin.PerlinNoise1D(myx + offset, 1.5, 1, 4) * 0.25f;
            n2D[i*3+1] = (float)Perlin.PerlinNoise1D(myx, 1.5, 1, 4) * 0.25f;
        }
    }   
    
    /**
     * 
     * @param bandWidth  number of filter passes
     * @param f
     */
    void filter2D(int bandWidth, int[] f, int[] fTmp) {
        // Each pass reads only f and writes fTmp, so the cell order within a pass does not matter;
        // the second pass smooths the first pass's result. The weights are 1/4 on corners, 1/2 on
        // edges and 4 at the centre, summing to 7, which balance divides out, so a uniform field
        // of 10 stays 10.
        int ind = 0;
       for(int bandIndex = 0; bandIndex < bandWidth; bandIndex++) {
            for (int j = 1; j <= NY; j++) {
                ind = (j * B_NX) + 1;
                for(int i = 1; i <= NX; ++i, ++ind) {
                    int iNewValue = (int)((long)((int)((long)f[ind-1 - B_NX]*  FP.QUARTER >> 16)
                            +   (int)((long)f[ind - B_NX]   * FP.HALF >> 16) 
                            +  (int)((long)f[ind+1 - B_NX] * FP.QUARTER >> 16) 
                            +  (int)((long)f[ind-1           ] * FP.HALF >> 16)
                            +  (int)((long)f[ind              ] * FP.FOUR >> 16)
                            +  (int)((long)f[ind+1           ] * FP.HALF >> 16)
                            +  (int)((long)f[ind-1 + B_NX] * FP.QUARTER >> 16)
                            +  (int)((long)f[ind   + B_NX] * FP.HALF >> 16)
                            +  (int)((long)f[ind+1 + B_NX] * FP.QUARTER >> 16)) * fp_balance >> 16);
                        fTmp[ind] = iNewValue;
                }
           }
            
            // The whole array is copied, so f's border cells take whatever fTmp holds there.
            System.arraycopy(fTmp, 0, f, 0, size);
       }
    }  
   
    /*
     * @see com.lanvenix.ilightr.opengl.model.Flame2D#getT0()
     */
    public float[] getT0() {
        // Returns the shared static array itself, which each update overwrites.
        return T0;
    }

    /**
     * @return the doInflow
     */
    public boolean isDoInflow() {
        return doInflow;
    }

    /**
     * @param doInflow the doInflow to set
     */
    public void setDoInflow(boolean doInflow) {
        // When false, the next update zeroes the source velocity in setInflow and the source
        // temperature in updateTemperature.
        this.doInflow = doInflow;
    }
    
    /**
     * @return the flameKillTime
     */
    public float getFlameKillTime() {
        return flameKillTime;
    }

    /**
     * @param flameKillTime the flameKillTime to set
     */
    public void setFlameKillTime(float flameKillTime) {
        this.flameKillTime = flameKillTime;
    }

    /* (non-Javadoc)
     * @see com.lanvenix.ilightr.opengl.model.Flame2D#setAccel(float, float)
     */
    @Override
    public void setAccel(float accelX, float accelY) {
        // accelX feeds the tilt terms in addExtForces from the next update on.
        this.accelX = accelX;
        this.accelY = accelY;
    }

    /* (non-Javadoc)
     * @see com.lanvenix.ilightr.opengl.model.Flame2D#setBuoyancy(float, float)
     */
    @Override
    public void setBuoyancy(float planeBuoyancyNormU, float planeBuoyancyNormV) {
        // Takes effect at the next addExtForces call, which converts both values to fixed point
        // afresh each frame.
        buoyancyNormU = planeBuoyancyNormU;
        buoyancyNormV = planeBuoyancyNormV;
    }

    /**
     * @param posX
     * @param posY
     */
    public void setTouchPoint(float posX, float posY) {
       g_TouchPointX = posX;
       g_TouchPointY = posY;
    }
}
