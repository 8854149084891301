/*
 * Runs a two-dimensional grid fluid simulation of a flame. Each update injects an inflow jet near
 * the centre of row 1, adds buoyancy, steering, acceleration and optional touch forces to the
 * velocity field, advects it, pressure-projects it, and then advects, cools and blurs a
 * temperature field carried by that flow. Velocity lives in fU0/fV0, with fU1/fV1 as advection
 * targets. Temperature swaps between T0 and T1 on every update, so getT0 returns a different array
 * after each call. The setters only store values; update reads the buoyancy, acceleration, inflow
 * and touch-force state on its next call.
 */
package com.lanvenix.ilightr.opengl.model;

import android.util.Log;

import java.util.Arrays;

public final class Flame2DFP implements Flame2D {
	private static final int MAX = 1121;
	private static final int MIN = 35;
	private static final int size = B_NXY;
	private static final int midX = 17;
	private static final int iMid = 17;
	private static final float INFLOW_VEL = 18.0f;
	private static final float T_FallOff = 283.1f;
	private static final float C_EPS = 1e-05f;

	private static final int MAX_ITER = 6;
	private static final float eR = 4.4f;
	private boolean doInflow = true;
	private float x, y;

	private static final float smokeT_Minus_airT = smokeT - airT;
	private static final float inv_smokeT_Minus_airT = 1.0f / smokeT_Minus_airT;
	private static final float g_coolConst = 30000.0f;

	private float flameKillTime = 0;
				
	private float g_TouchPointX = 0;
	private float g_TouchPointY = 0;
	private float g_TouchDirX = 0;
	private float g_TouchDirY = 0;
	private static final float dt = 0.0175f;
	private static final float max_dt = 0.0350f;
	private static final float min_dt = 0.0175f;
	private static final float invdt = 57.142857f;
	private static final float invCf = 0.25f;
	private static final float invdtXinvCf = invdt*invCf;
	private final float g_vortConf = 2.5f;
	private final float buoy = 0.3f;
	private int frameCount = 0;
	private float buoyancyNormU = 0, buoyancyNormV = 1;
	private float accelX = 0;
	private float accelY = 0;

	private float g_valueX = 0;
	private float g_valueY = 0;

	private boolean mRadialForceTouchEnabled;
	private float mRadialForceTouchPosX;
	private float mRadialForceTouchPosY;
	private float mRadialForceTouchRadius;
	private float mRadialForceTouchForceFactor;

    /**
     * Current velocity components. addExtForces adds to them, and project overwrites their inner
     * cells with the divergence-reduced field.
     */
    private final float[] fU0 = new float[size];
    private final float[] fV0 = new float[size];
    private final float[] fU1 = new float[size];
    private final float[] fV1 = new float[size];
    /**
     * Scratch arrays for project: the divergence per cell and the pressure guess, which project
     * zeroes at the start of each call.
     */
    private final float[] fDiv = new float[size];
    private final float[] fP = new float[size];

    /**
     * Not final because updateTemperature swaps this reference with T1 on every step.
     */
    float[] T0 = new float[size];
    private float[] T1 = new float[size];

	
    /**
     * Noise table filled once by genN1DMap; setInflow reads slot i*3 for horizontal jitter and
     * slot i*3+1 for vertical jitter.
     */
    private final float[] N2D_B = new float[96];
    /**
     * The filter2D kernel weights sum to 7 (four corners at 0.25, four edges at 0.5, centre at 4),
     * so multiplying by 1/7 keeps a uniform field unchanged.
     */
    private final float balance = 1/7.0f;
    private static final float B_NY_HALF=17;
	private static final float invB_NY = 1.0f / B_NY;

	/**
	 * Row-major layout: i is the column, j is the row, and each row is B_NX entries long.
	 */
	private final int index(int i, int j) {
		return i + j * B_NX;
	}

	public Flame2DFP() {
		init();
        genN1DMap(N2D_B, NX, 0.05f);
    }

	@Override
	public void init() {
		frameCount = 0;
		doInflow = true;
		flameKillTime = 0;

		mRadialForceTouchEnabled = false;
	}

