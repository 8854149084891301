/*
 * Keeps a fixed-capacity pool of short streak-shaped sparks plus a static five-point flash shape,
 * and draws both as textured, vertex-coloured triangles through OpenGL ES 1.x client-side arrays.
 * The constructor sizes every per-spark array and direct buffer from maxSparks and builds the
 * flash geometry once. emitSparksAt fills a run of spark slots and sets how many leading slots
 * count as active. update fades the active sparks, and clearSparks empties the pool. render and
 * renderFlash rebuild the colour data for each call and issue one glDrawArrays each; the flash has
 * no link to the spark state beyond sharing the instance.
 */
package com.lanvenix.ilightr.opengl.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class contains stuff for rendering glittering sparks and the flash drawn behind them.
 */

public class Sparks2D {

    // The number of sparks currently in use
    private int mNumSparks;

    // Spark constants
    private final float[][] sparkPoints;
    /**
     * Fixed texture coordinates for the four spark corners. Corners 0 and 1 sit at the tail (u =
     * 0.25) and corners 2 and 3 at the head (u = 1.0); v runs 0 to 1 across the spark's width.
     */
    private final float[][] sparkTexCoords;
    /**
     * Corner colours for a spark: tail corners at 1.0 and head corners at 0.75. render scales the
     * rgb parts by intensity but passes alpha through unscaled.
     */
    private final float[][] sparkColors;

    // The sparks flash rendering details
    private final float[] flashVertices;
    /**
     * Per-vertex data for the three flash triangles: 9 vertices with 2 floats each for position
     * and texture, and 4 floats each for colour.
     */
    private final float[] flashTexCoords;
    private final float[] flashColors;
    /**
     * Direct native-order buffers that GL reads for the flash. Vertices and texture coordinates
     * are filled once in the constructor; colours are refilled by each renderFlash call.
     */
    private final FloatBuffer flashVerticesBuffer;
    private final FloatBuffer flashTexCoordsBuffer;
    private final FloatBuffer flashColorsBuffer;
    /**
     * Colour of each of the five flash base points, before renderFlash multiplies it by the
     * caller's intensity.
     */
    private final float[][] flashBaseColors;

    // Position of the sparks
    private final float[] sparksPosX;
    /**
     * Spark slots are indexed 0 to maxSparks - 1, and every per-spark array below shares that
     * indexing.
     */
    private final float[] sparksPosY;

    // Direction of sparks
    private final float[] sparksDirX;
    /**
     * Unit direction for each spark, stored as the cosine and sine of its launch angle.
     */
    private final float[] sparksDirY;

    // Speed and width of sparks
    private final float[] sparksSpeed;
    /**
     * Speed sets the spark's length in render, and width sets its half-thickness.
     */
    private final float[] sparksWidth;

    // The intensity of the sparks
    private final float[] sparksIntensity;

    // The data being sent to the rendering call
    private final float[] sparksVertexArray;
    /**
     * One spark takes 6 vertices (two triangles). That is 12 floats for positions and texture
     * coordinates and 24 for colours, so render fills these at those strides.
     */
    private final float[] sparksTexCoordArray;
    /**
     * Unlike the sparks arrays above, these are written only in render, which rebuilds them on
     * every call.
     */
    private final float[] sparksColorArray;

    // Vertex data
    private FloatBuffer sparksVertexArrayBuffer;

    // Texture data
    private FloatBuffer sparksTexCoordArrayBuffer;

    // Color data
    private FloatBuffer sparksColorArrayBuffer;

    // The random number generator
    private static final Random rand = new Random(System.currentTimeMillis());

