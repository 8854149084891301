/*
 * Declares the grid sizes and constants shared by a 2D flame simulation, plus the operations a
 * solver offers: setting forces, inflow and kill time, stepping with update(), and exposing a
 * float array through getT0().
 */
package com.lanvenix.ilightr.opengl.model;

public interface Flame2D {

  /** Cells in each dimension */
  public static final int NX = 32;
  public static final int NY = 32;
  public static final int CELLS_IN_X = NX;
  public static final int CELLS_IN_Y = NY;  
  
  /** Array dimensions */
  public static final int B_NX = NX + 2;
  public static final int B_NY = NY + 2;
  /**
   * With 32 cells plus two boundary cells in each dimension, this is 34 * 34 = 1156 array
   * elements.
   */
  public static final int B_NXY = B_NX * B_NY;  
  public static final int B_NX_MINUS_2 = B_NX - 2;
  public static final int B_NY_MINUS_2 = B_NY - 2;
  /**
   * Equals 34 * 32 = 1088.
   */
  public static final int B_NX_NY_MINUS_2 = B_NX * (B_NY - 2);
  
  //ambient temperature
  public static final float airT = 20.0f;
  public static final float smokeT = 3000.0f;
  
  /** avoid floating-point division */
  public static final float fB_NY_MINUS_2 = (float) B_NY_MINUS_2;
  public static final float fB_NX_MINUS_2 = (float) B_NX_MINUS_2;
  /**
   * 1/34, about 0.0294.
   */
  public static final float inv_B_NY = 1.0f / (float) B_NY;

  /**
   * Sets the buoyancy in x and y dimensions.
   */
  public abstract void setBuoyancy(float smokeBuoyancyXY, float smokeBuoyancyZ);

  public abstract void setAccel(float x, float y);

  //render
  public abstract void setDoInflow(boolean doInflow);
  
  public abstract boolean isDoInflow();

  //solver
  public abstract void update();

  public abstract void setFlameKillTime(float killTime);

  public abstract float getFlameKillTime();

  public abstract float[] getT0();
  
  public abstract void enableRadialForceTouch(float smokeForceRadius2,
      float smokeForceX, float smokeForceY, float forceScale);

  public abstract void disableRadialForceTouch();

  public abstract void init();

}