	void addForce(float[] u0, float[] v0, float[] su, float[] sv) {
		int N = size;
		for(int i = 0; i < N; i++) {
			u0[i] += dt * su[i];
			v0[i] += dt * sv[i];
		}
	}

	/**
	 * Overwrites, rather than adds to, the velocity of every cell within radius of the position,
	 * setting it to the offset from the centre times forceFactor. For example, with position
	 * (10,10), radius 2 and factor 3, cell (12,10) gets u=6 and v=0.
	 */
	public void addRadialForceAtPos(float[] u0, float [] v0, float posX, float posY, float radius, float forceFactor) {
		int iPosX = (int)posX;
		int iPosY = (int)posY;
		int radiusInt = (int)Math.ceil(radius);

		int minX = iPosX - radiusInt;
		int minY = iPosY - radiusInt;
		int maxX = iPosX + radiusInt + 1;
		int maxY = iPosY + radiusInt + 1;

		// Clamp area range to the inner cells 1 to 32; the bottom 4 rows are excluded.
		minX = minX < 1 ? 1 : minX;
		maxX = maxX > 33 ? 33 : maxX;
		minY = minY < 4 ? 4 : minY;
		maxY = maxY > 33 ? 33 : maxY;

		float finalX, finalY;

		float sqrDistFromCenter;
		float radiusSqr = radius * radius;

		for (int i = minY; i < maxY; i++) {

			finalY = i - posY;

			for (int j = minX; j < maxX; j++) {

				finalX = j - posX;

				sqrDistFromCenter = (finalX*finalX + finalY*finalY);

				if (sqrDistFromCenter > radiusSqr)
					continue;

				u0[index(j,i)] = finalX * forceFactor;
				v0[index(j,i)] = finalY * forceFactor;
			}
		}
	}

	@Override
	public void enableRadialForceTouch(float posX, float posY, float radius, float forceFactor) {
		mRadialForceTouchEnabled = true;
		mRadialForceTouchPosX = posX;
		mRadialForceTouchPosY = posY;
		mRadialForceTouchRadius = radius;
		mRadialForceTouchForceFactor = forceFactor;

	}

	@Override
	public void disableRadialForceTouch() {
		mRadialForceTouchEnabled = false;
	}

	/**
	 * Semi-Lagrangian step: every cell traces back along its velocity and bilinearly samples a1
	 * there. a0 and a1 must be different arrays, because a1 is read while a0 is written.
	 */
	void advect(float[] a0, float[] a1, float[] u, float[] v) {
		float myx = x, myy = y;
		int indj;
		for(int j = 0; j < B_NY; j++) {
			indj = j * B_NX;
			for (int i = 0; i < B_NX; i++) {
				int ind = indj + i;
				// Example: i=5 and u=20 give 5-0.35=4.65, so ix0=4 and s1=0.65, and the sample is
				// 0.35 of cell 4 plus 0.65 of cell 5.
				myx = i-dt*u[ind];
				myy = j-dt*v[ind];

				// Floored, so a back-traced position below 0 is clamped and the weights stay
				// inside 0..1.
				int ix0  = (int)Math.floor(myx); // round down
				if (ix0 < 0) {
					ix0 = 0;
					myx = ix0;
				}
				else if (ix0 > B_NX_MINUS_2) {
					ix0 = B_NX_MINUS_2;
					myx = ix0;
				}

				int iy0  = (int)Math.floor(myy); // round down
				if (iy0 < 0) {
					iy0 = 0;
					myy = iy0;
				}
				else if (iy0 > B_NY_MINUS_2) {
					iy0 = B_NY_MINUS_2;
					myy = iy0;
				}

				int n_index = index(ix0, iy0);
				int n_indexj = n_index + 1;
				int n_indexi = n_index + B_NX;
				int n_indexij = n_indexj + B_NX;

				float s1 = myx - ix0;
				float t1 = myy - iy0;
				float s0 = 1.0f - s1;
				float t0 = 1.0f - t1;

				a0[ind] = (s0 * a1[n_index]
						+ s1 * a1[n_indexj]) * t0
						+ (s0 * a1[n_indexi]
						+ s1 * a1[n_indexij]) * t1;
			}
		}
		x = myx;
		y = myy;
	}