    /**
     * The class constructor. Sets up the spark and flash geometry.
     * @param maxSparks The max number of sparks to render at once.
     */
    public Sparks2D(int maxSparks) {

        // Setup the default points for sparks
        sparkPoints = new float[4][2];

        // Setup the default texture coordinates for sparks
        sparkTexCoords = new float[4][2];
        // Corner 0 (tail, negative side) and corner 1 (tail, positive side) start at u = 0.25, so
        // the first quarter of the texture strip is never sampled.
        sparkTexCoords[0][0] = 0.25f;
        sparkTexCoords[0][1] = 0.00f;
        sparkTexCoords[1][0] = 0.25f;
        sparkTexCoords[1][1] = 1.00f;
        sparkTexCoords[2][0] = 1.00f;
        sparkTexCoords[2][1] = 0.00f;
        sparkTexCoords[3][0] = 1.00f;
        sparkTexCoords[3][1] = 1.00f;

        // Setup the default colors for sparks
        sparkColors = new float[4][4];
        // Rows 0 and 1 are the tail corners and rows 2 and 3 are the head corners, matching the
        // corner order in render.
        sparkColors[0][0] = 1.00f;
        sparkColors[0][1] = 1.00f;
        sparkColors[0][2] = 1.00f;
        sparkColors[0][3] = 1.00f;
        sparkColors[1][0] = 1.00f;
        sparkColors[1][1] = 1.00f;
        sparkColors[1][2] = 1.00f;
        sparkColors[1][3] = 1.00f;
        sparkColors[2][0] = 0.75f;
        sparkColors[2][1] = 0.75f;
        sparkColors[2][2] = 0.75f;
        sparkColors[2][3] = 0.75f;
        sparkColors[3][0] = 0.75f;
        sparkColors[3][1] = 0.75f;
        sparkColors[3][2] = 0.75f;
        sparkColors[3][3] = 0.75f;

        // Spark flash rendering
        flashVertices = new float[18];
        flashTexCoords = new float[18];
        flashColors = new float[36];
        flashBaseColors = new float[5][4];

        // Vertex data
        ByteBuffer vbb = ByteBuffer.allocateDirect(flashVertices.length*4);
        // GL reads these floats straight from memory, so the buffer must be direct and in the
        // platform's byte order; each float takes 4 bytes.
        vbb.order(ByteOrder.nativeOrder());
        flashVerticesBuffer = vbb.asFloatBuffer();

        // Texture data
        vbb = ByteBuffer.allocateDirect(flashTexCoords.length*4);
        vbb.order(ByteOrder.nativeOrder());
        flashTexCoordsBuffer = vbb.asFloatBuffer();

        // Color data
        vbb = ByteBuffer.allocateDirect(flashColors.length*4);
        vbb.order(ByteOrder.nativeOrder());
        flashColorsBuffer = vbb.asFloatBuffer();

        // Setup the non moving points of the flash
        float [][] flashBasePoints = new float[5][2];
        // Local only: used to build flashTexCoords and then dropped.
        float [][] flashBaseTexCoods = new float[5][2];

        // The texture coordinates of the flash
        float flashM = 0.6f;
        // Every flash vertex gets the same texture coordinate (0.6, 0.6). The whole flash
        // therefore samples one texel and takes its shape and shading from the vertex colours
        // alone.
        flashBaseTexCoods[0][0] = flashM;
        flashBaseTexCoods[0][1] = flashM;
        flashBaseTexCoods[1][0] = flashM;
        flashBaseTexCoods[1][1] = flashM;
        flashBaseTexCoods[2][0] = flashM;
        flashBaseTexCoods[2][1] = flashM;
        flashBaseTexCoods[3][0] = flashM;
        flashBaseTexCoods[3][1] = flashM;
        flashBaseTexCoods[4][0] = flashM;
        flashBaseTexCoods[4][1] = flashM;

        // The bounds of the flash
        float minX = 100.0f;
        // Fixed bounds in the caller's coordinate space. They are not scaled by anything in this
        // class.
        float minY = 80.0f;
        float maxX = 195.0f;
        float maxY = 180.0f;

        // Points 0 to 3 are the corners (minX,minY), (maxX,minY), (minX,maxY) and (maxX,maxY).
        flashBasePoints[0][0] = minX;
        flashBasePoints[0][1] = minY;
        flashBasePoints[1][0] = maxX;
        flashBasePoints[1][1] = minY;
        flashBasePoints[2][0] = minX;
        flashBasePoints[2][1] = maxY;
        flashBasePoints[3][0] = maxX;
        flashBasePoints[3][1] = maxY;
        // Point 4 is an inner point 15 units in from the right edge, at mid height: (180, 130).
        flashBasePoints[4][0] = maxX - 15.0f;
        flashBasePoints[4][1] = (minY + maxY) * 0.5f;

        // The colors of the flash
        float r = 1.75f;
        // These multipliers exceed 1.0. Example: corner 1 red = 0.90 * 1.75 = 1.575, and
        // renderFlash multiplies that by its intensity argument.
        float g = 1.5749999f;
        float b = 1.225f;
        float a = 1.75f;

        // Brightness weights per point: corner 0 = 0.75, corner 1 = 0.90, corner 2 = 0.50, corner
        // 3 = 0.10, inner point 4 = 0.35.
        flashBaseColors[0][0] = 0.75f * r;
        flashBaseColors[0][1] = 0.75f * g;
        flashBaseColors[0][2] = 0.75f * b;
        flashBaseColors[0][3] = 0.75f * a;
        flashBaseColors[1][0] = 0.90f * r;
        flashBaseColors[1][1] = 0.90f * g;
        flashBaseColors[1][2] = 0.90f * b;
        flashBaseColors[1][3] = 0.90f * a;
        flashBaseColors[2][0] = 0.50f * r;
        flashBaseColors[2][1] = 0.50f * g;
        flashBaseColors[2][2] = 0.50f * b;
        flashBaseColors[2][3] = 0.50f * a;
        flashBaseColors[3][0] = 0.10f * r;
        flashBaseColors[3][1] = 0.10f * g;
        flashBaseColors[3][2] = 0.10f * b;
        flashBaseColors[3][3] = 0.10f * a;
        flashBaseColors[4][0] = 0.35f * r;
        flashBaseColors[4][1] = 0.35f * g;
        flashBaseColors[4][2] = 0.35f * b;
        flashBaseColors[4][3] = 0.35f * a;

        // Position
        int index = 0;
        // Three triangles all meet at point 4: (0,1,4) along minY, (0,4,2) along minX and (2,4,3)
        // along maxY. The wedge between corners 1 and 3 and point 4 is not covered. renderFlash's
        // colour order must follow this same vertex sequence.
        flashVertices[index++] = flashBasePoints[0][0]; flashVertices[index++] = flashBasePoints[0][1];
        flashVertices[index++] = flashBasePoints[1][0]; flashVertices[index++] = flashBasePoints[1][1];
        flashVertices[index++] = flashBasePoints[4][0]; flashVertices[index++] = flashBasePoints[4][1];
        flashVertices[index++] = flashBasePoints[0][0]; flashVertices[index++] = flashBasePoints[0][1];
        flashVertices[index++] = flashBasePoints[4][0]; flashVertices[index++] = flashBasePoints[4][1];
        flashVertices[index++] = flashBasePoints[2][0]; flashVertices[index++] = flashBasePoints[2][1];
        flashVertices[index++] = flashBasePoints[2][0]; flashVertices[index++] = flashBasePoints[2][1];
        flashVertices[index++] = flashBasePoints[4][0]; flashVertices[index++] = flashBasePoints[4][1];
        flashVertices[index++] = flashBasePoints[3][0]; flashVertices[index++] = flashBasePoints[3][1];

        // clear resets position and limit, put writes all 18 floats, and position(0) rewinds so GL
        // reads from the start.
        flashVerticesBuffer.clear();
        flashVerticesBuffer.put(flashVertices);
        flashVerticesBuffer.position(0);

        // Texture
        index = 0;
        // Same vertex order as the positions above, so each texture coordinate lines up with its
        // vertex.
        flashTexCoords[index++] = flashBaseTexCoods[0][0]; flashTexCoords[index++] = flashBaseTexCoods[0][1];
        flashTexCoords[index++] = flashBaseTexCoods[1][0]; flashTexCoords[index++] = flashBaseTexCoods[1][1];
        flashTexCoords[index++] = flashBaseTexCoods[4][0]; flashTexCoords[index++] = flashBaseTexCoods[4][1];
        flashTexCoords[index++] = flashBaseTexCoods[0][0]; flashTexCoords[index++] = flashBaseTexCoods[0][1];
        flashTexCoords[index++] = flashBaseTexCoods[4][0]; flashTexCoords[index++] = flashBaseTexCoods[4][1];
        flashTexCoords[index++] = flashBaseTexCoods[2][0]; flashTexCoords[index++] = flashBaseTexCoods[2][1];
        flashTexCoords[index++] = flashBaseTexCoods[2][0]; flashTexCoords[index++] = flashBaseTexCoods[2][1];
        flashTexCoords[index++] = flashBaseTexCoods[4][0]; flashTexCoords[index++] = flashBaseTexCoods[4][1];
        flashTexCoords[index++] = flashBaseTexCoods[3][0]; flashTexCoords[index++] = flashBaseTexCoods[3][1];

        flashTexCoordsBuffer.clear();
        flashTexCoordsBuffer.put(flashTexCoords);
        flashTexCoordsBuffer.position(0);

        // The position of the sparks
        sparksPosX = new float[maxSparks];
        // Every per-spark array has length maxSparks, so slot indices passed to emitSparksAt must
        // stay below it.
        sparksPosY = new float[maxSparks];

        // Sparks directions
        sparksDirX = new float[maxSparks];
        sparksDirY = new float[maxSparks];

        // Sparks speeds and widths
        sparksSpeed = new float[maxSparks];
        sparksWidth = new float[maxSparks];

        // Sparks intensity
        sparksIntensity = new float[maxSparks];

        // The data being sent to the rendering call
        sparksVertexArray = new float[maxSparks * 2 * 6];
        // Example: maxSparks = 50 gives 600 position floats, 600 texture floats and 1200 colour
        // floats.
        sparksTexCoordArray = new float[maxSparks * 2 * 6];
        sparksColorArray = new float[maxSparks * 4 * 6];

        // Vertex data
        vbb = ByteBuffer.allocateDirect(sparksVertexArray.length*4);
        // Sized to the whole array so that render can always put every float, even when fewer
        // sparks are active.
        vbb.order(ByteOrder.nativeOrder());
        sparksVertexArrayBuffer = vbb.asFloatBuffer();

        // Texture data
        vbb = ByteBuffer.allocateDirect(sparksTexCoordArray.length*4);
        vbb.order(ByteOrder.nativeOrder());
        sparksTexCoordArrayBuffer = vbb.asFloatBuffer();

        // Color data
        vbb = ByteBuffer.allocateDirect(sparksColorArray.length*4);
        vbb.order(ByteOrder.nativeOrder());
        sparksColorArrayBuffer = vbb.asFloatBuffer();
    }

    /**
     * Fills slots sparksIndex1 to sparksIndex2 inclusive with new sparks launched from (px, py).
     * An index2 at or past maxSparks throws ArrayIndexOutOfBoundsException. Angles are in radians
     * because they go straight into Math.cos and Math.sin.
     */
    public void emitSparksAt(float px, float py,
                             int sparksIndex1, int sparksIndex2,
                             float sparksSpeed, float sparksSpeedDev,
                             float shootingSparksDirMin, float shootingSparksDirMax,
                             float spkWidth, float timeAdvance,
                             float sparksIntensityMin, float sparksIntensityMax) {

        // The active count always becomes index2 + 1, so slots below sparksIndex1 count as active
        // too and keep their earlier values.
        mNumSparks = sparksIndex2 + 1;

        float w = spkWidth;
        float t = timeAdvance;

        // Emit new sparks
        for( int i = sparksIndex1; i <= sparksIndex2; i++ ) {

            // Spark direction
            float rnd = rand.nextFloat();
            // Linear mix between the two bounds: rnd = 0 gives shootingSparksDirMax and rnd = 1
            // gives shootingSparksDirMin, so the angle lies between them in either order.
            float angle = shootingSparksDirMin * rnd + (1.0f - rnd) * shootingSparksDirMax;

            // Spark speed
            float sparkSpeedDeviation = rand.nextFloat() * 2.0f - 1.0f;
            // The deviation is uniform in [-1, 1). Example: speed 10 with dev 2 gives a speed in
            // [8, 12).
            float speed = sparksSpeed + sparkSpeedDeviation * sparksSpeedDev;

            // Spark intensity
            rnd = rand.nextFloat();
            // Same mix as the angle: the intensity lies between the two bounds.
            float intensity = sparksIntensityMin * rnd + (1.0f - rnd) * sparksIntensityMax;

            this.sparksWidth[i] = w;
            this.sparksSpeed[i] = speed;
            this.sparksIntensity[i] = intensity;

            // A unit vector; render uses it for the spark's length axis and, rotated 90 degrees,
            // for its width axis.
            sparksDirX[i] = (float)Math.cos(angle);
            sparksDirY[i] = (float)Math.sin(angle);

            // Starts the spark already moved along its path by timeAdvance. Example: angle 0,
            // speed 10, t = 0.5 puts it at (px + 5, py).
            sparksPosX[i] = sparksDirX[i] * speed * t + px;
            sparksPosY[i] = sparksDirY[i] * speed * t + py;
        }
    }