	/**
	 * Takes the advected field from u1/v1 and writes the corrected field into u0/v0. Only the
	 * inner cells are written.
	 */
	void project(	float[] u0, float[] u1,
					float[] v0, float[] v1, float[] div) {

		 float[] p = fP;

		int ind;
		int indj;
		Arrays.fill(p, 0);
		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX; i++ ) {
				ind = indj + i;

				// divergence by central differences
				div[ind] = 0.5f *(u1[ind+1] - u1[ind-1] + (v1[ind + B_NX] - v1[ind - B_NX]));
			}
		}
		// Solve for the pressure p in place with Jacobi iterations.
		int k;
		for(k = 0; k < MAX_ITER; k++) {
			for(int j = 1; j <= NY; j++) {
				indj = j * B_NX;
				for(int i = 1; i <= NX; i++ ) {
				ind = indj + i;

				float lhs = p[ind-1] + p[ind+1] + p[ind-B_NX] + p[ind+B_NX];
				// Because p is updated in place, each cell already sees this sweep's new values
				// for its left and lower neighbours. The divergence is scaled by invdt*invCf
				// (about 14.29); a lone cell with div 0.1 and zero neighbours gets p = -1.43.
				p[ind] = 0.25f * lhs - div[ind] * invdtXinvCf;
				}
			}
		}

		// correct the velocities
		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX; i++ ) {
				ind = indj + i;
					u0[ind] = u1[ind] - dt * (0.5f*(p[ind+1] - p[ind-1]));
					v0[ind] = v1[ind] - dt * (0.5f*(p[ind+B_NX] - p[ind-B_NX]));
			}
		}
	}

	/**
	 * Zeroes row 0, row 33, column 0 and column 33 of f.
	 */
	void setBnd(float[] f) {
		int ind;
		for(int i = 0; i < B_NX; i++ ) {
		    ind = i;
			f[ind] = 0;
		}
		for(int i = 0; i < B_NX; i++ ) {
		    ind = i + index(0,33);
			f[ind] = 0;
		}
		for(int j = 0; j < B_NY; j++ ) {
		    ind = j * B_NX;
			f[ind] =  0;

		}
		for(int j = 0; j < B_NY; j++ ) {
		    ind = j * B_NX + 33;
			f[ind] =  0;
		}
	}

	/**
	 * Only columns where |i-17| < 4.4 are touched, which is columns 13 to 21. Row 1 gets the jet:
	 * v = 18 + 5*(noise+1), which is 23 when the noise is 0, with u set to half of 18 times the
	 * noise. The same values are copied to rows 0 and 2.
	 */
	void setInflow(float[] fu0, float[] fv0) {
		int ind0, ind1, ind2;
		float myx = x;
		for(int i = 1; i <= NX; i++) {
			myx = i-midX;
			if(Math.abs(myx) < eR) {
				ind1 = i + B_NX;
				if (doInflow) {
					// perturbation
					fu0[ind1] = INFLOW_VEL * N2D_B[i * 3] * 0.5f;
					fv0[ind1] = INFLOW_VEL + 5 * (N2D_B[i * 3 + 1] + 1);

				} else {
					fu0[ind1] = 0;
					fv0[ind1] = 0;
				}
				ind0 = i;
            		fu0[ind0] = fu0[ind1];
					fv0[ind0] = fv0[ind1];
				ind2 = i + 2*B_NX;
					fu0[ind2] = fu0[ind1];
					fv0[ind2] = fv0[ind1];
			}
		}
		x = myx;
	}

	void addExtForces() {
		int ind;
		// Buoyancy is proportional to the cell temperature; with the default buoyancy (0, 1) each
		// degree adds 0.0175*0.3 = 0.00525 to v.
		float buoyFactorX = dt * buoyancyNormU * buoy;
		float buoyFactorY = dt * buoyancyNormV * buoy;
		int indj;
		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX; i++) {
				ind = indj + i;
						fU0[ind] += T0[ind] * buoyFactorX;
						fV0[ind] += T0[ind] * buoyFactorY;
			}
		}

		float g_normalizeForceModulationOverForceFunctionTime = 1.0f;
		// Ramps the steering force in over the first 35 frames; at frame 7 the factor is 0.2.
		if(frameCount < 35) {
			g_normalizeForceModulationOverForceFunctionTime = frameCount / 35f;
		}

		float norm = Math.abs(buoyancyNormV);
		float normU = Math.abs(buoyancyNormU);
		float myy = y;
		float ax = accelX;
		float[] fu0 = fU0;
		float[] fv0 = fV0;

		float t;
		float forceFuncX, forceFuncY;
		float factor;

		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX ; i++) {
				ind = indj + i;
				factor = 0;
				forceFuncX = 1;
				forceFuncY = 0;

				// smoothstep weight over the grid height
				t = j * invB_NY;
				float tSqr = t * t;
				// Smoothstep: weightTop rises from 0 at row 0 to 1 at row B_NY.
				float weightTop = 3.0f * tSqr - 2.0f * tSqr * t;
				float weightBottom = 1.0f - weightTop;

				float scale1 = midX - i;
				float scale2 = - scale1;
				factor += scale1 * weightTop * 0.58f;
				// Pulls u toward column 17 near the top and pushes it outward near the bottom.
				// Example: at t=0.5 and i=7, 10*0.5*0.58 - 10*0.5*0.2 = 1.9, which is then scaled
				// by |buoyancyNormV|.
				factor = (factor + scale2 * weightBottom * 0.2f) * norm;

				// forceFuncY starts at 0, so only u gets the steering term; v gets only the
				// acceleration term.
				forceFuncX *= factor;
				forceFuncY *= factor;

				fu0[ind] += (forceFuncX) * g_normalizeForceModulationOverForceFunctionTime + 2.5f * ax;
				fv0[ind] += forceFuncY * g_normalizeForceModulationOverForceFunctionTime + Math.abs(ax)* 2.5f;


				// myy is the y field stored by the last advect call and stays the same for every
				// cell, so this reduction is uniform across the grid.
				if (myy > B_NY_HALF) {
					float heightNRM = (myy - B_NY_HALF) / B_NY_HALF;
					fv0[ind] -= heightNRM * normU * 1.7f;
				}
			}
		}

		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX; i++) {
				ind = indj + i;
				float x_ = i - midX;
				float invDist_Y = 1f - myy / 34.0f;
				// Adds an updraft that is strongest at column 17 and shrinks with y. At i=17 and
				// y=0 it adds 18*1*17*0.075 = 22.95.
				fv0[ind] += INFLOW_VEL * invDist_Y * (midX - Math.abs(x_)) * 0.075f;
			}
		}
		y = myy;
		// check for force touch
		if (mRadialForceTouchEnabled) {
			addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY, mRadialForceTouchRadius, mRadialForceTouchForceFactor );
		}
	}

	/**
	 * Advances the simulation by one step and logs the step timings every 20 frames.
	 */
	@Override
	public void update() {

		++frameCount;
		int framePhase = frameCount % 4;
		long timer = System.currentTimeMillis();

		// The order matters: the inflow is written before the forces and advection, and
		// temperature is advected with the velocity that updateVelocity has just projected.
		setInflow(fU0, fV0);
		long timer1 = System.currentTimeMillis();

		updateVelocity();
		long timer2 = System.currentTimeMillis();
		updateTemperature();
		long timerA = System.currentTimeMillis();
		if (frameCount % 20 == 0)
		{
			Log.i("iLightr.iLightrActivity", "setInFlow: " + (timer1 - timer) + ", updateVelocity: " + (timer2 - timer1) + ", updateTemp: " + (timerA - timer2));
		}
	}

	public void updateTemperature() {
		int ind;
		float[] temperature = this.T0;

		for(int i = 1; i <= NX; i++) {
			float x_ = i - midX;
			if(Math.abs(x_) < eR) {
				if (doInflow) {
					// Seeds the inflow cells of row 1 with smokeT, or with 0 when inflow is off,
					// before advection carries the values upward.
					temperature[i + B_NX] = smokeT;
				} else {
					temperature[i + B_NX] = 0;
				}
			}
		}

		// Swaps the buffers so that advect reads the seeded field from T1 and writes into the
		// array that T0 now refers to.
		float[] scratchPad = temperature;
		temperature = T1;
		this.T0 = temperature;
		T1 = scratchPad;
		advect(temperature, T1, fU0, fV0);
		int indj;

		// cool cells above air temperature and damp those below the fall-off
		for(int j = 1; j <= NY; j++) {
			indj = j * B_NX;
			for(int i = 1; i <= NX; i++) {
				ind = indj + i;
				if (temperature[ind] > airT) {
					float decreasingDegrees = (temperature[ind] - airT) * inv_smokeT_Minus_airT;

					// The cooling term grows with the fifth power of the excess over 20 degrees;
					// at the 3000 inflow value the excess ratio is (2980 * inv_smokeT_Minus_airT)
					// = 1, so up to 6000 degrees are taken in one step, but never below air
					// temperature.
					temperature[ind] -= 6000.0f * decreasingDegrees * decreasingDegrees * decreasingDegrees * decreasingDegrees * decreasingDegrees ;
					if (temperature[ind] < airT) temperature[ind] = airT;
				}
				// Below 283.1 the value becomes T²/283.1, which pulls cool cells toward 0; for
				// example, 100 becomes about 35.3.
				if (temperature[ind] < T_FallOff) {
					temperature[ind]  = temperature[ind] / T_FallOff * temperature[ind];
				}
			}
		}
		// T1 is only scratch space from here on; filter2D overwrites it.
		filter2D(2, temperature, T1);
	}

	public void updateVelocity() {
		addExtForces();
		// Both calls read velocities from fU0/fV0 and write to fU1/fV1, so the second call still
		// sees the unadvected u.
		advect(fU1, fU0, fU0, fV0);	// advection velocities
		advect(fV1, fV0, fU0, fV0);

		project(fU0, fU1, fV0, fV1, fDiv);// fU0, fV0 receive the projected flow field
	}

	/**
	 * For i from 0 to nW-1, samples Perlin.PerlinNoise1D at 2i/nW and scales it by 0.25. The
	 * horizontal slot is shifted by Offset so that the two slots differ.
	 */
	void genN1DMap(float[] n2D, int nW, float Offset) {
		float myx;
		for(int i = 0; i < nW; i++) {
				myx = i * ( 1.0f / nW);
				myx *= 2.0f;
				n2D[i * 3] = 0.25f * (float) Perlin.PerlinNoise1D(myx + Offset, 1.5, 1.0, 4);
				n2D[i * 3 + 1] = 0.25f * (float) Perlin.PerlinNoise1D(myx, 1.5, 1.0, 4);
		}
	}

	/**
	 * Runs bandWidth passes of a normalised 3x3 blur over the inner cells. Each pass reads only f
	 * and writes fTmp, then copies the whole of fTmp, borders included, back into f.
	 */
	void filter2D(int bandWidth, float[] f, float[] fTmp) {

		for(int i = 0; i < bandWidth; i++) {
			int ind;
			int indj;
			for(int j = 1; j <= NY; j++) {
				indj = j * B_NX;
				for(int i1 = 1; i1 <= NX; i1++) {
					ind = indj + i1;
					fTmp[ind] = 	f[ind-1 - B_NX] * 0.25f  +
									f[ind - B_NX] * 0.5f  +
									f[ind+1 - B_NX] * 0.25f  +
									f[ind-1] * 0.5f  +
									f[ind] * 4  +
									f[ind+1] * 0.5f  +
									f[ind-1 + B_NX] * 0.25f  +
									f[ind + B_NX] * 0.5f  +
									f[ind+1 + B_NX] * 0.25f;

					fTmp[ind] *= balance;
				}
			}
			System.arraycopy(fTmp, 0, f, 0, size);
		}
	}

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

	@Override
	public void setAccel(float x, float y) {
		this.accelX = x;
		this.accelY  = y;
	}

	@Override
	public void setBuoyancy(float buoyancyX, float buoyancyY) {
		this.buoyancyNormU = buoyancyX;
		this.buoyancyNormV = buoyancyY;
	}

	public void setTouchPoint(float xPercent, float yPercent) {
		g_TouchPointX = xPercent;
		g_TouchPointY = yPercent;
	}

}