    /**
     * Only the count is reset; the slot data stays and is overwritten by the next emit.
     */
    public void clearSparks() {
        mNumSparks = 0;
    }

    /**
     * Fades each active spark by one step. Sparks never move after emitSparksAt, so only
     * brightness changes over time.
     */
    public void update() {
        // Update sparks intensity level
        for( int i = 0; i < mNumSparks; i++ ) {
            // Geometric decay: after 4 calls an intensity of 1.0 has fallen to about 0.316, and it
            // never reaches exactly zero.
            sparksIntensity[i] = sparksIntensity[i] * 0.75f;
        }
    }

    // Render the sparks
    public void render(GL10 gl, int firstIndex, int lastIndex) {

        // The clamp below is followed by an assignment that sets the last index to mNumSparks - 1
        // whatever lastIndex was, so the loop draws every active spark and firstIndex and
        // lastIndex do not limit it.
        int sparksIndex2 = lastIndex;

        // Update the sparks indexes
        if( sparksIndex2 >= mNumSparks ) {
            sparksIndex2 = mNumSparks - 1;
        }
        // With mNumSparks = 0 this is -1, the loop body never runs and zero vertices are drawn.
        sparksIndex2 = mNumSparks - 1;

        // Write cursors into the three flat arrays. The final position cursor also fixes the
        // vertex count passed to glDrawArrays.
        int arrayIndexPos = 0;
        int arrayIndexTexCoord = 0;
        int arrayIndexColor = 0;

        // Speedups
        float [][] gl_sparkPoints = sparkPoints;
        // Local copies of the fields for the loop. sparkPoints is reused as scratch space for each
        // spark's four corners.
        final float[] gl_sparksVertexArray = sparksVertexArray;
        final float[] gl_sparksTexCoordArray = sparksTexCoordArray;
        final float[][] gl_sparkTexCoords = sparkTexCoords;
        final float[] gl_sparksColorArray = sparksColorArray;
        final float[][] gl_sparksColor = sparkColors;

        // Inline render the sparks
        for( int sparkIdx = 0; sparkIdx <= sparksIndex2; sparkIdx++ ) {

            // The sparks direction and its perpendicular
            float dx = sparksDirX[sparkIdx];
            float dy = sparksDirY[sparkIdx];
            // (x1, y1) is the direction rotated 90 degrees counter-clockwise, giving the axis
            // across the spark's width.
            float x1 = -dy;
            float y1 = dx;

            // The sparks position
            float x = sparksPosX[sparkIdx];
            float y = sparksPosY[sparkIdx];

            // Scale the spark
            float speedScale =  sparksSpeed[sparkIdx] * 0.50f;
            // A spark is 2w wide and speed * 0.5 long. Example: speed 10 and width 2 give a 5-by-4
            // quad.
            float w = (sparksWidth[sparkIdx]);

            // The spark intensity
            float intensity = sparksIntensity[sparkIdx] * 0.3f;

            // Position
            gl_sparkPoints[0][0] = x - x1 * w;
            // Corners 0 and 1 lie on the spark's position, offset by -w and +w across its width.
            // Corners 2 and 3 are the same pair pushed forward by speedScale along the direction.
            gl_sparkPoints[0][1] = y - y1 * w;
            gl_sparkPoints[1][0] = x1 * w + x;
            gl_sparkPoints[1][1] = y1 * w + y;
            // The head corners lie ahead of the stored position, so the position marks the spark's
            // tail.
            gl_sparkPoints[2][0] = dx * speedScale + x - x1 * w;
            gl_sparkPoints[2][1] = dy * speedScale + y - y1 * w;
            gl_sparkPoints[3][0] = dx * speedScale + x + x1 * w;
            gl_sparkPoints[3][1] = dy * speedScale + y + y1 * w;

            // Two triangles per spark, (0,2,3) and (0,3,1), written as 6 separate vertices because
            // GL_TRIANGLES shares no vertices.
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[0][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[0][1]); // 0
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[2][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[2][1]); // 2
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[3][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[3][1]); // 3
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[0][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[0][1]); // 0
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[3][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[3][1]); // 3
            gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[1][0]); gl_sparksVertexArray[arrayIndexPos++] = (gl_sparkPoints[1][1]); // 1

            // Texture coordinates follow the same six-corner order as the positions just written.
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[0][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[0][1]); // 0
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[2][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[2][1]); // 2
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[3][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[3][1]); // 3
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[0][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[0][1]); // 0
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[3][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[3][1]); // 3
            gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[1][0]); gl_sparksTexCoordArray[arrayIndexTexCoord++] = (gl_sparkTexCoords[1][1]); // 1

            // Per vertex colors
            int idx = 0;
            // Colours follow the same corner order again. Only rgb is scaled, by intensity * 0.3.
            // Example: intensity 1.0 gives tail rgb 0.3 and head rgb 0.225, while alpha stays at
            // 1.0 and 0.75.
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
                                                        idx = 2;
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
                                                        idx = 3;
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
                                                        idx = 0;
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
                                                        idx = 3;
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
                                                        idx = 1;
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][0] * intensity); // r
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][1] * intensity); // g
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][2] * intensity); // b
            gl_sparksColorArray[arrayIndexColor++] = (gl_sparksColor[idx][3]);             // a
        }

        // The whole array is copied, including stale data past the active sparks. GL only reads as
        // far as the vertex count below.
        sparksVertexArrayBuffer.clear();
        sparksVertexArrayBuffer.put(gl_sparksVertexArray);
        sparksVertexArrayBuffer.position(0);

        sparksTexCoordArrayBuffer.clear();
        sparksTexCoordArrayBuffer.put(gl_sparksTexCoordArray);
        sparksTexCoordArrayBuffer.position(0);

        sparksColorArrayBuffer.clear();
        sparksColorArrayBuffer.put(gl_sparksColorArray);
        sparksColorArrayBuffer.position(0);

        // Draw the sparks
        int numberOfVertices = arrayIndexPos >> 1;
        // Client states are turned on for this draw and off after it, so later draws do not
        // inherit these pointers.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, sparksVertexArrayBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sparksTexCoordArrayBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, sparksColorArrayBuffer);

        // arrayIndexPos counts 2 floats per vertex, so shifting right by one gives 6 vertices per
        // active spark.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, numberOfVertices);

        // Disabled in reverse order of enabling. Callers must set their own client state before
        // drawing anything else.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Draws the fixed flash with every colour channel, alpha included, scaled by
     * sparksFlashIntensity; 0 gives all-zero colours. It uses none of the spark state.
     */
    public void renderFlash(GL10 gl, float sparksFlashIntensity) {

        // The colors of the flash
        int index = 0;
        // The colour order follows the vertex order set in the constructor: 0,1,4 / 0,4,2 / 2,4,3.
        // Each block of four floats is one vertex.
        flashColors[index++] = flashBaseColors[0][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[1][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[1][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[1][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[1][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[4][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[0][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[0][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[4][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[2][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[2][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[2][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[4][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[4][3] * sparksFlashIntensity;

        flashColors[index++] = flashBaseColors[3][0] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[3][1] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[3][2] * sparksFlashIntensity;
        flashColors[index++] = flashBaseColors[3][3] * sparksFlashIntensity;

        // Flash rendering colors
        flashColorsBuffer.clear();
        // Rewritten on every call because the intensity can change between frames; the positions
        // and texture coordinates are left untouched.
        flashColorsBuffer.put(flashColors);
        flashColorsBuffer.position(0);

        // Draw the flash
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // These buffers were rewound to position 0 when filled, so GL reads them from the start.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, flashVerticesBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flashTexCoordsBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, flashColorsBuffer);

        // 9 vertices: the three flash triangles built in the constructor.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);

        // Same teardown as render, so leftover state from the flash does not affect other draws.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
